/*
 * Wraps android.util.Log behind one static switch: each method forwards to the matching Log level
 * only while isLog is true, so a single setLog(false) call silences every caller at once.
 */
package cn.norrovia.core;

import android.util.Log;

/**
 * Static logging facade that prefixes every Android log tag with "NORROVIA:"; one-argument overloads
 * use the "CommonLog" tag.
 */
public class ULLog {
    private static final String TAG = "NORROVIA:";
    /**
     * Starts as true, so output appears until setLog(false) runs; because the flag is static, one
     * change applies to all callers in the process.
     */
    private static boolean isLog = true;

    public static void d(String message) {
        if (isLog) Log.d(TAG + "CommonLog", message);
    }

    public static void d(String tag, String message) {
        if (isLog) Log.d(TAG + tag, message);
    }

    public static void w(String tag, String message) {
        if (isLog) Log.w(TAG + tag, message);
    }

    public static void e(String message) {
        if (isLog) Log.e(TAG + "CommonLog", message);
    }

    public static void e(String message, Exception e) {
        if (isLog) Log.e(TAG + "CommonLog", message, e);
    }

    public static void e(String tag, String message) {
        if (isLog) Log.e(TAG + tag, message);
    }

    public static void i(String message) {
        if (isLog) Log.i(TAG + "CommonLog", message);
    }

    public static void i(String tag, String message) {
        if (isLog) Log.i(TAG + tag, message);
    }

    public static void setLog(boolean log) {
        ULLog.isLog = log;
    }
}
