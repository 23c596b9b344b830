/*
 * Checks that the /c/exitGame command, sent after a normal start, answers the game with code 1,
 * fires eventDisposeModule, finishes the game activity, cancels an HTTP request still in flight
 * and then calls System.exit(0). A MockWebServer that never replies keeps the request open. A
 * SecurityManager turns the exit into an exception and copies GameActivity.answers at that moment.
 * The listener and the manager are installed before the exit command, and the earlier manager is
 * put back in the finally block.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;
import cn.norrovia.utils.ULOkgoUtils;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULModuleBaseSdkExitTest {
    @Test
    public void exitGameAnswersCancelsRequestsDisposesModulesFinishesTheGameAndThenEndsTheProcess() throws Exception {
        // Without the statistics service, whose first record is written on its own thread, the
        // exit does not race its start-up.
        ULConfig.getConfigJsonObject().set("b_sdk_open_account_system", "false");
        AndroidHost host = new AndroidHost();
        host.launch();
        GameActivity game = host.untilGame();
        assertNotNull(game);
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        host.step(100);

        MockWebServer server = new MockWebServer();
        // NO_RESPONSE keeps the connection open with no answer, so the GET stays pending until
        // something cancels it, and the callback then gets onFailure with that call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        final CompletableFuture<Call> failedCall = new CompletableFuture<>();
        final boolean[] disposed = {false};
        final List<String> answersAtExit = new ArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        try {
            server.start();
            ULOkgoUtils.doGet(server.url("/").toString(), game, new Callback() {
                @Override public void onFailure(Call call, IOException e) { failedCall.complete(call); }
                @Override public void onResponse(Call call, Response response) {}
            });
            // takeRequest waits up to 10 seconds for the server to see the GET, so the request is
            // known to be in flight before the exit starts.
            assertNotNull("request in flight", server.takeRequest(10, TimeUnit.SECONDS));
            ULEventDispatcher.getInstance().addEventListener("eventDisposeModule", 0, new ULEvent.EventCallBack() {
                @Override public void callEvent(ULEvent event) { disposed[0] = true; }
            });
            // Drops the answers of the start so that the copy taken at exit holds only what the
            // exit sent.
            GameActivity.answers.clear();
            // Refuses System.exit so that this JVM lives on, noting what the game had heard by then.
            System.setSecurityManager(new SecurityManager() {
                // Allows every other permission, so installing this manager stops nothing but the
                // exit.
                @Override public void checkPermission(Permission perm) {}
                @Override public void checkExit(int status) {
                    answersAtExit.addAll(GameActivity.answers);
                    throw new SecurityException("exit " + status);
                }
            });

            // The test expects disposal and finishing to be done once sendCommand returns, with no
            // stepping, and expects the exit itself only during the later step.
            game.sendCommand("{\"cmd\":\"/c/exitGame\",\"data\":{}}");
            assertTrue("modules disposed", disposed[0]);
            assertTrue("activity finished", game.isFinishing());
            try {
                host.step(100);
                fail("the process did not end");
            } catch (SecurityException e) {
                // The status reaches the test through the message that checkExit builds, so "exit
                // 0" means System.exit(0).
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            // Puts back the manager that was there before, so System.exit is refused only within
            // this test.
            System.setSecurityManager(previous);
            server.shutdown();
        }
        // The copy taken at exit holds exactly one answer, code 1 for /c/exitGame, so the game
        // heard the answer before the process would have ended.
        assertEquals("[{\"cmd\":\"/c/exitGame\",\"data\":{\"code\":1}}]", answersAtExit.toString());
        // failedCall is completed from onFailure on OkHttp's own thread, so get waits up to 10
        // seconds. isCanceled shows that the failure came from a cancel and not from a timeout.
        assertTrue("request cancelled", failedCall.get(10, TimeUnit.SECONDS).isCanceled());
    }
}
