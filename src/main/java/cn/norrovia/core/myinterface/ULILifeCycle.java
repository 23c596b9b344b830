/*
 * Game activity callbacks a module can receive. They mirror Activity's lifecycle plus activity
 * results, back presses, configuration changes, window attach and new intents.
 */
package cn.norrovia.core.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 游戏Activity生命周期接口
 */
public interface ULILifeCycle {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onAttachedToWindow();

    void onNewIntent(Intent intent);
}
