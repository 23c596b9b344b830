/*
 * Splash activity callbacks a module can receive: the lifecycle steps from create to destroy, plus
 * activity results.
 */
package cn.norrovia.core.myinterface;

import android.content.Intent;

/**
 * 闪屏Activity生命周期接口
 */
public interface ULISplashLifeCycle {
    void onSplashCreate();

    void onSplashStart();

    void onSplashResume();

    void onSplashPause();

    void onSplashStop();

    void onSplashRestart();

    void onSplashDestroy();

    void onSplashActivityResult(int requestCode, int resultCode, Intent data);
}
