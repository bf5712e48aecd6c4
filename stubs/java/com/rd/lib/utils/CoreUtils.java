// Stand-in for the maker's utility library (com.rd.lib.utils), which no registry serves:
// only the members this project calls.
package com.rd.lib.utils;

import android.os.Build;

public class CoreUtils {
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
