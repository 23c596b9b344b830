/*
 * A native ad item that is loaded from a JSON configuration.
 */
package cn.norrovia.core.myinterface;

import com.eclipsesource.json.JsonObject;

/**
 * 原生广告对象接口
 */
public interface ULINativeAdvItem {
    void load(JsonObject config);
}
