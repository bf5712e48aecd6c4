/*
 * Holds video encoder values plus the preview size and exports them as int arrays in fixed orders
 * for different consumers. The seven-element getConfiguration order matches the array constructor,
 * getParams drops the preview size, and getRenderConfig puts the preview size first.
 * BaseCameraView writes the camera's actual preview size back through setPreviewSize.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 视频编码与预览参数
 */
public class VideoConfig implements Serializable {
    private int videoWidth;
    private int videoHeight;
    private int frameRate;
    private int bitrate;
    private int keyFrameTime;
    private int previewWidth;
    private int previewHeight;

    public VideoConfig() {
    }

    /**
     * @param configuration getConfiguration() 的结果
     */
    public VideoConfig(int[] configuration) {
        videoWidth = configuration[0];
        videoHeight = configuration[1];
        frameRate = configuration[2];
        bitrate = configuration[3];
        keyFrameTime = configuration[4];
        previewWidth = configuration[5];
        previewHeight = configuration[6];
    }

    /**
     * true: 640x480, 25 帧/秒, 800 kbps, 关键帧间隔 1 秒
     */
    public void setUseDefault(boolean useDefault) {
        // false changes nothing; true sets 640x480, which also resets the preview size to 640x480.
        if (useDefault) {
            setVideoSize(640, 480);
            frameRate = 25;
            bitrate = 800 * 1000;
            keyFrameTime = 1;
        }
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The preview size follows the video size, so setPreviewSize must be called after
        // setVideoSize to keep a different preview size.
        setPreviewSize(width, height);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * 交给引擎的参数：宽、高、帧率、码率、关键帧间隔
     */
    public int[] getParams() {
        return new int[]{videoWidth, videoHeight, frameRate, bitrate, keyFrameTime};
    }

    /**
     * 交给渲染器的参数：预览宽高、视频宽高
     */
    public int[] getRenderConfig() {
        return new int[]{previewWidth, previewHeight, videoWidth, videoHeight};
    }

    public int[] getConfiguration() {
        return new int[]{videoWidth, videoHeight, frameRate, bitrate, keyFrameTime, previewWidth, previewHeight};
    }

    public boolean isSameAs(VideoConfig other) {
        // Compares all seven values, including the preview size; a null argument always gives
        // false.
        return other != null && Arrays.equals(getConfiguration(), other.getConfiguration());
    }
}
