/*
 * Supplies a native ad item for an activity and key and reports through the given callback.
 */
package cn.norrovia.core.myinterface;

import android.app.Activity;

/**
 * 原生广告对象提供者接口
 */
public interface ULINativeAdvItemProvider {
    ULINativeAdvItem getItem(Activity activity, String key, ULINativeAdvItemCallback callback);
}
