package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class CopJobTest {
    private static final String COP = "{\"code\":1,\"s_sdk_adv_show_video_list\":\"ULM4399Adv_ULUrlAdv\","
            + "\"i_sdk_adv_request_timeout\":\"20000\"}";
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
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
        HttpUrl asked = server.takeRequest().getRequestUrl();
        assertEquals("/getdata/", asked.encodedPath());
        assertEquals("1001", asked.queryParameter("gameid"));
        assertEquals("4399", asked.queryParameter("qudao"));
        assertEquals(20000, ULCop.getCopInt(ULCop.ADV_REQUEST_TIMEOUT, 0));
        assertEquals("ULUrlAdv", ULTool.getCopOrConfigString(ULCop.ADV_SHOW_URL_LIST, ""));
        Field task = ULCop.class.getDeclaredField("mTimerTask");
        task.setAccessible(true);
        assertNull("polling stops", task.get(null));

        host.launch();
        host.untilGame();
        // The splash sent "eventCallInitAdvTask" again; initAdv ranked ULM4399Adv second of two for video.
        ULModuleBaseAdv adv = (ULModuleBaseAdv) NorroViaManager.moduleObjectMap.get("ULM4399Adv");
        assertEquals(Integer.valueOf(2), adv.advPriorityMap.get(ULModuleBaseAdv.advType.typeVideo));

        assertTrue("answers are held until /c/setVersion", GameActivity.answers.isEmpty());
        host.find(GameActivity.class).sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        host.step(100);
        JsonObject first = JsonObject.readFrom(GameActivity.answers.get(0));
        assertEquals("/c/copInfoResult", first.get("cmd").asString());
        assertEquals(COP, first.get("data").asObject().get("copInfo").asString());
    }
}
