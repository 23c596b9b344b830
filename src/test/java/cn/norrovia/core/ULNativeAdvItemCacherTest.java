/*
 * Checks ULNativeAdvItemCacher, which loads native ad items per ad id through a factory and
 * answers each waiter through a CacheCallback. The factory in newCacher records each load's key
 * and keeps the item callback, so a test ends a load by calling itemCallback itself. The tests
 * cover requests for one id sharing a load, reuse of a loaded item until the cop timeout, a
 * failure reaching every waiter, and failure when the activity or the params are missing. setUp
 * builds a cacher with params for n1 only and with an activity.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import cn.norrovia.core.myinterface.ULINativeAdvItem;
import cn.norrovia.core.myinterface.ULINativeAdvItemCallback;

import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ULNativeAdvItemCacherTest {
    /** What an ad module hands in: items whose loads the test answers through the cacher's callback. */
    private final List<String> loads = new ArrayList<>();
    /**
     * The callback from the latest factory call. Answering it completes the load it came with.
     */
    private ULINativeAdvItemCallback itemCallback;
    /**
     * Items and "failed: " messages, in the order the waiter received them.
     */
    private final List<Object> results = new ArrayList<>();
    private ULNativeAdvItemCacher cacher;
    /**
     * The config passed with every request. Its advId matches the id asked for.
     */
    private final JsonObject config = new JsonObject().add("advId", "n1");

    private final ULNativeAdvItemCacher.CacheCallback waiter = new ULNativeAdvItemCacher.CacheCallback() {
        @Override
        public void onGetAdItem(JsonObject _config, Object _item) {
            results.add(_item);
        }

        @Override
        public void onGetAdItemFailed(JsonObject _config, Object _item, Object _errInfo) {
            results.add("failed: " + _errInfo);
        }
    };

    /**
     * Params map only n1 to slotA, so a request for n2 finds no params.
     */
    private ULNativeAdvItemCacher newCacher() {
        return newCacher(new JsonObject().add("n1", "slotA"));
    }

    private ULNativeAdvItemCacher newCacher(JsonObject params) {
        JsonObject advInfo = new JsonObject().add("n1", "native").add("n2", "native");
        // The factory stores the callback and returns an item whose load only records its key, so
        // nothing arrives until the test calls itemCallback.
        return new ULNativeAdvItemCacher(advInfo, params, (activity, key, callback) -> {
            itemCallback = callback;
            return (ULINativeAdvItem) loadConfig -> loads.add(key);
        });
    }

    @Before
    public void setUp() {
        cacher = newCacher();
        // The activity is set before any request; without it a request fails with "showActivity is
        // null".
        cacher.setActivity(Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void requestsForOneIdShareOneLoadAndAllAreAnswered() {
        cacher.getAdvItem("n1", config, waiter);
        cacher.getAdvItem("n1", config, waiter);
        // A second request made while the first load is pending joins that load instead of
        // starting another.
        assertEquals(1, loads.size());

        Object item = new Object();
        itemCallback.onGetItemSuccessed(config, item, "slotA");
        // One success answers both waiters with the same item.
        assertEquals(2, results.size());
        assertSame(item, results.get(0));
        assertSame(item, results.get(1));
        // The item that was handed out is also kept as the one in use for n1.
        assertSame(item, cacher.pollUsingItem("n1"));
    }

    @Test
    public void aLoadedItemIsReusedUntilItExpiresThenTheNextQueuedOneIsTaken() throws InterruptedException {
        // With a 200 ms timeout and 300 ms sleeps, each item expires between two requests. The
        // cacher is rebuilt after cop is set.
        ULCop.setCopJsonObject(new JsonObject().add("i_sdk_adv_native_response_cache_timeout", "200"));
        cacher = newCacher();
        cacher.setActivity(Robolectric.buildActivity(Activity.class).get());
        cacher.getAdvItem("n1", config, waiter);
        Object first = new Object();
        Object queued = new Object();
        itemCallback.onGetItemSuccessed(config, first, "slotA");
        // The first success answers the one pending request, as results.get(0). The second success
        // finds no waiter, so its item is kept in the queue.
        itemCallback.onGetItemSuccessed(config, queued, "slotA");

        cacher.getAdvItem("n1", config, waiter);
        // Within 200 ms the first item is reused.
        assertSame(first, results.get(1));
        Thread.sleep(300);
        cacher.getAdvItem("n1", config, waiter);
        // After 300 ms the first item has expired, so the queued item is taken, and loads still
        // counts 1.
        assertSame(queued, results.get(2));
        assertEquals(1, loads.size());

        Thread.sleep(300);
        cacher.getAdvItem("n1", config, waiter);
        // After another 300 ms the queued item has expired too and the queue is empty, so a second
        // load starts.
        assertEquals(2, loads.size());
        Object fresh = new Object();
        itemCallback.onGetItemSuccessed(config, fresh, "slotA");
        assertSame(fresh, results.get(3));
    }

    @Test
    public void aFailedLoadFailsEveryWaiterAndTheNextRequestLoadsAgain() {
        cacher.getAdvItem("n1", config, waiter);
        cacher.getAdvItem("n1", config, waiter);
        // The failure carries a null item and the error "no fill", and both waiters get it.
        itemCallback.onGetItemFailed(config, null, "slotA", "no fill");

        assertEquals(2, results.size());
        assertEquals("failed: no fill", results.get(0));
        assertEquals("failed: no fill", results.get(1));
        cacher.getAdvItem("n1", config, waiter);
        // A failed load leaves nothing pending, so the third request starts load number 2.
        assertEquals(2, loads.size());
    }

    @Test
    public void withoutAnActivityOrParamsTheRequestFails() {
        // In the cacher from setUp, n2 has no params, so the request fails before any load.
        cacher.getAdvItem("n2", config, waiter);
        assertEquals("failed: param is null", results.get(0));

        // This cacher never gets setActivity.
        ULNativeAdvItemCacher noActivity = newCacher();
        noActivity.getAdvItem("n1", config, waiter);
        assertEquals("failed: showActivity is null", results.get(1));
        // Neither failed request reached the factory.
        assertEquals(0, loads.size());

        noActivity.setActivity(Robolectric.buildActivity(Activity.class).get());
        noActivity.getAdvItem("n1", config, waiter);
        assertEquals(1, loads.size());
        Object item = new Object();
        itemCallback.onGetItemSuccessed(config, item, "slotA");
        assertSame(item, results.get(2));

        // With null params and no activity, the failure is "param is null", so params are checked
        // before the activity.
        newCacher(null).getAdvItem("n1", config, waiter);
        assertEquals("failed: param is null", results.get(3));
    }
}
