/*
 * Drives NorroViaManager directly on a bare Robolectric Activity, so only modules the test creates
 * take part. The first test calls every life-cycle entry point. Each call must reach a
 * ULILifeCycle module and also produce a /c/lifeCycle answer for the game. The second test checks
 * that a command with no case of its own is dispatched as an event named by its cmd, and that
 * /c/openShare becomes eventOpenShare. The third test checks that initView turns the window's
 * display-cutout insets into layout margins.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.widget.FrameLayout;

import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game API's parts, driven by hand on a plain activity (no config, so init creates no modules). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameApiTest {
    @Test
    public void lifeCycleCallsReachEachLifeCycleModuleAndAreSentToTheGame() {
        // Collects every string init's callback sends towards the game.
        final List<String> answers = new ArrayList<>();
        NorroViaManager.init(Robolectric.buildActivity(Activity.class).setup().get(), answers::add);
        // Sent first so that answers are passed on rather than held, as GameApiStartTest shows for
        // a launch.
        NorroViaManager.JsonAPI("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        // Only constructed, never added anywhere; the assertions rely on ULModuleBase registering
        // it.
        LifeCycleModule module = new LifeCycleModule();
        Intent intent = new Intent("game.intent");
        Configuration config = new Configuration();

        NorroViaManager.onStart();
        NorroViaManager.onResume();
        NorroViaManager.onPause();
        NorroViaManager.onStop();
        NorroViaManager.onRestart();
        NorroViaManager.onNewIntent(intent);
        NorroViaManager.onConfigurationChanged(config);
        NorroViaManager.onActivityResult(7, 8, intent);
        NorroViaManager.onBackPressed();
        NorroViaManager.onAttachedToWindow();
        NorroViaManager.onDestroy();
        // Idling the main looper delivers the answers that the entry points posted.
        shadowOf(Looper.getMainLooper()).idle();

        // Twelve entries for eleven calls: onNewIntent and onConfigurationChanged record the
        // objects themselves, and onActivityResult records a text and its Intent. onCreate is
        // absent because it is never called here.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", intent, config,
                "onActivityResult 7 8", intent, "onBackPressed", "onAttachedToWindow", "onDestroy"), module.calls);
        List<String> sent = new ArrayList<>();
        for (String answer : answers) {
            JsonObject callData = JsonObject.readFrom(answer);
            if ("/c/lifeCycle".equals(callData.get("cmd").asString())) {
                sent.add(callData.get("data").asObject().get("lifeCycle").asString());
            }
        }
        // The game side gets one name per entry point, including the three that take arguments.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onNewIntent",
                "onConfigurationChanged", "onActivityResult", "onBackPressed", "onAttachedToWindow", "onDestroy"), sent);
    }

    @Test
    public void aCommandWithoutItsOwnCaseReachesTheEventOfItsNameAndOpenShareReachesEventOpenShare() {
        final List<String> seen = new ArrayList<>();
        // Each event is recorded as its type, a space and its data, so the expected strings show
        // the data as compact JSON text.
        ULEvent.EventCallBack record = event -> seen.add(event.type + " " + event.data);
        // Both listeners share one recorder, so the order in seen is the order of dispatch.
        ULEventDispatcher.getInstance().addEventListener("/c/gameOwnCommand", 0, record);
        ULEventDispatcher.getInstance().addEventListener("eventOpenShare", 0, record);

        NorroViaManager.JsonAPI("{\"cmd\":\"/c/gameOwnCommand\",\"data\":{\"a\":1}}");
        NorroViaManager.JsonAPI("{\"cmd\":\"/c/openShare\",\"data\":{\"title\":\"t\"}}");

        assertEquals(Arrays.asList("/c/gameOwnCommand {\"a\":1}", "eventOpenShare {\"title\":\"t\"}"), seen);
    }

    @Test
    public void initViewGivesEachViewTheMarginsOfTheWindowsDisplayCutout() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A no-op callback, since this test reads no answers.
        NorroViaManager.init(game, data -> { });
        // bare has no layout params; initView must give it FrameLayout params, because margins()
        // casts to them.
        View bare = new View(game);
        View placed = new View(game);
        placed.setLayoutParams(new FrameLayout.LayoutParams(5, 5));

        NorroViaManager.initView(bare);
        // No cutout yet, so every margin is zero.
        assertEquals("0 0 0 0", margins(bare));

        // Injects a cutout through the view root's InsetsController; Insets.of takes left, top,
        // right, bottom, giving 10, 80, 20, 30.
        InsetsController insets = game.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(insets.getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(10, 80, 20, 30), null, null, null, null));
        insets.onStateChanged(state);
        // Gives the inset change time to reach the window before initView reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        NorroViaManager.initView(bare, placed);
        // margins() prints top, left, bottom, right, so 80 10 30 20 is the cutout's top 80, left
        // 10, bottom 30 and right 20. placed already had params and gets the same margins.
        assertEquals("80 10 30 20", margins(bare));
        assertEquals("80 10 30 20", margins(placed));
    }

    /**
     * Formats the margins as top left bottom right, separated by spaces.
     */
    private static String margins(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        return params.topMargin + " " + params.leftMargin + " " + params.bottomMargin + " " + params.rightMargin;
    }

    /**
     * Records each life-cycle callback it receives, in order; the module hooks do nothing and
     * return null.
     */
    static class LifeCycleModule extends ULModuleBase implements ULILifeCycle {
        final List<Object> calls = new ArrayList<>();

        @Override public void onInitModule() { }
        @Override public void onDisposeModule() { }
        @Override public String onJsonAPI(String json) { return null; }
        @Override public String onJsonRpcCall(String json) { return null; }
        @Override public JsonObject onResultChannelInfo(JsonObject channelInfo) { return null; }
        @Override public void onCreate() { calls.add("onCreate"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onBackPressed() { calls.add("onBackPressed"); }
        @Override public void onAttachedToWindow() { calls.add("onAttachedToWindow"); }
        @Override public void onNewIntent(Intent intent) { calls.add(intent); }
        @Override public void onConfigurationChanged(Configuration newConfig) { calls.add(newConfig); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("onActivityResult " + requestCode + " " + resultCode);
            calls.add(data);
        }
    }
}
