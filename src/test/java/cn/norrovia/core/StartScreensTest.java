/*
 * Tests ULPermissionActivity, ULLogoActivity and ULSplashActivity one at a time without starting
 * the SDK. The config is read fresh before each test, and the permission switch picks a mode: "0"
 * asks once and goes on, "1" shows a dialog after a refusal. refuse() takes the pending permission
 * request and feeds back a result that denies every name, as the system would. Each test then
 * checks the next activity started, the dialog or the toast. The last tests check the splash's ad
 * setup count across a recreate and the logo's 3.3 s fade.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.RankAdv;
import cn.norrovia.utils.CPResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The permission, logo and splash screens on their own: each test answers the permission prompt as
 * the system would and looks at what the screen asks for next (the SDK itself is not started).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch or by a test; replaced when a test recreates the screen.
     */
    private ULPermissionActivity permission;

    @Before
    public void readConfig() {
        // Reloading before each test discards the edits a previous test made to the config JSON.
        ULConfig.initConfigInfo(app);
    }

    private void launch(String permissionSwitch) {
        // "0" is the old mode and "1" the new dialog mode, as the test names show.
        ULConfig.getConfigJsonObject().set("s_sdk_common_permission_switch", permissionSwitch);
        permission = Robolectric.buildActivity(ULPermissionActivity.class).setup().get();
    }

    /** Refuses the pending permission prompt; the system answers through the activity result. */
    private void refuse() {
        // The next started intent must be the permission request; the reply denies every name it
        // asked for, and idling runs whatever the screen posts in response.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(permission).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes the intent from the queue; returns null when nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user grants the permissions on the settings page and comes back: the logo screen opens. */
    private void grantInSettingsAndComeBack(Intent settings) {
        // Grants both storage permissions, then returns from settings with RESULT_CANCELED and no
        // data; the screen must re-check and open the logo.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(permission).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(ULLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private TextView dialogView(String name) {
        // Looks up the latest dialog and fails unless it is showing; views are found by resource
        // name through CPResourceUtil.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the permission dialog shows", dialog != null && dialog.isShowing());
        return (TextView) dialog.getWindow().findViewById(CPResourceUtil.getId(app, name));
    }

    @Test
    public void oldModeAsksForTheManifestsPermissionsLessTheAvoidListAndGoesOnAfterARefusal() throws Exception {
        // The manifest declares READ_PHONE_STATE, yet the request must hold only the two storage
        // permissions, in this order.
        String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.READ_PHONE_STATE));
        launch("0");
        // peek leaves the intent queued so that refuse() can still take it.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(app).peekNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        refuse();
        // In the old mode a refusal shows this toast, starts the logo screen and finishes the
        // permission screen.
        assertEquals("为提升游戏体验,请重新设置权限", ShadowToast.getTextOfLatestToast());
        assertEquals(ULLogoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(permission.isFinishing());
    }

    @Test
    public void newModeDialogAsksAgainWhileAPermissionMayStillBePromptedAndItsCancelFinishes() {
        // A rationale for WRITE_EXTERNAL_STORAGE means that refusal is not permanent, so the
        // dialog offers to ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch("1");
        refuse();
        TextView positive = dialogView("ul_permission_dialog_positive");
        assertEquals("继续", positive.getText().toString());
        assertTrue(dialogView("ul_permission_dialog_body").getText().toString().contains("存储空间"));
        positive.performClick();
        // The positive button requested again; after this second refusal the negative button
        // finishes the screen without starting anything.
        refuse(); // asked again
        dialogView("ul_permission_dialog_negative").performClick();
        assertTrue(permission.isFinishing());
        assertNull("neither the logo nor settings", nextStarted());
    }

    @Test
    public void newModeDialogOpensSettingsWhenEveryRefusalIsPermanentAndGoesOnOnceTheyAreGranted() {
        // No rationale is set here, so every refusal counts as permanent and the positive button
        // opens settings.
        launch("1");
        refuse();
        TextView positive = dialogView("ul_permission_dialog_positive");
        assertEquals("设置", positive.getText().toString());
        positive.performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The screen stays open, waiting for the user to return from settings.
        assertFalse(permission.isFinishing());
        grantInSettingsAndComeBack(settings);
    }

    @Test
    public void aRecreatedScreenStillGoesOnWhenTheUserComesBackFromSettings() {
        ULConfig.getConfigJsonObject().set("s_sdk_common_permission_switch", "1");
        ActivityController<ULPermissionActivity> screen = Robolectric.buildActivity(ULPermissionActivity.class).setup();
        permission = screen.get();
        refuse();
        // The recreated instance asks again on its own, so a second refusal brings the dialog
        // back.
        permission = screen.recreate().get(); // turned while its dialog shows: made again, it asks again
        refuse();
        dialogView("ul_permission_dialog_positive").performClick();
        // The result from settings must reach the recreated screen and still open the logo.
        grantInSettingsAndComeBack(nextStarted());
    }

    @Test
    public void aSplashMadeAgainDoesNotSetTheAdsUpAgain() {
        ULConfig.getConfigJsonObject().set("s_sdk_adv_show_video_list", "RankAdv$A");
        // With cop already present, the splash sets the ads up while it starts.
        ULCop.getCopBeforeSplash = true; // cop came before the splash
        ActivityController<ULSplashActivity> splash = Robolectric.buildActivity(ULSplashActivity.class).setup();
        assertEquals(1, RankAdv.setUps);
        // Recreating the splash must not run the setup again.
        splash.recreate();
        assertEquals(1, RankAdv.setUps);
        // a later call to set the ads up, as a cop answer sends, sets them up once
        ULEventDispatcher.getInstance().dispatchEventWith("eventCallInitAdvTask", null);
        assertEquals(2, RankAdv.setUps);
    }

    @Test
    public void theLogoFadesInForItsTimeBeforeTheSplashOpens() {
        long start = SystemClock.uptimeMillis();
        // The logo image must load from assets when it is present.
        ULLogoActivity logo = Robolectric.buildActivity(ULLogoActivity.class).setup().get();
        assertNotNull(((ImageView) logo.findViewById(CPResourceUtil.getId(logo, "logo"))).getDrawable());
        // Idling runs the delayed steps of the fade, which advances uptime to its end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ULSplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue("the fade took its 3.3 s", SystemClock.uptimeMillis() - start >= 3300);
    }
}
