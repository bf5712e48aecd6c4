/*
 * Builds the ACTION_SNAPSHOT Intent, putting the result and the path as extras in one call.
 */
package com.rd.recorder;

import android.content.Intent;

/**
 * 截图结果广播：result 1 成功（path 为图片路径），-1 失败
 */
public class SnapshotBroadcast {
    public static final String ACTION_SNAPSHOT = "com.rd.recorder.action.SNAPSHOT";

    static Intent create(int result, String path) {
        return new Intent(ACTION_SNAPSHOT).putExtra("result", result).putExtra("path", path);
    }
}
