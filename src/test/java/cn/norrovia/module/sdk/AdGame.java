package cn.norrovia.module.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULSplashActivity;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A full start of the example game for the ad tests, and the commands and answers they use. */
class AdGame {
    final AndroidHost host = new AndroidHost();
    /** Every record sent on eventULAccountTask, its fields joined by commas. */
    final List<String> reports = new ArrayList<>();
    ULSplashActivity splash;
    GameActivity game;

    /** Cop arrives first, so the splash screen ranks the ad modules and opens the splash ad. */
    AdGame start() {
        // Waits up to 20 s for cop; without it, startGame runs with no splash ranking.
        assertTrue(host.runUntil(() -> ULCop.getCopJsonObject() != null, 20_000));
        return startGame();
    }

    /** Launches the app until the game runs and has sent /c/setVersion, whether cop has come or not. */
    AdGame startGame() {
        // Registered before launch so no record sent during start-up is missed; the event data is
        // a String[].
        ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", 0,
                event -> reports.add(String.join(",", (String[]) event.data)));
        // Registered before launch so the splash activity's creation is seen; other activities
        // leave splash as it was.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                splash = activity instanceof ULSplashActivity ? (ULSplashActivity) activity : splash;
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        host.launch();
        game = host.untilGame();
        assertNotNull(game);
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        return this;
    }

    void send(String cmd, String advId, String userData) {
        // The values are put in without escaping, so they must not contain quotes or backslashes.
        game.sendCommand("{\"cmd\":\"" + cmd + "\",\"data\":{\"advId\":\"" + advId + "\",\"userData\":\"" + userData + "\"}}");
    }

    /** The code of the answer cmd for the request marked userData, or -1 without one. */
    static int code(String cmd, String userData) {
        // Answers are read in the order received, and the first match wins.
        for (String answer : GameActivity.answers) {
            JsonObject json = JsonObject.readFrom(answer);
            JsonObject data = json.get("data").asObject();
            // Answers without userData are skipped, and so do not throw.
            if (cmd.equals(json.get("cmd").asString()) && data.get("userData") != null
                    && userData.equals(data.get("userData").asString())) {
                return data.get("code").asInt();
            }
        }
        return -1;
    }

    static boolean shows(View view, String text) {
        // contentEquals also matches styled text, not just Strings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only in the object's own class, not its superclasses, so a field declared higher up
     * throws NoSuchFieldException.
     */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
