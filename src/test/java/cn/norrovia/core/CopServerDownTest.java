package cn.norrovia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.example.AndroidHost;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CopServerDownTest {
    /**
     * Each entry is the postDataArray of one message; the assertions read index 2 as the status
     * and index 3 as the reason.
     */
    private final List<String[]> reports = new ArrayList<>();
    private final AndroidHost host = new AndroidHost();

    @Test
    public void failuresAreReportedAtMostFiveTimesPerReasonAndCodeMinusOneIsAFailureWithTheMess() throws Exception {
        // Statistics: what ULAccountTask.postData hands to the service's write handler.
        ULAccountService.isAccountInit = true;
        // Both statics are set before initCopInfo, because its first request fails straight away
        // and that report must already reach this handler.
        ULAccountService.writeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.getData().getStringArray("postDataArray"));
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        ULConfig.initConfigInfo(app);
        ULCop.initCopInfo(app); // nothing listens on cop_addr
        // Try 1 waits for the request initCopInfo fired itself; each later try runs the poll once
        // and waits until the log count reaches n, so exactly seven failures happen in sequence.
        for (int tries = 1; tries <= 7; tries++) {
            if (tries > 1) {
                pollNow();
            }
            final int n = tries;
            assertTrue(host.runUntil(() -> failedRequests() >= n, 10_000));
        }
        // step(0) handles the messages still queued on the main looper; after seven failures only
        // five reports may have arrived.
        host.step(0);
        assertEquals(5, reports.size());
        for (String[] report : reports) {
            assertEquals("failed", report[2]);
            assertTrue(report[3].startsWith("java.net.ConnectException"));
        }

        MockWebServer server = new MockWebServer();
        String answer = "{\"code\":-1,\"mess\":\"unknown game\"}";
        server.enqueue(new MockResponse().setBody(answer));
        // Started only now, so the earlier requests found nothing listening on this port.
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
        try {
            pollNow();
            assertTrue(host.runUntil(() -> reports.size() == 6, 10_000));
            // Expected layout: "4", "coprequest", status, the mess text, then the raw response
            // body.
            assertArrayEquals(new String[]{"4", "coprequest", "failed", "unknown game", answer}, reports.get(5));
            // The field is static, so it is read with a null receiver; null means no poll remains
            // scheduled.
            assertNull("polling stops", timerTask().get(null));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Looks up ULCop's private static mTimerTask and makes it readable.
     */
    private static Field timerTask() throws Exception {
        Field task = ULCop.class.getDeclaredField("mTimerTask");
        task.setAccessible(true);
        return task;
    }

    /** Runs ULCop's own 30 s poll now instead of waiting for its timer. */
    private static void pollNow() throws Exception {
        ((TimerTask) timerTask().get(null)).run();
    }

    /**
     * ShadowLog keeps logs for the whole test, so this count is cumulative: it reaches n after the
     * n-th failed request.
     */
    private static long failedRequests() {
        return ShadowLog.getLogsForTag("NORROVIA:ULCop").stream().filter(log -> log.msg.startsWith("cop请求异常")).count();
    }
}
