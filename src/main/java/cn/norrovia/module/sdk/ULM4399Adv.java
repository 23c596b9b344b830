/*
 * Bridges the 4399 ad union SDK (com.mob4399.adunion) to the NorroVia ad module base for splash,
 * interstitial, rewarded video and banner adverts. Requests arrive as dispatcher events carrying a
 * JSON object with at least "advId". Each show method caches or captures that request, checks
 * ApplicationULM4399Adv.isInitSuccess, and drives an SDK object, mostly from a runnable posted to
 * the main looper. SDK listener callbacks report back through the base-class showAdv, showClicked,
 * showClose, showFailed and showNextAdv, and post a nine-field report array to
 * "eventULAccountTask" (splash posts it through ULAccountTask.postData). Interstitial and video
 * use one long-lived item each, built once per game activity, whose callbacks read shared cache
 * fields; banners are tracked per advId in three maps. Splash dismissal and the splash activity's
 * resume and pause callbacks share mCanJump to decide when the splash screen is removed.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseAdv;
import cn.norrovia.core.ULRequestManager;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULSplashActivity;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.core.myinterface.ULISplashLifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.application.ApplicationULM4399Adv;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.AdUnionSplash;
import com.mob4399.adunion.AdUnionVideo;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;
import com.mob4399.adunion.listener.OnAuSplashAdListener;
import com.mob4399.adunion.listener.OnAuVideoAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered both as an activity lifecycle listener and as a splash lifecycle listener. The
 * activity callbacks are all empty here; only the splash callbacks carry logic, and it is about
 * removing the splash screen and destroying the splash SDK object.
 */
public class ULM4399Adv extends ULModuleBaseAdv implements ULILifeCycle, ULISplashLifeCycle {

    /**
     * TAG is also the second field of every report array sent to "eventULAccountTask", so changing
     * it changes the reported data as well as the log tag.
     */
    private static final String TAG = "ULM4399Adv";

    //缓存请求过来的参数,视频的cacheVideoJson在isVideoRequestConsumed没消费之前可能与实际正在播放的视频不同
    JsonObject cacheVideoJson;
    /**
     * Holds only the latest interstitial request. InterAdvItem.show and every interstitial
     * listener callback read it at the moment they run, so a click or close is reported against
     * whichever request came last.
     */
    JsonObject cacheInterJson;

    //缓存事件描述和对应渠道id
    String cacheVideoAdvId;
    /**
     * These six fields are written on the calling thread in showVideoAdv and showInterstitialAdv
     * before the main-thread post. The posted runnables and the SDK callbacks read them later, so
     * they always see the values current at that later time.
     */
    String cacheVideoAdvGroupId;
    String cacheVideoAdvEventDesc;
    String cacheInterAdvId;
    String cacheInterAdvGroupId;
    String cacheInterAdvEventDesc;

    //视频请求是否被消费
    boolean isVideoRequestConsumed = false;

