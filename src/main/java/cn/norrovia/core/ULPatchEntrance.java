/*
 * Entry point for games that bring in the SDK by patching instead of through an application class.
 * It loads config and Cop info from the given Context, then registers priority -1 listeners that
 * log each patch lifecycle event and forward it to the NorroViaReflecter singleton. The key event
 * instead calls a module-check method by reflection.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.reflecter.NorroViaListener;
import cn.norrovia.reflecter.NorroViaReflecter;

/**
 * 旧版SDK补丁方式入口函数
 */
public class ULPatchEntrance {
    private static final String TAG = "ULPatchEntrance";

    //ULSdk入口函数
    public static void NorroViaEntrance(Context _act) {
        // The parameter is used only for logging, reading the config and Cop init, so any Context
        // works.
        ULLog.e(TAG, "入口函数被调用!\n参数:" + _act.getClass().getSimpleName());

        // Config and Cop info are loaded before the listeners are added, so both are in place
        // before any forwarded lifecycle call runs.
        initMethod(_act);

        addListener();

    }

    private static void addListener(){
        ULLog.e(TAG,"addListener");
        // The event data must be the Activity being created, because any other type makes the cast
        // throw. The response listener only logs what it receives.
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnCreate", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                Activity act = (Activity) _event.data;
                NorroViaReflecter.getInstance().onCreate(act,new NorroViaListener(){

                    @Override
                    public void onResponse(String _data) {
                        ULLog.e(TAG, "onCreate");
                        System.out.println("this is my Response "+ _data);
                    }

                } );

            }
        });


        // Start through destroy carry no data; each handler logs and forwards the matching call.
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnStart", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onStart");
                NorroViaReflecter.getInstance().onStart();
            }
        });


        ULEventDispatcher.getInstance().addEventListener("eventPatchOnResume", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onResume");
                NorroViaReflecter.getInstance().onResume();
            }
        });


        ULEventDispatcher.getInstance().addEventListener("eventPatchOnPause", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onPause");
                NorroViaReflecter.getInstance().onPause();
            }
        });


        ULEventDispatcher.getInstance().addEventListener("eventPatchOnStop", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onStop");
                NorroViaReflecter.getInstance().onStop();
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventPatchOnRestart", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onRestart");
                NorroViaReflecter.getInstance().onRestart();
            }
        });


        ULEventDispatcher.getInstance().addEventListener("eventPatchOnDestroy", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onDestroy");

                NorroViaReflecter.getInstance().onDestroy();
            }
        });

        // Key events are not forwarded to the reflecter. Instead, onBackPressed is invoked on the
        // module-check manager by reflection with null arguments. Any exception from that call is
        // caught, printed and logged, so the key event never fails here.
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnDispatchKeyEvent", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                ULLog.e(TAG, "onDispatchKeyEvent");
                try {
                    NorroViaReflecter.invokeMethod("cn.norrovia.module.modulecheck.MCULManager", "onBackPressed", null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getSimpleName(),"测试模块未添加!");
                }

            }
        });

    }

    /**
     * 初始化方法,读取配置并初始化Cop信息 (补丁方式接入的游戏没有ULApplication来读取配置)
     *
     * @param _act
     */
    private static void initMethod(Context _act) {

        ULLog.e(TAG, "initMethod");
        // Config is read first, then Cop info, both from the same Context.
        ULConfig.initConfigInfo(_act);
        ULCop.initCopInfo(_act);

    }

}
