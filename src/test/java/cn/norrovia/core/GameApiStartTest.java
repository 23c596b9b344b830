/*
 * Launches the example app against a local HTTP server on port 18080 that serves stubs/server/cop.
 * It checks that the game gets no answers until it sends /c/setVersion. After that command, the
 * answers held during launch must arrive in order and be followed by the channel info. Life-cycle
 * names are read from every answer except the last. The last answer must be /c/channelInfoResult,
 * and its fields are compared with the device id, the cop JSON and configured values.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;
import cn.norrovia.utils.ULGetDeviceId;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameApiStartTest {
    /**
     * Shared by the class: started once before all tests and stopped after them.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(18080, new File("stubs/server/cop"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void answersMadeBeforeSetVersionAreHeldThenSentInOrderFollowedByTheChannelInfo() {
        AndroidHost host = new AndroidHost();
        host.launch();
        GameActivity game = host.untilGame();
        // The cop JSON must have arrived, since the channel info's copInfo is compared against it.
        assertTrue(host.runUntil(() -> ULCop.getCopJsonObject() != null, 10_000));
        // Nothing reaches the game before setVersion, although the launch has already run onStart
        // and onResume.
        assertTrue(GameActivity.answers.isEmpty());

        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        // Runs the work posted by setVersion, which sends the held answers and the channel info.
        host.step(0);

        List<String> lifeCycles = new ArrayList<>();
        // subList leaves out the last answer, which is the channel info; held answers with other
        // cmds are skipped.
        for (String answer : GameActivity.answers.subList(0, GameActivity.answers.size() - 1)) {
            JsonObject held = JsonObject.readFrom(answer);
            if ("/c/lifeCycle".equals(held.get("cmd").asString())) {
                lifeCycles.add(held.get("data").asObject().get("lifeCycle").asString());
            }
        }
        assertEquals(Arrays.asList("onStart", "onResume", "onAttachedToWindow"), lifeCycles);

        JsonObject last = JsonObject.readFrom(GameActivity.answers.get(GameActivity.answers.size() - 1));
        assertEquals("/c/channelInfoResult", last.get("cmd").asString());
        JsonObject info = last.get("data").asObject();
        assertEquals(ULGetDeviceId.getUserId(game), info.get("uuid").asString());
        assertFalse(info.get("sdcardPath").asString().isEmpty());
        assertFalse(info.get("packageVersion").asString().isEmpty());
        assertEquals("4399", info.get("copChannelId").asString());
        assertEquals("0", info.get("cdkChannelId").asString());
        assertEquals("v0.0.1_alpha", info.get("norroviaVersion").asString());
        assertEquals("600", info.get("payInfo").asObject().get("1").asObject().get("price").asString());
        assertTrue(info.get("isMoreGame").asBoolean());
        assertTrue(info.get("isShowUrlAdIcon").asBoolean());
        assertTrue(info.get("isULMoreGame").asBoolean());
        // Must be the very same text ULCop holds, not a re-serialized object.
        assertEquals(ULCop.getCopJsonString(), info.get("copInfo").asString());
    }
}
