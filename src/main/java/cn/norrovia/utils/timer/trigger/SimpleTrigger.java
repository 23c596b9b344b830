/*
 * Concrete Trigger with no behaviour of its own; it passes name, fire time and job straight to
 * Trigger.
 */
package cn.norrovia.utils.timer.trigger;

import cn.norrovia.utils.timer.schedule.Job;

import java.util.Date;

/**
 * 在指定时间执行一次的触发器
 */
public class SimpleTrigger extends Trigger {
    public SimpleTrigger(String name, Date fireTime, Job job) {
        super(name, fireTime, job);
    }
}
