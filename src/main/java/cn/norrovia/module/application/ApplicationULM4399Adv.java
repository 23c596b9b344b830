/*
 * Initializes the AdUnionSDK when the host application's create hook runs, reading the app id from
 * the JSON config and recording the outcome in the static isInitSuccess flag for other code to
 * check; the other application hooks do nothing.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.core.ULApplication;
import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.myinterface.ULIApplication;
import cn.norrovia.utils.ULTool;

import com.mob4399.adunion.AdUnionParams;
import com.mob4399.adunion.AdUnionSDK;
import com.mob4399.adunion.listener.OnAuInitListener;

public class ApplicationULM4399Adv implements ULIApplication {

    @Override
    public void onFakeAttachBaseContext(Context base) {

    }

    @Override
    public void onFakeCreate() {
        // A missing key yields an empty id, which is still passed to the builder and init call.
        String appKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_adv_4399_appid", "");
        // 是否开启调试模式，注意：正式发布前请关闭
        boolean isDebug = false;
        // 1.初始化SDK
        AdUnionParams params = new AdUnionParams.Builder(appKey).setDebug(isDebug).build();
        // The result arrives only through this listener, so isInitSuccess reflects what the
        // listener has reported so far, not the state right after init returns.
        AdUnionSDK.init(ULApplication.getMApplication(), params, new OnAuInitListener() {
            @Override
            public void onFailed(String msg) {
                ULLog.e("ULM4399Adv", "sdk init failed because: " + msg);
                isInitSuccess = false;
            }

            @Override
            public void onSucceed() {
                // SDK初始化成功，可以进行广告加载
                isInitSuccess = true;
            }
        });
    }

    @Override
    public void onFakeConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onFakeLowMemory() {

    }


    /**
     * Public and static so other modules can read it; it stays false until onSucceed runs and is
     * set back to false on failure.
     */
    public static boolean isInitSuccess = false;
}
