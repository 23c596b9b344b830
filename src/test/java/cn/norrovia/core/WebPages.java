/*
 * Finds views of a type by a depth-first walk of the activity's decor view, in child order.
 * onlyPage demands exactly one WebView. closeButton takes the first ImageView found.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import java.util.ArrayList;
import java.util.List;

/** For the web page tests: a full start, and the page views laid over the game's screen. */
final class WebPages {
    /**
     * Launches the host and returns whatever untilGame gives.
     */
    static GameActivity startGame(AndroidHost host) {
        host.launch();
        return host.untilGame();
    }

    /** Every view of that type on the activity's screen. */
    static <T extends View> List<T> shown(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    static WebView onlyPage(Activity activity) {
        List<WebView> pages = shown(activity, WebView.class);
        // Zero or several pages fail with their count, for example "2 web views shown, expected
        // one".
        if (pages.size() != 1) {
            throw new AssertionError(pages.size() + " web views shown, expected one");
        }
        return pages.get(0);
    }

    /**
     * A view is checked before its children, so a parent comes before its descendants in found.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static ImageView closeButton(Activity activity) {
        // Throws IndexOutOfBoundsException when no ImageView is shown.
        return shown(activity, ImageView.class).get(0);
    }
}
