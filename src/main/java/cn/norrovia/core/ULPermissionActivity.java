/*
 * Gates app start-up on runtime permissions and hands off to cn.norrovia.core.ULLogoActivity once
 * they are settled. onCreate builds the category map and the dangerous-permission list, minus any
 * that the channel's asset JSON names to avoid, and keeps only those the manifest requests. On API
 * 23 or later it then asks for the ones not yet granted. onRequestPermissionsResult either
 * re-prompts through a dialog or moves on, depending on the s_sdk_common_permission_switch config
 * value. A return from the app settings screen re-runs the same check through onActivityResult,
 * and mSavedInstanceState makes that callback do nothing right after the system has recreated the
 * activity.
 */
package cn.norrovia.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULFile;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK权限申请Activity
 **/
public class ULPermissionActivity extends Activity {

    private static final String TAG = "ULPermissionActivity";
    /**
     * Set to this activity in onCreate before any other method reads it, so dialogs, permission
     * calls and finish() all act on this instance.
     */
    private Activity mActivity;
    /**
     * Passed to startActivityForResult for the settings screen; onActivityResult re-checks
     * permissions only when it gets this code back.
     */
    private static final int SETTING_ACTIVITY_REQUEST_CODE = 1002;
    /**
     * Shared by the first request and the dialog's re-request; onRequestPermissionsResult never
     * checks the code, so any result is handled the same way.
     */
    private static int PERMISSIONS_REQUEST_CODE = 1001; // 标记动态申请权限标记
    /*======================================弹窗文案=======================================*/
    // 动态申请权限后拒绝解决方案弹窗标题
    private static final String DIALOG_POSITIVE_BUTTON_SETTING = "设置"; // 设置按钮文案
    /**
     * showPermissionDialog compares the button label with DIALOG_POSITIVE_BUTTON_SETTING to pick
     * the click action, so the two labels must stay different.
     */
    private static final String DIALOG_POSITIVE_BUTTON_GO = "继续"; // 继续按钮文案
    /**
     * The first header is used when every denied permission is permanently denied and the dialog
     * offers settings; the second is used when the dialog offers a re-request.
     */
    private static final String COMMON_BODY_AFTER_SETTING = "由于没有获得以下权限,游戏不能正常运行,请在设置中给予我们权限:"; //转向设置界面，内容部分前置描述
    private static final String COMMON_BODY_BEFORE_SETTING = "游戏需要下列权限才能运行:"; //再次申请权限，内容部分前置描述
    /*=====================================================================================*/
    // 对检测权限失败后的弹窗
    private AlertDialog alertDialog = null;
    /**
     * Maps a category display name to the permissions it covers; filled in initData and used only
     * to turn denied permissions into the category lines of the dialog body. A permission found in
     * no array adds no line.
     */
    private HashMap<String, String[]> permissionsDisMap = new HashMap<String, String[]>();
    /**
     * Only the exact string "1" selects the dialog-based result handling; any other value,
     * including the default "0", takes the toast-and-continue path.
     */
    private String isUseNewVersionPermission = "0";
    /**
     * Non-null only between an onCreate that received saved state and the next onResume.
     */
    private Bundle mSavedInstanceState = null;

