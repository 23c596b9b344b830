/*
 * Static hub that connects a game Activity to SDK modules through JSON messages and an event bus.
 * init stores the activity and listener, builds the channel info and creates configured modules by
 * reflection, keyed by ID. JsonAPI takes command JSON from the client and either handles the
 * command or re-dispatches it through ULEventDispatcher. Replies go through JsonRpcCall on the
 * main thread and are buffered in msgList until "/c/setVersion" sets isInit and flushes them.
 * Lifecycle hooks each dispatch an internal event and then send a "/c/lifeCycle" message to the
 * client.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.reflecter.NorroViaListener;
import cn.norrovia.reflecter.NorroViaReflecter;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULNotchPhone;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.ULVerifyPayStatus;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * UL SDKManager 类,实现了sdk的管理.
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    /**
     * Set by init and given each serialized reply once isInit is true, both from JsonRpcCall and
     * from the queue flush.
     */
    public static NorroViaListener sdkListener;
    /**
     * Keyed by module ID, the simple class name under cn.norrovia.module.sdk. An ID already
     * present is never registered again, so each ID maps to one class and at most one instance.
     */
    public static Map<String, Class<?>> moduleClassMap = new HashMap<>();
    /**
     * Instances built by initModuleClassByClass under the same IDs as moduleClassMap; initAdv
     * reads ad modules from here.
     */
    public static Map<String, Object> moduleObjectMap = new HashMap<>();
    /**
     * Built by init, extended on "/c/setVersion" and sent to the client as "/c/channelInfoResult";
     * exitGame reads isThirdExit from it.
     */
    public static JsonObject baseChannelInfo = null;//基本的渠道信息

    /**
     * Stays false until "/c/setVersion" arrives. While false, every JsonRpcCall reply is appended
     * to msgList instead of reaching sdkListener.
     */
    private static boolean isInit = false;
    /**
     * Replies held back before setVersion; JsonRpcCallQueue sends them in arrival order and then
     * clears the list.
     */
    private static ArrayList<String> msgList = new ArrayList<>();
    private static Activity gameActivity;
    /**
     * Post-incremented by openAdv, so the first request gets 0, the next 1, and so on.
     */
    public static long advRequestSerialNum = 0;//本次请求广告序列号

    /**
     * 初始化广告
     */
    public static void initAdv() {
        ULLog.i("NorroViaManager", "initAdv");
        // Each ad type maps to an underscore-separated list of module IDs, most preferred first,
        // e.g. "A_B_C". An empty setting splits to a single "" entry.
        Map<ULModuleBaseAdv.advType, String[]> advratio = new HashMap<ULModuleBaseAdv.advType, String[]>();
        advratio.put(ULModuleBaseAdv.advType.typeSplash, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_SPLASH_LIST, "").split("_"));
        advratio.put(ULModuleBaseAdv.advType.typeInterstitial, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_INTER_LIST, "").split("_"));
        advratio.put(ULModuleBaseAdv.advType.typeVideo, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_VIDEO_LIST, "").split("_"));
        advratio.put(ULModuleBaseAdv.advType.typeBanner, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_BANNER_LIST, "").split("_"));
        advratio.put(ULModuleBaseAdv.advType.typeUrl, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_URL_LIST, "").split("_"));
        advratio.put(ULModuleBaseAdv.advType.typeEmbedded, ULTool.getCopOrConfigString(ULCop.ADV_SHOW_EMBEDDED_LIST, "").split("_"));
        ArrayList<String> moduleIdList = new ArrayList<String>();

        // Collects each distinct, non-empty module ID across all types, so a module listed for
        // several types is created once.
        for (Map.Entry<ULModuleBaseAdv.advType, String[]> entry : advratio.entrySet()) {
            for (String adv : entry.getValue()) {
                if (!"".equals(adv) && !moduleIdList.contains(adv)) {
                    moduleIdList.add(adv);
                }
            }
        }

        try {
            // Only classes that extend ULModuleBaseAdv are instantiated. An exception stops
            // registration of the remaining IDs, but modules registered before it are still
            // initialized by the loop below.
            initModuleClassByClass(moduleIdList.toArray(new String[moduleIdList.size()]), ULModuleBaseAdv.class);
        } catch (Exception e) {
            Log.e(TAG, "initAdv: initModuleClassByClass error");
            e.printStackTrace();
        }
        String[] moduleidArray = moduleIdList.toArray(new String[moduleIdList.size()]);
        for (String moduleid : moduleidArray) {
            // Also returns ad modules already created by initModuleClass, because those IDs are
            // skipped rather than re-created. The value is null when the class was missing or not
            // an ad subclass.
            ULModuleBaseAdv advBase = (ULModuleBaseAdv) moduleObjectMap.get(moduleid);
            if (advBase != null) {
                HashMap<ULModuleBaseAdv.advType, Integer> tmpAdvratio = new HashMap<ULModuleBaseAdv.advType, Integer>();
                for (Map.Entry<ULModuleBaseAdv.advType, String[]> entry : advratio.entrySet()) {

                    List<String> list = Arrays.asList(entry.getValue());
                    // indexOf returns the first match, so a repeated ID gets the priority of its
                    // first position.
                    int idIndex = list.indexOf(moduleid);
                    // Priority counts from the end of the list. For "A_B_C", A gets 3, B gets 2
                    // and C gets 1; a module absent from a type's list gets PRIORITY_DISABLE for
                    // that type.
                    int ratio = idIndex != -1 ? list.size() - idIndex : ULModuleBase.PRIORITY_DISABLE;

                    tmpAdvratio.put(entry.getKey(), ratio);

                }


                // Each module receives a value for every ad type, including disabled ones.
                advBase.initModuleBaseAdv(tmpAdvratio);
            }

        }
    }

    /**
     * 获取渠道的消息
     * @return 渠道基本信息
     */
    public static JsonObject ResultChannelInfo() {
        // If the exception happens after the object is created, the partially filled object is
        // returned; only a failure at creation leaves the result null.
        JsonObject channelInfoData = null;
        try {
            channelInfoData = new JsonObject();
            // Reads the stored activity, so gameActivity must already be set, which init does
            // first.
            channelInfoData.add("uuid", ULGetDeviceId.getUserId(getGameActivity()));//用户标识
            channelInfoData.add("sdcardPath", ULTool.getExternalFilePath(getGameActivity()));//SD卡路径
            channelInfoData.add("packageVersion", ULTool.getVersion(getGameActivity()));//版本号
            // Falls back to "-1" and "0" when the config lacks these keys.
            channelInfoData.add("copChannelId", ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "cop_channel_id", "-1"));//CopChannelId
            channelInfoData.add("cdkChannelId", ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_common_cdk_channel_id", "0"));//CDKChannelId
            channelInfoData.set("norroviaVersion", ULConfig.getSdkVersion());//sdk版本号
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelInfoData;
    }

    /**
     * 设置全局SDK监听
     * @param sdkLister 监听
     */
    public static void init(Activity activity, NorroViaListener sdkLister) {
        // Must come before ResultChannelInfo, which reads the activity through getGameActivity.
        gameActivity = activity;
        sdkListener = sdkLister;
        baseChannelInfo = ResultChannelInfo();
        ULModuleBaseSdk.init();
        initModuleClass();
        // Dispatched only after the configured modules have been instantiated, with the activity
        // as payload.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnInitSdkInMainActivity", gameActivity);
    }

    /**
     * 初始化模块
     */
    public static void initModuleClass() {
        try {
            // A null check class accepts any module class that can be found.
            initModuleClassByClass(ULConfig.getModuleList(), null);
        } catch (Exception e) {
            Log.e(TAG, "initModuleClass: initModuleClassByClass error");
            e.printStackTrace();
        }
    }

    /**
     * 通过类初始化模块
     * @param moduleIDList 模块列表
     * @param checkClass 要检查的类
     */
    public static void initModuleClassByClass(String[] moduleIDList, Class<?> checkClass) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        for (String moduleID : moduleIDList) {
            Class<?> moduleClass = null;
            // Module IDs are simple class names resolved in the cn.norrovia.module.sdk package.
            String moduleClassName = "cn.norrovia.module.sdk." + moduleID;
            try {
                moduleClass = Class.forName(moduleClassName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "initModuleClassByClass: class " + moduleClassName + "not found ,continue");
                // A missing class is logged and skipped, so one bad ID does not stop the others.
                continue;
            }
            // Skipping known IDs keeps repeated calls, such as initAdv after init, from creating a
            // second instance.
            if (!moduleClassMap.containsKey(moduleID)) {
                if (null == checkClass || checkClass.isAssignableFrom(moduleClass)) {
                    // The class is recorded before construction. If the constructor lookup or call
                    // throws, the class map holds the ID with no instance, and the exception ends
                    // the loop.
                    moduleClassMap.put(moduleID, moduleClass);
                    // Requires a public no-argument constructor; otherwise NoSuchMethodException
                    // propagates to the caller.
                    Constructor<?> moduleConstructor = moduleClass.getConstructor();
                    Object moduleObject = moduleConstructor.newInstance();
                    moduleObjectMap.put(moduleID, moduleObject);
                }
            }
        }
    }

    /**
     * 初始化采用json格式访问
     *
     * @param jsonCallData JS返回的call json数据
     * @return 返回的结果
     */
    public static String JsonAPI(String jsonCallData) {
        ULLog.e("NorroViaManager", "JsonAPI:" + jsonCallData);
        // Input must be a JSON object with a string "cmd". A missing "data" member leaves
        // jsonValue null for the handler.
        JsonObject jsonObject = JsonObject.readFrom(jsonCallData);
        String cmd = jsonObject.get("cmd").asString();
        JsonValue jsonValue = jsonObject.get("data");

        switch (cmd) {
            case "/c/ulWebView":
                ULWebView.ulWebView(jsonValue);//ulwebview
                break;
            case "/c/openUlMoreGame":
                ULMoreGame.showMoreGame();//更多游戏
                break;
            // Completes the handshake: it fills the client flags, opens the reply gate, flushes
            // buffered replies and then sends the channel info.
            case "/c/setVersion":
                ULLog.e("NorroViaManager", "baseChannelInfo:" + baseChannelInfo);
                boolean isMoreGame = ULCop.getCopBoolean(ULCop.SDK_MORE_GAME, false);
                baseChannelInfo.add("isMoreGame", isMoreGame);
                if ("".equals(ULCop.getCopString(ULCop.ADV_H5_URL, ""))) {
                    // set replaces the member, so a later setVersion updates these flags in place.
                    // An empty ad URL turns the icon off.
                    baseChannelInfo.set("isShowUrlAdIcon", false);
                } else {
                    baseChannelInfo.set("isShowUrlAdIcon", true);
                }
                if ("".equals(ULCop.getCopString(ULCop.UL_MORE_GAME_URL, ""))) {
                    baseChannelInfo.set("isULMoreGame", false);
                } else {
                    baseChannelInfo.set("isULMoreGame", true);
                }

                baseChannelInfo.set("copInfo", ULCop.getCopJsonString());
                // Must be true before the flush and the channel-info reply, so both reach the
                // listener directly instead of being queued again.
                isInit = true;
                JsonRpcCallQueue();
                JsonRpcCall("/c/channelInfoResult", baseChannelInfo);
                //打开补单
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenReissue", null);
                break;
            case "/c/exitGame":
                exitGame(jsonValue);
                break;
            case "/c/openAdv":
                openAdv(jsonValue);
                break;
            case "/c/openPay":
                openPay(jsonValue);
                break;
            case "/c/openShare":
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenShare", jsonValue);
                break;
            default:
                ULLog.i("NorroViaManager", "CMD----->>>>" + cmd);
                // An unrecognized command becomes an event with the command string as its name, so
                // modules can add commands without changes here.
                ULEventDispatcher.getInstance().dispatchEventWith(cmd, jsonValue);
                break;
        }
        // Always empty; results reach the client asynchronously through JsonRpcCall.
        return "";
    }


    /**
     * json 格式接口
     * 返回数据
     * @param callCmd 指令信息
     * @param callParms 返回的数据
     */
    public static void JsonRpcCall(final String callCmd, final String callParms) {
        // Posting to the main looper means msgList and the listener are touched only on the main
        // thread, whichever thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject callData = new JsonObject();
                callData.add("cmd", callCmd);
                // callParms must be JSON object text, because it is parsed as an object.
                callData.add("data", JsonObject.readFrom(callParms));
                ULLog.e("NorroViaManager", "JsonRpcCall:" + callData.toString());
                // Unlike the JsonValue overload, this one also dispatches eventOnJsonRpcCall and
                // does not touch timeouts or request tasks.
                ULEventDispatcher.getInstance().dispatchEventWith("eventOnJsonRpcCall", callData.toString());
                if (!isInit) {
                    msgList.add(callData.toString());
                } else {
                    sdkListener.onResponse(callData.toString());
                }
            }
        });
    }

    public static void JsonRpcCall(final String callCmd, final JsonValue callParms) {
        Handler mainHandler = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JsonObject callData = new JsonObject();
                callData.add("cmd", callCmd);
                callData.add("data", callParms);
                ULLog.e("NorroViaManager", "JsonRpcCall:" + callData.toString());
                //完成后停止这个定时器.
                ULTimeOut.stopTimeOutTask(callData.toString());
                ULRequestManager.destroyRequestTask(callData.toString());

                if ("/c/openAdvResult".equals(callCmd)) {
                    // Removes the field from the caller's object in place; the client never sees
                    // the serial number in ad results.
                    callParms.asObject().remove("requestSerialNum");
                    callData.set("data", callParms);
                }

                if (!isInit) {
                    msgList.add(callData.toString());
                    ULLog.e("NorroViaManager", "JsonRpcCall----warning:!!!!!未设置setVersion,当前消息无法返回给客户端!!!!!!!");
                } else {
                    sdkListener.onResponse(callData.toString());
                }
            }
        });
    }

    /**
     * json格式的数据回队列
     */
    private static void JsonRpcCallQueue() {
        // Called only from "/c/setVersion" after isInit is set, on the thread that called JsonAPI.
        if (msgList.size() != 0) {
            for (String jsonString : msgList) {
                ULLog.e("NorroViaManager", "JsonRpcCallQueue:" + jsonString);
                sdkListener.onResponse(jsonString);
            }
            // Clearing after the loop keeps a buffered reply from being sent twice.
            msgList.clear();
        }
    }

    public static void onCreate() {
    }
    
    public static void onResume() {
    	// Each lifecycle hook notifies internal listeners first and then queues a "/c/lifeCycle"
    	// message; before setVersion these messages are buffered.
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnResume", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onResume");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onPause() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnPause", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onPause");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onDestroy() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnDestroy", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onDestroy");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onStart() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnStart", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onStart");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onStop() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnStop", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onStop");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onAttachedToWindow() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnAttachedToWindow", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onAttachedToWindow");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onNewIntent(Intent intent) {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnNewIntent", intent);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onNewIntent");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnConfigurationChanged", newConfig);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onConfigurationChanged");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onRestart() {
    	ULEventDispatcher.getInstance().dispatchEventWith("eventOnRestart", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onRestart");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handlers of eventOnActivityResult receive the values as an array in this order: request
        // code, result code, intent.
        Object[] objs = new Object[3];
        objs[0] = requestCode;
        objs[1] = resultCode;
        objs[2] = data;
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnActivityResult", objs);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onActivityResult");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static void onBackPressed() {
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnBackPressed", null);
    	JsonObject lifeCycleData = new JsonObject();
    	lifeCycleData.add("lifeCycle", "onBackPressed");
        JsonRpcCall("/c/lifeCycle", lifeCycleData);
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    /**
     * 适配刘海屏
     * @param viewArray 要适配的view
     */
    public static void initView(Object... viewArray) {
        // The four values are used in the order top, left, bottom, right margins.
        int[] topMarginArray = ULNotchPhone.getNotchSize(gameActivity);
        for (int i = 0; i < viewArray.length; i++) {
            // Each argument must be a View whose existing layout params, if any, are
            // FrameLayout.LayoutParams; otherwise the cast throws.
            View tempView = (View) viewArray[i];
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tempView.getLayoutParams();
            // A view without params gets wrap-content FrameLayout params before the margins are
            // applied.
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            }
            layoutParams.topMargin = topMarginArray[0];
            layoutParams.leftMargin = topMarginArray[1];
            layoutParams.bottomMargin = topMarginArray[2];
            layoutParams.rightMargin = topMarginArray[3];
            tempView.setLayoutParams(layoutParams);
        }
    }


    /**
     * 打开广告的流程,通过这个接口,方便后续处理流程.
     * @param openAdvData 传入json格式的对象
     */
    public static void openAdv(JsonValue openAdvData) {
        JsonObject openAdvJsData = openAdvData.asObject();
        // Writes into the caller's object. If the counter is 5, this request carries 5 and the
        // counter becomes 6.
        openAdvJsData.add("requestSerialNum", advRequestSerialNum++);
        ULLog.i(TAG, "openAdv:----start:" + openAdvJsData.toString());
        // "advId" is required, while "tag" defaults to an empty string.
        String advID = openAdvJsData.get("advId").asString();
        String tag = ULTool.GetJsonVal(openAdvJsData, "tag", "");
        String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advID);
        String advType = ULModuleBaseAdv.getBaseAdvInfoTypeById(advID);

        // An empty type means the advId has no configured ad entry.
        if ("".equals(advType)) {
            ULLog.e(TAG, "无此广告类型,请检查配置");
            // For the splash advId with no configured type, the splash screen is removed instead of
            // sending a failure callback.
            if (ULSplashActivity.SPLASH_ADV_ID.equals(advID)) {
                ULSplashActivity.removeULSplash();
            } else {
                ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
            }
            return;
        }

        String requestId = "/c/openAdv";
        // A request already tracked for this command and data fails at once instead of being shown
        // twice.
        if (ULRequestManager.getRequestTaskState(requestId, openAdvJsData)) {
            //广告重复请求.
            ULLog.e("ULTimeOut", "广告展示中,请勿重复展示:" + requestId + "_" + advID);
            ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
            return;
        }
        JsonObject requestData = new JsonObject();
        requestData.add("cmd", requestId);
        requestData.add("data", openAdvJsData);

        // The request task and the timeout are registered with the same serialized string, which
        // the result path in JsonRpcCall also passes to both.
        ULRequestManager.createRequestTask(requestData.toString());
        ULTimeOut.startTimeOutTask(requestData.toString());

        // The init callback runs before any module is asked to show the ad.
        ULCallBackManager.getInstance().callBackInit(openAdvJsData);
        ULAccountTask.postData(new String[]{String.valueOf(3), "", advType, "totalAdvRequest", "", advGroupId, advID, tag, ""});


        // Each case fires a prepare event and then a show event. A false return from the show
        // dispatch leads to a failure callback, except for splash, which removes the splash screen
        // instead. An unlisted type dispatches nothing after the task and timeout are started.
        switch (advType) {
            case "splash":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowSplashAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowSplashAdv", openAdvJsData)) {
                    ULSplashActivity.removeULSplash();//移除新闪屏界面.
                }
                break;
            case "embedded":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowEmbeddedAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowEmbeddedAdv", openAdvJsData)) {
                    ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
                }
                break;
            case "interstitial":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowIntersititialAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowIntersititialAdv", openAdvJsData)) {
                    ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
                }
                break;
            case "video":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowVideoAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowVideoAdv", openAdvJsData)) {
                    ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
                }
                break;
            case "banner":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowBannerAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowBannerAdv", openAdvJsData)) {
                    ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
                }
                break;
            case "url":
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareShowUrlAdv", openAdvJsData);
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowUrlAdv", openAdvJsData)) {
                    ULCallBackManager.getInstance().callBackExit(0, "show adv failed", openAdvJsData);
                }
                break;
            default:
                break;
        }
    }

    public static void exitGame(JsonValue openExitJsData) {
        // Defaults to false when baseChannelInfo lacks "isThirdExit", which routes exit to
        // eventExitGameWithoutThird.
        boolean isThirdExit = ULTool.GetJsonValBoolean(baseChannelInfo, "isThirdExit", false);
        if (isThirdExit) {
            ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareExitGame", openExitJsData);
            ULEventDispatcher.getInstance().dispatchEventWith("eventExitGame", openExitJsData);
        } else {
            ULEventDispatcher.getInstance().dispatchEventWith("eventExitGameWithoutThird", openExitJsData);
        }
    }

    public static void openPay(JsonValue openPayJsData) {
        ULLog.e("NorroViaManager，openPay");
        // A failed status check ends the request with no event dispatched.
        if (!ULVerifyPayStatus.VerifyStatus(openPayJsData)) {
            ULLog.e("NorroViaManager", "JsonAPI stop run next step! because ULVerifyPayStatus is False!");
            return;
        }

        String payId = openPayJsData.asObject().get("payId").asString();
        // Policy 2 routes to eventOpenULPay; any other value takes the prepare-and-open event
        // pair.
        switch (ULModuleBaseSdk.getBasePayInfoPolicy(payId)) {
            case 2:
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenULPay", openPayJsData);
                break;
            default:
                ULEventDispatcher.getInstance().dispatchEventWith("eventPrepareOpenPay", openPayJsData);
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenPay", openPayJsData);
                break;
        }
    }

    public static void dispatchKeyEvent(KeyEvent event) {
        // Acts only when a volume-up or volume-down key is released; key presses and other keys
        // are ignored.
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            try {
                // The key code is passed as a decimal string. Any reflection failure is logged and
                // swallowed, so the key event has no further effect.
                NorroViaReflecter.invokeMethod("cn.norrovia.module.modulecheck.MCULManager", "onBackPressed", null, new Class[]{String.class}, new Object[]{String.valueOf(event.getKeyCode())});
            } catch (Exception e) {
                ULLog.e(TAG, "测试模块未添加!");
            }
        }
    }
}
