package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.AdGame.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.core.ULCop;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.StandInServer;

/** Cop comes through its own retry after the game started, so ULM4399Adv is set up late. */
@RunWith(RobolectricTestRunner.class)
public class ULM4399AdvLateCopTest {
    private static final String OPEN = "/c/openAdv";
    private static final String RESULT = "/c/openAdvResult";

    @Test
    public void videoAndInterstitialAdsShowAfterALateCop() throws Exception {
        AdGame g = new AdGame().startGame(); // nothing listens on cop_addr yet
        // Cop is still null here, so the ad module has not been set up.
        assertNull(ULCop.getCopJsonObject());
        // The server is started only after the game is up, so set-up has to wait for cop's own
        // retry.
        HttpServer server = StandInServer.start(18080, new File("stubs/server/cop"));
        try {
            // cop retries every 30 s; the late set-up then loads a video
            assertTrue(g.host.runUntil(() -> ShadowLog.getLogsForTag("NORROVIA:ULM4399Adv").stream()
                    .anyMatch(log -> log.msg.startsWith("onVideoAdLoaded")), 32_000));
            g.send(OPEN, "1002", "v1");
            g.host.step(100);
            g.send(OPEN, "1001", "i1");
            g.host.step(100);
            assertEquals(1, code(RESULT, "v1"));
            assertEquals(1, code(RESULT, "i1"));
        } finally {
            server.stop(0);
        }
    }
}
