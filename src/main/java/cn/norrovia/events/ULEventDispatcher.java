/*
 * Keeps one list of listeners per event type, sorted by priority from high to low, with equal
 * priorities in the order they were added, and calls them in that order on dispatch. One shared
 * instance holds the lists. Changes to the lists happen under its lock, but callbacks run outside
 * the lock on a copy. So a callback may add listeners or dispatch again without deadlocking.
 */
package cn.norrovia.events;

import cn.norrovia.core.ULModuleBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件派发器: 按优先级从高到低调用监听, 同优先级按添加顺序
 */
public class ULEventDispatcher {
    private static ULEventDispatcher instance;
    private final Map<String, List<Listener>> listenerMap = new HashMap<String, List<Listener>>();

    public static synchronized ULEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ULEventDispatcher();
        }
        return instance;
    }

    public void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        add(type, priority, callBack, false);
    }

    /**
     * 添加只调用一次的监听
     */
    public void once(String type, int priority, ULEvent.EventCallBack callBack) {
        add(type, priority, callBack, true);
    }

    private synchronized void add(String type, int priority, ULEvent.EventCallBack callBack, boolean once) {
        // 模块不参与该事件
        if (priority == ULModuleBase.PRIORITY_DISABLE) {
            return;
        }
        List<Listener> list = listenerMap.get(type);
        if (list == null) {
            list = new ArrayList<Listener>();
            listenerMap.put(type, list);
        }
        int index = 0;
        // Stepping past every entry whose priority is at least the new one puts the new listener
        // after its equals: adding A(5), B(5), then C(9) gives C, A, B.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callBack, once));
    }

    /**
     * @return 至少有一个监听被调用时返回true
     */
    public boolean dispatchEventWith(String type, Object data) {
        List<Listener> snapshot;
        synchronized (this) {
            List<Listener> list = listenerMap.get(type);
            if (list == null || list.isEmpty()) {
                return false;
            }
            // Iterating a copy lets callbacks add listeners during dispatch; listeners added now
            // are not called by this dispatch.
            snapshot = new ArrayList<Listener>(list);
        }
        ULEvent event = new ULEvent(type, data);
        boolean isCalled = false;
        for (Listener listener : snapshot) {
            synchronized (this) {
                // 派发过程中被移除的监听不再调用
                if (listener.removed) {
                    continue;
                }
                // A once-listener is marked and removed before its callback runs, so a nested
                // dispatch of the same type from inside it does not call it again.
                if (listener.once) {
                    listener.removed = true;
                    listenerMap.get(type).remove(listener);
                }
            }
            isCalled = true;
            listener.callBack.callEvent(event);
            // Stopping ends the loop after the current listener, which still counts as called in
            // the result.
            if (event.isStopped) {
                break;
            }
        }
        return isCalled;
    }

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;
        final boolean once;
        boolean removed = false;

        Listener(int priority, ULEvent.EventCallBack callBack, boolean once) {
            this.priority = priority;
            this.callBack = callBack;
            this.once = once;
        }
    }
}
