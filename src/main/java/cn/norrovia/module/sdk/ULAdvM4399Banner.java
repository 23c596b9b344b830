/*
 * Adapts the ad union banner SDK to the ULAdvObjectBase lifecycle. initAdv runs once the module's
 * init state and the game activity are available, creating a full-screen overlay shared by all
 * instances and an AdUnionBanner. Its listener records events, tracks preload state and places
 * each loaded view in a hidden, bottom-centred container. showAdv reveals that container only
 * after a successful preload and closeAdv hides it, while an SDK close removes it and starts the
 * next preload. Show, click and close events are reported to ULAdvManager with the data stored by
 * showAdv.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvRecord;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class ULAdvM4399Banner extends ULAdvObjectBase {
    private static final String TAG = ULAdvM4399Banner.class.getSimpleName();

    /**
     * Static, so one overlay is added to the activity content and reused by every banner instance
     * for the process lifetime.
     */
    private static RelativeLayout bannerRoot;
    private FrameLayout bannerContainer;

    private AdUnionBanner adUnionBanner;
    /**
     * Reset on each show so only the first click per show is reported.
     */
    private boolean clicked = false;

    public ULAdvM4399Banner(String advKey) {
        // The third argument joins the class name and the key with an underscore, e.g. key "b1"
        // gives "ULAdvM4399Banner_b1".
        super(advKey, ULAdvManager.typeExp.banner.name(), String.format("%s%s%s", ULAdvM4399Banner.class.getSimpleName(), "_", advKey));
        setStatisticsAdvertiser("ULM4399Adv");
    }

    /*sdk初始化调用*/
    @Override
    protected void initAdv() {
        final Activity gameActivity = NorroViaManager.getGameActivity();
        // The guards make this a no-op without an activity, before a true init state, or after an
        // earlier run; isInit is set before the SDK object is built, so only showAdv's failure
        // path can reset it for a retry.
        if (gameActivity == null) return;
        if (!this.initState) return;
        if (isInit) return;
        isInit = true;
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", getArg()));
        if (bannerRoot == null) {
            bannerRoot = new RelativeLayout(gameActivity);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            gameActivity.addContentView(bannerRoot, contentParams);
        }
        this.adUnionBanner = new AdUnionBanner(gameActivity, getArg(), new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View view) {//广告加载成功
                ULLog.i(TAG, "onBannerLoaded");
                addBannerView(gameActivity, view);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onBannerLoaded", getArg()));
                // State 1 marks a ready ad; showAdv treats 2 as still loading and 3 as failed.
                setPreLoadState(1);
            }

            @Override
            public void onBannerFailed(String msg) {//广告加载失败
                ULLog.e(TAG, "onBannerFailed:" + msg);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onBannerFailed", getArg(), msg));
                onLoadFailMsg = msg;
                // The failure message is kept so a later showAdv can report the same reason.
                setPreLoadState(3);
                hideBanner();
            }

            @Override
            public void onBannerClicked() {
                ULLog.i(TAG, "onBannerClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onBannerClicked", getArg()));
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }
            }

            @Override
            public void onBannerClosed() {
                ULLog.i(TAG, "onBannerClosed:");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "initAdv", "onBannerClosed", getArg()));
                // Removal is posted to the UI thread, then a new preload begins and the close is
                // reported with the show data saved by showAdv.
                removeBanner();
                setOpened(false);
                preLoadAdv();
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
            }
        });
        preLoadAdv();
    }

    private void addBannerView(Activity gameActivity, View view) {
        // A view that already has a parent is detached and the overlay emptied, so only the new
        // container ends up in bannerRoot.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (null != parent) {
            parent.removeView(view);
            bannerRoot.removeAllViews();
        }
        bannerContainer = new FrameLayout(gameActivity);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerContainer.addView(view);
        // The container stays hidden until showAdv, so a preload alone shows nothing.
        bannerContainer.setVisibility(View.GONE);
        bannerRoot.addView(bannerContainer, contentParams);
    }

    private void hideBanner() {
        // Hides only while opened; the container is kept so the same view can be shown again.
        if (bannerContainer != null && isOpened()) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void showBanner() {
        // bringToFront keeps the overlay above views added to the content after it.
        bannerRoot.bringToFront();
        bannerContainer.setVisibility(View.VISIBLE);
        setOpened(true);
        ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
    }

    private void removeBanner() {
        Activity activity = NorroViaManager.getGameActivity();
        // The view changes are posted to the UI thread so callers on any thread can use this;
        // afterwards bannerContainer is null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != bannerContainer) {
                    bannerContainer.removeAllViews();
                    bannerContainer.removeAllViewsInLayout();
                    ViewGroup parent = (ViewGroup) bannerContainer.getParent();
                    if (null != parent) {
                        parent.removeView(bannerContainer);
                    }
                    bannerContainer = null;
                }
            }
        });
    }

    @Override
    protected void loadAdv() {
        // Requires initAdv to have created adUnionBanner first.
        adUnionBanner.loadAd();
    }

    @Override
    protected void receiveSetVersion() {
        initAdv();
    }

    @Override
    protected void receiveMainActivityCreate() {

    }

    @Override
    public String getMainClassName() {
        return ULAdvM4399.class.getSimpleName();
    }

    @Override
    public void showAdv(JsonObject extras) {
        // Checks run in order: not initialised, still loading (2), failed (3); each reports a
        // failure to the game and skips the ad instead of showing it.
        if (!isInit) {
            ULLog.e(TAG, "sdk初始化失败或未初始化");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "sdk初始化失败或未初始化");
            advSkip(extras, "adv not init");
            return;
        }
        if (this.preLoadState == 2) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "adv is loading");
            advSkip(extras, "adv is loading");
            return;
        }
        if (this.preLoadState == 3) {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", onLoadFailMsg);
            advSkip(extras, onLoadFailMsg);
            // If the SDK object or container is gone after a failure, isInit is cleared so initAdv
            // can run again and start a fresh preload; the current show is still skipped.
            if (adUnionBanner == null || bannerContainer == null) {
                isInit = false;
                initAdv();
            }
            return;
        }
        // Show data is saved before showing so later click and close reports carry it.
        setShowData(extras);
        clicked = false;
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "showAdv", getArg()));
        showBanner();
    }

    @Override
    public void receiveInitState(boolean initState) {
        this.initState = initState;
        // false only stores the state; it does not tear down an existing banner.
        if (this.initState) {
            initAdv();
        }
    }

    @Override
    public void closeAdv(JsonValue extras) {
        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(TAG, "closeAdv", getArg()));
        hideBanner();
        setOpened(false);
        // extras must hold a JSON object, because asObject is called on it.
        ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), extras.asObject());
        ULAdvManager.responseCloseAdvResult(extras, 1, "close adv");
    }

    @Override
    public void onInitModule() {

    }

    @Override
    public void onDisposeModule() {
        // Removes the view and destroys the SDK banner; with adUnionBanner null, a later showAdv
        // in the failed state re-runs initAdv.
        removeBanner();
        if (adUnionBanner != null) {
            adUnionBanner.onDestroy();
            adUnionBanner = null;
        }
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject channelParams) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String cmd) {
        return null;
    }

    @Override
    public String onJsonAPI(String api) {
        return null;
    }
}
