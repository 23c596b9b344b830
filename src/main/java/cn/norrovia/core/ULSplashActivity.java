/*
 * Runs the splash screen that opens the SDK's splash ad before the game starts. onCreate stores
 * this instance in the static splashActivity, may switch the splash to portrait, and registers a
 * listener that starts ad setup. It then either opens the ad under the fixed id SPLASH_ADV_ID or,
 * when the close-splash switch is on, goes straight to the game. removeULSplash later swaps the
 * splash for the configured main activity and clears the shared reference. Activity results and
 * every lifecycle callback are passed on as ULEventDispatcher events so other modules can react
 * without holding the activity.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;

import com.eclipsesource.json.JsonObject;

public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";
    public static final String SPLASH_ADV_ID = "999";
    /**
     * Non-null only between onCreate and the first removeULSplash run, so it also tells
     * removeULSplash whether a splash is still on screen.
     */
    public static ULSplashActivity splashActivity = null;

    private static SimpleTrigger task = null;
    /**
     * Static, so it stays true for the whole process, even after the splash has finished.
     */
    private static boolean isListenerAdded = false;

    /*******************************************************************************
     * 事件监听相关方法
     *******************************************************************************/
    private static void addListener() {
        // The listener is added once for the process with priority -1, and holds no activity, so
        // a splash created again adds none and initAdv() runs once per event.
        if (isListenerAdded) return;
        isListenerAdded = true;
        // onCreate dispatches this same event name right after calling addListener, so the
        // listener is always in place before that dispatch.
        ULEventDispatcher.getInstance().addEventListener("eventCallInitAdvTask", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                initAdv();
            }
        });
    }

    /*******************************************************************************
     * 初始化广告
     *******************************************************************************/
    private static void initAdv(){
        NorroViaManager.initAdv();
    }

    /*******************************************************************************
     * 结束ul闪屏,切换到游戏Activity
     *******************************************************************************/
    public static void removeULSplash(){

        // Posting to the main looper lets any thread call this; the null check runs on the main
        // thread, so if two calls are posted only the first starts the main activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if(splashActivity!=null){

                    /**获取mainActivity**/
                    Class mainActivity = null;
                    // The config must hold "main_activity" as a fully qualified class name; it is
                    // resolved by reflection here.
                    String mainActivityClass = ULConfig.getConfigJsonObject().get("main_activity").asString();
                    try {
                        mainActivity = Class.forName(mainActivityClass);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Intent intent =new Intent();
                    intent.setClass(splashActivity,mainActivity);
                    splashActivity.startActivity(intent);
                    // The splash finishes right after it starts the game, and the reference is
                    // cleared so later posted calls do nothing.
                    splashActivity.finish();
                    splashActivity = null;
                }
            }
        });
    }

    /*******************************************************************************
     * 显示splash广告
     *******************************************************************************/
    private void showSplashAdv(){
        /**cop开关**/
        if(!ULTool.getCopOrConfigBoolean(ULCop.CLOSE_SPLASH,true)){
            /**是否设置为广告的显示界面,默认为true**/
            if(Boolean.parseBoolean(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(),"s_sdk_adv_splash_setcontentview","true"))){
                // Boolean.parseBoolean is true only for "true" in any case, so a config value such
                // as "yes" or "1" leaves the layout unset.
                setContentView(CPResourceUtil.getLayoutId(this,"ul_splash_layout"));
            }
            // The fixed id SPLASH_ADV_ID makes ULTimeOut skip its timeout timer for this ad, so
            // the splash ad is never timed out; the game starts only when removeULSplash is
            // called.
            JsonObject params = new JsonObject();
            params.set("advId", ULSplashActivity.SPLASH_ADV_ID);
            params.set("tag", "sdk_splash");
            params.set("userData", "");
            NorroViaManager.openAdv(params);
        }
        else {
            // Reached when the close-splash switch reads true, with true passed as the fallback,
            // so the game activity starts without any ad.
            removeULSplash();
        }

    }

    /*******************************************************************************
     * 接收外部返回信息
     *******************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is packed under "requestCode", "resultCode" and "intent" so listeners of
        // eventOnSplashActivityResult can read all three from one Bundle.
        Bundle _bundle = new Bundle();
        _bundle.putInt("requestCode", requestCode);
        _bundle.putInt("resultCode", resultCode);
        _bundle.putParcelable("intent", data);

        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashActivityResult", _bundle);
    }

    /*******************************************************************************
     * 生命周期相关方法
     *******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before showSplashAdv runs, because its close-splash branch calls removeULSplash,
        // which needs this reference.
        splashActivity = this;
        // requestWindowFeature must come before setContentView, which runs later inside
        // showSplashAdv.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /**修改闪屏方向**/
        String orientation = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "screen_orientation", "");

        // The splash orientation comes from the cop or the config, and falls back to the game's
        // own screen_orientation.
        String s_sdk_adv_splash_orientation = ULTool.getCopOrConfigString("s_sdk_adv_splash_orientation", orientation);

        if("landscape".equals(orientation) && "portrait".equals(s_sdk_adv_splash_orientation)){
            // Only a landscape game with a portrait splash is rotated: "landscape" with "portrait"
            // forces portrait, while "portrait" with "landscape" or equal values keep the manifest
            // setting.
            splashActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /**添加闪屏监听**/
        addListener();

        /**如果cop已经获取到,则主动触发**/
        if(ULCop.getCopBeforeSplash){
            // The cop arrived before this activity existed, so the event that would have started
            // ad setup is sent here instead, after addListener has registered its handler.
            ULLog.i(TAG, "在splash之前获取到了cop,在这里主动触发一次");
            ULEventDispatcher.getInstance().
                    dispatchEventWith("eventCallInitAdvTask", null);
            // Sent once: a splash created again does not set the ads up again.
            ULCop.getCopBeforeSplash = false;
        }
        /**显示splash广告**/
        showSplashAdv();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback calls super first and then dispatches its own eventOnSplash
        // event with no data.
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashStart", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashResume", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashPause", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashStop", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashDestroy", null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ULEventDispatcher.getInstance().
                dispatchEventWith("eventOnSplashRestart", null);
    }

    /*******************************************************************************
     * 按键事件(按下)
     *******************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes Back and Home key presses, so the splash cannot be left by the
        // back key; every other key gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME){

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



}
