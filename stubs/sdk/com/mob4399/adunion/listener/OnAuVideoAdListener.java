// Stand-in for the 4399 ad union SDK (not served by any registry): video listener.
package com.mob4399.adunion.listener;

public interface OnAuVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String errorCode);

    void onVideoAdComplete();

    void onVideoAdClicked();

    void onVideoAdClosed();
}
