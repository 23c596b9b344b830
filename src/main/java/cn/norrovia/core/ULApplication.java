/*
 * Acts as the app's Application: it loads one listener class per configured module and forwards
 * each lifecycle event to those listeners in list order. On attach it installs MultiDex and keeps
 * the first instance in a static field. In the main process only, it then sets up networking,
 * config and cop info. Last, it builds the listener list that onCreate, onConfigurationChanged and
 * onLowMemory later walk. That list is filled once, in attachBaseContext, so the later callbacks
 * reach exactly the modules whose classes loaded there.
 */
package cn.norrovia.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import cn.norrovia.core.myinterface.ULIApplication;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK全局入口，代理Application的全局操作
 */
public class ULApplication extends Application {
    private static final String TAG = "ULApplication";
    /**
     * Filled only by initFakeApplication, in the order of the configured module list; classes that
     * fail to load leave no entry.
     */
    private List<ULIApplication> listenerArrayList = new ArrayList<ULIApplication>();
    /**
     * Static so other code can reach the application through getMApplication; setApplication
     * writes it only while it is still null.
     */
    private static Application mApplication = null;

    /**
     * 由进程pid获取进程名
     */
    public static String getAppNameByPID(Context context, int pid) {
        // Scans the running processes for the matching pid and returns its name, or an empty
        // string when none matches, which isAppMainProcess treats as unknown.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public static Application getMApplication() {
        return ULApplication.mApplication;
    }

    /**
     * 检查当前应用进程是不是主进程
     */
    public static boolean isAppMainProcess(Context context) {
        // Defaults to true, so an unknown process name or any exception counts as the main
        // process. Example: a process named with the package name plus ":push" does not equal the
        // package name and yields false.
        boolean ret = true;
        try {
            int pid = android.os.Process.myPid();
            String processInfo = getAppNameByPID(context, pid);
            if (!TextUtils.isEmpty(processInfo)) {
                ret = ULTool.getPackageName(context).equalsIgnoreCase(processInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 用以让框架获取sdk的application对象,只允许第一次初始化的时候初始化对象
     */
    private void setApplication() {
        if (ULApplication.mApplication == null) {
            ULApplication.mApplication = this;
        }
    }

    /**
     * 此处可实现主进程的业务初始化
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ULLog.i(TAG, "attachBaseContext");
        // Installed before the rest of the setup, so classes used below can come from secondary
        // dex files.
        MultiDex.install(base);
        setApplication();
        // Config is read only in the main process, so in other processes initFakeApplication works
        // from whatever ULConfig holds without this read.
        if (ULApplication.isAppMainProcess(getMApplication())) {
            ULOkgoUtils.OkgoInit(getMApplication());
            ULConfig.initConfigInfo(base);
            ULCop.initCopInfo(base);
        }
        // Listeners must exist before the loop below so that each one receives
        // onFakeAttachBaseContext with the same base context.
        initFakeApplication();
        for (ULIApplication listener : listenerArrayList) {
            listener.onFakeAttachBaseContext(base);
        }
    }

    /**
     * 初始化Application对应的模块
     */
    void initFakeApplication() {
        String[] moduleList = ULConfig.getModuleList();
        for (String it : moduleList) {
            String fakeApplicationName = ULConfig.MODULE_APPLICATION_CLASS_PACKAGE
                    + ULConfig.MODULE_APPLICATION_NAME_PREFIX + it;
            ULIApplication listener = null;
            try {
                // Each module resolves to a class named package + "Application" + module name, for
                // example "cn.norrovia.module.application.ApplicationULCdk". A missing or
                // non-instantiable class is skipped without any message.
                Class<?> classApplication = Class.forName(fakeApplicationName);
                if (classApplication != null) {
                    listener = (ULIApplication) classApplication.newInstance();
                    listenerArrayList.add(listener);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ULIApplication listener : listenerArrayList) {
            listener.onFakeConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (ULIApplication listener : listenerArrayList) {
            listener.onFakeCreate();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (ULIApplication listener : listenerArrayList) {
            listener.onFakeLowMemory();
        }
    }
}
