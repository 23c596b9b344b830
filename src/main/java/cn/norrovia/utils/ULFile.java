/*
 * Reads a JSON object from an asset file as UTF-8 text, closing the stream whether parsing
 * succeeds or fails.
 */
package cn.norrovia.utils;

import android.content.Context;

import cn.norrovia.core.ULLog;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 文件读取
 */
public class ULFile {
    /**
     * @return assets中的json文件, 不存在或无法解析时返回null
     */
    public static JsonObject getAssetsFileJsonObject(Context context, String fileName) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(fileName), "UTF-8")) {
            return JsonObject.readFrom(reader);
        } catch (Exception e) {
            ULLog.e("ULFile", "getAssetsFileJsonObject: " + fileName + " can not be read");
            return null;
        }
    }
}
