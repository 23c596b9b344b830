package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.AdGame.code;
import static cn.norrovia.module.sdk.AdGame.field;
import static cn.norrovia.module.sdk.AdGame.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULCallBackManager;
import cn.norrovia.core.ULConfig;

import com.eclipsesource.json.JsonObject;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;
import com.mob4399.adunion.listener.OnAuVideoAdListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import standin.StandInServer;

/** Ads through ULM4399Adv and ULUrlAdv with the stand-in cop (every type ULM4399Adv, url ULUrlAdv). */
@RunWith(RobolectricTestRunner.class)
public class ULM4399AdvTest {
    private static final String OPEN = "/c/openAdv";
    private static final String RESULT = "/c/openAdvResult";
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StandInServer.start(18080, new File("stubs/server/cop"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void adsAreShownAnsweredAndReportedAndABannerIsClosed() throws Exception {
        // Set before start, because start already handles the splash.
        ULConfig.getConfigJsonObject().set("b_sdk_adv_close_splash", "false");
        AdGame g = new AdGame().start();
        // the splash ad was shown, and its dismissal led on to the game
        assertTrue(shows(g.splash.getWindow().getDecorView(), "splash ad"));

        // a video shown then closed succeeds; a second request for 1002 while it is pending is refused
        g.send(OPEN, "1002", "v1");
        // This is sent before v1 has a result, so 1002 is still pending and v2 is refused.
        g.send(OPEN, "1002", "v2");
        g.host.step(100);
        assertEquals(1, code(RESULT, "v1"));
        assertEquals(0, code(RESULT, "v2"));
        // a video closed without being shown fails
        Object module = NorroViaManager.moduleObjectMap.get("ULM4399Adv");
        g.send(OPEN, "1002", "v3");
        ((OnAuVideoAdListener) field(field(field(module, "videoAdvItem"), "videoAd"), "listener")).onVideoAdClosed();
        g.host.step(100);
        assertEquals(0, code(RESULT, "v3"));
        // a video that fails to play fails, as there is no other channel for it
        g.send(OPEN, "1002", "v4");
        ((OnAuVideoAdListener) field(field(field(module, "videoAdvItem"), "videoAd"), "listener")).onVideoAdFailed("play failed");
        g.host.step(100);
        assertEquals(0, code(RESULT, "v4"));
        // the events of an earlier request without a serial number do not decide the next one's result
        JsonObject first = JsonObject.readFrom("{\"advId\":\"1002\",\"userData\":\"s1\"}");
        JsonObject second = JsonObject.readFrom("{\"advId\":\"1002\",\"userData\":\"s2\"}");
        ULCallBackManager callBacks = ULCallBackManager.getInstance();
        // These events go straight to the callback manager, with userData as the key of each
        // request.
        callBacks.callBackInit(first);
        callBacks.callBackEntry("ULM4399Adv", "video", ULCallBackManager.CallBackType.show, first);
        callBacks.callBackEntry("ULM4399Adv", "video", ULCallBackManager.CallBackType.close, first);
        callBacks.callBackInit(second);
        // Second gets only a close, and a close without a show is a failure.
        callBacks.callBackEntry("ULM4399Adv", "video", ULCallBackManager.CallBackType.close, second);
        g.host.step(100);
        assertEquals(1, code(RESULT, "s1"));
        // This shows that s1's show was not counted for s2.
        assertEquals(0, code(RESULT, "s2"));

        g.send(OPEN, "1001", "i1");
        g.send(OPEN, "1004", "u1");
        g.host.step(100);
        assertEquals(1, code(RESULT, "i1"));
        assertEquals(1, code(RESULT, "u1"));
        // with no interstitial loaded, a request that stops the dispatch is handed on to no one
        ((OnAuInterstitialAdListener) field(field(field(module, "interAdvItem"), "adUnionInterstitial"), "listener")).onInterstitialLoadFailed("no fill");
        g.game.sendCommand("{\"cmd\":\"/c/openAdv\",\"data\":{\"advId\":\"1001\",\"userData\":\"i2\",\"isStopDispatch\":true}}");
        g.host.step(100);
        // Because of isStopDispatch, no result is sent to the game at all, so the code stays -1.
        assertEquals(-1, code(RESULT, "i2"));

        // a banner shows once per advId, answers a click, and closes once
        View screen = g.game.getWindow().getDecorView();
        g.send(OPEN, "1003", "b1");
        g.host.step(100);
        assertEquals(1, code(RESULT, "b1"));
        assertTrue(shows(screen, "banner ad"));
        g.send(OPEN, "1003", "b2");
        g.host.step(100);
        // A banner for 1003 is already on display, so b2 fails; the report below records it.
        assertEquals(0, code(RESULT, "b2"));
        // bannerLoaderMap is keyed by advId.
        Object banner = ((Map<?, ?>) field(module, "bannerLoaderMap")).get("1003");
        ((OnAuBannerAdListener) field(banner, "listener")).onBannerClicked();
        g.host.step(100);
        assertEquals(1, code("/c/clickAdvResult", "b1"));
        g.send("/c/closeAdv", "1003", "c1");
        g.host.step(100);
        assertEquals(1, code("/c/closeAdvResult", "c1"));
        assertFalse(shows(screen, "banner ad"));
        g.send("/c/closeAdv", "1003", "c2");
        g.host.step(100);
        // The banner is already closed, so a second close fails.
        assertEquals(0, code("/c/closeAdvResult", "c2"));

        // Each line holds 3, the module, type, action, message, group, advId, tag and an empty
        // field.
        assertTrue(g.reports.containsAll(Arrays.asList(
                "3,ULM4399Adv,video,branchAdvRequest,,3,1002,,", "3,ULM4399Adv,video,success,,3,1002,,",
                "3,ULM4399Adv,interstitial,success,,2,1001,,", "3,ULM4399Adv,interstitial,failed,adUnionInterstitial is null,2,1001,,",
                "3,ULUrlAdv,url,success,,5,1004,,",
                "3,ULM4399Adv,banner,success,,4,1003,,", "3,ULM4399Adv,banner,clicked,,4,1003,,",
                "3,ULM4399Adv,banner,failed,banner is currently on display,4,1003,,")));
    }
}
