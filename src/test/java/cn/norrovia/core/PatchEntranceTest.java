/*
 * Starts the SDK through ULPatchEntrance.NorroViaEntrance on a plain Application, as a patched
 * game would. The test then fires eventPatchOnCreate and eventPatchOnResume for an ordinary
 * Activity and sends /c/setVersion. System.out is captured because answers are printed as "this is
 * my Response" lines. The onResume life-cycle answer must come before the channelInfoResult
 * answer, and payInfo must appear from that answer on.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import cn.norrovia.events.ULEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** A game patched through ULPatchEntrance: its own Application, its own plain activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PatchEntranceTest {
    @Test
    public void thePatchEntranceStartsAndDrivesTheSdkAndPrintsItsAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Auto-flush keeps every printed line in the buffer; the finally block restores the
        // console even if a step throws.
        System.setOut(new PrintStream(printed, true));
        Activity game;
        try {
            ULPatchEntrance.NorroViaEntrance(app);
            game = Robolectric.buildActivity(Activity.class).setup().get();
            // The activity travels as the event's data, and it must become the game activity.
            ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnCreate", game);
            ULEventDispatcher.getInstance().dispatchEventWith("eventPatchOnResume", null);
            NorroViaManager.JsonAPI("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(console);
        }

        assertSame(game, NorroViaManager.getGameActivity());
        String output = printed.toString();
        int lifeCycle = output.indexOf("this is my Response {\"cmd\":\"/c/lifeCycle\",\"data\":{\"lifeCycle\":\"onResume\"}}");
        int channelInfo = output.indexOf("this is my Response {\"cmd\":\"/c/channelInfoResult\"");
        // Passing the output as the message shows what was printed when the order check fails.
        assertTrue(output, lifeCycle >= 0 && channelInfo > lifeCycle);
        // Searching from the channelInfo position ties payInfo to that answer rather than to
        // anything printed before it.
        assertTrue(output.substring(channelInfo).contains("\"payInfo\""));
    }
}
