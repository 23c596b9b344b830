/*
 * With the splash ad turned on, the splash screen must show the ad through ULM4399Adv and finish
 * once the ad is dismissed. Cop is loaded from a local server on port 18080 before the config is
 * changed and the app is launched. A listener keeps the splash instance so the test can inspect
 * its views after the game has started.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Config turns the splash ad on: the splash screen shows ad 999 through the ad module and ends when it is dismissed. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = standin.StandInServer.start(18080, new File("stubs/server/cop"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void theSplashAdIsShownAndItsDismissalLeadsToTheGame() {
        AndroidHost host = new AndroidHost();
        // Cop must be in place before the config edit and the launch, which both depend on the
        // loaded state.
        assertTrue("cop arrives", host.runUntil(() -> ULCop.getCopJsonObject() != null, 10000));
        // Setting close_splash to false is what turns the splash ad on.
        ULConfig.getConfigJsonObject().set("b_sdk_adv_close_splash", "false");
        host.launch();
        ULSplashActivity[] splash = new ULSplashActivity[1];
        // Captures the instance when eventOnSplashStart fires, because the static may point
        // elsewhere by the time the game runs.
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashStart", 0, event -> splash[0] = ULSplashActivity.splashActivity);
        host.untilGame();
        assertNotNull(host.find(GameActivity.class));
        assertNotNull(splash[0]);
        // Finishing shows the splash ended after the ad was dismissed.
        assertTrue(splash[0].isFinishing());
        assertTrue(NorroViaManager.moduleObjectMap.containsKey("ULM4399Adv"));
        ViewGroup content = splash[0].findViewById(android.R.id.content);
        assertEquals("ul_splash_layout and the ad's container", 2, content.getChildCount());
        // Child 1 is the ad's container, and its first child is the TextView the ad shows.
        TextView ad = (TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals("the stand-in splash was shown", "splash ad", ad.getText().toString());
    }
}
