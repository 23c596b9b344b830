/*
 * Gives a patched-in game one shared object whose methods pass its activity, listener and
 * lifecycle calls straight to NorroViaManager. It also has a static helper that calls a public
 * method by class and method name.
 */
package cn.norrovia.reflecter;

import android.app.Activity;

import cn.norrovia.core.NorroViaManager;

/**
 * 补丁方式接入的游戏通过此类启动并驱动SDK
 */
public class NorroViaReflecter {
    private static NorroViaReflecter instance;

    public static synchronized NorroViaReflecter getInstance() {
        if (instance == null) {
            instance = new NorroViaReflecter();
        }
        return instance;
    }

    public void onCreate(Activity activity, NorroViaListener listener) {
        NorroViaManager.init(activity, listener);
    }

    public void onStart() {
        NorroViaManager.onStart();
    }

    public void onResume() {
        NorroViaManager.onResume();
    }

    public void onPause() {
        NorroViaManager.onPause();
    }

    public void onStop() {
        NorroViaManager.onStop();
    }

    public void onRestart() {
        NorroViaManager.onRestart();
    }

    public void onDestroy() {
        NorroViaManager.onDestroy();
    }

    /**
     * 通过反射调用方法, 类或方法不存在时抛出异常
     */
    public static Object invokeMethod(String className, String methodName, Object target, Class<?>[] paramTypes, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        // getMethod finds only public methods, inherited ones included; target is null for a
        // static method. Lookup failures propagate, and an exception thrown by the called method
        // arrives wrapped in InvocationTargetException.
        return clazz.getMethod(methodName, paramTypes).invoke(target, args);
    }
}
