/*
 * Checks the ordering rules of ULEventDispatcher. Higher priorities run first, and equal
 * priorities run in the order added. dispatchEventWith reports whether any listener ran. A once
 * listener is gone by the time it runs. stopImmediatePropagation ends a dispatch, PRIORITY_DISABLE
 * is refused, and listeners may be added during a dispatch. All tests share the process-wide
 * instance, so each uses event names of its own.
 */
package cn.norrovia.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.core.ULModuleBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ULEventDispatcherTest {
    /**
     * The shared instance: listeners added by a test are not removed afterwards.
     */
    private final ULEventDispatcher dispatcher = ULEventDispatcher.getInstance();
    private final List<String> calls = new ArrayList<>();

    private ULEvent.EventCallBack record(final String name) {
        // Records the listener's name with the event data, for example "high:x".
        return event -> calls.add(name + ":" + event.data);
    }

    @Test
    public void higherPriorityFirstThenInTheOrderAddedAndTheResultTellsWhetherAnyoneListened() {
        dispatcher.addEventListener("order", 1, record("low"));
        dispatcher.addEventListener("order", 5, record("high"));
        dispatcher.addEventListener("order", 1, record("low2"));
        // Priority -1 is still added, and it ranks last.
        dispatcher.addEventListener("order", -1, record("none"));

        assertTrue(dispatcher.dispatchEventWith("order", "x"));
        // Priority 5 runs first, then the two listeners at 1 in add order, then -1.
        assertEquals(Arrays.asList("high:x", "low:x", "low2:x", "none:x"), calls);
        assertFalse(dispatcher.dispatchEventWith("nobody", "x"));
    }

    @Test
    public void aOnceListenerIsCalledOnceEvenWhenItDispatchesItsOwnEventAgain() {
        dispatcher.once("pay", 100, event -> {
            calls.add("once");
            // a pay module that fails offers the event again from inside its own call
            assertFalse(dispatcher.dispatchEventWith("pay", null));
        });
        assertTrue(dispatcher.dispatchEventWith("pay", null));
        // The once listener has been removed, so the second dispatch finds nobody.
        assertFalse(dispatcher.dispatchEventWith("pay", null));
        assertEquals(Arrays.asList("once"), calls);
    }

    @Test
    public void stopImmediatePropagationEndsTheDispatch() {
        dispatcher.addEventListener("stop", 2, event -> {
            calls.add("first");
            // The listener at priority 1 is skipped, yet the dispatch still reports true.
            event.stopImmediatePropagation();
        });
        dispatcher.addEventListener("stop", 1, record("second"));

        assertTrue(dispatcher.dispatchEventWith("stop", null));
        assertEquals(Arrays.asList("first"), calls);
    }

    @Test
    public void aListenerWithTheDisabledPriorityIsNotAdded() {
        dispatcher.addEventListener("disabled", ULModuleBase.PRIORITY_DISABLE, record("disabled"));
        dispatcher.once("disabled", ULModuleBase.PRIORITY_DISABLE, record("disabled"));

        // Neither call added a listener, so the dispatch finds none.
        assertFalse(dispatcher.dispatchEventWith("disabled", null));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aListenerMayAddListenersWhileTheEventIsDispatched() {
        dispatcher.addEventListener("prepare", 1, event -> {
            calls.add("prepare");
            // This listener is added at priority 3, above the running one, but it is not called in
            // the dispatch that added it: calls holds only "prepare".
            dispatcher.addEventListener("prepare", 3, record("added"));
            dispatcher.once("show", 1, record("show"));
        });

        assertTrue(dispatcher.dispatchEventWith("prepare", 1));
        assertTrue(dispatcher.dispatchEventWith("show", 2));
        assertEquals(Arrays.asList("prepare", "show:2"), calls);
        calls.clear();
        dispatcher.dispatchEventWith("prepare", 3);
        // On the next dispatch the listener added at 3 runs first. Only that first entry is
        // checked, because prepare adds yet more listeners.
        assertEquals("added:3", calls.get(0));
    }
}
