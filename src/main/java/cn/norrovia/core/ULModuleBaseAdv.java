/*
 * Base class for ad modules. It merges a module's own list of unavailable ad types with a supplied
 * priority map. For each ad type it then listens on a prepare event, and each time that event
 * fires it arms a one-shot listener on the matching show event at that priority, so the dispatcher
 * tries modules in priority order. setDisableAdvPriority must run before initModuleBaseAdv, whose
 * merge must precede setListener. A show listener stops propagation and calls the subclass's show
 * method; showNextAdv re-dispatches the show event to the next armed module and reports failure
 * when none takes it. Other methods report outcomes to ULCallBackManager or as JSON-RPC calls.
 */
package cn.norrovia.core;

import android.content.Intent;
import android.os.Bundle;

import cn.norrovia.core.myinterface.ULIAdv;
import cn.norrovia.core.myinterface.ULISplashLifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;

/**
 * 广告模块基类, 负责广告类型优先级管理、展示事件注册以及广告结果回调
 */
public abstract class ULModuleBaseAdv extends ULModuleBase implements ULIAdv {

    private static final String TAG = "ULModuleBaseAdv";
    /**
     * Priority per ad type. Before mergeAdvPriority it holds only the types this module cannot
     * show, as set by setDisableAdvPriority. After the merge it has an entry for every advType
     * value, which setListener relies on when it unboxes each entry.
     */
    public HashMap<advType, Integer> advPriorityMap = null;

    public ULModuleBaseAdv() {
        // This runs inside the base constructor, so the splash listeners are registered before any
        // subclass field initializers run, using whatever priority value ULModuleBase holds at
        // that moment.
        this.setBaseAdvListener();
        this.onConstructorAdv();
    }

    /**
     * @param advId 广告id
     * @return 返回广告所属分组
     */
    public static String getBaseAdvInfoGroupIdById(final String advId) {
        // The configuration read here is an object whose member names are group ids. Each member
        // holds a "group" array of ad id strings and, as getBaseAdvInfoTypeById reads, a "type"
        // string.
        JsonObject advInfoJson = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_adv_info", null);
        if (advInfoJson == null) return "";
        // Linear scan in member order: the first group whose array lists advId wins, so an id
        // listed in two groups resolves to the earlier one. Every member value must be a JSON
        // object and every array entry a string, since asObject and asString throw otherwise.
        for (JsonObject.Member member : advInfoJson) {
            String groupId = member.getName();
            JsonObject groupInfo = member.getValue().asObject();
            JsonValue groupValue = groupInfo.get("group");
            // Groups without a "group" array are skipped rather than treated as errors.
            if (groupValue == null) continue;
            JsonArray jsonArray = groupValue.asArray();
            if (jsonArray.size() > 0) {
                for (JsonValue jsonValue : jsonArray) {
                    String s = jsonValue.asString();
                    if (s.equals(advId)) return groupId;
                }
            }
        }
        // With no match, callers receive the empty string and pass it on as the group key in their
        // follow-up lookup.
        return "";
    }

    /**
     * @param advId 广告id
     * @return 返回广告信息对象
     */
    public static JsonObject getBaseAdvInfoObjById(final String advId) {
        JsonObject advInfoJson = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_adv_info", null);
        if (advInfoJson == null) return null;
        // Two passes over the config: one finds the group id, the next looks up that group's
        // object, giving null when no group with that id exists.
        String groupId = getBaseAdvInfoGroupIdById(advId);
        return ULTool.GetJsonValObject(advInfoJson, groupId, null);
    }

    /**
     * @param advId 广告id
     * @return 返回广告类型
     */
    public static String getBaseAdvInfoTypeById(final String advId) {
        JsonObject advInfoJson = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_adv_info", null);
        if (advInfoJson == null) return "";
        String groupId = getBaseAdvInfoGroupIdById(advId);
        JsonObject advInfoObj = ULTool.GetJsonValObject(advInfoJson, groupId, null);
        // Returns "" both when the id belongs to no known group and when the group lacks "type",
        // so callers cannot tell these cases apart.
        if (advInfoObj == null) {
            return "";
        } else {
            return ULTool.GetJsonVal(advInfoObj, "type", "");
        }
    }

    private void setBaseAdvListener() {
        // Only modules that implement ULISplashLifeCycle get splash lifecycle forwarding.
        if (this instanceof ULISplashLifeCycle) {
            this.setSplashLifeCycleListener();
        }
    }