    /**
     * Master list of runtime permissions this activity may ask for; initData copies it, minus
     * channel-avoided entries, and only copies that the manifest also declares are ever requested.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS
    };

    // 去除渠道规避权限后的危险权限列表
    private ArrayList<String> dangerousPermissionsAfterAvoid = new ArrayList<String>();

    /**
     * Requests only those entries of the list that are not yet granted; if all are already
     * granted, it starts the logo activity instead. Called with the manifest-filtered list from
     * onCreate and again after a return from settings.
     */
    private void checkPermissions(ArrayList<String> permission) {
        ArrayList<String> deniedBeforeRequestPermissionList = new ArrayList<String>();
        for (String per : permission) {
            if (ContextCompat.checkSelfPermission(mActivity, per) != PackageManager.PERMISSION_GRANTED) {
                deniedBeforeRequestPermissionList.add(per);
            }
        }

        if (deniedBeforeRequestPermissionList.size() == 0) { // 如果需要权限都被授予了
            ULLog.i(TAG, "checkPermissions:没有未被允许的权限");
            startLogoActivity(mActivity);
        } else {
            String[] permissions = new String[deniedBeforeRequestPermissionList.size()];
            deniedBeforeRequestPermissionList.toArray(permissions);
            ULLog.i(TAG, "deniedBeforeRequestPermissionList:" + deniedBeforeRequestPermissionList.size());
            // The outcome arrives later in onRequestPermissionsResult; nothing here waits for it.
            ActivityCompat.requestPermissions(mActivity, permissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    /*******************************************************
     * 启动应用的设置
     *******************************************************/
    private void gotoAppDetailIntent(Activity activity) {
        // Opens this app's details page in system settings; the result returns to onActivityResult
        // with SETTING_ACTIVITY_REQUEST_CODE, where permissions are checked again.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, SETTING_ACTIVITY_REQUEST_CODE);
    }

    /**
     * 检测是否有权限已经被授权
     */
    private static boolean hasAllPermission(int[] grantResults) {
        // Returns true as soon as any single result is granted, so for granted plus denied it
        // returns true; it returns false only when none is granted or the array is empty.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before getCurrentPermissions and showPermissionDialog, which read the two
     * collections it fills.
     */
    private void initData() {
        permissionsDisMap.put("相机", new String[]{Manifest.permission.CAMERA});
        permissionsDisMap.put("联系人", new String[]{Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS});
        permissionsDisMap.put("电话", new String[]{Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.USE_SIP,
                Manifest.permission.PROCESS_OUTGOING_CALLS});
        permissionsDisMap.put("语音邮件", new String[]{"com.android.voicemail.permission.ADD_VOICEMAIL"});
        permissionsDisMap.put("日历", new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR});
        permissionsDisMap.put("传感器", new String[]{Manifest.permission.BODY_SENSORS});
        permissionsDisMap.put("位置信息", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        permissionsDisMap.put("存储空间", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsDisMap.put("麦克风", new String[]{Manifest.permission.RECORD_AUDIO});
        permissionsDisMap.put("短信", new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.RECEIVE_MMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS});

        // Each permission ends up in the list once, so the single remove call below takes it out
        // completely.
        for (int i = 0; i < DANGEROUS_PERMISSIONS.length; i++) {
            if (!dangerousPermissionsAfterAvoid.contains(DANGEROUS_PERMISSIONS[i])) //避免重复
                dangerousPermissionsAfterAvoid.add(DANGEROUS_PERMISSIONS[i]);
        }

        // The channel name picks the asset file; for example, channel_name "abc" reads abc.json.
        String channelName = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "channel_name", "default");
        JsonObject channelJson = ULFile.getAssetsFileJsonObject(this, channelName + ".json");
        String avoidPermissions = ULTool.GetJsonVal(channelJson,
                "s_sdk_channel_avoid_permissions", "");

        if (!avoidPermissions.isEmpty()) {
            // The avoid list is pipe-separated, so
            // "android.permission.CAMERA|android.permission.SEND_SMS" removes both, and names not
            // in the list are ignored. The escape is needed because split takes a regular
            // expression, and a bare | would split between every character.
            String[] avoidArray = avoidPermissions.split("\\|");
            for (int i = 0; i < avoidArray.length; i++) {
                if (dangerousPermissionsAfterAvoid.contains(avoidArray[i]))
                    dangerousPermissionsAfterAvoid.remove(avoidArray[i]);
            }
        }
    }

    /**
     * 生成对话框
     */
    private void showPermissionDialog(final ArrayList<String> requestPermissionList, final String positiveBtnStr, String title) {
        // The body is the header line followed by one line per category, in the order the
        // categories are first met while walking the request list.
        StringBuilder body = new StringBuilder();
        body.append(title + "\n");
        ArrayList<String> categoryList = new ArrayList<String>();
        for (String per : requestPermissionList) {
            // Each permission sits in only one category array, so the first match is the only
            // match whatever order the HashMap iterates in, and break ends the search.
            for (Map.Entry<String, String[]> entry : permissionsDisMap.entrySet()) {
                String[] permissions = entry.getValue();
                if (Arrays.asList(permissions).contains(per)) {
                    if (!categoryList.contains(entry.getKey())) {
                        categoryList.add(entry.getKey());
                    }
                    break;
                }
            }
        }
        if (categoryList.isEmpty() == false) {
            for (String category : categoryList) {
                body.append(category + "\n");
            }
        }

        String bodyStr = body.toString();
        // Only one dialog is kept; an earlier one is dismissed first so it does not stay on screen
        // under the new one.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        alertDialog = new AlertDialog.Builder(mActivity).create();
        // Not cancelable, so the back key and outside taps cannot close it and the user must press
        // one of the two buttons.
        alertDialog.setCancelable(false);

        // The dialog is shown first, and its window content is then replaced by the
        // ul_permission_dialog_layout layout, whose body and button views are found by resource
        // name through CPResourceUtil.
        alertDialog.show();
        final Window window = alertDialog.getWindow();
        window.setContentView(CPResourceUtil.getLayoutId(mActivity, "ul_permission_dialog_layout"));
        TextView contentTextView = (TextView) window.findViewById(CPResourceUtil.getId(mActivity, "ul_permission_dialog_body"));
        contentTextView.setText(bodyStr);
        TextView positiveButton = (TextView) window.findViewById(CPResourceUtil.getId(mActivity, "ul_permission_dialog_positive"));
        positiveButton.setText(positiveBtnStr);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                alertDialog = null;
                // The settings label opens app details; any other label asks again for the same
                // denied list, whose result comes back to onRequestPermissionsResult and can show
                // this dialog again.
                if (DIALOG_POSITIVE_BUTTON_SETTING.equals(positiveBtnStr)) {
                    gotoAppDetailIntent(mActivity);
                } else {
                    String[] permissions = new String[requestPermissionList.size()];
                    requestPermissionList.toArray(permissions);
                    ActivityCompat.requestPermissions(mActivity, permissions, PERMISSIONS_REQUEST_CODE);
                }
            }
        });
        TextView negativeButton = (TextView) window.findViewById(CPResourceUtil.getId(mActivity, "ul_permission_dialog_negative"));
        negativeButton.setText("取消");
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                alertDialog = null;
                // Cancel ends this activity without starting the logo activity.
                mActivity.finish();
            }
        });
        return;
    }

    /**
     * Looks up the logo activity by name at run time, so if that class is absent this activity
     * just finishes. Both paths finish this activity so it does not stay on the back stack.
     */
    private void startLogoActivity(Activity activity) {
        Class<?> logoActivity;
        try {
            logoActivity = Class.forName("cn.norrovia.core.ULLogoActivity");
        } catch (ClassNotFoundException e) {
            ULLog.e(TAG, "startLogoActivity:未找到logoActivity");
            activity.finish();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(activity, logoActivity);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * 获取当前APP的权限列表
     */
    public ArrayList<String> getCurrentPermissions() {
        // Returns the avoid-filtered dangerous permissions that the manifest also declares, in the
        // order of dangerousPermissionsAfterAvoid; for example, a manifest with CAMERA and
        // INTERNET yields just CAMERA. Grant state is not considered here; checkPermissions
        // filters on that.
        ArrayList<String> currentPermission = new ArrayList<String>();
        PackageManager packageManager = this.getPackageManager();
        String[] manifestPermissionsArray;
        PackageInfo pkgInfo;
        String packageName;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            packageName = appInfo.packageName;
            pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none, so the empty array
            // keeps the loop below valid.
            manifestPermissionsArray = pkgInfo.requestedPermissions == null ? new String[0] : pkgInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            ULLog.e(TAG, "getCurrentPermissions:获取manifest申明权限异常");
            // On lookup failure the empty list is returned, and callers treat that as nothing to
            // ask for and go straight to the logo activity.
            return currentPermission;
        }

        for (int j = 0; j < dangerousPermissionsAfterAvoid.size(); j++) {
            for (int k = 0; k < manifestPermissionsArray.length; k++) {
                if (dangerousPermissionsAfterAvoid.get(j).equals(manifestPermissionsArray[k])) {
                    currentPermission.add(manifestPermissionsArray[k]);
                    // break keeps one entry per permission even if the manifest lists it twice.
                    break;
                }
            }
        }
        return currentPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ULLog.i(TAG, "onActivityResult:requestCode = " + requestCode + "; resultCode = " + resultCode + "; data = " + (data == null ? "null" : data.toString()));
        // A non-null saved state means the activity was just recreated by the system and onCreate
        // has checked the permissions again, so this result is ignored. onResume clears it.
        if (mSavedInstanceState != null) {
            ULLog.e(TAG, "权限修改导致系统重启应用！");
            return;
        }

        // Any dialog left from before the trip to settings is dropped before the check runs again.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // Results with any other request code are ignored.
        if (requestCode == SETTING_ACTIVITY_REQUEST_CODE) {// 来自于SETTING的回传 对SETTING_ACTIVITY做检测
            ArrayList<String> needRequestPermission = getCurrentPermissions();
            if (needRequestPermission.isEmpty()) {
                startLogoActivity(mActivity);
            } else {
                checkPermissions(needRequestPermission);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ULLog.i(TAG, "onCreate :" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
        mSavedInstanceState = savedInstanceState;

        mActivity = this;
        // Read once here; onRequestPermissionsResult uses it to pick the result handling.
        isUseNewVersionPermission = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_common_permission_switch", "0");

        initData();
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= 23) { // 新版本检测
            ArrayList<String> needRequestPermission = getCurrentPermissions();// 获取需要检测的权限
            if (needRequestPermission.isEmpty()) {// 如果需要的权限列表为空
                startLogoActivity(mActivity);
            } else {
                checkPermissions(needRequestPermission);// 检测权限
            }
        } else {// 低于23的设备直接启动Logo界面
            startLogoActivity(mActivity);
        }

        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        ULLog.i(TAG, "requestCode = " + requestCode + "; permissions:" + permissions.length + "; grantResults:" + grantResults.length);
        if ("1".equals(isUseNewVersionPermission)) { // 新版本权限判断
            ArrayList<String> deniedAfterRequestPermissionList = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is read in step with permissions; if both arrays are empty, no
                // denials are found and the logo activity starts.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) { // 如果权限被拒绝
                    deniedAfterRequestPermissionList.add(permissions[i]);
                }
            }
            if (deniedAfterRequestPermissionList.size() == 0) {
                ULLog.i(TAG, "动态申请后所有权限都被给予");
                startLogoActivity(mActivity);
            } else { // 有权限没有被授权
                ArrayList<String> deniedPermanentlyList = new ArrayList<String>();
                for (String per : deniedAfterRequestPermissionList) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, per)) { // 如果该权限被永久拒绝
                        deniedPermanentlyList.add(per);
                    }
                }

                // Settings are offered only when every denied permission is in that state. For
                // example, camera permanently denied but storage only denied gives the continue
                // dialog, which re-requests both.
                if (deniedPermanentlyList.size() == deniedAfterRequestPermissionList.size()) { // 如果未被授权的列表和不再弹出提示的列表长度相等
                    showPermissionDialog(deniedAfterRequestPermissionList, DIALOG_POSITIVE_BUTTON_SETTING, COMMON_BODY_AFTER_SETTING);
                } else {
                    showPermissionDialog(deniedAfterRequestPermissionList, DIALOG_POSITIVE_BUTTON_GO, COMMON_BODY_BEFORE_SETTING);
                }
            }
        } else {// 老版本权限判断
            // In this mode a toast appears only when no permission was granted, and the logo
            // activity starts either way.
            if (hasAllPermission(grantResults)) {
                ULLog.i(TAG, "权限获取成功");
            } else {
                ULTool.showToast(this, "", "为提升游戏体验,请重新设置权限");
            }

            // 启动Logo界面
            startLogoActivity(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system delivers onActivityResult before onResume, so clearing the flag here lets
        // later results be handled.
        mSavedInstanceState = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
