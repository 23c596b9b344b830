/*
 * Fetches a remote JSON configuration by HTTP GET and serves its values to the rest of the SDK
 * through integer keys. initCopInfo starts a dedicated handler thread and a timer that posts a
 * message to it at once and then every 30 seconds. Each message builds the request URL and issues
 * a request. The first reply that parses as JSON is stored in static state, stops the timer and
 * the thread, and triggers the ad-initialisation event. Each outcome is reported through
 * ULAccountTask. Until a reply is stored, every typed getter returns its caller's default.
 */
package cn.norrovia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import cn.norrovia.core.myinterface.ULIOkgo;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.utils.ULGetSign;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 从服务器获取的远程配置开关.
 */
public class ULCop {
    /**
     * The timer and its task are created in createTimerTask and set back to null after the first
     * parsed reply, which is how a late reply knows polling has already ended.
     */
    private static Timer mTimer;
    private static TimerTask mTimerTask;
    /**
     * Bound to copHandlerThread's looper, so every request is started from that one thread;
     * createGetCopThread must run before the timer fires or the task has no handler to post to.
     */
    private static Handler copHandler;
    private static HandlerThread copHandlerThread;
    private static final int TIMER_DELAY_TIME = 0;
    private static final int TIMER_LOOP_TIME = 30000;
    /**
     * Counter used only while the class initialises; each constant below takes the next value in
     * textual order, starting at 0, so ADV_NATIVE_RESPONSE_CACHE_TIMEOUT is 0 and ADV_H5_URL is
     * 27.
     */
    private static int addIndex = 0;
    private static String TAG = "ULCop";
    /**
     * Holds the whole parsed reply, including one whose code is -1; it stays null until a reply
     * parses.
     */
    private static JsonObject copJsonObject = null;  //cop 获取全局变量
    private static String copRequestUrl = "";       //cop 请求连接
    /**
     * Set by setCopJsonObject; the getters only log when it is false and still fall back to
     * defaults.
     */
    private static boolean copInitFlag = false;
    private static String isUseCop = "1";   //是否使用cop 1为使用、0为不使用
    private static String copRequestResult = "default";     //cop请求结果: "default" "failed" "success"
    private static String copRequestFailReason = "";        //cop请求失败原因
    /**
     * Static, so a value found by one request is kept for later URLs even if a later signature
     * lookup returns an empty list.
     */
    private static String signmd5 = "";     //签名
    /**
     * Set when the ad-initialisation event reported no handler at the time the configuration
     * arrived, so that later code can tell the configuration is already present.
     */
    public static boolean getCopBeforeSplash = false;   //在splash之前获取到cop

    /**
     * Each constant is a row index into COP_ACCESS_KEY, so a new constant must be added at the
     * same position as its key row; shifting either one makes every later getter read the wrong
     * key.
     */
    public static final int ADV_NATIVE_RESPONSE_CACHE_TIMEOUT = addIndex++;   //动态生成模版view的超时时间
    public static final int ADV_OPPO_INTER_REQUEST_CD = addIndex++;           //OPPO上插屏请求间隔

    public static final int ADV_SHOW_SPLASH_LIST = addIndex++;        //开屏广告的显示，默认参数数组
    public static final int ADV_SHOW_INTER_LIST = addIndex++;         //插屏广告的显示，默认参数数组
    public static final int ADV_SHOW_VIDEO_LIST = addIndex++;         //视频广告的显示，默认参数数组
    public static final int ADV_SHOW_BANNER_LIST = addIndex++;        //banner广告的显示，默认参数数组
    public static final int ADV_SHOW_URL_LIST = addIndex++;           //url广告的显示，默认参数数组
    public static final int ADV_SHOW_EMBEDDED_LIST = addIndex++;      //嵌入式广告的显示，默认参数数组

    public static final int SDK_MORE_GAME = addIndex++;            //更多游戏
    public static final int UL_MORE_GAME_URL = addIndex++;           //更多游戏渠道链接