    /**
     * Registers one handler per ad type plus a close handler, each with the same -1 argument. The
     * splash, interstitial and video handlers stop immediate propagation; the banner and close
     * handlers do not, so other listeners on those events still receive them.
     */
    private void addListener() {
        //开屏
        ULEventDispatcher.getInstance().addEventListener("eventShowM4399SplashAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Ends delivery of this event to any listener after this one before the splash
                // request is handled here.
                event.stopImmediatePropagation();
                showSplashAdv((JsonValue) event.data);
            }
        });
        //插屏
        ULEventDispatcher.getInstance().addEventListener("eventShowM4399InterAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                showInterstitialAdv((JsonValue) event.data);
            }
        });
        //视频
        ULEventDispatcher.getInstance().addEventListener("eventShowM4399VideoAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                showVideoAdv((JsonValue) event.data);
            }
        });
        //横幅
        ULEventDispatcher.getInstance().addEventListener("eventShowM4399BannerAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // No stopImmediatePropagation here, unlike the other three show events, so the
                // banner request also reaches later listeners.
                showBannerAdv((JsonValue) event.data);
            }
        });

        //关闭横幅
        ULEventDispatcher.getInstance().addEventListener("/c/closeAdv", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // The close path is shared by every ad type; closeAdv acts only when the advId is
                // registered as a banner and ignores every other id.
                closeAdv((JsonValue) event.data);
            }
        });

        // 游戏包含多个MainActivity时,初始化在第一个之后的MainActivity中,广告只支持初始化一次的逻辑进行适配
        ULEvent.EventCallBack initItems = new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Both placement ids are read from configuration before the null checks, so a
                // later config change does not reach an item that already exists.
                String id = ULTool.getCopOrConfigString("s_sdk_adv_4399_videoid", "");
                if (videoAdvItem == null) {
                    videoAdvItem = new VideoAdvItem(NorroViaManager.getGameActivity(),id);
                }
                id = ULTool.getCopOrConfigString("s_sdk_adv_4399_interid", "");
                if (interAdvItem == null) {
                    interAdvItem = new InterAdvItem(NorroViaManager.getGameActivity(), id);
                }
            }
        };
        ULEventDispatcher.getInstance().addEventListener("eventOnInitSdkInMainActivity", -1, initItems);
        // Set up after the game's activity started (a late cop), that event has already gone, so
        // the items are made now.
        if (NorroViaManager.getGameActivity() != null) {
            // Passing null works because the callback never reads its event argument.
            initItems.callEvent(null);
        }
    }

    //-------------------------bannerView相关---------------------------
    private boolean mCanJump = false;
    /**
     * Created lazily on the first banner request and added over the game activity's content. Every
     * loaded banner's FrameLayout is a child of it, and this class never removes it.
     */
    private RelativeLayout bannerRoot = null;

    /**
     * Keyed by advId. An entry exists only between onBannerLoaded and removeBannerView, and
     * showBannerAdv uses its presence as the "already showing" test.
     */
    private Map<String, FrameLayout> bannerLayoutMap = new HashMap<>();
    /**
     * Keeps the first request JSON seen for each advId, because put happens only when absent.
     * closeAdv uses it when reporting an interrupted request.
     */
    private Map<String, JsonObject> bannerJsonMap = new HashMap<>();
    /**
     * Stored before loadAd, so removeBannerView can destroy a loader whose banner is still loading
     * or has failed.
     */
    private Map<String, AdUnionBanner> bannerLoaderMap = new HashMap<>();

    /**
     * A two-step gate: the first call only arms mCanJump, and a call while armed removes the
     * splash. Example: the splash is dismissed while the activity is paused (mCanJump false), so
     * this sets it true; the next onSplashResume sees true, calls here again, and the splash is
     * removed.
     */
    private void calcCanJump() {
        if (mCanJump) {
            ULSplashActivity.removeULSplash();
        } else {
            mCanJump = true;
        }
    }

    //移除bannerView
    private void removeBannerView(final JsonObject bannerJson,final boolean isClientCloseBanner) {
        ULLog.i(TAG, "移除bannerView");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The id must equal the advId key used by showBannerAdv, or neither map entry is
                // found and a client close reports failure.
                String id = ULTool.GetJsonVal(bannerJson, "advId", "");
                // The loader stored under this id is destroyed, also when its banner failed or is
                // still loading and so has no layout.
                if (bannerLoaderMap.get(id) != null) {
                    bannerLoaderMap.get(id).onDestroy();
                    bannerLoaderMap.remove(id);
                }
                FrameLayout bannerLayout = bannerLayoutMap.get(id);
                if (bannerLayout != null) {
                    // Child views are cleared before the layout is detached from its parent, which
                    // is bannerRoot since onBannerLoaded added it there.
                    bannerLayout.removeAllViews();
                    bannerLayout.removeAllViewsInLayout();
                    ViewGroup vg = (ViewGroup) bannerLayout.getParent();
                    vg.removeView(bannerLayout);
                    // Dropping the entry lets a later showBannerAdv for the same advId get past
                    // the "already showing" check.
                    bannerLayoutMap.remove(id);
                    if(isClientCloseBanner){
                        showCloseResultSuccess(bannerJson);
                    }
                } else if(isClientCloseBanner){
                    ULLog.e(TAG,"当前无banner展示,关闭消息直接返回失败!");
                    showCloseResultFailed(bannerJson);
                }
            }
        });
    }

    /**
     * Replaced on every showSplashAdv. Only the most recent one is held for onSplashDestroy.
     */
    private AdUnionSplash adUnionSplash;
    /**
     * Holds only the loader from the latest banner request; per-id loaders live in
     * bannerLoaderMap.
     */
    private AdUnionBanner adUnionBanner;

    /**
     * Reads advId from the request and looks up its type through the base class. Only banner ids
     * go on to the interrupt check and the removal.
     */
    @Override
    public void closeAdv(JsonValue advJson) {
        String advId = ULTool.GetJsonVal(advJson.asObject(), "advId", "");
        if ("banner".equals(getBaseAdvInfoTypeById(advId))) {
            //banner请求中被强制中断,直接返回失败
            if(ULRequestManager.getRequestTaskState("/c/openAdv",advJson.asObject())){
                ULLog.e(TAG,"banner请求中被强制中断,直接返回失败");
                showFailed(advType.typeBanner,bannerJsonMap.get(advId));
            }
            removeBannerView(advJson.asObject(),true);
        }
    }

