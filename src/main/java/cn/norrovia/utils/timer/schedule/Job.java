/*
 * Callback that ScheduledManager runs on the main thread when a trigger fires; it receives that
 * trigger.
 */
package cn.norrovia.utils.timer.schedule;

import cn.norrovia.utils.timer.trigger.Trigger;

/**
 * 定时任务到时要执行的工作
 */
public interface Job {
    void execute(Trigger trigger);
}
