/*
 * Singleton that runs each Trigger's Job once on the main thread at its fire time, with pending
 * triggers kept by name. schedule first cancels any pending trigger with the same name, stores the
 * new one, and posts a Runnable whose Handler token is the trigger object. cancel removes the map
 * entry and drops the callbacks for that token. The Runnable runs the job only if the map still
 * holds that exact trigger, and it removes the entry first, so getTrigger returns only triggers
 * that have not fired.
 */
package cn.norrovia.utils.timer.schedule;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.norrovia.utils.timer.trigger.Trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * 定时任务管理器: 触发器到时在主线程执行一次, 执行或取消后不再保留
 */
public class ScheduledManager {
    private static ScheduledManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Trigger> triggerMap = new HashMap<String, Trigger>();

    public static synchronized ScheduledManager getInstance() {
        if (instance == null) {
            instance = new ScheduledManager();
        }
        return instance;
    }

    public synchronized void schedule(final Trigger trigger) {
        cancel(trigger.getName());
        triggerMap.put(trigger.getName(), trigger);
        // A fire time in the past gives delay 0, which runs at the next turn of the main looper.
        // The wall-clock difference is moved onto the uptime base, so a later change to the system
        // clock does not move the run.
        long delay = Math.max(0, trigger.getFireTime().getTime() - System.currentTimeMillis());
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                synchronized (ScheduledManager.this) {
                    // An identity check rather than a name check, so a trigger that was replaced
                    // under the same name does nothing if its Runnable still runs.
                    if (triggerMap.get(trigger.getName()) != trigger) {
                        return;
                    }
                    triggerMap.remove(trigger.getName());
                }
                // The job runs outside the lock, so other threads calling schedule or cancel are
                // not held up while it runs.
                trigger.getJob().execute(trigger);
            }
        }, trigger, SystemClock.uptimeMillis() + delay);
    }

    public synchronized void cancel(String name) {
        Trigger trigger = triggerMap.remove(name);
        if (trigger != null) {
            // The trigger is the token given to postAtTime, so this removes exactly that trigger's
            // pending Runnable.
            handler.removeCallbacksAndMessages(trigger);
        }
    }

    public synchronized Trigger getTrigger(String name) {
        return triggerMap.get(name);
    }
}
