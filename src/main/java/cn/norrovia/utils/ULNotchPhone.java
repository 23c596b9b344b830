/*
 * Reports the display cutout's safe insets for an activity's window, in the order top, left,
 * bottom, right.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * 刘海屏尺寸
 */
public class ULNotchPhone {
    /**
     * @return 刘海区域的 {top, left, bottom, right}, 没有刘海时都是0
     */
    public static int[] getNotchSize(Activity activity) {
        int[] size = new int[]{0, 0, 0, 0};
        // Cutout insets exist from API 28. Earlier versions, a null activity and a view not yet
        // attached (null root insets) all leave the four zeros.
        if (Build.VERSION.SDK_INT >= 28 && activity != null) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                size[0] = cutout.getSafeInsetTop();
                size[1] = cutout.getSafeInsetLeft();
                size[2] = cutout.getSafeInsetBottom();
                size[3] = cutout.getSafeInsetRight();
            }
        }
        return size;
    }
}
