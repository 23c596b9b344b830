/*
 * Tracks open ad requests in a static map shared by all callers in the process. createRequestTask
 * records a request when a JSON message with cmd /c/openAdv arrives, and destroyRequestTask
 * removes it on /c/openAdvResult. getRequestTaskState reports whether any request for a given ad
 * id is still pending. Entries are keyed by command and ad id, such as /c/openAdv_a1, with one
 * serial-number string per pending request.
 */
package cn.norrovia.core;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 管理当前正在请求的任务
 **/
public class ULRequestManager {

    private static final String TAG = "ULRequestManager";

    /**
     * Each value holds serial numbers as strings, so removal in stopAdvRequestTask matches by
     * string equality. Lists emptied by removal stay in the map, and getRequestTaskState treats
     * them as idle.
     */
    private static HashMap<String, ArrayList<String>> requestTaskingMap = new HashMap<String, ArrayList<String>>();

    /**
     * 生成广告请求标记：/c/openAdv
     */
    private static void createAdvRequestTask(String cmd, JsonObject data) {
        // The splash advId is never tracked. The same value is skipped on removal in
        // stopAdvRequestTask.
        String advId = ULTool.GetJsonVal(data, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(advId))
            return;
        String key = cmd + "_" + advId;
        // A missing requestSerialNum is stored as "-1"; duplicates are kept, so two requests with
        // the same number need two results to clear.
        String requestSerialNum = String.valueOf(ULTool.GetJsonValInt(data, "requestSerialNum", -1));

        ArrayList<String> serialNumList = requestTaskingMap.get(key);
        if (serialNumList == null) {
            serialNumList = new ArrayList<String>();
            ULLog.i(TAG, "添加广告请求：" + key + "_" + requestSerialNum);
            serialNumList.add(requestSerialNum);
            requestTaskingMap.put(key, serialNumList);
        } else {
            ULLog.i(TAG, "添加广告请求：" + key + "_" + requestSerialNum);
            serialNumList.add(requestSerialNum);
        }
    }

    /**
     * 创建任务
     *
     * @param strJson 整个json的内容
     */
    public static void createRequestTask(String strJson) {
        // Commands other than /c/openAdv are ignored; the message must parse as a JSON object with
        // a cmd string.
        JsonObject jsonObject = JsonObject.readFrom(strJson);
        String cmd = jsonObject.get("cmd").asString();
        JsonValue data = jsonObject.get("data");

        if ("/c/openAdv".equals(cmd))
            createAdvRequestTask(cmd, data.asObject());
    }

    /**
     * 销毁任务
     *
     * @param strJson 整个json的内容
     */
    public static void destroyRequestTask(String strJson) {
        JsonObject jsonObject = JsonObject.readFrom(strJson);
        String cmd = jsonObject.get("cmd").asString();
        JsonValue data = jsonObject.get("data");

        if ("/c/openAdvResult".equals(cmd))
            stopAdvRequestTask(data.asObject());
    }

    /**
     * 获取请求的状态
     */
    public static Boolean getRequestTaskState(String cmd, JsonObject data) {
        // The caller's cmd becomes part of the key, so only "/c/openAdv" can match what
        // createAdvRequestTask stores.
        String key = cmd + "_" + ULTool.GetJsonVal(data, "advId", "");
        ArrayList<String> serialNumList = requestTaskingMap.get(key);
        if (serialNumList != null && serialNumList.size() > 0)
            return true;

        return false;
    }

    private static void stopAdvRequestTask(JsonObject data) {
        String advId = ULTool.GetJsonVal(data, "advId", "");
        if (ULSplashActivity.SPLASH_ADV_ID.equals(advId))
            return;
        String key = "/c/openAdv" + "_" + advId;
        String requestSerialNum = String.valueOf(ULTool.GetJsonValInt(data, "requestSerialNum", -1));

        ArrayList<String> serialNumList = requestTaskingMap.get(key);
        if (serialNumList != null && serialNumList.size() >= 1) {
            ULLog.i(TAG, "移除广告请求：" + key + "_" + requestSerialNum);
            // remove(Object) drops only the first equal serial; a serial that was never added
            // leaves the list unchanged.
            serialNumList.remove(requestSerialNum);
        }
    }
}