    public static final int WEB_VIEW_PORTRAIT = addIndex++;  //网页广告强制竖屏
    public static final int PAY_PRIORITY_OPERATOR = addIndex++;  //支付优先级
    public static final int PAY_PRIORITY_CHANNEL = addIndex++; //支付优先级
    public static final int EXIT_PRIORITY_OPERATOR = addIndex++; //退出优先级
    public static final int EXIT_PRIORITY_CHANNEL = addIndex++; //退出优先级
    public static final int CLOSE_SPLASH = addIndex++;   //关闭开屏广告
    public static final int ACCOUNT_LOOP_TIMEOUT = addIndex++; //帐号
    public static final int OPEN_ACCOUNT_SYSTEM = addIndex++; //帐号
    public static final int CLOSE_TIMEOUT_SYSTEM = addIndex++; //帐号
    public static final int ADV_REQUEST_TIMEOUT = addIndex++; //广告
    public static final int CLOSE_PAY_LIMIT = addIndex++;   //支付sumLimit
    public static final int PAY_BY_DAY_LIMIT = addIndex++;   //支付DaySumLimit
    public static final int REQUEST_PAY_CD = addIndex++;   //CD时间
    public static final int CLOSE_PAY_CD_SYSTEM = addIndex++;   //关闭支付CD
    public static final int UL_PAY_LIST = addIndex++;
    public static final int UL_PAY_NAME_LIST = addIndex++;
    public static final int OPEN_UTWO_ADV = addIndex++;
    public static final int ADV_H5_URL = addIndex++;

    /**
     * One row per constant, in the same order. Keys in a row are tried left to right and the first
     * key present in the reply wins. For example, CLOSE_SPLASH (15) reads "b_sdk_adv_close_splash"
     * and only falls back to "isCloseSplash" when the first key is absent.
     */
    public static final String[][] COP_ACCESS_KEY = {
            {"i_sdk_adv_native_response_cache_timeout"},
            {"i_sdk_adv_oppo_inter_request_cd"},
            {"s_sdk_adv_show_splash_list", "advshowsplashlist"},
            {"s_sdk_adv_show_inter_list", "advshowinterlist"},
            {"s_sdk_adv_show_video_list", "advshowvideolist"},
            {"s_sdk_adv_show_banner_list", "advshowbannerlist"},
            {"s_sdk_adv_show_url_list", "advshowurllist"},
            {"s_sdk_adv_show_embedded_list", "advshowembeddedlist"},
            {"b_sdk_more_game", "ulMoreGame"},
            {"s_sdk_adv_ul_more_game_url", "url_more_game"},
            {"i_sdk_adv_web_view_portrait", "isForcePortrait"},
            {"s_sdk_pay_priority_operator", "payPriorityOperator"},
            {"s_sdk_pay_priority_channel", "payPriorityChannel"},
            {"s_sdk_exit_priority_operator", "exitPriorityOperator"},
            {"s_sdk_exit_priority_channel", "exitPriorityChannel"},
            {"b_sdk_adv_close_splash", "isCloseSplash"},
            {"i_sdk_account_loop_timeout", "accountLoopTime"},
            {"b_sdk_open_account_system", "isOpenAccount"},
            {"b_sdk_close_timeout_system", "isCloseTimeOut"},
            {"i_sdk_adv_request_timeout", "adv_timeout"},
            {"b_sdk_close_pay_limit", "isCloseSumLimited"},
            {"i_sdk_pay_by_day_limit", "DaySumLimited"},
            {"i_sdk_request_pay_cd", "payCooldownTime"},
            {"b_sdk_close_pay_cd_system", "isClosePayCoolDown"},
            {"s_sdk_ul_pay_list", "ulpay"},
            {"s_sdk_ul_pay_name_list", "ulpayname"},
            {"i_sdk_adv_open_utwo", "isUUCloseAdv"},
            {"s_sdk_adv_h5_url", "url_ad_h5"},
    };

    /**
     * Counts failure reports per reason text for the life of the process; it is never cleared, so
     * each distinct reason is reported at most five times in total.
     */
    private static HashMap<String, Integer> copFailedDataCountMap = new HashMap<String, Integer>();

