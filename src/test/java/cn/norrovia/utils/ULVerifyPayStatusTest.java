/*
 * Tests the pay guard by setting cop values directly with ULCop.setCopJsonObject, sending openPay
 * for pay id 1 and reading the code of the single answer. A refused pay gives -1, and a pay that
 * gets past the guard gives 0. Each test starts the SDK again in startTheSdk.
 */
package cn.norrovia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULCop;
import cn.norrovia.example.GameActivity;

import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pay guard's refusals, answered to the game before the pay module is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ULVerifyPayStatusTest {
    private GameActivity game;

    @Before
    public void startTheSdk() {
        ULConfig.initConfigInfo(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.sendCommand("{\"cmd\":\"/c/setVersion\",\"data\":{}}");
        // Idling lets setVersion's main-thread work finish before a test's first pay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPayWithinTheCopCooldownIsRefusedUnlessCopClosesTheCooldown() throws InterruptedException {
        ULCop.setCopJsonObject(JsonObject.readFrom("{\"i_sdk_request_pay_cd\":\"2\"}"));
        // The first pay gets through. The second comes straight after it, inside the 2 s cooldown,
        // and is refused.
        assertEquals("0", payOne());
        assertEquals("-1", payOne());
        // The guard keeps wall-clock time (it is saved across runs), so the cooldown passes in real time.
        Thread.sleep(2100);
        // 2100 ms passes the 2 s cooldown with 100 ms to spare.
        assertEquals("0", payOne());
        // With the cooldown system closed, a pay straight after the last one gets through.
        ULCop.setCopJsonObject(JsonObject.readFrom("{\"i_sdk_request_pay_cd\":\"2\",\"b_sdk_close_pay_cd_system\":\"true\"}"));
        assertEquals("0", payOne());
    }

    @Test
    public void aPayTakingTheDaysTotalPastTheCopLimitInYuanIsRefusedUnlessCopClosesTheLimit() {
        ULCop.setCopJsonObject(JsonObject.readFrom("{\"i_sdk_pay_by_day_limit\":\"12\"}"));
        // At 600 fen per pay, two pays total 12 yuan, which is within the limit. A third would
        // make 18 yuan, past 12, and is refused.
        assertEquals("0", payOne());
        assertEquals("0", payOne());
        assertEquals("-1", payOne());
        ULCop.setCopJsonObject(JsonObject.readFrom("{\"i_sdk_pay_by_day_limit\":\"12\",\"b_sdk_close_pay_limit\":\"true\"}"));
        assertEquals("0", payOne());
    }

    /** Asks to pay for pay id "1" (600 fen) and gives the code of the one answer. */
    private String payOne() {
        GameActivity.answers.clear();
        game.sendCommand("{\"cmd\":\"/c/openPay\",\"data\":{\"payId\":\"1\",\"userData\":\"u\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer is required, so a refusal never arrives together with a result from
        // the pay module.
        assertEquals(1, GameActivity.answers.size());
        JsonObject answer = JsonObject.readFrom(GameActivity.answers.get(0));
        assertEquals("/c/payResult", answer.get("cmd").asString());
        JsonObject data = answer.get("data").asObject();
        assertEquals("1", data.get("payId").asString());
        assertEquals("u", data.get("userData").asString());
        // toString on the JSON number gives its text, for example "0" or "-1".
        return data.get("code").toString();
    }
}
