// Stand-in for the 4399 ad union SDK (not served by any registry). An interstitial loads after
// construction; a shown one is closed and then loads again. Clicks come only from tests.
package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class AdUnionInterstitial {
    private final OnAuInterstitialAdListener listener;
    private boolean destroyed;

    public AdUnionInterstitial(Activity activity, String id, OnAuInterstitialAdListener listener) {
        this.listener = listener;
        load();
    }

    private void load() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onInterstitialLoaded();
                }
            }
        });
    }

    public void show() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialClosed();
                load();
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
