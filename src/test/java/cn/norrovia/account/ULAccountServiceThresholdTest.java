/*
 * Checks that 100 rows given to ULAccountTask.postData are uploaded without waiting for the timer.
 * loopTime is set to 600000 so the next timer round is far off, and after the first round's upload
 * row0 must reach the server within 10 s.
 */
package cn.norrovia.account;

import static cn.norrovia.account.StatisticsServer.find;
import static cn.norrovia.account.StatisticsServer.kept;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.module.sdk.ULAccountTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULAccountServiceThresholdTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the server starts, so the cop answer carries this loop time.
        StatisticsServer.loopTime = "600000";
        StatisticsServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StatisticsServer.stop();
    }

    @Test
    public void hundredRowsAreUploadedAtOnceWithoutWaitingForTheTimer() {
        AndroidHost host = new AndroidHost();
        assertNotNull(StatisticsServer.launch(host));
        assertTrue(host.runUntil(() -> !kept.isEmpty(), 30_000)); // the timer's first round
        for (int i = 0; i < 100; i++) {
            // Type "5", so these rows arrive as typeid "2001-5".
            ULAccountTask.postData(new String[]{"5", "row" + i});
        }
        assertTrue(host.runUntil(() -> find(kept, "2001-5", "row0") != null, 10_000));
    }
}
