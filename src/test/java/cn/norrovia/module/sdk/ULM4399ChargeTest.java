package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.norrovia.core.ULConfig;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the 4399 center cannot charge (under one yuan, no price) fails, unless the game asked for no report. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ULM4399ChargeTest {
    /**
     * Set inside the test before pay is called; pay needs it.
     */
    private GameActivity game;

    @Test
    public void underOneYuanOrAnUnknownPayIdFailsAndIsStopDispatchSkipsTheReport() {
        ULConfig.initConfigInfo(RuntimeEnvironment.getApplication());
        JsonObject payInfo = ULConfig.getConfigJsonObject().get("s_sdk_common_base_pay_info").asObject();
        // Prices are strings in fen, so 99 is just under one yuan and 100 is exactly one.
        payInfo.add("99fen", JsonObject.readFrom("{\"price\":\"99\",\"proName\":\"a\"}"));
        payInfo.add("100fen", JsonObject.readFrom("{\"price\":\"100\",\"proName\":\"b\"}"));
        // an empty 4399 pay info leaves every read to the base pay info
        ULConfig.getConfigJsonObject().add("s_sdk_pay_m4399_pay_info", new JsonObject());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");

        assertEquals("{\"code\":-1,\"msg\":\"支付失败\",\"payId\":\"99fen\",\"userData\":\"u\"}", pay("99fen", false));
        assertEquals("{\"code\":-1,\"msg\":\"支付失败\",\"payId\":\"unknown\",\"userData\":\"u\"}", pay("unknown", false));
        assertEquals("{\"code\":0,\"msg\":\"支付取消\",\"payId\":\"100fen\",\"userData\":\"u\"}", pay("100fen", false));
        // Neither the refused 99 nor the cancelled 100 produces a payResult when the dispatch is
        // stopped, so payResult gives null.
        assertEquals(null, pay("99fen", true));
        assertEquals(null, pay("100fen", true));
    }

    private String pay(String payId, boolean isStopDispatch) {
        // Idling first runs any main-thread work left from earlier calls, so its answers are
        // cleared and not counted.
        shadowOf(Looper.getMainLooper()).idle();
        GameActivity.answers.clear();
        game.sendCommand("{\"cmd\":\"/c/openPay\",\"data\":{\"payId\":\"" + payId + "\",\"userData\":\"u\",\"isStopDispatch\":" + isStopDispatch + "}}");
        shadowOf(Looper.getMainLooper()).idle();
        return ULM4399PayTest.payResult();
    }
}
