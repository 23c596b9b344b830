// Stand-in for the 4399 ad union SDK (not served by any registry): splash listener.
package com.mob4399.adunion.listener;

public interface OnAuSplashAdListener {
    void onSplashExposure();

    void onSplashDismissed();

    void onSplashLoadFailed(String code);

    void onSplashClicked();
}
