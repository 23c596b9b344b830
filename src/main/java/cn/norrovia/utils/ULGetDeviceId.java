/*
 * Returns a random UUID kept in private preferences. It is created on the first call and reused
 * afterwards, so it lasts until the app's data is cleared.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 本次安装的用户标识
 */
public class ULGetDeviceId {
    public static synchronized String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ul_device_id", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        if ("".equals(userId)) {
            userId = UUID.randomUUID().toString();
            // apply writes in the background; the synchronized method keeps two threads from
            // making different ids in one process.
            sp.edit().putString("userId", userId).apply();
        }
        return userId;
    }
}
