/*
 * Callback interface to which RecorderManager forwards start results, progress, info and errors,
 * skipping each call while no listener is set.
 */
package com.rd.recorder;

/**
 * 录制回调，可能在录制线程中调用
 */
public interface IRecorderListener {
    /** type: 1 直播，2 本地录制；result 1 成功，负数为错误 */
    void onStartResult(int type, int result, String info);

    /** time: 已录制毫秒数 */
    void onRecordProgress(int time, int fps);

    /** code 1: 打开预览成功 */
    void onInfo(int code, String info);

    void onError(int type, RecorderStateException e);
}
