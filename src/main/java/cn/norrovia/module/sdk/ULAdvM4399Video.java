/*
 * Wraps one rewarded video slot from the ad union SDK. initAdv, reached through receiveInitState
 * or receiveSetVersion, builds the SDK video once an activity and a true init state exist, and the
 * load callbacks set preLoadState. showAdv checks init and state, then asks the SDK isReady before
 * playing; when the ad is not ready, it skips and requests another preload. Playback start pauses
 * game sound, completion reports the show event, and closing reports the close event. One failure
 * callback handles both load and playback failures and tells them apart by the preload state.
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
import com.mob4399.adunion.AdUnionRewardVideo;
import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

public class ULAdvM4399Video extends ULAdvObjectBase {

    private static final String TAG = "ULAdvM4399Video";
    private AdUnionRewardVideo adUnionVideo;

    public ULAdvM4399Video(String code) {
        // Code "abc" gives the key "ULAdvM4399Video_abc".
        super(code, ULAdvManager.typeExp.video.name(), String.format("%s%s%s", ULAdvM4399Video.class.getSimpleName(), "_", code));
        setStatisticsAdvertiser("ULM4399Adv");
    }

    /**
     * Keeps click events to one per showing; showAdv resets it before each attempt.
     */
    private boolean clicked = false;

    @Override
    protected void initAdv() {
        Activity activity = NorroViaManager.getGameActivity();
        // Each missing prerequisite returns early so a later receiveInitState or receiveSetVersion
        // call can retry.
        if (activity == null) {
            return;
        }
        if (initState == false) {
            return;
        }
        if (isInit) {
            return;
        }
        // Set before construction, so the SDK video object is created at most once per instance.
        isInit = true;

        ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", getArg()}));
        // loadAdv is empty, so preload state changes only through this listener.
        adUnionVideo = new AdUnionRewardVideo(activity, getArg(), new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                ULLog.i(TAG, "onVideoAdLoaded");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onLoaded", getArg()}));

                // State 1 marks the ad as ready for showAdv.
                setPreLoadState(1);
            }

            @Override
            public void onVideoAdShow() {
                ULLog.i(TAG, "onVideoAdShow");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onVideoAdShow", getArg()}));
                // Game sound is paused when playback starts; the show lifecycle event is held
                // until completion.
                ULAdvManager.pauseSound();
            }

            @Override
            public void onVideoAdFailed(String code) {
                ULLog.e(TAG, "onVideoAdFailed:" + code);
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onVideoAdFailed", getArg(), code}));
                onLoadFailMsg = code;
                // State 1 means the ad had loaded, so a failure now counts as a failure of the
                // current show: the ad is marked closed and skipped using the stored show data.
                // Otherwise it counts as a load failure and only the manager's fail count rises.
                // In both cases the state then becomes 3, so the next showAdv skips with this
                // code.
                if (getPreLoadState() == 1) {
                    setOpened(false);
                    dispatchFailMsgToMc("eventShowM4399AdvCallBack", code);
                    advSkip(getShowData(), code);
                } else {
                    ULAdvManager.addAdvFailCount(getAdvKey());
                }

                setPreLoadState(3);
            }

            @Override
            public void onVideoAdClicked() {
                ULLog.i(TAG, "onVideoAdClicked");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onVideoAdClicked", getArg()}));
                // Only the first click after each show reaches the manager.
                if (!clicked) {
                    clicked = true;
                    ULAdvManager.onAdvObjectLifeCycleClick(getAdvKey(), "click adv", null, getShowData());
                }
            }

            @Override
            public void onVideoAdClosed() {
                ULLog.i(TAG, "onVideoAdClosed");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onVideoAdClosed", getArg()}));
                // The opened flag is cleared before the manager receives the close event.
                setOpened(false);
                ULAdvManager.onAdvObjectLifeCycleClose(getAdvKey(), getShowData());
            }

            @Override
            public void onVideoAdComplete() {
                ULLog.i(TAG, "onVideoAdComplete");
                ULAdvRecord.getInstance().upDateAdvRecord(ULAdvRecord.getInstance().getRecordFormat(new String[]{TAG, "initAdv", "onVideoPlayComplete", getArg()}));

                // Show success is reported when the video completes, not when playback starts.
                ULAdvManager.onAdvObjectLifeCycleShow(getAdvKey(), "show adv success", null, getShowData());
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
        // Without an SDK object, the method dispatches a failure message and skips with the given
        // json.
        if (!isInit) {
            ULLog.e(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
            advSkip(json, "adv not init");
            return;
        }

        // State 2 is reported as loading and state 3 with the stored failure code; any other state
        // continues to the show.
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

        // The ad is marked opened before the readiness check, and that flag is cleared again if
        // the SDK reports the ad is not ready.
        clicked = false;
        setOpened(true);
        // Even when preLoadState allows the show, the SDK is asked directly whether an ad is
        // ready.
        if (adUnionVideo.isReady()) {
            adUnionVideo.show();
        } else {
            ULLog.e(TAG, "广告未加载就绪,直接跳过当前广告展示");
            setOpened(false);
            dispatchFailMsgToMc("eventShowM4399AdvCallBack", "广告未加载就绪");
            advSkip(json, "adv not ready");
            // After the skip is reported, preLoadAdv is called so a later showAdv can try again.
            preLoadAdv();
        }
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
        if (adUnionVideo != null) {
            adUnionVideo.release();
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
