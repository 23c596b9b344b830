package cn.norrovia.module.sdk;

import static cn.norrovia.module.sdk.AdGame.code;
import static cn.norrovia.module.sdk.AdGame.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.core.ULApplication;
import cn.norrovia.core.ULConfig;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * An empty 4399 app id fails the ad SDK's init, so ULM4399Adv hands every request on: to TestAdv
 * where the cop list names it next, else to nobody. TestAdv never answers url ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ULM4399AdvFallThroughTest.EmptyAdAppIdApplication.class)
public class ULM4399AdvFallThroughTest {
    private static final String OPEN = "/c/openAdv";
    private static final String RESULT = "/c/openAdvResult";
    /**
     * Splash and video have TestAdv after ULM4399Adv, interstitial and banner have no one after
     * it, and url goes straight to TestAdv.
     */
    private static final String COP = "{\"code\":1,\"b_sdk_adv_close_splash\":\"false\","
            + "\"s_sdk_adv_show_splash_list\":\"ULM4399Adv_TestAdv\",\"s_sdk_adv_show_video_list\":\"ULM4399Adv_TestAdv\","
            + "\"s_sdk_adv_show_inter_list\":\"ULM4399Adv\",\"s_sdk_adv_show_banner_list\":\"ULM4399Adv\","
            + "\"s_sdk_adv_show_url_list\":\"TestAdv\"}";
    private static final MockWebServer server = new MockWebServer();

    /** The app as shipped with an empty ad app id: the config is read, then the modules' Application parts start. */
    public static class EmptyAdAppIdApplication extends ULApplication {
        @Override
        public void onCreate() {
            // This is set before super.onCreate, so the modules' Application parts already see the
            // empty id.
            ULConfig.getConfigJsonObject().set("s_sdk_adv_4399_appid", "");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every GET gets the cop; any other method, such as a posted report, gets
                // "Successful".
                return new MockResponse().setBody("GET".equals(request.getMethod()) ? COP : "Successful");
            }
        });
        // The port is fixed at 18080, the same one the other ad tests use, so these tests cannot
        // run at the same time.
        server.start(18080);
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void requestsFallThroughToTheNextModuleOrFailAndAnUnansweredOneTimesOut() {
        // the splash went from ULM4399Adv to TestAdv and on to nobody, which ended the splash screen
        AdGame g = new AdGame().start();
        assertFalse(shows(g.splash.getWindow().getDecorView(), "splash ad"));

        g.send(OPEN, "1002", "f1");
        g.send(OPEN, "1001", "n1");
        g.send(OPEN, "1003", "n2");
        g.send(OPEN, "1004", "t1");
        g.host.step(100);
        // ULM4399Adv failed video 1002, but TestAdv was next and showed and closed it, so it
        // succeeds.
        assertEquals(1, code(RESULT, "f1"));
        // Interstitial and banner have no module after ULM4399Adv, so its failure reaches the
        // game.
        assertEquals(0, code(RESULT, "n1"));
        assertEquals(0, code(RESULT, "n2"));
        Collections.sort(TestAdv.handed);
        // Video 1002 and url 1004 came from the requests above, so the third id came from the
        // splash at start.
        assertEquals(Arrays.asList("1002", "1004", "999"), TestAdv.handed);
        assertTrue(g.reports.containsAll(Arrays.asList(
                "3,ULM4399Adv,video,failed,adv init failed,3,1002,,",
                "3,ULM4399Adv,interstitial,failed,adv init failed,2,1001,,",
                "3,ULM4399Adv,banner,failed,sdk not initialized,4,1003,,")));

        // no answer for the url ad: it fails after the default 30 s
        g.host.step(29_000);
        // At 29 s the request is still unanswered, one second before the timeout.
        assertEquals(-1, code(RESULT, "t1"));
        g.host.step(1_000);
        assertEquals(0, code(RESULT, "t1"));
        // The module field is empty because no module answered.
        assertTrue(g.reports.contains("3,,url,failed,广告播放超时,5,1004,,"));
    }
}
