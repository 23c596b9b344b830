// Stand-in for the 4399 ad union SDK (not served by any registry): interstitial listener.
package com.mob4399.adunion.listener;

public interface OnAuInterstitialAdListener {
    void onInterstitialLoaded();

    void onInterstitialLoadFailed(String code);

    void onInterstitialClicked();

    void onInterstitialClosed();
}
