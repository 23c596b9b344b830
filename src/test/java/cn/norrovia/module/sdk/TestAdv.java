package cn.norrovia.module.sdk;

import cn.norrovia.core.ULModuleBaseAdv;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A second ad module, named in a test's cop lists: a video is shown and then closed, a splash is
 * handed on with showNextAdv, a url ad is never answered.
 */
public class TestAdv extends ULModuleBaseAdv {
    /**
     * Static, so it gathers requests from every instance; nothing here clears it, so a test that
     * checks it sees every request since the class was loaded.
     */
    static final List<String> handed = new ArrayList<>();

    @Override
    public void onConstructorAdv() {
        // Switching these types off when the module is built keeps it from being picked for them;
        // splash, video and url are left enabled.
        setDisableAdvPriority(advType.typeBanner, advType.typeInterstitial, advType.typeGift, advType.typeIcon, advType.typeEmbedded);
    }

    @Override
    public void showSplashAdv(JsonValue json) {
        handed.add(json.asObject().get("advId").asString());
        showNextAdv(advType.typeSplash, json.asObject(), false);
    }

    @Override
    public void showVideoAdv(JsonValue json) {
        handed.add(json.asObject().get("advId").asString());
        // Show is reported before close, the order that lets a video count as shown and then
        // closed; in the fall-through test, video 1002 ends with code 1 this way.
        showAdv(advType.typeVideo, json.asObject());
        showClose(advType.typeVideo, json.asObject());
    }

    @Override
    public void showUrlAdv(JsonValue json) {
        // No show, close or failure is reported, so the request stays pending until the SDK's own
        // timeout fails it, 30 s later in the fall-through test.
        handed.add(json.asObject().get("advId").asString());
    }

    @Override public void showBannerAdv(JsonValue json) {}
    @Override public void showInterstitialAdv(JsonValue json) {}
    @Override public void showEmbeddedAdv(JsonValue json) {}
    @Override public void showGiftAdv(JsonValue json) {}
    @Override public void showIconAdv(JsonValue json) {}
    @Override public void closeAdv(JsonValue json) {}
    @Override public void initModuleAdv() {}
    @Override public void onShowCancel(advType type) {}
    @Override public void onShowFailed(advType type) {}
    @Override public void onShowSuccess(advType type) {}
    @Override public void onInitModule() {}
    @Override public void onDisposeModule() {}
    @Override public String onJsonAPI(String json) { return null; }
    @Override public String onJsonRpcCall(String json) { return null; }
    @Override public JsonObject onResultChannelInfo(JsonObject channelInfo) { return null; }
}
