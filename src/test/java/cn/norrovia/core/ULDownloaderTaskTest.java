package cn.norrovia.core;

import static cn.norrovia.core.WebPages.onlyPage;
import static cn.norrovia.core.WebPages.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ULDownloaderTaskTest {
    /**
     * Shared by the test class; it is started once before the tests and shut down after them.
     */
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // game.apk and guide.pdf get short bodies; cut.apk gets 64 KiB that is never fully
                // sent; any other path, /shop included, gets 404.
                switch (request.getPath()) {
                    case "/files/game.apk":
                        return new MockResponse().setBody("game package");
                    case "/files/guide.pdf":
                        return new MockResponse().setBody("guide");
                    case "/files/cut.apk": // the connection drops halfway through the body
                        // 64 * 1024 = 65536 zero bytes, so the connection drops after the headers
                        // while the body is still coming.
                        return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void aDownloadIsSavedAndOpenedThroughTheFileProviderWhileFailuresOpenNothing() throws IOException {
        // External storage must be mounted for downloads to be saved in the app's external files
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidHost host = new AndroidHost();
        GameActivity game = startGame(host);
        game.sendCommand("{\"cmd\":\"/c/ulWebView\",\"data\":{\"url\":\"http://127.0.0.1:18080/shop\"}}");
        // The page itself gets a 404, but the WebView exists and carries the download listener.
        host.step(100);
        DownloadListener listener = shadowOf(onlyPage(game)).getDownloadListener();
        File folder = game.getExternalFilesDir("ULDownload");

        // Baseline count of intents aimed at other apps; later checks are relative to it.
        int opened = host.otherAppIntents.size();
        download(host, listener, "/files/game.apk", 1);
        assertEquals("已保存到SD卡。", ShadowToast.getTextOfLatestToast());
        assertEquals("game package", new String(Files.readAllBytes(new File(folder, "game.apk").toPath()), "UTF-8"));
        assertEquals(opened + 1, host.otherAppIntents.size());
        Intent open = host.otherAppIntents.get(opened);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The content URI combines the FileProvider authority, the ul_download path and the file
        // name; the read-grant flag lets the viewing app open it.
        assertEquals(Uri.parse("content://cn.norrovia.ul.fileprovider/ul_download/game.apk"), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", open.getType());
        download(host, listener, "/files/guide.pdf", 2);
        // The type follows the extension: .pdf gives application/pdf.
        assertEquals("application/pdf", host.otherAppIntents.get(opened + 1).getType());

        download(host, listener, "/files/missing.apk", 3);
        assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "missing.apk").exists());
        // A download cut off partway fails and leaves no part of the file.
        download(host, listener, "/files/cut.apk", 4);
        assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "cut.apk").exists());

        // A name that leaves the ULDownload folder is refused before anything is fetched.
        int requests = server.getRequestCount();
        // The encoded slash decodes to a name that starts with "../" and points at the folder's
        // parent.
        download(host, listener, "/files/..%2Fescaped.apk", 5);
        assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder.getParentFile(), "escaped.apk").exists());
        // An unchanged request count shows the name was refused before any request was sent.
        assertEquals(requests, server.getRequestCount());
        // Only game.apk and guide.pdf opened anything.
        assertEquals(opened + 2, host.otherAppIntents.size());
    }

    /**
     * Starts a download with an empty user agent, disposition and MIME type and a length of 0. It
     * waits up to 10 s until the cumulative toast count reaches the expected value, then runs any
     * posted work that remains.
     */
    private static void download(AndroidHost host, DownloadListener listener, String path, int toasts) {
        listener.onDownloadStart("http://127.0.0.1:18080" + path, "", "", "", 0);
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == toasts, 10_000));
        host.step(0);
    }
}
