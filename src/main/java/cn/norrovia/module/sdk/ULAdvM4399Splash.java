/*
 * Shows a splash ad from the ad union SDK over the splash activity, with no preloading: initAdv
 * only marks state 1. showAdv adds a full-screen FrameLayout to the splash activity and asks the
 * SDK to load and render the ad into it in one step. SDK callbacks then report show, click, close
 * and skip events to ULAdvManager. On dismissal, the splash activity is allowed to jump to the
 * game after a short delay; on load failure, the container is removed on the main thread. The
 * splashContainer field is shared by showAdv and removeSplashView.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.ULAdvRecord;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mob4399.adunion.AdUnionSplash;
import com.mob4399.adunion.listener.OnAuSplashAdListener;

public class ULAdvM4399Splash extends ULAdvObjectBase {

    private static final String TAG = "ULAdvM4399Splash";

    private AdUnionSplash adUnionSplash;
    private FrameLayout splashContainer;

    public ULAdvM4399Splash(String code) {
        // Code "abc" gives the key "ULAdvM4399Splash_abc".
        super(code, ULAdvManager.typeExp.splash.name(), String.format("%s%s%s", ULAdvM4399Splash.class.getSimpleName(), "_", code));
        setStatisticsAdvertiser("ULM4399Adv");
    }

    /**
     * Limits click events to one per showAdv call; it is reset once the load request has been
     * issued.
     */
    private boolean clicked = false;


    @Override
    protected void initAdv() {
        // Nothing is created ahead of time, so the ad counts as ready as soon as a true init state
        // arrives.
        preLoadState = 1;
    }

    @Override
    protected void loadAdv() {

    }

    @Override
    public void onInitModule() {

    }

    @Override
    public String getMainClassName() {
        return ULAdvM4399.class.getSimpleName();
    }

    @Override
    public void showAdv(JsonObject json) {
        Activity activity = ULSplashActivity.splashActivity;
        // The splash activity comes from a static field; when it is null there is nowhere to draw,
        // so the method returns before contacting the manager.
        if (activity == null) {
            ULLog.e(TAG, "开屏activity载体已被释放，无法展示开屏广告");
            return;
        }
        // Without a successful SDK init, the manager gets a skip carrying the request json.
        if (!initState) {
            ULLog.e(TAG, "sdk未初始化，或初始化失败");
            ULAdvManager.onAdvObjectLifeCycleSkip(getAdvKey(), "sdk未初始化，或初始化失败", json);
            return;
        }

        // Show data and the opened flag are set before the request event, so the callbacks below
        // can read getShowData().
        setShowData(json);
        setOpened(true);
        ULAdvManager.onAdvObjectLifeCycleRequest(getAdvKey());

        //全屏容器，用于承载开屏广告视图
        splashContainer = new FrameLayout(activity);
        // MATCH_PARENT in both directions makes the container cover the whole activity, and
        // addContentView layers it above the existing content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(splashContainer, params);

        adUnionSplash = new AdUnionSplash();
        // Load and render happen in this single call into splashContainer; this ad type has no
        // separate preload step.
        adUnionSplash.loadSplashAd(ULSplashActivity.splashActivity, splashContainer, getArg(), new OnAuSplashAdListener() {
            @Override
            public void onSplashExposure() {
                ULLog.i(TAG, "onSplashExposure");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "showAdv", "onSplashExposure", getArg()}));
                // The show event fires at exposure, and the splash activity is flagged as having
                // shown an ad.
                setOpened(true);
                ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
                ULSplashActivity.setSplashShown(true);
            }

            @Override
            public void onSplashDismissed() {
                ULLog.i(TAG, "onSplashDismissed");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "showAdv", "onSplashDismissed", getArg()}));
                // The close event is sent first, and then the jump is scheduled 500 ms later.
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());

                // 延迟500毫秒后，若开屏页未暂停则跳转游戏
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The jump check runs only if the splash activity is not paused when the
                        // delay ends.
                        if (!ULSplashActivity.isPaused()) {
                            ULSplashActivity.calcCanJump(true);
                        }
                    }
                }, 500);
            }

            @Override
            public void onSplashLoadFailed(String code) {
                ULLog.e(TAG, "onSplashLoadFailed:" + code);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "showAdv", "onSplashLoadFailed", code, getArg()}));
                // The skip event carries the SDK failure code, and the container is removed before
                // it is sent.
                removeSplashView();
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleSkip(getAdvKey(), code, getShowData());
            }

            @Override
            public void onSplashClicked() {
                ULLog.i(TAG, "onSplashClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "showAdv", "onSplashClicked", getArg()}));
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }
            }
        });
        clicked = false;
    }

    private void removeSplashView() {
        // Posted to the main looper so the view changes run on the main thread, whatever thread
        // calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (splashContainer != null) {
                    // Clears the children and then detaches the container; the field is nulled
                    // only after a successful detach, so a container that has no parent stays
                    // referenced.
                    splashContainer.removeAllViews();
                    splashContainer.removeAllViewsInLayout();
                    ViewGroup viewGroup = (ViewGroup) splashContainer.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(splashContainer);
                        splashContainer = null;
                    }
                }
            }
        });
    }

    @Override
    public void closeAdv(JsonValue para) {

    }

    @Override
    public void receiveInitState(boolean is) {
        // Stores the flag that showAdv checks; a true value also sets state 1 through initAdv.
        this.initState = is;
        if (is) {
            initAdv();
        }
    }

    @Override
    protected void receiveSetVersion() {

    }

    @Override
    protected void receiveMainActivityCreate() {

    }

    @Override
    public void onDisposeModule() {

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
