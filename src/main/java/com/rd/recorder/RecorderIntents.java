/*
 * Builds the broadcast Intents for recording results and stops, both carrying id and type extras.
 * Result intents add result and result_info to the ACTION_RESULT base, while stop intents set the
 * same four extras on ACTION_STOP.
 */
package com.rd.recorder;

import android.content.Intent;

/**
 * 录制停止与结果广播
 */
public class RecorderIntents {
    public static final String ACTION_STOP = "com.rd.recorder.action.STOP";
    public static final String ACTION_RESULT = "com.rd.recorder.action.RESULT";

    static Intent createIntent(int id, int type) {
        return new Intent(ACTION_RESULT).putExtra("id", id).putExtra("type", type);
    }

    static Intent createResultIntent(int id, int type, int result, String info) {
        return createIntent(id, type).putExtra("result", result).putExtra("result_info", info);
    }

    static Intent createStopIntent(int id, int type, int result, String info) {
        return new Intent(ACTION_STOP).putExtra("id", id).putExtra("type", type)
                .putExtra("result", result).putExtra("result_info", info);
    }
}
