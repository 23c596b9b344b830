/*
 * Gives modules a base that hooks them into ULEventDispatcher as they are built. The constructor
 * runs onInitModule, registers listeners and then passes NorroViaManager.baseChannelInfo to
 * onResultChannelInfo. Every module gets dispose and JSON-RPC listeners. Modules that also
 * implement ULILifeCycle get activity lifecycle listeners that forward each event to the matching
 * method. All listeners are added with the priority value current at registration time.
 */
package cn.norrovia.core;

import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.core.myinterface.ULIBase;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

abstract public class ULModuleBase implements ULIBase {
    public static final int PRIORITY_DISABLE = -2;
    public static final int PRIORITY_NONE = -1;

    /**
     * Read once, in the constructor, as the priority for every listener; it is -1 unless
     * onInitModule changes it first.
     */
    int priority = ULModuleBase.PRIORITY_NONE;
    public ULPriority ulPriority = new ULPriority();

    public ULModuleBase() {
        // This runs inside the superclass constructor, before a subclass's own field initializers
        // and constructor body. Fields with explicit initializers therefore overwrite anything
        // assigned to them here.
        onInitModule();
        setBaseListener();
        // Hands the module the channel info already held by NorroViaManager at construction time.
        onResultChannelInfo(NorroViaManager.baseChannelInfo);
    }

    public int getPriority() {
        return priority;
    }

    void setBaseListener() {
        // Modules without ULILifeCycle get only the dispose and JSON-RPC listeners below.
        if (this instanceof ULILifeCycle) { // 如果模块实现了生命周期
            setLifeCycleListener();
        }

        // 模块销毁事件
        ULEventDispatcher.getInstance().addEventListener("eventDisposeModule", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                onDisposeModule();
            }
        });

        // 模块JsonRpc调用
        ULEventDispatcher.getInstance().addEventListener("eventOnJsonRpcCall", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // The event data must be a String, or the cast throws inside the callback.
                onJsonRpcCall((String) event.data);
            }
        });
    }

    void setLifeCycleListener() {
        // The cast relies on the instanceof check in setBaseListener; calling this on a module
        // without ULILifeCycle would throw ClassCastException.
        final ULILifeCycle obj = (ULILifeCycle) this;

        // 启动
        ULEventDispatcher.getInstance().addEventListener("eventOnStart", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onStart();
            }
        });

        // 恢复
        ULEventDispatcher.getInstance().addEventListener("eventOnResume", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onResume();
            }
        });

        // 暂停
        ULEventDispatcher.getInstance().addEventListener("eventOnPause", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onPause();
            }
        });

        // 停止
        ULEventDispatcher.getInstance().addEventListener("eventOnStop", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onStop();
            }
        });

        // 重启
        ULEventDispatcher.getInstance().addEventListener("eventOnRestart", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onRestart();
            }
        });

        // 销毁
        ULEventDispatcher.getInstance().addEventListener("eventOnDestroy", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onDestroy();
            }
        });

        // 页面返回结果
        ULEventDispatcher.getInstance().addEventListener("eventOnActivityResult", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Expects an array of {requestCode, resultCode, Intent}; the first two are unboxed
                // to int, so a null there throws NullPointerException.
                Object[] objs = (Object[]) event.data;
                obj.onActivityResult((int) objs[0], (int) objs[1], (Intent) objs[2]);
            }
        });

        // 返回键
        ULEventDispatcher.getInstance().addEventListener("eventOnBackPressed", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onBackPressed();
            }
        });

        // 配置改变
        ULEventDispatcher.getInstance().addEventListener("eventOnConfigurationChanged", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // The dispatched data must be a Configuration for this cast to succeed.
                obj.onConfigurationChanged((Configuration) event.data);
            }
        });

        // 附着到窗口
        ULEventDispatcher.getInstance().addEventListener("eventOnAttachedToWindow", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                obj.onAttachedToWindow();
            }
        });

        // NewIntent
        ULEventDispatcher.getInstance().addEventListener("eventOnNewIntent", priority, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // The dispatched data must be an Intent.
                obj.onNewIntent((Intent) event.data);
            }
        });
    }

    /**
     * This changes only listeners added after the call; those registered in the constructor keep
     * the priority they were given.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