//-----------------------------------------针对每个广告类型的实例化对象-----------------------------------------------------------------

    class InterAdvItem {
        /**
         * The flag of the request being shown, set by show(); interstitial failures pass it to
         * showNextAdv.
         */
        boolean isStopDispatch = false;
        /**
         * Set by the load callback. Cleared when shown, on load failure and on close, so each
         * loaded ad is shown at most once.
         */
        boolean isAdLoaded = false;

        AdUnionInterstitial adUnionInterstitial;

        /**
         * The listener reads the outer cache fields when each callback fires, not when the item is
         * built, because one item serves every interstitial request.
         */
        public InterAdvItem(Activity activity, String id) {
            adUnionInterstitial = new AdUnionInterstitial(activity, id, new OnAuInterstitialAdListener() {

                @Override
                public void onInterstitialLoaded() {
                    // Lets the next show() present the ad instead of falling through to the next
                    // channel.
                    isAdLoaded = true;
                }

                @Override
                public void onInterstitialLoadFailed(String code) {
                    ULLog.e(TAG, "showInterstitialAdv----onInterstitialLoadFailed:" + code);
                    // Goes on to the next channel under the flag stored by the latest show();
                    // before any show() that flag is false. The error code is then sent on
                    // "eventShowM4399AdvCallBack" and in the failed report.
                    showNextAdv(advType.typeInterstitial, cacheInterJson, isStopDispatch);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", code);
                    isAdLoaded = false;

                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "interstitial"
                            , "failed"
                            , code
                            , cacheInterAdvGroupId
                            , cacheInterAdvId
                            , cacheInterAdvEventDesc
                            , ""
                    ));
                }

                @Override
                public void onInterstitialClicked() {
                    ULLog.i(TAG, "showInterstitialAdv----onInterstitialClicked");
                    showClicked(advType.typeInterstitial, cacheInterJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "interstitial"
                            , "clicked"
                            , ""
                            , cacheInterAdvGroupId
                            , cacheInterAdvId
                            , cacheInterAdvEventDesc
                            , ""
                    ));
                }

                @Override
                public void onInterstitialClosed() {
                    ULLog.i(TAG, "showInterstitialAdv----onInterstitialClosed");
                    showClose(advType.typeInterstitial, cacheInterJson);
                    // Clearing the flag on close means a new load must complete before the next
                    // request can show.
                    isAdLoaded = false;
                }
            });
        }

        /**
         * 插屏已加载时展示,否则转下一个广告
         */
        public void show() {
            // Refreshed on every call from the cached request, so the load-failure callback passes
            // on the flag of the request most recently shown.
            isStopDispatch = ULTool.GetJsonValBoolean(cacheInterJson, "isStopDispatch", false);
            if (adUnionInterstitial != null && isAdLoaded) {
                // Cleared before showing, so a second request that arrives before the next load
                // goes to showNextAdv instead of showing the same ad twice.
                isAdLoaded = false;
                adUnionInterstitial.show();
                // Display is reported right after the SDK show call, not from an exposure callback
                // as the video path does.
                showAdv(advType.typeInterstitial, cacheInterJson);

                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "interstitial"
                        , "success"
                        , ""
                        , cacheInterAdvGroupId
                        , cacheInterAdvId
                        , cacheInterAdvEventDesc
                        , ""
                ));
            } else {
                // Reached when the SDK object is missing or the ad is not loaded yet. Both cases
                // send the same "adUnionInterstitial is null" text.
                showNextAdv(advType.typeInterstitial, cacheInterJson, isStopDispatch);

                ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", "adUnionInterstitial is null");
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "interstitial"
                        , "failed"
                        , "adUnionInterstitial is null"
                        , cacheInterAdvGroupId
                        , cacheInterAdvId
                        , cacheInterAdvEventDesc
                        , ""
                ));
            }
        }
    }

    /**
     * Wraps one rewarded-video SDK object for every video request. The preloaded flag decides
     * whether a request plays or falls through, and the listener reports against the cacheVideo*
     * fields.
     */
    class VideoAdvItem {

        /**
         * Set by onVideoAdLoaded and cleared by show, so one load serves only one request.
         */
        boolean preloaded = false;
        AdUnionVideo videoAd;

        public VideoAdvItem(Activity activity, String id) {

            videoAd = new AdUnionVideo(activity, id, new OnAuVideoAdListener() {

                //视频加载完成
                @Override
                public void onVideoAdLoaded() {
                    preloaded = true;
                    ULLog.i(TAG, "onVideoAdLoaded----onVideoAdLoaded: " );
                }

                //视频展示开始
                @Override
                public void onVideoAdShow() {
                    ULLog.i(TAG, "onVideoAdShow----onVideoAdShow: " );
                    // The video path reports display from the SDK's show callback, not right after
                    // calling show().
                    showAdv(advType.typeVideo, cacheVideoJson);
                }

                //视频展示失败
                @Override
                public void onVideoAdFailed(String errorCode) {
                    ULLog.e(TAG, "showVideoAdv----showVideoAdv: "+errorCode);
                    // The failed request goes on to the next channel, or fails, under its own
                    // isStopDispatch flag.
                    showNextAdv(advType.typeVideo, cacheVideoJson, ULTool.GetJsonValBoolean(cacheVideoJson, "isStopDispatch", false));
                    // The SDK error code is forwarded on "eventShowM4399AdvCallBack" after the
                    // fallback is started.
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", errorCode);
                }

                //视频播放结束
                @Override
                public void onVideoAdComplete() {
                }

                //视频被点击
                @Override
                public void onVideoAdClicked() {
                    ULLog.i(TAG, "onVideoAdClicked----onVideoAdClicked: ");
                    showClicked(advType.typeVideo, cacheVideoJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "video"
                            , "clicked"
                            , ""
                            , cacheVideoAdvGroupId
                            , cacheVideoAdvId
                            , cacheVideoAdvEventDesc
                            , ""
                    ));
                }

                @Override
                public void onVideoAdClosed() {
                    ULLog.i(TAG, "onVideoAdClosed----onVideoAdClosed: ");
                    // The "success" report for video is sent on close, after the ad was watched,
                    // not when it starts.
                    showClose(advType.typeVideo, cacheVideoJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "video"
                            , "success"
                            , ""
                            , cacheVideoAdvGroupId
                            , cacheVideoAdvId
                            , cacheVideoAdvEventDesc
                            , ""
                    ));
                }
            });

        }

        /**
         * advJson is always cacheVideoJson at the only call site. Its isStopDispatch is read only
         * when nothing is preloaded.
         */
        public void show(JsonObject advJson) {

            if (videoAd != null && preloaded) {
                // Cleared before showing, so a request that comes in before the next
                // onVideoAdLoaded takes the failure path.
                preloaded = false;
                videoAd.show();
            } else {
                boolean isStopDispatch = ULTool.GetJsonValBoolean(advJson, "isStopDispatch", false);
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "video"
                        , "failed"
                        , "adv failed"
                        , cacheVideoAdvGroupId
                        , cacheVideoAdvId
                        , cacheVideoAdvEventDesc
                        , ""
                ));
                // The failed report is posted before handing the request to the next channel.
                showNextAdv(advType.typeVideo, advJson, isStopDispatch);
            }
        }
    }

    /**
     * Null until initItems runs. showInterstitialAdv calls it whenever init succeeded, so the
     * items must have been created by then.
     */
    private InterAdvItem interAdvItem;

    private VideoAdvItem videoAdvItem;

