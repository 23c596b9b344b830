/*
 * Feeds statistics events to ULAccountService. On init it registers for eventULAccountTask. It
 * starts the service from the game activity when ULTool reads OPEN_ACCOUNT_SYSTEM as true, with
 * true as the default. Event data goes to postData, which holds it until
 * ULAccountService.isAccountInit is set and writeHandler exists, then sends the whole backlog to
 * that handler as messages. Resume and pause mark the app online and offline on the service.
 * Disposal or activity destroy dispatches eventULAccountServiceDestroy once.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBase;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据统计模块: 启动ULAccountService, 把统计数据交给它写入数据库并上报
 */
public class ULAccountTask extends ULModuleBase implements ULILifeCycle {
    private static final String TAG = "ULAccountTask";
    // 服务启动前提交的数据
    private static final List<String[]> pendingDataList = new ArrayList<String[]>();
    /**
     * Makes the destroy event go out at most once per module instance, whichever of
     * onDisposeModule and onDestroy comes first.
     */
    private boolean isServiceDestroyed = false;

    /**
     * 把统计数据交给ULAccountService的写线程, 服务启动前先保存
     */
    public static synchronized void postData(String[] postDataArray) {
        // Data is always queued first. So once the service is ready, this array and every earlier
        // one are sent together in the order they came: two posted before start and one after go
        // as three messages, oldest first.
        pendingDataList.add(postDataArray);
        if (!ULAccountService.isAccountInit || ULAccountService.writeHandler == null) {
            return;
        }
        for (String[] data : pendingDataList) {
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putStringArray("postDataArray", data);
            msg.setData(bundle);
            ULAccountService.writeHandler.sendMessage(msg);
        }
        // The list is cleared after sending so the next call does not resend these arrays. The
        // class lock keeps other postData calls from adding to it during the loop.
        pendingDataList.clear();
    }

    @Override
    public void onInitModule() {
        // The event's data is cast to String[], so a dispatch of this type with any other data
        // type throws in the dispatcher's caller.
        ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                postData((String[]) event.data);
            }
        });
        if (ULTool.getCopOrConfigBoolean(ULCop.OPEN_ACCOUNT_SYSTEM, true)) {
            // The service is started from the game activity's context, so NorroViaManager must
            // already hold that activity when modules initialise.
            NorroViaManager.getGameActivity().startService(new Intent(NorroViaManager.getGameActivity(), ULAccountService.class));
        } else {
            ULLog.i(TAG, "account system is closed");
        }
    }

    private void destroyService() {
        if (!isServiceDestroyed) {
            isServiceDestroyed = true;
            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountServiceDestroy", null);
        }
    }

    @Override
    public void onDisposeModule() {
        destroyService();
    }

    @Override
    public void onDestroy() {
        destroyService();
    }

    @Override
    public void onResume() {
        // Called on every resume and pause, whether or not the service was started.
        ULAccountService.appOnline();
    }

    @Override
    public void onPause() {
        ULAccountService.appOffline();
    }

    /**
     * This module answers no JSON API, RPC or channel-info request and returns null for each.
     */
    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String json) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfo) {
        return null;
    }

    /**
     * The remaining lifecycle callbacks need no work in this module.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
