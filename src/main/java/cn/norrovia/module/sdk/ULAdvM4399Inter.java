/*
 * Wraps one interstitial ad slot from the ad union SDK as a framework ad object. initAdv builds
 * the SDK interstitial once a game activity exists and the SDK init state is true, and the SDK
 * listener then drives the preload state and the lifecycle events. showAdv checks isInit and
 * preLoadState, skipping with a failure message when the ad cannot play, and otherwise shows it
 * and reports a show event. receiveInitState and receiveSetVersion both lead into initAdv, whose
 * guards make repeat calls return without effect.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvRecord;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class ULAdvM4399Inter extends ULAdvObjectBase {

    private static final String TAG = "ULAdvM4399Inter";

    private AdUnionInterstitial adUnionInterstitial;

    public ULAdvM4399Inter(String code) {
        // The ad key is the simple class name, an underscore and the code, so code "abc" gives
        // "ULAdvM4399Inter_abc".
        super(code, ULAdvManager.typeExp.inter.name(), String.format("%s%s%s", ULAdvM4399Inter.class.getSimpleName(), "_", code));
        setStatisticsAdvertiser("ULM4399Adv");
        setStatisticsType(ULAdvManager.oldTypeExp.interstitial.name());
    }

    /**
     * Keeps click events to at most one per showing; showAdv resets it before each show.
     */
    private boolean clicked = false;

    @Override
    protected void initAdv() {
        Activity activity = NorroViaManager.getGameActivity();
        // Initialization needs both an activity and a true SDK init state; each missing piece
        // returns early so a later receiveInitState or receiveSetVersion call can retry.
        if (activity == null) {
            return;
        }
        if (initState == false) {
            return;
        }
        if (isInit) {
            return;
        }
        // Marked before the SDK object is built, so any later call stops at the guard above and
        // the interstitial is created at most once per instance.
        isInit = true;

        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", getArg()}));
        // No separate load call follows, because loadAdv is empty; preload state changes only
        // through the loaded and failed callbacks below.
        adUnionInterstitial = new AdUnionInterstitial(activity, getArg(), new OnAuInterstitialAdListener() {
            @Override
            public void onInterstitialLoaded() {
                ULLog.i(TAG, "onInterstitialLoaded");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onInterstitialLoaded", getArg()}));
                // State 1 marks the ad as ready, which showAdv lets through.
                setPreLoadState(1);
            }

            @Override
            public void onInterstitialLoadFailed(String code) {
                ULLog.e(TAG, "onInterstitialLoadFailed:" + code);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onInterstitialLoadFailed", getArg(), code}));
                // The saved code becomes the skip reason if showAdv is called while the state is
                // 3.
                onLoadFailMsg = code;
                ULAdvManager.addAdvFailCount(getAdvKey());
                setPreLoadState(3);
            }

            @Override
            public void onInterstitialClicked() {
                ULLog.i(TAG, "onInterstitialClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onInterstitialClicked", getArg()}));
                // Only the first click after each show reaches the manager.
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }
            }

            @Override
            public void onInterstitialClosed() {
                ULLog.i(TAG, "onInterstitialClosed");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onInterstitialClosed", getArg()}));

                // The opened flag is cleared before the manager receives the close event.
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
            }
        });
    }

    @Override
    protected void loadAdv() {

    }

    @Override
    public void onInitModule() {

    }

    @Override
    protected void receiveMainActivityCreate() {

    }

    @Override
    protected void receiveSetVersion() {
        // Gives initAdv another chance when an earlier call returned because the activity was
        // still null.
        this.initAdv();
    }

    @Override
    public String getMainClassName() {
        return ULAdvM4399.class.getSimpleName();
    }

    @Override
    public void showAdv(final JsonObject json) {
        // Three gates come before showing: no SDK object yet, state 2 (reported as loading), and
        // state 3 (reported with the stored failure code). Each gate dispatches a failure message
        // and skips with the given json so the caller can move on.
        if (!isInit) {
            ULLog.e(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            advSkip(json, "adv not init");
            return;
        }

        // Any other state, including 1, falls through to the show.
        if (preLoadState == 2) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "adv is loading");
            advSkip(json, "adv is loading");
            return;
        } else if (preLoadState == 3) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", onLoadFailMsg);
            advSkip(json, onLoadFailMsg);
            return;
        }

        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "showAdv", getArg()}));
        setShowData(json);
        // Resets the click guard and marks the ad opened before show(); the show event is reported
        // right after the call rather than from an SDK callback.
        clicked = false;
        setOpened(true);
        adUnionInterstitial.show();
        ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
    }

    @Override
    public void closeAdv(JsonValue para) {

    }

    @Override
    public void receiveInitState(boolean initState) {
        // The flag is stored even when false so initAdv sees the latest value; only true triggers
        // initialization.
        this.initState = initState;
        if (initState) {
            initAdv();
        }
    }

    @Override
    public void onDisposeModule() {
        // Still null if initAdv never got past its guards.
        if (adUnionInterstitial != null) {
            adUnionInterstitial.onDestroy();
        }
    }

    @Override
    public String onJsonRpcCall(String data) {
        return null;
    }

    @Override
    public String onJsonAPI(String data) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject json) {
        return null;
    }
}
