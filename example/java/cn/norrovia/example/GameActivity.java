/*
 * Runs the SDK inside a plain activity. onCreate gives the window an empty FrameLayout and passes
 * the activity and a listener to NorroViaManager.init. Later lifecycle steps, activity results,
 * new intents, back presses, configuration changes and window attach go to the matching
 * NorroViaManager static method after the framework's own handling; key events go to the SDK
 * before it. Commands reach the SDK only through sendCommand. Each answer the listener gets is
 * added to the shared answers list and printed to standard output.
 */
package cn.norrovia.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.reflecter.NorroViaListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's own activity (main_activity in cConfig.json): it starts the SDK, forwards its
 * lifecycle, sends JSON commands and prints every answer.
 */
public class GameActivity extends Activity {
    /** Every answer the SDK has sent to the game, in order. */
    public static final List<String> answers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty FrameLayout gives the window a view tree, which ExampleRun walks from the
        // decor view to find web pages the SDK adds.
        setContentView(new FrameLayout(this));
        NorroViaManager.init(this, new NorroViaListener() {
            @Override
            public void onResponse(String data) {
                // answers is static and nothing here clears it, so it keeps answers across
                // activity instances in one process.
                answers.add(data);
                System.out.println(data);
            }
        });
    }

    public void sendCommand(String json) {
        // The text goes through unchanged; a RuntimeException from the SDK reaches the caller, and
        // ExampleRun prints it as a refused command.
        NorroViaManager.JsonAPI(json);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorroViaManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorroViaManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NorroViaManager.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NorroViaManager.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NorroViaManager.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NorroViaManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NorroViaManager.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NorroViaManager.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorroViaManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NorroViaManager.onAttachedToWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK sees the event before the activity dispatches it, and any result it returns is
        // not used, so the return value always comes from super.
        NorroViaManager.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }
}
