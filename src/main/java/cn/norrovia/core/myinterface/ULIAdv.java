/*
 * Contract for an ad module: a setup call and a construction hook, then one show method per ad
 * kind and closeAdv, each taking JSON parameters.
 */
package cn.norrovia.core.myinterface;

import com.eclipsesource.json.JsonValue;

/**
 * 广告模块接口
 */
public interface ULIAdv {
    void initModuleAdv();

    void onConstructorAdv();

    void showSplashAdv(JsonValue parms);

    void showVideoAdv(JsonValue parms);

    void showBannerAdv(JsonValue parms);

    void showInterstitialAdv(JsonValue parms);

    void showUrlAdv(JsonValue parms);

    void showEmbeddedAdv(JsonValue parms);

    void showGiftAdv(JsonValue parms);

    void showIconAdv(JsonValue parms);

    void closeAdv(JsonValue parms);
}
