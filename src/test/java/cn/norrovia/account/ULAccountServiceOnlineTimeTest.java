package cn.norrovia.account;

import static cn.norrovia.account.StatisticsServer.find;
import static cn.norrovia.account.StatisticsServer.kept;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** The updata of a type-6 record for this game start that came after the second gameStart, or null. */
    private static JsonArray onlineTimeAfterSecondStart(String start) {
        int starts = 0;
        for (JsonObject record : kept) {
            String type = record.get("typeid").asString();
            JsonArray updata = record.get("updata").asArray();
            starts += "2001-1".equals(type) ? 1 : 0;
            if (starts == 2 && "2001-6".equals(type) && start.equals(updata.get(3).asString())) {
                return updata;
            }
        }
        return null;
    }

    @Test
    public void theOnlineTimeSavedAtTeardownIsReportedAtTheNextStart() {
        AndroidHost host = new AndroidHost();
        GameActivity game = StatisticsServer.launch(host);
        long end = System.currentTimeMillis() + 2_500;
        assertTrue(host.runUntil(() -> System.currentTimeMillis() > end && find(kept, "2001-1", "gameStart") != null, 30_000));
        String start = find(kept, "2001-1", "gameStart").get(0).asString();
        game.finish();
        host.step(0); // paused, stopped and destroyed: ULAccountTask tears the service down

        // the next start: the service is asked for again, as ULAccountTask does at init
        game.startService(new Intent(game, ULAccountService.class));
        assertTrue(host.runUntil(() -> onlineTimeAfterSecondStart(start) != null, 30_000));
        assertTrue(Integer.parseInt(onlineTimeAfterSecondStart(start).get(4).asString()) >= 2);
    }
}
