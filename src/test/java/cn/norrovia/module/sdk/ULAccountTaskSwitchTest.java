/*
 * Sets b_sdk_open_account_system to "false" and checks that ULAccountTask is still registered with
 * the manager but that no service is started. The config must be read before it is overridden, and
 * the override must come before NorroViaManager.init.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ULAccountTaskSwitchTest {
    @Test
    public void theAccountSystemSwitchedOffInTheConfigStartsNoService() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ULConfig.initConfigInfo(game);
        ULConfig.getConfigJsonObject().set("b_sdk_open_account_system", "false");
        NorroViaManager.init(game, data -> { });
        assertTrue(NorroViaManager.moduleObjectMap.get("ULAccountTask") instanceof ULAccountTask);
        // getNextStartedService gives null when the application has started no service.
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
    }
}
