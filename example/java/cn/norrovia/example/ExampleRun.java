package cn.norrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example run under Robolectric, the SDK's host: the app starts as Android would start it, then
 * each line of standard input is sent to the game's activity as a JSON command, half a second
 * apart at most. A web page that the SDK lays over the game's screen is printed too. After the
 * input ends, the app runs five seconds more so that late answers are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Compared by identity below. Blank lines are never queued, and only this object marks the end
     * of input.
     */
    private static final String END = "";
    /**
     * 2^40 ms is about 1.1 × 10^12 ms, some 35 years. It is never reached, and adding it to
     * currentTimeMillis cannot overflow a long.
     */
    private static final long FOREVER = 1L << 40;

    @Test
    public void run() {
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        lines.put(line);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            // Added after a read error too, so the loop below always ends.
            lines.add(END);
        });
        // A daemon thread, so a read blocked on standard input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        AndroidHost host = new AndroidHost();
        host.launch();
        if (!host.runUntil(() -> host.find(GameActivity.class) != null, 60_000)) {
            throw new IllegalStateException("the game's activity did not start");
        }
        GameActivity game = host.find(GameActivity.class);
        while (true) {
            // The app keeps running while this waits for the next line.
            host.runUntil(() -> !lines.isEmpty(), FOREVER);
            String line = lines.poll();
            if (line == END) {
                break;
            }
            try {
                game.sendCommand(line);
            } catch (RuntimeException e) {
                System.out.println("command refused: " + e);
            }
            runFor(host, 500);
            printWebPages(game.getWindow().getDecorView());
        }
        runFor(host, 5_000);
    }

    private final Set<WebView> printedPages = new HashSet<>();

    private void printWebPages(View view) {
        // Each WebView is printed once, with the URL it had last loaded at that time.
        if (view instanceof WebView && printedPages.add((WebView) view)) {
            System.out.println("[game screen] web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printWebPages(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void runFor(AndroidHost host, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline is in real time. FOREVER keeps runUntil from giving up first.
        host.runUntil(() -> System.currentTimeMillis() >= end, FOREVER);
    }
}
