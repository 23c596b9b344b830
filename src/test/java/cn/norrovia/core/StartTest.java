/*
 * Runs a full launch through AndroidHost: the launcher must be ULPermissionActivity, and untilGame
 * goes on through the logo and splash to GameActivity. The test checks that NorroViaManager holds
 * that GameActivity and has created ULM4399. It also checks that the splash, captured when
 * eventOnSplashStart fires, showed no ad, and that no ad request was numbered.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherLeadsThroughLogoAndSplashToTheGameWithTheSdkStarted() {
        AndroidHost host = new AndroidHost();
        assertTrue(host.launch() instanceof ULPermissionActivity);
        // A one-element array lets the listener lambda store the instance.
        ULSplashActivity[] splash = new ULSplashActivity[1];
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashStart", 0, event -> splash[0] = ULSplashActivity.splashActivity);
        GameActivity game = host.untilGame();
        assertNotNull(game);
        assertSame(game, NorroViaManager.getGameActivity());
        assertTrue(NorroViaManager.moduleObjectMap.containsKey("ULM4399"));
        // b_sdk_adv_close_splash is on by default: the splash screen went straight on, with no ad.
        assertEquals(0, ((ViewGroup) splash[0].findViewById(android.R.id.content)).getChildCount());
        // Zero means no ad request was made during the launch.
        assertEquals(0, NorroViaManager.advRequestSerialNum);
    }
}
