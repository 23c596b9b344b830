package cn.norrovia.core;

import static cn.norrovia.core.WebPages.onlyPage;
import static cn.norrovia.core.WebPages.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ULMoreGameTest {
    /**
     * Static so that one server on one fixed port serves the whole class. It starts in
     * startCopServer and shuts in stopCopServer.
     */
    private static final MockWebServer copServer = new MockWebServer();

    @BeforeClass
    public static void startCopServer() throws IOException {
        copServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests for cop go to /getdata/ paths. The url in this body points back at the
                // same server.
                return request.getPath().startsWith("/getdata/")
                        ? new MockResponse().setBody("{\"code\":1,\"s_sdk_adv_ul_more_game_url\":\"http://127.0.0.1:18080/games?from=cop\"}")
                        : new MockResponse().setBody("Successful");
            }
        });
        copServer.start(InetAddress.getByName("127.0.0.1"), 18080);
    }

    @AfterClass
    public static void stopCopServer() throws IOException {
        copServer.shutdown();
    }

    /** Store links leave the page for the system in both forms the WebView may call. */
    @Test
    public void theChannelFollowsTheCopQueryAndStoreLinksOfThePageGoToTheSystem() {
        AndroidHost host = new AndroidHost();
        GameActivity game = startGame(host);
        // Waits up to 10 seconds of host time for cop to load, because the more-game url comes
        // from it.
        assertTrue(host.runUntil(() -> ULCop.getCopJsonObject() != null, 10_000));
        game.sendCommand("{\"cmd\":\"/c/openUlMoreGame\",\"data\":{}}");
        host.step(100);
        WebView page = onlyPage(game);
        // The cop url already ends in "?from=cop", so "&channelName=default" is appended to it.
        assertEquals("http://127.0.0.1:18080/games?from=cop&channelName=default", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Counts the intents sent before this point, so that the final check sees only the ones
        // raised here.
        int before = host.otherAppIntents.size();
        for (String link : new String[]{"market://details?id=cn.norrovia.game", "hiapplink://com.huawei.appmarket?appId=C100"}) {
            // Each link is tried through both overloads, with a WebResourceRequest and with a
            // String. Each call returns true and sends one intent, so after the step the last two
            // intents belong to this link.
            assertTrue(client.shouldOverrideUrlLoading(page, request(link)));
            assertTrue(client.shouldOverrideUrlLoading(page, link));
            host.step(0);
            // The last two intents, one for each overload, must view exactly this link.
            for (Intent intent : host.otherAppIntents.subList(host.otherAppIntents.size() - 2, host.otherAppIntents.size())) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(Uri.parse(link), intent.getData());
            }
        }
        // An http link stays in the page: both overloads return false.
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://127.0.0.1:18080/games?page=2")));
        assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:18080/games?page=2"));
        host.step(0);
        // Two store links in two forms give 4 intents, and the http link adds none.
        assertEquals(before + 4, host.otherAppIntents.size());
    }

    /**
     * Builds a WebResourceRequest in which every method answers Uri.parse(url), so getUrl returns
     * the link.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
