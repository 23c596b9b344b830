// Stand-in for the 4399 ad union SDK (not served by any registry). Init answers on the main
// thread: onFailed for an empty app key, onSucceed otherwise; a banner loads only after onSucceed.
package com.mob4399.adunion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mob4399.adunion.listener.OnAuInitListener;

public class AdUnionSDK {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static boolean initialized;

    public static void init(Context context, final AdUnionParams params, final OnAuInitListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (params.appKey == null || params.appKey.isEmpty()) {
                    listener.onFailed("empty app key");
                } else {
                    initialized = true;
                    listener.onSucceed();
                }
            }
        });
    }
}