    private void setOneAdvListener(String startEvent, String endEvent, int priority, ULEvent.EventCallBack cb) {
        // A negative priority means no listener is registered, so the module never takes part in
        // that show event.
        if (priority < 0) return;
        // Two-stage arming: every prepare dispatch adds one show listener at the same priority
        // through once, so each armed listener handles at most one show. Example: with video
        // priority 10, firing eventPrepareShowVideoAdv queues a one-shot eventShowVideoAdv
        // listener at priority 10 beside those of other modules.
        ULEventDispatcher.getInstance().addEventListener(startEvent, priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                ULEventDispatcher.getInstance().once(endEvent, priority, cb);
            }
        });
    }

    private void setSplashLifeCycleListener() {
        // Each dispatcher splash event is forwarded to the matching ULISplashLifeCycle method, all
        // at the inherited priority.
        final ULISplashLifeCycle splashLifeCycle = (ULISplashLifeCycle)this;
        // eventOnSplashStart
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashStart", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashStart();
            }
        });
        // eventOnSplashResume
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashResume", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashResume();
            }
        });
        // eventOnSplashPause
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashPause", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashPause();
            }
        });
        // eventOnSplashStop
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashStop", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashStop();
            }
        });
        // eventOnSplashRestart
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashRestart", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashRestart();
            }
        });
        // eventOnSplashDestroy
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashDestroy", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                splashLifeCycle.onSplashDestroy();
            }
        });
        // eventOnSplashActivityResult
        ULEventDispatcher.getInstance().addEventListener("eventOnSplashActivityResult", priority, new ULEvent.EventCallBack() {

            @Override
            public void callEvent(ULEvent param) {
                // The event data must be a Bundle holding requestCode, resultCode and the Intent
                // under these keys; getInt gives 0 for a missing code.
                Bundle data = (Bundle)param.data;
                int requestCode = data.getInt("requestCode");
                int resultCode = data.getInt("resultCode");
                Intent intent = data.getParcelable("intent");
                splashLifeCycle.onSplashActivityResult(requestCode, resultCode, intent);
            }
        });
    }

    public void initModuleBaseAdv(HashMap<advType, Integer> advPriorityMap) {
        // Order matters: the merge gives every type a priority before setListener unboxes them,
        // and the subclass's initModuleAdv runs only after the listeners are registered.
        this.mergeAdvPriority(advPriorityMap);
        this.setListener();
        this.initModuleAdv();
    }

    /**
     * The parameter shadows the field: unqualified advPriorityMap is the incoming map, and
     * this.advPriorityMap is the module's own.
     */
    public void mergeAdvPriority(HashMap<advType, Integer> advPriorityMap) {
        // With no own map, every type is forced to PRIORITY_DISABLE, whatever the incoming map
        // says.
        if (this.advPriorityMap == null) {
            ULLog.e(TAG, getClass().getSimpleName() + "模块未设置自身不可用广告类型优先级," + "默认该模块中所有广告类型均不可用,开发人员请注意修改!");
            this.advPriorityMap = new HashMap<advType, Integer>();
            for (advType type : advType.values()) {
                this.advPriorityMap.put(type, PRIORITY_DISABLE);
            }
        } else {
            // Example: own map {typeGift, typeIcon} and incoming {typeVideo: 5}. typeGift and
            // typeIcon keep their own entries and typeVideo takes 5. Every other type becomes
            // PRIORITY_DISABLE because the incoming map gives it no usable value.
            for (advType tp : advType.values()) {
                Integer ownPriority = this.advPriorityMap.get(tp);
                // Types present in the own map keep their own value, and the incoming priority for
                // them is ignored.
                if (ownPriority != null) {//模块中处理不了的广告类型
                    ULLog.w(TAG, tp.name() + "广告类型在" + this.getClass().getSimpleName() + "中不可用");
                } else {//模块中通过自身处理的广告类型, 需要cop配置才可生效
                    // A missing incoming value, or one not above PRIORITY_DISABLE, counts as
                    // unconfigured.
                    if (advPriorityMap.get(tp) == null || advPriorityMap.get(tp) <= PRIORITY_DISABLE) {
                        this.advPriorityMap.put(tp, PRIORITY_DISABLE);//模块中通过自身处理但cop未设置的广告类型,标记为不可用
                        ULLog.e(TAG, tp.name() + "广告类型在" + this.getClass().getSimpleName() + "中可用,但cop未配置.");
                    } else {
                        this.advPriorityMap.put(tp, advPriorityMap.get(tp));
                    }
                }
            }
        }
    }

    /**
     * Of these outcome hooks, only onShowFailed is invoked in this class, from showFailed.
     */
    public abstract void onShowCancel(advType type);

    public abstract void onShowFailed(advType type);

    public abstract void onShowSuccess(advType type);

    /**
     * 设置模块中不可用的广告类型
     *
     */
    public void setDisableAdvPriority(advType... types) {
        // Replaces any existing map rather than adding to it, so calling this after
        // mergeAdvPriority discards the merged priorities. The listed types are later kept as
        // unavailable by the merge.
        this.advPriorityMap = new HashMap<advType, Integer>();
        for (advType type : types) {
            this.advPriorityMap.put(type, PRIORITY_DISABLE);
        }
    }

    /**
     * 设置监听器, 将广告类展示事件注册到事件派发器中
     */
    public void setListener() {
        // Registers six of the eight types; typeGift and typeIcon get no show listener here. Each
        // get() is unboxed to int, so every entry must be present, as mergeAdvPriority ensures.
        final String className = this.getClass().getSimpleName();
        //开屏
        this.setOneAdvListener("eventPrepareShowSplashAdv", "eventShowSplashAdv",
                this.advPriorityMap.get(advType.typeSplash), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        // Stopping propagation keeps lower-priority modules' armed show listeners
                        // from also firing on this dispatch, so only one module shows the ad.
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "splash" + "]----" + "开始展示");
                        // The cast assumes the show event always carries a JsonValue as its data.
                        ULModuleBaseAdv.this.showSplashAdv((JsonValue)param.data);
                    }
                });
        //视频
        this.setOneAdvListener("eventPrepareShowVideoAdv", "eventShowVideoAdv",
                this.advPriorityMap.get(advType.typeVideo), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "video" + "]----" + "开始展示");
                        ULModuleBaseAdv.this.showVideoAdv((JsonValue)param.data);
                    }
                });
        //横幅
        this.setOneAdvListener("eventPrepareShowBannerAdv", "eventShowBannerAdv",
                this.advPriorityMap.get(advType.typeBanner), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "banner" + "]----" + "开始展示");
                        ULModuleBaseAdv.this.showBannerAdv((JsonValue)param.data);
                    }
                });
        //插屏
        this.setOneAdvListener("eventPrepareShowIntersititialAdv", "eventShowIntersititialAdv",
                this.advPriorityMap.get(advType.typeInterstitial), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "interstitial" + "]----" + "开始展示");
                        ULModuleBaseAdv.this.showInterstitialAdv((JsonValue)param.data);
                    }
                });
        //url广告
        this.setOneAdvListener("eventPrepareShowUrlAdv", "eventShowUrlAdv",
                this.advPriorityMap.get(advType.typeUrl), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "url" + "]----" + "开始展示");
                        ULModuleBaseAdv.this.showUrlAdv((JsonValue)param.data);
                    }
                });
        //嵌入式广告
        this.setOneAdvListener("eventPrepareShowEmbeddedAdv", "eventShowEmbeddedAdv",
                this.advPriorityMap.get(advType.typeEmbedded), new ULEvent.EventCallBack() {

                    @Override
                    public void callEvent(ULEvent param) {
                        param.stopImmediatePropagation();
                        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + className + ")[" + "embedded" + "]----" + "开始展示");
                        ULModuleBaseAdv.this.showEmbeddedAdv((JsonValue)param.data);
                    }
                });
    }

    //-------------------------------cop回调------------------------------------
    protected void showAdv(advType advType, JsonObject advInfoObj) {
        String s = advType.name();
        // Strips the four-character "type" prefix and lowercases the rest; for example,
        // typeInterstitial becomes "interstitial".
        String advTypeStr = s.substring(4, s.length()).toLowerCase();
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advTypeStr + "]----" + "showAdv");
        // The outcome is reported keyed by this module's simple class name and the derived type
        // string.
        ULCallBackManager.getInstance().callBackEntry(this.getClass().getSimpleName(), advTypeStr, ULCallBackManager.CallBackType.show, advInfoObj);
    }

    protected void showClicked(advType advType, JsonObject advInfoObj) {
        String s = advType.name();
        String advTypeStr = s.substring(4, s.length()).toLowerCase();
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advTypeStr + "]----" + "showClicked");
        ULCallBackManager.getInstance().callBackEntry(this.getClass().getSimpleName(), advTypeStr, ULCallBackManager.CallBackType.clicked, advInfoObj);
    }

    protected void showClose(advType advType, JsonObject advInfoObj) {
        String s = advType.name();
        String advTypeStr = s.substring(4, s.length()).toLowerCase();
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advTypeStr + "]----" + "showClose");
        ULCallBackManager.getInstance().callBackEntry(this.getClass().getSimpleName(), advTypeStr, ULCallBackManager.CallBackType.close, advInfoObj);
    }

    protected void showCloseResultFailed(JsonValue advInfoJson) {
        // advInfoJson must be a JSON object, since asObject throws otherwise; missing advId or
        // userData fall back to "".
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        // The type comes from the config "type" field and is used only in the log line; it is ""
        // when the ad id belongs to no group.
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showCloseResultFailed");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        // In these result calls, code 1 marks success and 0 marks failure, and userData is sent
        // back with the advId.
        args.add("code", 0);
        args.add("msg", "close adv failed");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/closeAdvResult", args);
    }

    protected void showCloseResultSuccess(JsonValue advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showCloseResultSuccess");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 1);
        args.add("msg", "close adv success");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/closeAdvResult", args);
    }

    protected void showFailed(advType advType, JsonObject advInfoObj) {
        String s = advType.name();
        String advTypeStr = s.substring(4, s.length()).toLowerCase();
        // The subclass hook runs before the failure callback, and unlike the other reporters no
        // log line is written.
        this.onShowFailed(advType);
        ULCallBackManager.getInstance().callBackEntry(this.getClass().getSimpleName(), advTypeStr, ULCallBackManager.CallBackType.failed, advInfoObj);
    }

    protected void showNativeAdvResultFailed(JsonObject nativeData, JsonObject advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson, "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeAdvResultFailed");
        String userData = ULTool.GetJsonVal(advInfoJson, "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 0);
        args.add("msg", "native info request failed");
        // Native results also carry the native payload, alongside advId and userData.
        args.add("nativeData", nativeData);
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/openNativeAdvResult", args);
    }

    protected void showNativeAdvResultSuccess(JsonObject nativeData, JsonObject advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson, "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeAdvResultSuccess");
        String userData = ULTool.GetJsonVal(advInfoJson, "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 1);
        args.add("msg", "native info request success");
        args.add("nativeData", nativeData);
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/openNativeAdvResult", args);
    }

    protected void showNativeClickResultFailed(JsonValue advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeClickResultFailed");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 0);
        args.add("msg", "native click failed");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/clickNativeAdvResult", args);
    }

    protected void showNativeClickResultSuccess(JsonValue advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeClickResultSuccess");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 1);
        args.add("msg", "native click success");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/clickNativeAdvResult", args);
    }

    protected void showNativeCloseResultFailed(JsonValue advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeCloseResultFailed");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 0);
        args.add("msg", "native close failed");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/closeNativeAdvResult", args);
    }

    protected void showNativeCloseResultSuccess(JsonValue advInfoJson) {
        String advId = ULTool.GetJsonVal(advInfoJson.asObject(), "advId", "");
        String advType = getBaseAdvInfoTypeById(advId);
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advType + "]" + "----" + "showNativeCloseResultSuccess");
        String userData = ULTool.GetJsonVal(advInfoJson.asObject(), "userData", "");
        JsonObject args = new JsonObject();
        args.add("code", 1);
        args.add("msg", "native close success");
        args.add("advId", advId);
        args.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/closeNativeAdvResult", args);
    }

    /**
     * Hands a failed show on to the next module registered for the same show event. If no listener
     * accepts it, the failure is reported through showFailed. When isStopDispatch is true nothing
     * is dispatched at all.
     */
    protected void showNextAdv(advType type, JsonObject advInfoJson, boolean isStopDispatch) {
        // When isStopDispatch is true the method does nothing, not even a failure report.
        if (!isStopDispatch) {
            switch (type) {
                case typeSplash:
                    // This module's one-shot listener has already fired, so re-dispatching reaches
                    // the next module still armed for this show event. A false result is taken to
                    // mean that no module handled it.
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowSplashAdv", advInfoJson)) {
                        ULSplashActivity.removeULSplash();//没有后续模块可展示, 移除开屏页
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                case typeVideo:
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowVideoAdv", advInfoJson)) {
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                case typeBanner:
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowBannerAdv", advInfoJson)) {
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                case typeInterstitial:
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowIntersititialAdv", advInfoJson)) {
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                case typeUrl:
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowUrlAdv", advInfoJson)) {
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                case typeEmbedded:
                    if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowEmbeddedAdv", advInfoJson)) {
                        this.showFailed(type, advInfoJson);
                    }
                    break;
                // typeGift and typeIcon land here, so nothing is dispatched and no failure is
                // reported.
                default:
                    break;
            }
        }
    }

    protected void showReady(advType advType, JsonObject advInfoObj) {
        String s = advType.name();
        // Same prefix-stripping as showAdv; typeSplash gives "splash".
        String advTypeStr = s.substring(4, s.length()).toLowerCase();
        ULLog.i(ULModuleBaseAdv.TAG, "openAdv:(" + this.getClass().getSimpleName() + ")[" + advTypeStr + "]----" + "showReady");
        // Same reporting path as showAdv, with the ready callback kind.
        ULCallBackManager.getInstance().callBackEntry(this.getClass().getSimpleName(), advTypeStr, ULCallBackManager.CallBackType.ready, advInfoObj);
    }

    /**
     * 广告类型定义
     */
    public enum advType {
        /**
         * Every name must start with "type", because the reporters drop the first four characters
         * to form the type string.
         */
        typeSplash,
        typeVideo,
        typeBanner,
        typeInterstitial,
        typeGift,
        typeIcon,
        typeUrl,
        typeEmbedded
    }
}