    /**
     * 初始化cop信息
     */
    public static void initCopInfo(final Context context) {
        // Only the exact string "0" disables fetching; a missing key or any other value enables
        // it.
        isUseCop = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "isUseCop", "1");
        if ("0".equals(isUseCop)) {
            ULLog.e(TAG, "cop is unavailable!");
        } else {
            // The handler thread is created first because the timer task, whose first run has no
            // delay, posts straight to copHandler.
            createGetCopThread(context);
            createTimerTask();
        }
    }

    private static void createTimerTask() {
        // An existing timer or task is reused rather than replaced.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    // Only the "what" value 0 is read by the handler, and it triggers one request.
                    copHandler.sendMessage(msg);
                }
            };
        }
        // A delay of 0 and a period of 30000 ms send the first request immediately and then one
        // every 30 seconds until a reply parses.
        mTimer.schedule(mTimerTask, TIMER_DELAY_TIME, TIMER_LOOP_TIME);
    }

    private static void createGetCopThread(final Context context) {
        // Each call starts a new thread, and the anonymous handler captures this context for every
        // later request.
        copHandlerThread = new HandlerThread("cop-handler-thread");
        copHandlerThread.start();
        copHandler = new Handler(copHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ULLog.i(TAG, "消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                switch (msg.what) {
                    // Messages are handled one at a time on the looper, so two timer ticks never
                    // build a URL concurrently.
                    case 0:
                        doRequestCop(context);
                        break;
                }
            }
        };
    }

    private static void doPostCopResultData(String result, String failReason, String wholeResult) {
        // Successes are always reported; failures are limited per reason below.
        if ("success".equals(result)) {
            ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", result, failReason, wholeResult});
        } else {
            // The first occurrence of a reason is stored as 1 and reported. Later occurrences
            // raise the count and report while it is below 5. For example, counts 1 through 4 each
            // lead to a report, so a reason is sent five times and from then on the count stays at
            // 5 and nothing more is sent.
            if (!copFailedDataCountMap.containsKey(failReason)) {
                copFailedDataCountMap.put(failReason, 1);
                ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", result, failReason, wholeResult});
            } else {
                //同一失败原因最多上报5次
                Integer i = copFailedDataCountMap.get(failReason);
                if (i != null && i >= 5) {
                    return;
                } else if (i == null) {
                    copFailedDataCountMap.put(failReason, 1);
                    ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", result, failReason, wholeResult});
                } else {
                    copFailedDataCountMap.put(failReason,i+1);
                    ULAccountTask.postData(new String[]{String.valueOf(4), "coprequest", result, failReason, wholeResult});
                }
            }
        }
    }

    private static void doRequestCop(Context context) {
        // The URL is rebuilt on every attempt, so changes to the debug preferences or the device
        // identifiers take effect on the next 30-second tick.
        copRequestUrl = getRequestUrl(ULConfig.getConfigJsonObject(), context);
        ULOkgoUtils.doGet(copRequestUrl, context, ULOkgoUtils.getStringCallback(new ULIOkgo() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                ULLog.e(TAG, "cop请求异常:"+e);
                copRequestResult = "failed";
                // The exception text is cut to its first 120 characters before it is stored and
                // used as the rate-limit key.
                if (e != null) {
                    String failReason = e.toString();
                    if (failReason.length() > 120) {
                        failReason = failReason.substring(0, 120);
                    }
                    copRequestFailReason = failReason;
                } else {
                    copRequestFailReason = "cop请求异常";
                }
                doPostCopResultData(copRequestResult, copRequestFailReason, "");
            }

            @Override
            public void onSuccess(Object t, Call call, Response response) {
                // A null body counts as a failure and is reported without a response excerpt, and
                // polling continues.
                if (t == null) {
                    copRequestResult = "failed";
                    copRequestFailReason = "cop返回的对象为null";
                    ULLog.e(TAG, "initCopInfo: cop result error!");
                    doPostCopResultData(copRequestResult, copRequestFailReason, "");
                } else {
                    String copInfoString = (String) t;
                    ULLog.e(TAG, String.format("initCopInfo: copInfoString Is [%s]", copInfoString));
                    try {
                        JsonObject jsonObject = JsonObject.readFrom(copInfoString);
                        // A reply with no "code" field defaults to 0 and so counts as a success;
                        // only -1 marks failure, and then the server's "mess" text becomes the
                        // reason.
                        int code = ULTool.GetJsonValInt(jsonObject, "code", 0);
                        copRequestResult = (code == -1) ? "failed" : "success";
                        copRequestFailReason = "";
                        if (code == -1) {
                            copRequestFailReason = ULTool.GetJsonVal(jsonObject, "mess", "");
                        }
                        // Stored even when the code is -1, so any reply that parses as JSON ends
                        // polling and becomes the configuration the getters read.
                        setCopJsonObject(jsonObject);
                        // 回传cop信息
                        returnCopInfo(copInfoString);
                        // A request still in flight when polling stopped answers too; polling and
                        // the ads were already dealt with by the first answer.
                        if (mTimerTask != null) {
                            mTimerTask.cancel();
                            mTimerTask = null;
                            mTimer.cancel();
                            mTimer = null;
                            copHandlerThread.quit();
                            //获取到cop之后立马初始化广告
                            boolean isCallInitAdv = ULEventDispatcher.getInstance().dispatchEventWith("eventCallInitAdvTask", null);
                            if(!isCallInitAdv){
                                ULLog.i(TAG,"在splash之前获取到了cop");
                                getCopBeforeSplash = true;
                            }
                        }
                    } catch (Exception e) {
                        ULLog.e(TAG, "initCopInfo: JsonObject Read Failed!");
                        // A body that is not valid JSON is reported as a failure, but
                        // copJsonObject is left unchanged and the timer keeps polling.
                        copRequestResult = "failed";
                        String failReason = e.toString();
                        if (failReason.length() > 120) {
                            failReason = failReason.substring(0, 120);
                        }
                        copRequestFailReason = failReason;
                    }
                    String wholeResult = "";
                    // Only the first 120 characters of the raw reply are reported; for example, a
                    // 300-character body sends characters 0 to 119.
                    if (copInfoString.length() > 120) {
                        wholeResult = copInfoString.substring(0, 120);
                    }else{
                        wholeResult = copInfoString;
                    }
                    doPostCopResultData(copRequestResult, copRequestFailReason, wholeResult);
                }
            }
        }));

    }

    private static String getRequestUrl(JsonObject config_json, Context context) {
        String requestUrl = "";
        try {
            // Debug mode is read from the app's private preferences file "ul_cop_debug"; the city
            // id is read only when debug mode is on and otherwise stays 0.
            SharedPreferences mSharedPreferences = context.getSharedPreferences("ul_cop_debug", Context.MODE_PRIVATE);
            boolean isCopDebugOpen = mSharedPreferences.getBoolean("isCopDebugOpen", false);
            int copDebugCityId = 0;
            if (isCopDebugOpen) {
                copDebugCityId = mSharedPreferences.getInt("copDebugCityId", 0);
            }
            String copAddress = ULTool.GetJsonVal(config_json, "cop_addr", "https://cop.example/getdata/");
            if (isCopDebugOpen) {
                // In debug mode the "getdata/" segment of the address is replaced with
                // "getdatadebug".
                copAddress = copAddress.replace("getdata/", "getdatadebug");
            }
            String cop_game_id = ULTool.GetJsonVal(config_json, "cop_game_id", "-1");
            String cop_channel_id = ULTool.GetJsonVal(config_json, "cop_channel_id", "-1");
            String cop_version = ULTool.GetJsonVal(config_json, "cop_version", "");
            // The signature list is fetched twice, and only its first MD5 entry is sent.
            if (ULGetSign.getSignInfo(context, "MD5").size() > 0) {
                signmd5 = ULGetSign.getSignInfo(context, "MD5").get(0);          //用md5来做签名校验
            }
            String cop_imsi = ULTool.getIMSI(context);
            String cop_iccid = ULTool.getSimSerialNumber(context);
            String cop_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Spaces in the model name become underscores, which is the only escaping applied to
            // any query value; the other values are concatenated as they are.
            String model = android.os.Build.MODEL.replace(' ', '_');
            requestUrl = copAddress + "?gameid=" + cop_game_id + "&version=" + cop_version + "&signmd5=" + signmd5 + "&qudao=" + cop_channel_id + "&uid=" + cop_androidId;
            requestUrl += "&os=android-" + Build.VERSION.RELEASE + "&devices=" + model + "&imsi=" + cop_imsi + "&iccid=" + cop_iccid;
            if (isCopDebugOpen) {
                // Debug requests add a carrier id of 0 and the stored city id as the zone.
                requestUrl += "&carrierid=0&zoneid=" + copDebugCityId;
            }
            // The subscriber identity and SIM serial are left out of the log.
            ULLog.e(TAG,"copRequestUrl------->" + requestUrl.replace("&imsi=" + cop_imsi + "&iccid=" + cop_iccid, ""));
        } catch (Exception e) {
            // An exception thrown before the URL is assembled leaves the empty string, which is
            // what doGet then receives.
            e.printStackTrace();
        }
        return requestUrl;
    }

    /**
     * 获取cop中的int信息，带范围
     */
    public static int getCopIntRange(int copConstOfInt, int defInt, int min, int max) {
        // Out-of-range values, including an out-of-range default, are pulled back to the nearest
        // bound. For example, with min 1 and max 10, a stored "15" returns 10 and an absent key
        // with default 0 returns 1.
        int retInt = getCopInt(copConstOfInt, defInt);
        if (retInt < min) {
            retInt = min;
        } else if (retInt > max) {
            retInt = max;
        }
        return retInt;
    }

    public static int getCopInt(int copConstOfInt, int defInt) {
        int retInt = defInt;
        try {
            String retStr = getCopStringByIdx(copConstOfInt);
            if (retStr != null) {
                // The value must be a JSON string holding a decimal integer, such as "30"; a
                // non-numeric string throws, the exception is swallowed, and the default is
                // returned.
                retInt = Integer.parseInt(retStr);
            }
        } catch (Exception e) {
        }
        return retInt;
    }

    public static boolean getCopBoolean(int copConstOfBoolean, boolean defBoolean) {
        boolean retBoolean = defBoolean;
        try {
            String retStr = getCopStringByIdx(copConstOfBoolean);
            if (retStr != null) {
                // Any string other than "true", ignoring case, yields false rather than the
                // default; for example "1" returns false, and only an absent or non-string value
                // keeps the default.
                retBoolean = Boolean.parseBoolean(retStr);
            }
        } catch (Exception e) {
        }

        return retBoolean;
    }
    
    public static String getCopString(int copConstOfString, String defString) {
        String retString = defString;
        try {
            String retStr = getCopStringByIdx(copConstOfString);
            if (retStr != null) {
                retString = retStr;
            }
        } catch (Exception e) {
        }

        return retString;
    }

    public static void setCopJsonObject(JsonObject jsonObject) {
        copInitFlag = true;
        copJsonObject = jsonObject;
    }

    public static JsonObject getCopJsonObject() {
        if (!copInitFlag) {
            ULLog.e(TAG, "getCopJsonObject: copJsonObject Is Not Inited!");
        }
        return copJsonObject;
    }

    public static String getCopJsonString() {
        // Returns "{}" before any reply is stored, so callers always receive a JSON object string.
        return copJsonObject == null ? "{}" : copJsonObject.toString();
    }

    /**
     * 获取String
     */
    public static String getCopStringByIdx(int copConstOfString) {
        String retString = null;
        if (!copInitFlag) {
            ULLog.e(TAG, "getCopJsonObject: copJsonObject Is Not Inited!");
        }
        // A negative index or one at or beyond the table length returns null, as does a call made
        // before any configuration is stored.
        if (copJsonObject != null && copConstOfString < COP_ACCESS_KEY.length && copConstOfString >= 0) {
            String[] mCopAccessKey = COP_ACCESS_KEY[copConstOfString];
            if (mCopAccessKey != null) {
                JsonValue jsonValue = null;
                // The loop stops at the first key present in the reply.
                for (int i = 0; i < mCopAccessKey.length; i++) {
                    jsonValue = copJsonObject.get(mCopAccessKey[i]);
                    if (jsonValue != null) {
                        break;
                    }
                }
                if (jsonValue != null) {
                    // Only JSON strings are returned; a number or boolean under a matching key
                    // yields null, so the typed getters expect their values written as strings,
                    // for example "30" rather than 30.
                    if (jsonValue.isString()) {
                        retString = jsonValue.asString();
                    } else {
                        Log.e(TAG, "getCopStringByIdx: Cop Value Is Not String, Return null!");
                    }
                }
            }
        }
        return retString;
    }

    private static void returnCopInfo(String copInfoString) {
        JsonObject obj = new JsonObject();
        // The unparsed reply text is passed on under "copInfo", not the parsed object.
        obj.add("copInfo", copInfoString);
        NorroViaManager.JsonRpcCall("/c/copInfoResult", obj);
    }
}
