/*
 * Writes info-level messages under RecorderManager.TAG, and drops them whenever RecorderManager
 * reports that the app is not debuggable.
 */
package com.rd.recorder.util;

import android.util.Log;

import com.rd.recorder.RecorderManager;

/**
 * 调试日志，仅在应用可调试时写入
 */
public class RecordLog {
    public static void writeLog(String msg) {
        if (RecorderManager.isDebugable()) {
            Log.i(RecorderManager.TAG, msg);
        }
    }
}
