/*
 * Reports whether a native ad item loaded, passing its configuration, the item, its key and, on
 * failure, an error.
 */
package cn.norrovia.core.myinterface;

import com.eclipsesource.json.JsonObject;

/**
 * 原生广告加载回调接口
 */
public interface ULINativeAdvItemCallback {
    void onGetItemSuccessed(JsonObject config, Object item, String key);

    void onGetItemFailed(JsonObject config, Object item, String key, Object error);
}
