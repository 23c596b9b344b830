/*
 * Robolectric test of the statistics upload against StatisticsServer. While the server answers
 * 500, the gameStart record is refused; once it answers 200, the same record arrives again. Then,
 * with no active network, a queued offline record is not kept until the network returns.
 */
package cn.norrovia.account;

import static cn.norrovia.account.StatisticsServer.find;
import static cn.norrovia.account.StatisticsServer.kept;
import static cn.norrovia.account.StatisticsServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULAccountServiceFailedUploadTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the server starts, so the first upload already gets 500.
        StatisticsServer.status = 500;
        StatisticsServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StatisticsServer.stop();
    }

    @Test
    public void rowsOfAFailedUploadAreWrittenBackAndSentLater() {
        AndroidHost host = new AndroidHost();
        GameActivity game = StatisticsServer.launch(host);
        // server error: the gameStart upload is refused, and its record comes again once the server works
        assertTrue(host.runUntil(() -> find(refused, "2001-1", "gameStart") != null, 30_000));
        StatisticsServer.status = 200;
        assertTrue(host.runUntil(() -> find(kept, "2001-1", "gameStart") != null, 30_000));
        // The refused and the kept updata are equal, so the record was sent again unchanged.
        assertEquals(find(refused, "2001-1", "gameStart"), find(kept, "2001-1", "gameStart"));

        // network down: nothing is sent for three timer rounds, the record goes once the network is back
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved here so the same network can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // From here the shadowed ConnectivityManager reports no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Type "5" with field "offline"; the assertions below expect it as typeid "2001-5".
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", new String[]{"5", "offline"});
        long end = System.currentTimeMillis() + 3_000;
        // The condition only turns true once 3 s of wall time have passed; 10 s is just the upper
        // bound.
        host.runUntil(() -> System.currentTimeMillis() > end, 10_000);
        assertNull(find(kept, "2001-5", "offline"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(host.runUntil(() -> find(kept, "2001-5", "offline") != null, 30_000));
    }
}
