package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.lang.reflect.Field;
import java.net.InetAddress;

import okhttp3.HttpUrl;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = CopJobTest.SimApplication.class)
public class CopJobTest {
    /**
     * Values the cop request must carry as imsi and iccid, and that no log line may contain.
     */
    private static final String IMSI = "460001234567890";
    private static final String ICCID = "89860012345678901234";
    /**
     * Every cop value is text; the video list names two modules joined by an underscore.
     */
    private static final String COP = "{\"code\":1,\"s_sdk_adv_show_video_list\":\"ULM4399Adv_ULUrlAdv\","
            + "\"i_sdk_adv_request_timeout\":\"20000\"}";
    private static final MockWebServer server = new MockWebServer();

    /** The app on a phone with a SIM card, whose identity and serial the cop request carries. */
    public static class SimApplication extends ULApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // Set before super.attachBaseContext, so the values are in place before the
            // application starts its cop request.
            ShadowTelephonyManager phone = shadowOf((TelephonyManager) base.getSystemService(Context.TELEPHONY_SERVICE));
            phone.setSubscriberId(IMSI);
            phone.setSimSerialNumber(ICCID);
            super.attachBaseContext(base);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // GET is the cop request; any other method, such as an upload POST, gets
                // "Successful".
                return new MockResponse().setBody("GET".equals(request.getMethod()) ? COP : "Successful");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void copIsFetchedAppliedAnsweredToTheGameAndInitialisesTheAds() throws Exception {
        AndroidHost host = new AndroidHost();
        // ULApplication asked for cop when it was created; the answer comes before the splash.
        assertTrue(host.runUntil(() -> ULCop.getCopJsonObject() != null, 10_000));
        // takeRequest gives the first request the server recorded, which is the cop GET.
        HttpUrl asked = server.takeRequest().getRequestUrl();
        assertEquals("/getdata/", asked.encodedPath());
        assertEquals("1001", asked.queryParameter("gameid"));
        assertEquals("4399", asked.queryParameter("qudao"));
        assertEquals(IMSI, asked.queryParameter("imsi"));
        assertEquals(ICCID, asked.queryParameter("iccid"));
        // Every log line is scanned, from this run up to this point.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse("the log keeps the SIM's identity out: " + line.msg, line.msg.contains(IMSI) || line.msg.contains(ICCID));
        }
        // The cop text "20000" is read as the int 20000.
        assertEquals(20000, ULCop.getCopInt(ULCop.ADV_REQUEST_TIMEOUT, 0));
        assertEquals("ULUrlAdv", ULTool.getCopOrConfigString(ULCop.ADV_SHOW_URL_LIST, ""));
        // mTimerTask is a private static field, read by reflection; null means the polling timer
        // ended after the successful fetch.
        Field task = ULCop.class.getDeclaredField("mTimerTask");
        task.setAccessible(true);
        assertNull("polling stops", task.get(null));

        host.launch();
        host.untilGame();
        // The splash sent "eventCallInitAdvTask" again; initAdv ranked ULM4399Adv second of two for video.
        ULModuleBaseAdv adv = (ULModuleBaseAdv) NorroViaManager.moduleObjectMap.get("ULM4399Adv");
        // In a two-module list the first module named gets 2, matching the three-module case in
        // CopRulesTest, where the first gets 3.
        assertEquals(Integer.valueOf(2), adv.advPriorityMap.get(ULModuleBaseAdv.advType.typeVideo));

        assertTrue("answers are held until /c/setVersion", GameActivity.answers.isEmpty());
        host.find(GameActivity.class).sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        // Steps the looper 100 ms so the held answers reach GameActivity.answers.
        host.step(100);
        JsonObject first = JsonObject.readFrom(GameActivity.answers.get(0));
        assertEquals("/c/copInfoResult", first.get("cmd").asString());
        // copInfo is the exact served text, compared as a string.
        assertEquals(COP, first.get("data").asObject().get("copInfo").asString());
    }
}
