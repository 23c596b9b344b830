/*
 * Launches the game against the local statistics server, sends one openAdv for ad 1002 with tag
 * t1, and waits until both a gameStart event in layout 2001-1 and a totalAdvRequest event in
 * layout 2001-3 have been kept. It then checks that the user field is the device user id with
 * "_4399" appended, and that the event's trailing fields carry the ad type, action, group, advId
 * and tag. The server runs once for the whole class.
 */
package cn.norrovia.module.sdk;

import static cn.norrovia.account.StatisticsServer.find;
import static cn.norrovia.account.StatisticsServer.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.norrovia.account.StatisticsServer;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;
import cn.norrovia.utils.ULGetDeviceId;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ULAccountTaskTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StatisticsServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StatisticsServer.stop();
    }

    @Test
    public void gameStartAndAnAdRequestReachTheStatisticsServerInTheType3Layout() {
        AndroidHost host = new AndroidHost();
        GameActivity game = StatisticsServer.launch(host);
        game.sendCommand("{\"cmd\":\"/c/openAdv\",\"data\":{\"advId\":\"1002\",\"tag\":\"t1\"}}");
        // runUntil advances the host until both events are found or 30 000 ms have passed; a
        // timeout gives false and fails here.
        assertTrue(host.runUntil(() -> find(kept, "2001-1", "gameStart") != null
                && find(kept, "2001-3", "totalAdvRequest") != null, 30_000));

        JsonArray ad = find(kept, "2001-3", "totalAdvRequest");
        // Entry 1 of the event array is the user field.
        assertEquals(ULGetDeviceId.getUserId(game) + "_4399", ad.get(1).asString());
        // after time, user and signature: fields 1-4, cop and sdk version, fields 5-8 of
        // {"3", "", type, action, "", group, advId, tag, ""}
        assertEquals(Arrays.asList("", "video", "totalAdvRequest", "", "1.0.0", "v0.0.1_alpha", "3", "1002", "t1", ""),
                ad.values().subList(3, ad.size()).stream().map(JsonValue::asString).collect(Collectors.toList()));
    }
}
