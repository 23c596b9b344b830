/*
 * Holds the SDK configuration read from the cConfig.json asset and derives the module list and SDK
 * version from it. initConfigInfo parses the file into a static JsonObject. getModuleList and
 * getSdkVersion compute their value on their first call and cache it, so reading the file again
 * later does not change them. The constants give the packages and prefixes used to build module
 * class names.
 */
package cn.norrovia.core;

import android.content.Context;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ULConfig {
    private static String TAG = "ULConfig";

    private static String CONFIG_INFO_FILENAME = "cConfig.json";

    public static final String NORROVIA_VERSION = "v0.0.1_alpha";
    public static final String MODULE_APPLICATION_CLASS_PACKAGE = "cn.norrovia.module.application.";
    public static final String MODULE_APPLICATION_NAME_PREFIX = "Application";
    public static final String MODULE_CHECK_CLASS_PACKAGE = "cn.norrovia.module.modulecheck.";
    public static final String MODULE_CHECK_NAME_PREFIX = "MC";
    public static final String MODULE_SDK_CLASS_PACKAGE = "cn.norrovia.module.sdk.";
    public static final String MODULE_DEFAULT_LIST = "ULAccountTask,ULCdk,ULDefaultModule";

    private static String configInfoString = "";

    private static JsonObject configInfoJsonObject = null;

    private static String[] moduleList = null;

    private static String sdkVersion = null;

    public static JsonObject getConfigJsonObject() {
        return configInfoJsonObject;
    }

    public static String[] getModuleList() {
        if (moduleList == null) {
            String moduleListText = ULTool.GetJsonVal(configInfoJsonObject, "moduleList", "");
            // Expects the text to begin with "common," and drops those seven characters, then
            // appends the default modules. Example: "common,ULAds" becomes ULAds, ULAccountTask,
            // ULCdk and ULDefaultModule. Text shorter than seven characters yields an empty array,
            // without the defaults.
            if (moduleListText.length() >= "common,".length()) {
                moduleListText = moduleListText.substring("common,".length(), moduleListText.length());
                moduleList = (moduleListText + "," + MODULE_DEFAULT_LIST).split(",");
            } else {
                ULLog.e(TAG, "出包列表中只有common模块");
                moduleList = new String[0];
            }
        }
        return moduleList;
    }
    public static String getSdkVersion() {
        if (sdkVersion == null) {
            // A missing key yields the text "null" rather than a null reference, so the value is
            // cached after one call.
            sdkVersion = ULTool.GetJsonVal(configInfoJsonObject, "sdkVersion", "null");
        }
        return sdkVersion;
    }

    public static void initConfigInfo(Context context){
        InputStream instr = null;
        // On any failure the previously held object stays in place, which is null if nothing has
        // been read yet.
        try {
            instr = context.getResources().getAssets().open(CONFIG_INFO_FILENAME);
            // The asset is decoded as UTF-8.
            InputStreamReader inputStReader = new InputStreamReader(instr, "UTF-8");
            configInfoJsonObject = JsonObject.readFrom(inputStReader);
        } catch (Exception e) {
            e.printStackTrace();
            ULLog.e(TAG, "getConfigInfo: Read File Failed!");
        } finally {
            // The asset is closed whether or not it was read.
            if (instr != null) {
                try {
                    instr.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
