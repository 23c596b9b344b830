/*
 * Sends one pay twice through the example game, with ULM4399 and a second pay module, OtherPay,
 * both present. Before the first pay, SingleOperateCenter.deliverNextRechargeForTest is called, so
 * ULM4399 completes that pay and OtherPay is never offered it. The second pay has no such call, so
 * it reaches OtherPay, which reports success. In each round the answers hold exactly one
 * payResult.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.m4399.operate.SingleOperateCenter;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A pay that ULM4399 does not complete is offered to the next pay module before the game hears of it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ULModuleBaseSdkHandOnTest {
    /** A second pay module below ULM4399 that completes whatever it is offered. */
    static class OtherPay extends ULModuleBaseSdk {
        JsonValue offered;

        /**
         * Sets the pay priority 50 below PAY_PRIORITY_CHANNEL. The test relies on this ranking
         * OtherPay after ULM4399.
         */
        @Override public void onInitModule() { ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL - 50); }
        @Override public void onOpenPay(JsonValue data) {
            offered = data;
            // Completes the pay at once with the data it was offered, so the same payId and
            // userData come back in the answer.
            payResult(payState.paySuccess, data.asObject(), false);
        }
        @Override public void onPayResult(payState state) {}
        @Override public sortLoopLevel getSortLevel() { return null; }
        @Override public JsonObject getPayInfoObj() { return null; }
        @Override public void onExitGameResult(exitState state) {}
        @Override public void onExitGame(JsonValue data) {}
        @Override public void onOpenMoreGame(JsonValue data) {}
        @Override public void onDisposeModule() {}
        @Override public String onJsonAPI(String json) { return null; }
        @Override public String onJsonRpcCall(String json) { return null; }
        @Override public JsonObject onResultChannelInfo(JsonObject info) { return null; }
    }

    @Test
    public void anUnpaidPayGoesOnToTheNextPayModuleAndOnlyItsResultReachesTheGame() {
        ULConfig.initConfigInfo(RuntimeEnvironment.getApplication());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        // OtherPay is only constructed and never registered by the test, so the test relies on
        // construction alone to put it among the pay modules.
        OtherPay other = new OtherPay();
        String pay = "{\"cmd\":\"/c/openPay\",\"data\":{\"payId\":\"1\",\"userData\":\"u\"}}";
        String success = "[{\"cmd\":\"/c/payResult\",\"data\":{\"code\":1,\"msg\":\"支付成功\",\"payId\":\"1\",\"userData\":\"u\"}}]";

        // Runs the work queued on the main looper by the start, so that the answers cleared next
        // hold only the results of the pay.
        shadowOf(Looper.getMainLooper()).idle();
        GameActivity.answers.clear();
        SingleOperateCenter.getInstance().deliverNextRechargeForTest();
        game.sendCommand(pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(success, GameActivity.answers.toString());
        // ULM4399 completed this pay itself, so OtherPay was never offered it.
        assertNull(other.offered);

        GameActivity.answers.clear();
        game.sendCommand(pay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(success, GameActivity.answers.toString());
        // With no recharge prepared, the pay reached OtherPay with the command's data object, and
        // the game still got a single success.
        assertEquals("{\"payId\":\"1\",\"userData\":\"u\"}", other.offered.toString());
    }
}
