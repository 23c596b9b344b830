/*
 * Provides an ad module whose only working path shows URL ads. onConstructorAdv disables the
 * priority of every standard ad type, and initModuleAdv registers the listener that sends
 * eventShowUlurlUrlAdv to showUrlAdv. showUrlAdv reports a request, puts the H5 ad URL from ULCop
 * into the request, opens it in ULWebView, hands it to showAdv and then reports success. The other
 * hooks are empty.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULModuleBaseAdv;
import cn.norrovia.core.ULWebView;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULUrlAdv extends ULModuleBaseAdv  implements ULILifeCycle {

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowUlurlUrlAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Unlike the payment module's listeners, this one does not stop propagation, so
                // other listeners for the event still run.
                showUrlAdv((JsonValue) event.data);
            }
        });
    }

    @Override
    public void onConstructorAdv() {
        // Seven types are disabled here; typeUrl is left out, so URL ads are the only kind this
        // module serves.
        setDisableAdvPriority(advType.typeBanner, advType.typeEmbedded, advType.typeGift, advType.typeIcon, advType.typeInterstitial,
                advType.typeSplash,advType.typeVideo);
    }

    @Override
    public void initModuleAdv() {
        addListener();
    }

    @Override
    public void onDisposeModule() {

    }

    @Override
    public void onInitModule() {

    }

    @Override
    public String onJsonAPI(String api) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String api) {
        return null;
    }

    @Override
    public void showBannerAdv(JsonValue parms) {

    }

    @Override
    public void showSplashAdv(JsonValue parms) {

    }

    @Override
    public void showVideoAdv(JsonValue parms) {

    }

    @Override
    public void showGiftAdv(JsonValue parms) {

    }

    @Override
    public void showIconAdv(JsonValue parms) {

    }

    @Override
    public void showEmbeddedAdv(JsonValue parms) {

    }

    @Override
    public void showInterstitialAdv(JsonValue parms) {

    }

    @Override
    public void onShowSuccess(advType mAdvType) {

    }

    @Override
    public void onShowCancel(advType mAdvType) {

    }

    @Override
    public void onShowFailed(advType mAdvType) {

    }

    @Override
    public void closeAdv(JsonValue parms) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void showUrlAdv(JsonValue parms) {
        final JsonObject request = parms.asObject();
        // advId must be present as a string in the request.
        final String advId = request.get("advId").asString();
        // The group id is used only in the two reporting events below.
        String groupId = getBaseAdvInfoGroupIdById(advId);
        String tag = ULTool.GetJsonVal(request, "tag", "");
        // The request and success events share this layout: "3", module name, "url", status, empty
        // field, group id, ad id, tag, empty field.
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(3),"ULUrlAdv","url","branchAdvRequest","",groupId,advId,tag,""));
        String url = ULCop.getCopString(ULCop.ADV_H5_URL,"");
        // The request is changed in place and any url the caller supplied is overwritten; the same
        // object then goes to the web view and to showAdv.
        request.set("url",url);
        ULWebView.ulWebView(request);
        showAdv(advType.typeUrl,request);
        // Success is reported as soon as these calls return, not in response to any callback from
        // the web view.
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(String.valueOf(3),"ULUrlAdv","url","success","",groupId,advId,tag,""));
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfo) {
        // Channel info is left unchanged and null is returned.
        return null;
    }
}
