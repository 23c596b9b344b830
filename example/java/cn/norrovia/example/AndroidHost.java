package cn.norrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does for the app what Android does, under Robolectric: it launches the manifest's launcher
 * activity, answers permission requests, starts each activity and service the app asks for, ends
 * finished activities and runs posted work and timers as time passes.
 */
public class AndroidHost {
    /**
     * The application that Robolectric set up for this test; package name and shadows are read
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the activities this host started, oldest first. Entries leave only in step,
     * once their activity is finishing.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** Intents this host does not start: other apps' (settings, stores, viewers) and unanswered permission prompts. */
    public final List<Intent> otherAppIntents = new ArrayList<>();
    /** How the user answers permission requests; null leaves them unanswered. */
    public Boolean grantPermissions = true;

    /**
     * The launch intent must name a component, because start reads its class name; a null
     * component throws.
     */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            // The class is loaded by name, so only activity classes visible to this class loader
            // can be started.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            running.add(controller);
            // setup() takes the activity through create, start and resume before it is returned.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            // Every request builds a new service instance and delivers one start command, with
            // flags 0 and start id 1.
            Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isOwnComponent(Intent intent) {
        // An intent without an explicit component counts as another app's.
        return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    /** Answers a permission prompt as the user would, the way Android hands the answer back. */
    private void answerPermissions(Intent prompt) {
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer. The names extra must be present, or
        // this throws.
        int[] results = new int[names.length];
        Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grantPermissions) {
            // Granting on the application makes later permission checks pass too, not only this
            // one result.
            shadowOf(app).grantPermissions(names);
        }
        // The result goes to the newest activity whose last request names exactly these
        // permissions, in this order. If none matches, it is dropped.
        for (int i = running.size() - 1; i >= 0; i--) {
            ShadowActivity.PermissionsRequest request = shadowOf(running.get(i).get()).getLastRequestedPermission();
            if (request != null && Arrays.equals(names, request.requestedPermissions)) {
                // The prompt is passed back so the shadow can find the request code it was started
                // with.
                shadowOf(running.get(i).get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                return;
            }
        }
    }

    /** One turn of the system after elapsedMillis have passed. */
    public void step(long elapsedMillis) {
        // Runs the tasks that fall due within elapsedMillis, moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMillis));
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Each intent goes to the front, so the list comes out reversed from the order the
            // shadow hands them over.
            started.add(0, intent);
        }
        for (Intent next : started) {
            // With grantPermissions null, the prompt falls through to otherAppIntents.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) && grantPermissions != null) {
                answerPermissions(next);
            } else if (isOwnComponent(next)) {
                start(next);
            } else {
                otherAppIntents.add(next);
            }
        }
        // Services are started after activities, once per request.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        // The loop runs over a copy, so finished controllers can be removed inside it.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        // Runs what the lifecycle calls above posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets up to ten seconds of time pass until the game's activity runs; null if it does not. */
    public GameActivity untilGame() {
        // Twenty steps of 500 ms make ten seconds on the looper clock, not in real time.
        for (int i = 0; i < 20 && find(GameActivity.class) == null; i++) {
            step(500);
        }
        return find(GameActivity.class);
    }

    /** Lets time pass in steps, keeping pace with the real clock, until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The timeout is checked only while the condition is false. A condition that already holds
        // returns true at once, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each step passes the real time since the previous step, about 10 ms or more, so
            // looper time keeps pace with the clock.
            sleep(10);
            long now = System.currentTimeMillis();
            step(now - last);
            last = now;
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than dropped.
            Thread.currentThread().interrupt();
        }
    }

    /** The newest running activity of that type, or null. */
    public <T extends Activity> T find(Class<T> type) {
        // An activity that finished since the last step is still found.
        for (int i = running.size() - 1; i >= 0; i--) {
            if (type.isInstance(running.get(i).get())) {
                return type.cast(running.get(i).get());
            }
        }
        return null;
    }
}
