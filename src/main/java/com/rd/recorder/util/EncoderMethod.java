/*
 * Chooses between the SOFTWARE and HARDWARE codes from the shared record config: hardware only
 * when the config enables it and the device runs API 18 or later.
 */
package com.rd.recorder.util;

import android.os.Build;

import com.rd.recorder.RecorderManager;

/**
 * 编码方式
 */
public class EncoderMethod {
    public static final int SOFTWARE = 0;
    public static final int HARDWARE = 1;

    /**
     * 启用硬件编码且 API 18+ 时用硬件编码
     */
    public static int get() {
        return RecorderManager.getRecordConfig().isEnableHW() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? HARDWARE : SOFTWARE;
    }
}
