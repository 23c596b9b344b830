// Stand-in for the 4399 ad union SDK (not served by any registry). loadAd hands over a plain
// banner view on the main thread (it fails while the SDK is not initialised). Clicks and closes
// come only from tests.
package com.mob4399.adunion;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class AdUnionBanner {
    private final Activity activity;
    private final OnAuBannerAdListener listener;
    private boolean destroyed;

    public AdUnionBanner(Activity activity, String id, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!AdUnionSDK.initialized) {
                    listener.onBannerFailed("sdk not initialized");
                    return;
                }
                TextView view = new TextView(activity);
                view.setText("banner ad");
                view.setGravity(Gravity.CENTER);
                view.setBackgroundColor(Color.rgb(0xFF, 0xA0, 0x00));
                view.setTextColor(Color.BLACK);
                view.setMinimumWidth(640);
                view.setMinimumHeight(100);
                listener.onBannerLoaded(view);
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
