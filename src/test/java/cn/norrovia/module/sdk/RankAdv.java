/*
 * Three empty subclasses share one abstract ad module, so initAdv can name them by class.
 * Construction calls setDisableAdvPriority, and set-up only increments setUps, which all three
 * share. Every show, close and result method does nothing.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.core.ULModuleBaseAdv;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/** Ad modules "RankAdv$A", "RankAdv$B" and "RankAdv$C" for initAdv: they serve every type and only count their set-ups. */
public abstract class RankAdv extends ULModuleBaseAdv {
    /**
     * As nested classes their binary names are RankAdv$A, RankAdv$B and RankAdv$C, the forms named
     * in the class comment.
     */
    public static class A extends RankAdv {}
    public static class B extends RankAdv {}
    public static class C extends RankAdv {}

    /** How many times initAdv has set one of them up. */
    public static int setUps = 0;

    /**
     * Runs on construction, before any set-up.
     */
    @Override public void onConstructorAdv() { setDisableAdvPriority(); }
    /**
     * Increments the static field, so one count spans A, B and C and is never reset here.
     */
    @Override public void initModuleAdv() { setUps++; }
    @Override public void showSplashAdv(JsonValue p) {}
    @Override public void showVideoAdv(JsonValue p) {}
    @Override public void showBannerAdv(JsonValue p) {}
    @Override public void showInterstitialAdv(JsonValue p) {}
    @Override public void showUrlAdv(JsonValue p) {}
    @Override public void showEmbeddedAdv(JsonValue p) {}
    @Override public void showGiftAdv(JsonValue p) {}
    @Override public void showIconAdv(JsonValue p) {}
    @Override public void closeAdv(JsonValue p) {}
    @Override public void onShowCancel(advType t) {}
    @Override public void onShowFailed(advType t) {}
    @Override public void onShowSuccess(advType t) {}
    @Override public void onInitModule() {}
    @Override public void onDisposeModule() {}
    @Override public String onJsonAPI(String json) { return null; }
    @Override public String onJsonRpcCall(String json) { return null; }
    @Override public JsonObject onResultChannelInfo(JsonObject info) { return null; }
}
