// Stand-in for the 4399 ad union SDK (not served by any registry). A video loads after
// construction; a shown one is seen, played to the end and closed, then loads again. Clicks come
// only from tests.
package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuVideoAdListener;

public class AdUnionVideo {
    private final OnAuVideoAdListener listener;

    public AdUnionVideo(Activity activity, String id, OnAuVideoAdListener listener) {
        this.listener = listener;
        load();
    }

    private void load() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdLoaded();
            }
        });
    }

    public void show() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdShow();
                listener.onVideoAdComplete();
                listener.onVideoAdClosed();
                load();
            }
        });
    }
}
