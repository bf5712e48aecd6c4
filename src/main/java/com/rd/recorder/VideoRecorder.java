/*
 * Captures the currently bound framebuffer on the GL thread into an ARGB_8888 Bitmap and passes it
 * to a RecordCallback. It also records a timestamped JPEG path and the quality for the callback to
 * use. takeSnapshot sets quality and path before it reads pixels, so getQuality and getPath
 * already hold this request's values when onFrameCaptured runs.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 从当前帧截图
 */
class VideoRecorder {

    interface RecordCallback {
        /** bitmap 为 null 表示截图失败 */
        void onFrameCaptured(Bitmap bitmap);
    }

    private final RecordCallback callback;
    private int quality;
    private String path;

    VideoRecorder(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * 在 GL 线程读取当前帧 width x height 的像素
     */
    void takeSnapshot(EGLContext eglContext, int width, int height, int facing, SurfaceTexture surfaceTexture, int mode, int quality) {
        this.quality = quality;
        File dir = RecorderManager.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        path = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg").getAbsolutePath();
        Bitmap bitmap = null;
        try {
            // Four bytes per RGBA pixel, so 720x1280 needs 3,686,400 bytes. A GL error or any
            // exception leaves bitmap null, and after the read attempt the callback gets either
            // the bitmap or null.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixels);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        callback.onFrameCaptured(bitmap);
    }

    int getQuality() {
        return quality;
    }

    String getPath() {
        return path;
    }
}
