package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Drives ULConfig and ULCop by hand; each fetch succeeds, so polling stops before the next test starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CopRulesTest {
    private static final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the server's dispatcher reads it on its own thread while the test writes
     * it.
     */
    private static volatile String cop;
    /**
     * Config sets a plain Application, so ULApplication does not run and nothing fetches cop
     * unless a test asks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(cop);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void readConfig() {
        // Runs before each test, so the config is loaded before any cop lookup falls back to it.
        ULConfig.initConfigInfo(app);
    }

    private void fetchCop(String json) {
        cop = json;
        ULCop.initCopInfo(app);
        // The served text is put through minimal-json, so it matches getCopJsonString whatever its
        // spacing.
        String expected = JsonObject.readFrom(json).toString();
        assertTrue(new AndroidHost().runUntil(() -> expected.equals(ULCop.getCopJsonString()), 10_000));
    }

    @Test
    public void aValueThatIsNotTextIsIgnored() {
        fetchCop("{\"code\":1,\"i_sdk_adv_request_timeout\":5000,\"s_sdk_adv_show_url_list\":true}");
        // 5000 is a JSON number, not text, so the default 7 comes back.
        assertEquals(7, ULCop.getCopInt(ULCop.ADV_REQUEST_TIMEOUT, 7));
        // true is not text, so the configured url list is used instead.
        assertEquals("ULUrlAdv", ULTool.getCopOrConfigString(ULCop.ADV_SHOW_URL_LIST, ""));
    }

    @Test
    public void getCopIntRangeClampsToItsBounds() {
        fetchCop("{\"code\":1,\"i_sdk_account_loop_timeout\":\"999999\",\"i_sdk_request_pay_cd\":\"-5\"}");
        // With bounds 1000 to 60000 the cop value 999999 gives 60000; with bounds 1 to 100 the cop
        // value -5 gives 1.
        assertEquals(60000, ULCop.getCopIntRange(ULCop.ACCOUNT_LOOP_TIMEOUT, 0, 1000, 60000));
        assertEquals(1, ULCop.getCopIntRange(ULCop.REQUEST_PAY_CD, 0, 1, 100));
    }

    @Test
    public void isUseCopZeroAsksNoServer() {
        int asked = server.getRequestCount();
        // Written straight into the loaded config object that initCopInfo reads.
        ULConfig.getConfigJsonObject().set("isUseCop", "0");
        ULCop.initCopInfo(app);
        // The condition is never true, so this always runs the full second.
        new AndroidHost().runUntil(() -> false, 1_000);
        // The request count is unchanged, so no cop request was sent.
        assertEquals(asked, server.getRequestCount());
    }

    @Test
    public void initAdvRanksEachModuleByItsPlaceInTheTypesList() {
        // Lists are joined by underscores; the splash, banner and url lists are empty.
        fetchCop("{\"code\":1,\"s_sdk_adv_show_inter_list\":\"RankAdv$A_RankAdv$B_RankAdv$C\","
                + "\"s_sdk_adv_show_video_list\":\"RankAdv$C\",\"s_sdk_adv_show_splash_list\":\"\","
                + "\"s_sdk_adv_show_banner_list\":\"\",\"s_sdk_adv_show_url_list\":\"\"}");
        NorroViaManager.initAdv();
        // In a list of three, the first module named gets 3 and the last gets 1.
        assertEquals(3, rank("RankAdv$A", ULModuleBaseAdv.advType.typeInterstitial));
        assertEquals(2, rank("RankAdv$B", ULModuleBaseAdv.advType.typeInterstitial));
        assertEquals(1, rank("RankAdv$C", ULModuleBaseAdv.advType.typeInterstitial));
        assertEquals(1, rank("RankAdv$C", ULModuleBaseAdv.advType.typeVideo));
        // A module missing from the video list is given -2.
        assertEquals(-2, rank("RankAdv$A", ULModuleBaseAdv.advType.typeVideo));
    }

    private static int rank(String module, ULModuleBaseAdv.advType type) {
        return ((ULModuleBaseAdv) NorroViaManager.moduleObjectMap.get(module)).advPriorityMap.get(type);
    }
}
