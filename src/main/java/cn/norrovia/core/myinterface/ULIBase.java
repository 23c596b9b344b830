/*
 * Contract for a module: init and dispose, two JSON string entry points and a channel-info hook.
 */
package cn.norrovia.core.myinterface;

import com.eclipsesource.json.JsonObject;

/**
 * 模块基础接口
 */
public interface ULIBase {
    void onInitModule();

    void onDisposeModule();

    String onJsonAPI(String json);

    String onJsonRpcCall(String json);

    JsonObject onResultChannelInfo(JsonObject channelInfo);
}
