/*
 * Checks made before a payment. A request is refused if it comes within the cop pay cooldown of
 * the last accepted payment, or if it would push today's running total past the cop daily limit. A
 * request that passes stores its time, its day and the new total in the ul_pay_status preferences.
 * A refusal is sent back to the game as /c/payResult with code -1 through
 * NorroViaManager.JsonRpcCall.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseSdk;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 支付限制: 支付冷却时间与每日支付限额(元), 由cop配置
 */
public class ULVerifyPayStatus {
    private static final String TAG = "ULVerifyPayStatus";

    /**
     * @return 可以支付时返回true; 被拒绝时向游戏返回支付失败并返回false
     */
    public static boolean VerifyStatus(JsonValue payData) {
        // payData must be a JSON object; asObject throws otherwise.
        JsonObject payObj = payData.asObject();
        SharedPreferences sp = NorroViaManager.getGameActivity().getSharedPreferences("ul_pay_status", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        int payCd = ULCop.getCopInt(ULCop.REQUEST_PAY_CD, 0);
        // The cooldown is in seconds, since it is multiplied by 1000 and compared with
        // milliseconds. With a cooldown of 30 and a last payment 10 s ago, 10000 < 30000 and the
        // request is refused. A cooldown of 0 never refuses while the clock moves forward.
        if (!ULCop.getCopBoolean(ULCop.CLOSE_PAY_CD_SYSTEM, false) && now - sp.getLong("lastPayTime", 0) < payCd * 1000L) {
            return refuse(payObj, "支付请求过于频繁");
        }

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
        // The total restarts at 0 whenever the stored payDay is not today's date text.
        int daySum = today.equals(sp.getString("payDay", "")) ? sp.getInt("paySum", 0) : 0;
        // An unknown payId finds no object, so price becomes 0 and only the cooldown can refuse
        // the request.
        JsonObject payInfo = ULTool.GetJsonValObject(ULModuleBaseSdk.getBasePayInfo(), ULTool.GetJsonVal(payObj, "payId", ""), null);
        int price = ULTool.GetJsonValInt(payInfo, "price", 0);
        int dayLimit = ULCop.getCopInt(ULCop.PAY_BY_DAY_LIMIT, -1);
        // The limit is multiplied by 100, so prices are in hundredths of the limit unit. With
        // limit 10, daySum 900 and price 200, 1100 > 1000 and the request is refused. The default
        // of -1 turns the check off.
        if (!ULCop.getCopBoolean(ULCop.CLOSE_PAY_LIMIT, false) && dayLimit >= 0 && daySum + price > dayLimit * 100) {
            return refuse(payObj, "超过每日支付限额");
        }

        // Only an accepted request updates the stored time and total; apply writes in the
        // background.
        sp.edit().putLong("lastPayTime", now).putString("payDay", today).putInt("paySum", daySum + price).apply();
        return true;
    }

    private static boolean refuse(JsonObject payObj, String msg) {
        ULLog.e(TAG, "VerifyStatus: " + msg);
        JsonObject obj = new JsonObject();
        obj.add("code", -1);
        obj.add("msg", msg);
        obj.add("payId", ULTool.GetJsonVal(payObj, "payId", ""));
        obj.add("userData", ULTool.GetJsonVal(payObj, "userData", ""));
        NorroViaManager.JsonRpcCall("/c/payResult", obj);
        return false;
    }
}
