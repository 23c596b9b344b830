package cn.norrovia.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 20 && host.find(GameActivity.class) == null; i++) {
            host.step(500);
        }
        GameActivity game = host.find(GameActivity.class);
        assertNotNull(game);
        assertSame(game, NorroViaManager.getGameActivity());
        assertTrue(NorroViaManager.moduleObjectMap.containsKey("ULM4399"));
    }
}
