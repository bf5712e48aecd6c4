// Stand-in for the maker's utility library (com.rd.lib.utils), which no registry serves:
// only the members this project calls.
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
