// Stand-in for the 4399 ad union SDK (not served by any registry). The splash fills its
// container with a plain view, is exposed and then dismissed on the main thread.
package com.mob4399.adunion;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuSplashAdListener;

public class AdUnionSplash {
    private boolean destroyed;

    public void loadSplashAd(Activity activity, final ViewGroup container, String id, final OnAuSplashAdListener listener) {
        final TextView view = new TextView(activity);
        view.setText("splash ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        view.setTextColor(Color.WHITE);
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onSplashExposure();
                AdUnionSDK.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            listener.onSplashDismissed();
                        }
                    }
                });
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
