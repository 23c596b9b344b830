/*
 * Static helpers that read typed values from minimal-json objects with a caller default, resolve a
 * setting from cop before the same-named config value, merge JSON objects, pick a random piece of
 * split text, and answer small Android queries about the package, screen, SIM, network and toasts.
 * Every JSON reader goes through getJsonValue, so a null object behaves like a missing key. The
 * cop/config readers build on those readers: ULCop is consulted first and ULConfig's object
 * second.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULLog;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.util.Random;

/**
 * 通用工具
 */
public class ULTool {
    private static final String TAG = "ULTool";
    /**
     * One generator shared by every getRandomParamBySplit call.
     */
    private static final Random random = new Random();

    /**
     * Gives null both for a null object and for an absent key, so callers handle the two cases
     * alike.
     */
    private static JsonValue getJsonValue(JsonObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    public static String GetJsonVal(JsonObject obj, String key, String def) {
        JsonValue value = getJsonValue(obj, key);
        // Only a JSON string counts: for {"a":5} and key "a" the result is def, not "5".
        return value != null && value.isString() ? value.asString() : def;
    }

    public static int GetJsonValInt(JsonObject obj, String key, int def) {
        JsonValue value = getJsonValue(obj, key);
        try {
            // A number that asInt cannot take as a whole int, such as 5.5, throws here and ends in
            // the catch, so def is returned.
            if (value != null && value.isNumber()) {
                return value.asInt();
            }
            if (value != null && value.isString()) {
                // Text is trimmed before parsing, so " 42 " gives 42; "abc" throws, is logged with
                // the key, and def is returned.
                return Integer.parseInt(value.asString().trim());
            }
        } catch (Exception e) {
            ULLog.e(TAG, "GetJsonValInt: " + key + " is not an int");
        }
        return def;
    }

    public static boolean GetJsonValBoolean(JsonObject obj, String key, boolean def) {
        JsonValue value = getJsonValue(obj, key);
        if (value != null && value.isBoolean()) {
            return value.asBoolean();
        }
        if (value != null && value.isString()) {
            String text = value.asString().trim();
            // Only true or false, in any case, are accepted; text such as "1" or "yes" yields def
            // rather than the false that Boolean.parseBoolean would give.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.parseBoolean(text);
            }
        }
        return def;
    }

    public static JsonObject GetJsonValObject(JsonObject obj, String key, JsonObject def) {
        JsonValue value = getJsonValue(obj, key);
        return value != null && value.isObject() ? value.asObject() : def;
    }

    /**
     * cop中的值优先, 其次是配置中同名的值, 都没有时返回默认值
     */
    public static String getCopOrConfigString(int copIndex, String def) {
        // A non-null cop string wins even when it is empty; otherwise the config is read under the
        // name at COP_ACCESS_KEY[copIndex][0], and def is used when no string is there.
        String copValue = ULCop.getCopStringByIdx(copIndex);
        if (copValue != null) {
            return copValue;
        }
        return GetJsonVal(ULConfig.getConfigJsonObject(), ULCop.COP_ACCESS_KEY[copIndex][0], def);
    }

    public static String getCopOrConfigString(String key, String def) {
        // The config lookup runs first and becomes the default of the cop lookup. The order is
        // therefore a cop string, then a config string, then def; a non-string value at either
        // level is skipped.
        return GetJsonVal(ULCop.getCopJsonObject(), key, GetJsonVal(ULConfig.getConfigJsonObject(), key, def));
    }

    public static boolean getCopOrConfigBoolean(int copIndex, boolean def) {
        String copValue = ULCop.getCopStringByIdx(copIndex);
        if (copValue != null) {
            // Cop text goes through Boolean.parseBoolean, so anything but "true" in any case gives
            // false, and def is not used on this path.
            return Boolean.parseBoolean(copValue);
        }
        return GetJsonValBoolean(ULConfig.getConfigJsonObject(), ULCop.COP_ACCESS_KEY[copIndex][0], def);
    }

    public static String[] getStrArray(String... strings) {
        // Returns the varargs array itself; a call with no arguments yields an empty array.
        return strings;
    }

    /**
     * 把b中a没有的键加入a; override为true时b的值覆盖a中同名的值
     */
    public static JsonObject mergeJson(JsonObject a, JsonObject b, boolean override) {
        // With a null b, a is returned untouched; otherwise a must be non-null, because a.get is
        // called on it.
        if (b == null) {
            return a;
        }
        for (JsonObject.Member member : b) {
            // a is changed in place. For a={"x":1} and b={"x":2,"y":3}, override false gives
            // {"x":1,"y":3} and override true gives {"x":2,"y":3}.
            if (override || a.get(member.getName()) == null) {
                a.set(member.getName(), member.getValue());
            }
        }
        return a;
    }

    public static String getRandomParamBySplit(String text, String regex) {
        // String.split drops trailing empty pieces, and empty text splits to [""], so "" comes
        // back. For "a|b|c" with regex "\\|", each of the three pieces is equally likely.
        String[] params = text.split(regex);
        return params[random.nextInt(params.length)];
    }

    public static String getExternalFilePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; "" is returned
        // then.
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static String getVersion(Context context) {
        try {
            // Reads the versionName of the running package and gives "" when the package cannot be
            // found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE counts; portrait and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String getIMSI(Context context) {
        try {
            // Any exception, such as a SecurityException when the phone-state permission is
            // lacking, yields "", and a null id becomes "". The three getters below follow the
            // same pattern.
            return orEmpty(getTelephonyManager(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimSerialNumber(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSimSerialNumber());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getProvidersName(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSimOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or an active network that is not
        // connected all give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String title, String msg) {
        // Title and message are joined with no separator and shown for the short duration.
        Toast.makeText(context, title + msg, Toast.LENGTH_SHORT).show();
    }
}
