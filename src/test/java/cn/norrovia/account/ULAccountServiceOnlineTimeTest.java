/*
 * Checks that the online-time record, typeid 2001-6, sent when the game pauses is not sent again
 * after the game ends and ULAccountService is started anew. After at least 2.5 s of play, the
 * pause must yield exactly one 2001-6 record for that game start, with at least 2 in its fifth
 * field. After a restart that produces a second gameStart and three more seconds, there must still
 * be only one.
 */
package cn.norrovia.account;

import static cn.norrovia.account.StatisticsServer.find;
import static cn.norrovia.account.StatisticsServer.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ULAccountServiceOnlineTimeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StatisticsServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StatisticsServer.stop();
    }

    /** The updata of each type-6 record (online time) for the game start at that time. */
    private static List<JsonArray> onlineTimes(String start) {
        List<JsonArray> found = new ArrayList<>();
        for (JsonObject record : kept) {
            JsonArray updata = record.get("updata").asArray();
            // A record belongs to a game start when its updata index 3 equals that start, which is
            // index 0 of the gameStart updata.
            if ("2001-6".equals(record.get("typeid").asString()) && start.equals(updata.get(3).asString())) {
                found.add(updata);
            }
        }
        return found;
    }

    private static int gameStarts() {
        int starts = 0;
        for (JsonObject record : kept) {
            // Counts every kept 2001-1 record, whatever its fields.
            starts += "2001-1".equals(record.get("typeid").asString()) ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void theOnlineTimeReportedWhenTheGamePausesIsNotReportedAgainAtTheNextStart() {
        AndroidHost host = new AndroidHost();
        GameActivity game = StatisticsServer.launch(host);
        long end = System.currentTimeMillis() + 2_500;
        // Waits for both 2.5 s and the gameStart upload, so at least 2.5 s have passed before the
        // pause.
        assertTrue(host.runUntil(() -> System.currentTimeMillis() > end && find(kept, "2001-1", "gameStart") != null, 30_000));
        String start = find(kept, "2001-1", "gameStart").get(0).asString();
        // the game pauses and then ends, as its activity tells the SDK: ULAccountTask tears the service down
        NorroViaManager.onPause();
        assertTrue(host.runUntil(() -> onlineTimes(start).size() == 1, 30_000));
        // The fifth updata field holds the online time as text, parsed here as an int.
        assertTrue(Integer.parseInt(onlineTimes(start).get(0).get(4).asString()) >= 2);
        NorroViaManager.onDestroy();

        // the next start: the service is asked for again, as ULAccountTask does at init
        game.startService(new Intent(game, ULAccountService.class));
        // A second gameStart shows that the restarted service is running.
        assertTrue(host.runUntil(() -> gameStarts() == 2, 30_000));
        long settled = System.currentTimeMillis() + 3_000;
        host.runUntil(() -> System.currentTimeMillis() > settled, 10_000);
        // Still exactly one 2001-6 record for the first start after three more seconds.
        assertEquals(1, onlineTimes(start).size());
    }
}
