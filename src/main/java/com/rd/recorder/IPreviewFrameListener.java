/*
 * Callback interface that receives preview frames together with their width and height.
 */
package com.rd.recorder;

/**
 * 预览帧回调，data 为 NV21 数据，回调返回后不可再使用
 */
public interface IPreviewFrameListener {
    void onPreviewFrame(byte[] data, int width, int height);
}