//-----------------------------------------------------------------------------------------------------

    @Override
    public void initModuleAdv() {
        ULLog.i(TAG, "initModuleAdv");
        addListener();
    }

    @Override
    public void onConstructorAdv() {
        // Url, icon, gift and embedded are the types whose show methods are empty in this class.
        setDisableAdvPriority(advType.typeUrl, advType.typeIcon, advType.typeGift, advType.typeEmbedded);
    }

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
    }


    /**
     * No-op; url adverts are among the types passed to setDisableAdvPriority.
     */
    @Override
    public void showUrlAdv(JsonValue json) {
    }

    @Override
    public void showGiftAdv(JsonValue json) {
    }

    /**
     * Runs on the calling thread with no main-looper post. It needs
     * ULSplashActivity.splashActivity to exist, and advId must be present because the JSON get
     * returns null for a missing key.
     */
    @Override
    public void showSplashAdv(final JsonValue jsonValue) {

        final JsonObject advJson = jsonValue.asObject();
        String advId = advJson.get("advId").asString();
        final String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        final String advEventDesc = ULTool.GetJsonVal(advJson, "tag", "");
        // The request report goes out before the init check, so every request is recorded even
        // when it fails at once.
        ULAccountTask.postData(new String[]{
                String.valueOf(3)
                , TAG
                , "splash"
                , "branchAdvRequest"
                , ""
                , advGroupId
                , advId
                , advEventDesc
                , ""
        });

        // This local is captured by the load-failure callback, so each splash request falls back
        // under its own flag, unlike the interstitial item.
        boolean isStopDispatch = ULTool.GetJsonValBoolean(advJson, "isStopDispatch", false);

        // If the SDK did not initialise, the request is handed to the next channel, notified,
        // reported as failed, and no SDK object is created.
        if (!ApplicationULM4399Adv.isInitSuccess) {
            showNextAdv(advType.typeSplash, advJson, isStopDispatch);
            ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", "adv init failed");
            ULAccountTask.postData(new String[]{
                    String.valueOf(3)
                    , TAG
                    , "splash"
                    , "failed"
                    , "adv init failed"
                    , advGroupId
                    , advId
                    , advEventDesc
                    , ""
            });
            return;
        }

        String splashId = ULTool.getCopOrConfigString("s_sdk_adv_4399_splashid", "");
        adUnionSplash = new AdUnionSplash();
        // A new full-screen container is added over the splash activity's content on every call,
        // and the SDK draws the splash into it.
        final FrameLayout container = new FrameLayout(ULSplashActivity.splashActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ULSplashActivity.splashActivity.addContentView(container, params);
        adUnionSplash.loadSplashAd(ULSplashActivity.splashActivity, container, splashId, new OnAuSplashAdListener() {

            //开屏展示成功
            @Override
            public void onSplashExposure() {
                ULAccountTask.postData(new String[]{
                        String.valueOf(3)
                        , TAG
                        , "splash"
                        , "success"
                        , ""
                        , advGroupId
                        , advId
                        , advEventDesc
                        , ""
                });
            }

            //开屏消失
            @Override
            public void onSplashDismissed() {
                // Dismissal does not remove the splash directly. calcCanJump removes it only if
                // the splash activity has resumed and not paused since.
                calcCanJump();
            }

            //广告加载失败
            @Override
            public void onSplashLoadFailed(String code) {
                ULLog.e(TAG, "onShowSplash----onSplashLoadFailed:" + code);
                // Falls back under the flag captured when this request was made.
                showNextAdv(advType.typeSplash, advJson, isStopDispatch);
                ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", code);

                ULAccountTask.postData(new String[]{
                        String.valueOf(3)
                        , TAG
                        , "splash"
                        , "failed"
                        , code
                        , advGroupId
                        , advId
                        , advEventDesc
                        , ""
                });
            }

            //被点击
            @Override
            public void onSplashClicked() {
                ULAccountTask.postData(new String[]{
                        String.valueOf(3)
                        , TAG
                        , "splash"
                        , "clicked"
                        , ""
                        , advGroupId
                        , advId
                        , advEventDesc
                        , ""
                });
            }
        });

    }

    @Override
    public void showInterstitialAdv(final JsonValue jsonValue) {
        // Caching happens on the calling thread. InterAdvItem.show and the interstitial callbacks
        // read these fields later on the main thread.
        cacheInterJson = jsonValue.asObject();

        cacheInterAdvId = cacheInterJson.get("advId").asString();
        cacheInterAdvGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(cacheInterAdvId);
        cacheInterAdvEventDesc = ULTool.GetJsonVal(cacheInterJson, "tag", "");

        // Used only for the init-failure branch; InterAdvItem.show re-reads the flag from
        // cacheInterJson itself.
        boolean isStopDispatch = ULTool.GetJsonValBoolean(cacheInterJson, "isStopDispatch", false);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "interstitial"
                        , "branchAdvRequest"
                        , ""
                        , cacheInterAdvGroupId
                        , cacheInterAdvId
                        , cacheInterAdvEventDesc
                        , ""
                ));

                // If the SDK did not initialise, the request goes to the next channel, with the
                // callback event and a failed report; otherwise the shared item decides between
                // showing and falling back.
                if (!ApplicationULM4399Adv.isInitSuccess) {
                    showNextAdv(advType.typeInterstitial, cacheInterJson, isStopDispatch);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", "adv init failed");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "interstitial"
                            , "failed"
                            , "adv init failed"
                            , cacheInterAdvGroupId
                            , cacheInterAdvId
                            , cacheInterAdvEventDesc
                            , ""
                    ));
                } else {
                    interAdvItem.show();
                }
            }
        });
    }

    /**
     * No-op; embedded adverts are among the types passed to setDisableAdvPriority.
     */
    @Override
    public void showEmbeddedAdv(JsonValue jsonValue) {
    }

    @Override
    public void showIconAdv(JsonValue json) {
    }

    @Override
    public void showVideoAdv(JsonValue jsonValue) {

        isVideoRequestConsumed = false;

        // Overwrites the previous request. An earlier video still open reports its click and close
        // against this new request.
        cacheVideoJson = jsonValue.asObject();

        cacheVideoAdvId = cacheVideoJson.get("advId").asString();
        cacheVideoAdvGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(cacheVideoAdvId);
        cacheVideoAdvEventDesc = ULTool.GetJsonVal(cacheVideoJson, "tag", "");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "video"
                        , "branchAdvRequest"
                        , ""
                        , cacheVideoAdvGroupId
                        , cacheVideoAdvId
                        , cacheVideoAdvEventDesc
                        , ""
                ));

                // Read inside the runnable, so it comes from whatever request is cached when the
                // runnable runs.
                boolean isStopDispatch = ULTool.GetJsonValBoolean(cacheVideoJson, "isStopDispatch", false);
                if (!ApplicationULM4399Adv.isInitSuccess) {
                    ULLog.i(TAG, "sdk未初始化");
                    showNextAdv(advType.typeVideo, cacheVideoJson, isStopDispatch);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", "adv init failed");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "video"
                            , "failed"
                            , "adv init failed"
                            , cacheVideoAdvGroupId
                            , cacheVideoAdvId
                            , cacheVideoAdvEventDesc
                            , ""
                    ));
                } else {
                    // The item either plays a preloaded video or reports failure and falls back on
                    // its own.
                    videoAdvItem.show(cacheVideoJson);
                }

            }
        });
    }


    @Override
    public void showBannerAdv(final JsonValue jsonValue) {
        // Only the JSON is converted on the calling thread; every map and view change happens in
        // the posted runnable.
        final JsonObject bannerJson = jsonValue.asObject();
        ULLog.i(TAG, bannerJson.toString());
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                String advId = bannerJson.get("advId").asString();
                // A later request for the same advId does not replace the stored JSON.
                if (bannerJsonMap.get(advId) == null) {
                    bannerJsonMap.put(advId, bannerJson);
                }

                final String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
                final String advEventDesc = ULTool.GetJsonVal(bannerJson, "tag", "");

                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                        String.valueOf(3)
                        , TAG
                        , "banner"
                        , "branchAdvRequest"
                        , ""
                        , advGroupId
                        , advId
                        , advEventDesc
                        , ""
                ));

                // Only one banner per advId may be on screen. A repeat request is failed with
                // showFailed rather than passed to showNextAdv, and no loader is created.
                FrameLayout bannerLayout = bannerLayoutMap.get(advId);
                if (bannerLayout != null) {
                    ULLog.e(TAG, "当前已有banner展示,请关闭后重新请求");
                    ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                            String.valueOf(3)
                            , TAG
                            , "banner"
                            , "failed"
                            , "banner is currently on display"
                            , advGroupId
                            , advId
                            , advEventDesc
                            , ""
                    ));
                    showFailed(advType.typeBanner, bannerJson);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", "当前已有banner展示,请关闭后重新请求");
                    return;
                }

                final boolean isStopDispatch = ULTool.GetJsonValBoolean(bannerJson, "isStopDispatch", false);

                // The root layer is created once, full-screen, and is owned by the game activity's
                // content.
                if (bannerRoot == null) {
                    //同一个按钮添加到GameActivity布局中.新布局就会在正常布局的前边显示,并且可以覆盖正常布局的上方,从而达到几个布局重叠,显示最新的按钮的目的
                    bannerRoot = new RelativeLayout(NorroViaManager.getGameActivity());
                    //注册布局The bannerItem root layout
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    NorroViaManager.getGameActivity().addContentView(bannerRoot, params);
                }
                // Brought to the front on every request so banners stay above views added to the
                // activity after the root.
                bannerRoot.bringToFront();


                // The same configured placement id is used for every advId, so advIds only
                // separate the tracking entries.
                String bannerId = ULTool.getCopOrConfigString("s_sdk_adv_4399_bannerid", "");
                // Every request replaces the shared adUnionBanner field, even while an earlier
                // banner for a different id still exists. A loaded banner gets its own FrameLayout
                // under bannerRoot, recorded in bannerLayoutMap under its advId.
                adUnionBanner = new AdUnionBanner(NorroViaManager.getGameActivity(), bannerId, new OnAuBannerAdListener() {

                    @Override
                    public void onBannerLoaded(View view) {
                        // Each loaded banner gets its own wrap-content FrameLayout aligned
                        // bottom-centre in bannerRoot.
                        FrameLayout bannerLayout = new FrameLayout(NorroViaManager.getGameActivity());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        bannerLayout.addView(view);
                        bannerRoot.addView(bannerLayout, layoutParams);
                        // Recording the layout marks this advId as showing and gives
                        // removeBannerView something to detach.
                        bannerLayoutMap.put(advId, bannerLayout);
                        showAdv(advType.typeBanner, bannerJson);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                                String.valueOf(3)
                                , TAG
                                , "banner"
                                , "success"
                                , ""
                                , advGroupId
                                , advId
                                , advEventDesc
                                , ""
                        ));
                    }

                    @Override
                    public void onBannerFailed(String code) {
                        ULLog.e(TAG, "showBannerAdv---onBannerFailed:" + code);
                        // Internal removal destroys the loader without sending a close result;
                        // then the request goes to the next channel.
                        removeBannerView(bannerJson,false);
                        showNextAdv(advType.typeBanner, bannerJson, isStopDispatch);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventShowM4399AdvCallBack", code);

                        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                                String.valueOf(3)
                                , TAG
                                , "banner"
                                , "failed"
                                , code
                                , advGroupId
                                , advId
                                , advEventDesc
                                , ""
                        ));
                    }

                    @Override
                    public void onBannerClicked() {
                        ULLog.i(TAG, "showBannerAdv---onBannerClicked:");
                        showClicked(advType.typeBanner, bannerJson);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(
                                String.valueOf(3)
                                , TAG
                                , "banner"
                                , "clicked"
                                , ""
                                , advGroupId
                                , advId
                                , advEventDesc
                                , ""
                        ));
                    }

                    @Override
                    public void onBannerClosed() {
                        ULLog.i(TAG, "showBannerAdv---onBannerClosed:");
                        // The banner is removed before showClose is reported, so a new request for
                        // this advId right after the close is not rejected as already showing.
                        removeBannerView(bannerJson,false);
                        showClose(advType.typeBanner, bannerJson);
                    }
                });
                // Registered before loadAd, so a close or failure that comes in while loading can
                // still find and destroy it.
                bannerLoaderMap.put(advId, adUnionBanner);

                adUnionBanner.loadAd();
            }
        });
    }

    //--------------------------额外api--------------------------

    @Override
    public String onJsonAPI(String jsonStr) {
        // Returns null; this module handles no JSON API calls.
        return null;
    }

    @Override
    public String onJsonRpcCall(String jsonRpc) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject retJson) {
        return null;
    }

    /**
     * The base-class result hooks are left empty; results are reported through the show*,
     * showClose and showNextAdv calls made in the callbacks.
     */
    @Override
    public void onShowSuccess(advType advType) {
    }

    @Override
    public void onShowCancel(advType advType) {
    }

    @Override
    public void onShowFailed(advType advType) {

    }
