/*
 * Looks up resource ids in the app's own package by name and type through Resources.getIdentifier,
 * which yields 0 when no resource matches.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * 按名字获取资源id
 */
public class CPResourceUtil {
    private static int getIdByName(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdByName(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdByName(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdByName(context, name, "drawable");
    }
}
