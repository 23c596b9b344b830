/*
 * Immutable holder of a name, a fire time and a Job. ScheduledManager uses the name as its map
 * key, the fire time for the delay, the job as the callback, and the object itself as the Handler
 * token. Scheduling another trigger under the same name replaces this one.
 */
package cn.norrovia.utils.timer.trigger;

import cn.norrovia.utils.timer.schedule.Job;

import java.util.Date;

/**
 * 定时触发器, 以名字区分
 */
public abstract class Trigger {
    private final String name;
    private final Date fireTime;
    private final Job job;

    protected Trigger(String name, Date fireTime, Job job) {
        this.name = name;
        this.fireTime = fireTime;
        this.job = job;
    }

    public String getName() {
        return name;
    }

    public Date getFireTime() {
        return fireTime;
    }

    public Job getJob() {
        return job;
    }
}
