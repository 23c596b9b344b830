package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.m4399.operate.SingleOperateCenter;
import cn.norrovia.example.AndroidHost;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULM4399PayTest {
    @Test
    public void openPayAsksThe4399CenterAndAnswersUnpaidAsCancelAndDeliveredAsSuccess() {
        AndroidHost host = new AndroidHost();
        host.launch();
        GameActivity game = host.untilGame();
        assertNotNull(game);
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        String pay = "{\"cmd\":\"/c/openPay\",\"data\":{\"payId\":\"1\",\"userData\":\"u1\"}}";

        GameActivity.answers.clear();
        game.sendCommand(pay);
        // Stepping lets the center's posted answer run on the main thread.
        host.step(100);
        assertEquals("{\"code\":0,\"msg\":\"支付取消\",\"payId\":\"1\",\"userData\":\"u1\"}", payResult());

        GameActivity.answers.clear();
        // The flag is consumed by the next recharge only, so later pays are unpaid again.
        SingleOperateCenter.getInstance().deliverNextRechargeForTest();
        game.sendCommand(pay);
        host.step(100);
        assertEquals("{\"code\":1,\"msg\":\"支付成功\",\"payId\":\"1\",\"userData\":\"u1\"}", payResult());
    }

    /** The data of the only "/c/payResult" answer since the list was cleared. */
    static String payResult() {
        String found = null;
        for (String answer : GameActivity.answers) {
            JsonObject obj = JsonObject.readFrom(answer);
            if ("/c/payResult".equals(obj.get("cmd").asString())) {
                // A second payResult since the clear fails the test.
                assertEquals("one pay answer", null, found);
                found = obj.get("data").toString();
            }
        }
        // null when no payResult arrived.
        return found;
    }
}
