/*
 * Runs a channel payment module. onInitModule sets channel pay priority, disables exit handling,
 * registers two pay events that both lead to onOpenPay, and initializes SingleOperateCenter with a
 * recharge listener. onOpenPay stores the request in mParms, isStopDispatch and mPrice, looks the
 * product up in the table from getPayInfoObj, and starts a recharge. The listener callbacks and
 * onPayResult later read those same fields, so only the latest request is tracked and a new one
 * overwrites it. onInitModule must run before onOpenPay, onDestroy or onDisposeModule, since all
 * of them use mOpeCenter.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseSdk;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class ULM4399 extends ULModuleBaseSdk implements ULILifeCycle {
    private static final String TAG = "ULM4399";

    /**
     * Cached pay table; it is filled only when the config supplies a usable object, and is cleared
     * on dispose.
     */
    private JsonObject m4399PayInfoObj = null;
    /**
     * Price string in fen from the latest pay request, which onPayResult converts to yuan.
     */
    private String mPrice = "";

    private SingleOperateCenter mOpeCenter;
    /**
     * Parameters of the latest pay request, passed back with every payResult call from the
     * recharge listener.
     */
    private JsonObject mParms;
    private boolean isStopDispatch;

    private void addListener() {
        // Both events are handled the same way; stopping immediate propagation keeps later
        // listeners from also handling the pay request.
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();//不在传递了
                onOpenPay((JsonValue) event.data);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventOpenM4399Pay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();//不在传递了
                onOpenPay((JsonValue) event.data);
            }
        });
    }

    /**
     * Example: a base map {"a":{"payPolicy":"2"},"b":{"payPolicy":"1"}} filters down to {"b":...},
     * which is returned when the config key gives nothing usable.
     */
    @Override
    public JsonObject getPayInfoObj() {
        if (m4399PayInfoObj == null) {
            m4399PayInfoObj = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_pay_m4399_pay_info", null);

            JsonObject base = getBasePayInfo();
            // With no base info the config object is returned as is, possibly null; a null result
            // is re-read on the next call.
            if (base == null) return m4399PayInfoObj;
            // Reparsing the string gives an independent copy, so removing keys below leaves the
            // base map unchanged.
            JsonObject payInfo = JsonObject.readFrom(base.toString());

            // Keys are collected first and removed after the loop, so the object is not changed
            // while its members are being iterated.
            List<String> remove = new ArrayList<String>();
            for (JsonObject.Member member : payInfo) {
                String key = member.getName();
                JsonValue val = member.getValue();
                // Every base entry is read as an object, which assumes each pay id maps to a JSON
                // object.
                JsonObject payInfoP = val.asObject();
                if ("2".equals(ULTool.GetJsonVal(payInfoP, "payPolicy", ""))) {// 如果包含仅本渠道支付则移除-----
                    remove.add(key);
                }
            }
            for (String key : remove) {
                payInfo.remove(key);
            }
            // A missing or empty config object, or one whose first key is "0", falls back to the
            // filtered base map, and is not kept for later calls.
            if (m4399PayInfoObj == null || m4399PayInfoObj.names().size() < 1 || "0".equals(m4399PayInfoObj.names().get(0))) {
                m4399PayInfoObj = null;
                return payInfo;
            }
        }
        // A usable config object is cached by the assignment above and returned on later calls
        // without being read again.
        return m4399PayInfoObj;
    }
    //------------------------------------------以下是公共APi-----------------------------------------

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // Releases the operate center obtained in onInitModule.
        mOpeCenter.destroy();
    }

    @Override
    public void onDisposeModule() {
        ULLog.i(TAG, "onDisposeModule");
        //使用后请立即释放
        m4399PayInfoObj = null;
        // Clearing the reference means a later onInitModule must obtain a fresh center before any
        // pay call.
        mOpeCenter.destroy();
        mOpeCenter = null;
    }

    @Override
    public void onExitGame(JsonValue parms) {

    }

    @Override
    public void onExitGameResult(exitState mState) {

    }

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // This module takes channel pay priority and opts out of exit handling.
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(PRIORITY_DISABLE);
        addListener();
        // Missing keys fall back to "000000" for key and name and 0 for orientation.
        String gameKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_4399_appkey", "000000");
        String gameName = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_4399_appname", "000000");
        int screenOrientation = ULTool.GetJsonValInt(ULConfig.getConfigJsonObject(), "s_sdk_pay_4399_screenOrientation", 0);

        mOpeCenter = SingleOperateCenter.getInstance();
        OperateCenterConfig config = new OperateCenterConfig.Builder(NorroViaManager.getGameActivity())
                .setDebugEnabled(false)
                .setOrientation(screenOrientation)
                .setSupportExcess(false)
                .setGameKey(gameKey)
                .setGameName(gameName)
                .build(); // 生成配置对象
        // onRechargeFinished reports payCancel whatever state and result are; success and failure
        // are reported only from notifyDeliverGoods.
        SingleOperateCenter.SingleRechargeListener listener = new SingleOperateCenter.SingleRechargeListener() {
            @Override
            public void onRechargeFinished(boolean state, String result) {
                ULLog.e(TAG, "Pay: [" + result + "]");
                payResult(ULModuleBaseSdk.payState.payCancel, mParms, isStopDispatch);
            }

            @Override
            public synchronized boolean notifyDeliverGoods(boolean paySuccessOnServer, RechargeOrder order) {
                if (paySuccessOnServer) {
                    // Server notify the order is paid successfully.

                    payResult(ULModuleBaseSdk.payState.paySuccess, mParms, isStopDispatch);
                    return true;
                }
                ULLog.w(TAG, "单机充值查询到的订单状态不正常，建议不要发放物品");
                payResult(ULModuleBaseSdk.payState.payFailed, mParms, isStopDispatch);
                // Failure also sends eventOpenM4399PayCallBack with a fixed reason, the same event
                // onOpenPay uses for prices under one yuan.
                ULEventDispatcher.getInstance().dispatchEventWith("eventOpenM4399PayCallBack", "no reason");
                return false;
            }
        };
        mOpeCenter.init(NorroViaManager.getGameActivity(), listener);

    }

    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String json) {
        return null;
    }


    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onOpenMoreGame(JsonValue parms) {

    }

    @Override
    public void onOpenPay(final JsonValue parms) {
        // Posting to the main looper makes the recharge UI call run on the main thread whichever
        // thread raised the event.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // A requestPay status is reported before the request is parsed or validated.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "", "", "", "requestPay"));
                mParms = parms.asObject();
                isStopDispatch = ULTool.GetJsonValBoolean(mParms, "isStopDispatch", false);
                // payId must be present as a string in the request.
                String payId = mParms.get("payId").asString();
                // An unknown payId gives a null table entry; price then defaults to "0" and the
                // request is rejected below.
                JsonObject payInfo = ULTool.GetJsonValObject(getPayInfoObj(), payId, null);

                String price = ULTool.GetJsonVal(payInfo, "price", "0");
                mPrice = ULTool.GetJsonVal(payInfo, "price", "0");
                String productName = ULTool.GetJsonVal(payInfo, "proName", "");

                // Price is an integer amount in fen; a non-numeric value makes parseInt throw.
                int price_fen = Integer.parseInt(price);
                // Example: price "99" is rejected with payFailed and the one-yuan message, while
                // "100" goes on to recharge.
                if (price_fen < 100) {
                    payResult(ULModuleBaseSdk.payState.payFailed, mParms, isStopDispatch);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenM4399PayCallBack", "4399只支持1元以上支付");
                    return;
                } else {
                    // Integer division drops the remainder: 1999 fen becomes "19" yuan.
                    String price_yuan = String.valueOf(price_fen / 100);
                    mOpeCenter.recharge(NorroViaManager.getGameActivity(), price_yuan, productName);
                }
            }
        });

    }

    @Override
    public void onPause() {

    }

    /**
     * Each branch sends the same eventULAccountTask layout and differs only in the final status;
     * the amount is mPrice divided by 100 as a float, so "650" is sent as "6.5".
     */
    @Override
    public void onPayResult(ULModuleBaseSdk.payState state) {
        switch (state) {
            case paySuccess:
                // 支付成功
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2),
                        TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "success"));
                break;
            case payFailed:
                // 支付失败
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2),
                        TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "failed"));
                break;
            case payCancel:
                // 支付取消
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2),
                        TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "cancel"));
                break;
            // Any other pay state sends nothing.
            default:
                break;
        }

    }

    @Override
    public void onRestart() {

    }

    /**
     * Adds this module's pay table to channelInfo in place, merging when payInfo already exists
     * and setting it otherwise; it returns null, so callers see the change only through
     * channelInfo.
     */
    @Override
    public JsonObject onResultChannelInfo(JsonObject channelInfo) {

        JsonObject payInfo = ULTool.GetJsonValObject(channelInfo, "payInfo", null);

        if (payInfo != null) {
            payInfo = ULTool.mergeJson(payInfo, getPayInfoObj(), false);
            channelInfo.set("payInfo", payInfo);
        } else if (getPayInfoObj() != null) {
            channelInfo.set("payInfo", getPayInfoObj());
        }

        return null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