//-------------------activity生命周期回调----------------------------

    @Override
    public void onDisposeModule() {

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAttachedToWindow() {

    }

    //-------------------splashActivity生命周期回调----------------------------

    @Override
    public void onSplashActivityResult(int requestCode, int resultCode, Intent data) {
        ULLog.i(TAG, "onSplashActivityResult");
    }

    @Override
    public void onSplashStart() {
        ULLog.d(TAG, "onSplashStart: ");
    }

    @Override
    public void onSplashRestart() {
        ULLog.d(TAG, "onSplashRestart: ");
    }

    @Override
    public void onSplashResume() {
        ULLog.d(TAG, "onSplashResume: ");
        // While armed, a resume completes a dismissal that happened during pause. Example: paused,
        // dismissed (armed), resumed, and the splash is removed here.
        if (mCanJump) {
            calcCanJump();
        }
        // Re-armed on every resume, so a dismissal that comes after this removes the splash at
        // once.
        mCanJump = true;
    }

    @Override
    public void onSplashPause() {
        ULLog.d(TAG, "onSplashPause: ");
        // Disarming on pause means a dismissal during pause only arms the gate, and removal waits
        // for the next resume.
        mCanJump = false;
    }

    @Override
    public void onSplashStop() {
        ULLog.d(TAG, "onSplashStop: ");
    }

    @Override
    public void onSplashDestroy() {
        ULLog.d(TAG, "onSplashDestroy: ");
        // Only the splash object from the most recent showSplashAdv is destroyed; the null check
        // covers a splash activity that never requested one.
        if (adUnionSplash != null) {
            adUnionSplash.onDestroy();
        }
    }

    @Override
    public void onSplashCreate() {
        ULLog.d(TAG, "onSplashCreate: ");
    }

}
