/*
 * Follows one game through the life of a ulWebView page. The page is shown over the game, and Back
 * goes back one page. A second request while it is shown is ignored, and the close button removes
 * it. After that a more-game page may show, and a newly built GameActivity can show a page again.
 * An HttpServer on port 18080 answers cop and the page urls for the whole class. Each command is
 * followed by host.step(100) before the views are checked.
 */
package cn.norrovia.core;

import static cn.norrovia.core.WebPages.closeButton;
import static cn.norrovia.core.WebPages.onlyPage;
import static cn.norrovia.core.WebPages.shown;
import static cn.norrovia.core.WebPages.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ULWebViewTest {
    /**
     * Static: started once for the class on the fixed port 18080 with the stubs/server/cop
     * directory, and stopped in stopCopServer.
     */
    private static HttpServer copServer;

    @BeforeClass
    public static void startCopServer() throws IOException {
        copServer = StandInServer.start(18080, new File("stubs/server/cop"));
    }

    @AfterClass
    public static void stopCopServer() {
        // stop(0) stops the server at once, without waiting for open exchanges.
        copServer.stop(0);
    }

    @Test
    public void aPageIsShownOverTheGameOneAtATimeUntilItsCloseButtonRemovesIt() {
        AndroidHost host = new AndroidHost();
        GameActivity game = startGame(host);
        game.sendCommand("{\"cmd\":\"/c/ulWebView\",\"data\":{\"url\":\"http://127.0.0.1:18080/news\"}}");
        host.step(100);
        WebView page = onlyPage(game);
        assertEquals("http://127.0.0.1:18080/news", shadowOf(page).getLastLoadedUrl());

        // One press of Back, its key down and key up as the page's key listener gets them, goes back one page.
        shadowOf(page).setCanGoBack(true);
        // Reads the key listener through View's private mListenerInfo field, because View offers
        // no getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The key down and key up together make exactly one goBack.
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        game.sendCommand("{\"cmd\":\"/c/ulWebView\",\"data\":{\"url\":\"http://127.0.0.1:18080/other\"}}");
        host.step(100);
        // A second ulWebView while a page is shown keeps the same view, and the /other url is
        // never loaded.
        assertSame(page, onlyPage(game));
        assertEquals("http://127.0.0.1:18080/news", shadowOf(page).getLastLoadedUrl());

        // The close button is the first ImageView on the screen, as closeButton takes it.
        closeButton(game).performClick();
        host.step(100);
        // No WebView remains anywhere in the view tree.
        assertTrue(shown(game, WebView.class).isEmpty());

        // Once closed, another page may show: the more-game url of cop has no '?', so one is added.
        assertTrue(host.runUntil(() -> ULCop.getCopJsonObject() != null, 10_000));
        game.sendCommand("{\"cmd\":\"/c/openUlMoreGame\",\"data\":{}}");
        host.step(100);
        assertEquals("http://127.0.0.1:18080/moregame?channelName=default", shadowOf(onlyPage(game)).getLastLoadedUrl());

        // The game's activity made again (as when the screen turns) shows the next page.
        closeButton(game).performClick();
        // The new activity is built by Robolectric directly, not through host.launch. The close
        // click before it is not followed by a step.
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        again.sendCommand("{\"cmd\":\"/c/ulWebView\",\"data\":{\"url\":\"http://127.0.0.1:18080/news\"}}");
        host.step(100);
        assertEquals("http://127.0.0.1:18080/news", shadowOf(onlyPage(again)).getLastLoadedUrl());
    }
}
