/*
 * Schedules SimpleTriggers on the shared ScheduledManager singleton, each of which appends its
 * name to fired when run, then advances the main looper's clock. The tests check when a trigger
 * fires, that it is removed afterwards, that a cancelled one never fires, and that a second
 * schedule under the same name replaces the first. Due times are taken from the wall clock when
 * each trigger is created.
 */
package cn.norrovia.utils.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.norrovia.utils.timer.schedule.ScheduledManager;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduledManagerTest {
    /**
     * A singleton shared by both tests; each test uses its own trigger names so the two never
     * match.
     */
    private final ScheduledManager manager = ScheduledManager.getInstance();
    private final List<String> fired = new ArrayList<>();

    private SimpleTrigger trigger(String name, long inMillis) {
        // The due time is absolute, fixed when the trigger is built.
        return new SimpleTrigger(name, new Date(System.currentTimeMillis() + inMillis), t -> fired.add(t.getName()));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTriggerFiresOnceAtItsTimeAndIsThenGone() {
        SimpleTrigger trigger = trigger("timeout", 30_000);
        manager.schedule(trigger);

        // At 29 s of the 30 s, nothing has fired and the trigger is still registered under its
        // name.
        idleFor(29_000);
        assertEquals(0, fired.size());
        assertSame(trigger, manager.getTrigger("timeout"));

        // These 2 s pass the due time; the further 60 s check that it fires only once.
        idleFor(2_000);
        idleFor(60_000);
        assertEquals(1, fired.size());
        assertNull(manager.getTrigger("timeout"));
    }

    @Test
    public void aCancelledTriggerNeverFiresAndAReplacedOneFiresOnlyOnce() {
        manager.schedule(trigger("cancelled", 1_000));
        manager.cancel("cancelled");
        assertNull(manager.getTrigger("cancelled"));

        manager.schedule(trigger("replaced", 1_000));
        // Same name, so this one replaces the 1 s trigger; 5 s covers both due times, yet only one
        // firing is recorded.
        manager.schedule(trigger("replaced", 2_000));

        idleFor(5_000);
        assertEquals(1, fired.size());
        assertEquals("replaced", fired.get(0));
    }
}
