/*
 * Opens, configures and releases an android.hardware.Camera for a preview view, and keeps the
 * flash, snapshot and preview flags that subclasses and RecorderManager read. openCamera picks the
 * camera id, then setupCamera chooses a preview size and writes the size the camera accepted back
 * into the shared VideoConfig. The Recorder in encoder is told the facing when the camera opens
 * and the rotation once preview starts. Subclasses do the preview, filter and snapshot work
 * through the abstract methods, while Runnables and messages run on the main looper through
 * mainHandler or the view's own queue. encoder must be assigned before openCamera runs, because
 * openCamera calls it.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;

import java.util.List;

/**
 * 摄像头预览基类：打开、配置与释放摄像头，闪光灯，截图请求
 */
abstract class BaseCameraView extends FrameLayout implements Handler.Callback {

    protected ICustomData customData;
    protected Bitmap previewBitmap;
    protected Camera camera;
    /**
     * Index passed to Camera.open and Camera.getCameraInfo; openCamera resets it to 0 before it
     * looks for a front camera.
     */
    protected int cameraId = 0;
    /**
     * Rotation that onPreviewStarted hands to the encoder and that GL2Renderer reads on every
     * frame; nothing in this class assigns it.
     */
    protected int displayOrientation;
    /**
     * The torch request is kept even while no camera is open, so previewStartedTask can turn the
     * torch back on later.
     */
    protected boolean flashOn;
    protected boolean previewing;
    /**
     * Set when the view is added to a container; checkCamera reports a missing camera only while
     * this is true.
     */
    protected boolean viewPrepared;
    protected boolean switchingCamera;
    /** 编码器，由 RecorderManager 设置 */
    protected Recorder encoder;
    protected ZoomController zoomController = new ZoomController();
    protected final Snapshot snapshot = new Snapshot();
    /**
     * Runs posted tasks and messages on the main thread, with this view as the message callback.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    /** 待处理的截图请求 */
    static class Snapshot {
        /**
         * Set by requestSnapshot and reported by isSnapshotEnabled.
         */
        boolean pending;
        int quality = 0x50;
        int mode;
        int width;
        int height;
    }

    /** 预览开始后告知编码器方向，恢复闪光灯 */
    protected final Runnable previewStartedTask = new Runnable() {
        @Override
        public void run() {
            // The null check skips the work if the camera was released between posting and
            // running.
            if (camera != null) {
                onPreviewStarted();
                // Reapplies a torch request that setFlash stored while the camera was closed or
                // being reopened.
                if (flashOn) {
                    restoreFlash();
                }
            }
        }
    };

    /** 恢复后检查摄像头是否回来 */
    protected final Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            postCameraCheck();
        }
    };

    /**
     * Posted on the view's own queue rather than on mainHandler, so clearPendingTasks removes it
     * with View.removeCallbacks.
     */
    protected final Runnable configChangeTask = new Runnable() {
        @Override
        public void run() {
            updateDisplayOrientation();
        }
    };

    BaseCameraView(Context context) {
        super(context);
    }

    public abstract void setCustomData(ICustomData customData);

    protected abstract void onViewPaused();

    protected abstract void recycleBitmap();

    protected abstract void resumePreview();

    public abstract int[] getVideoSize();

    protected abstract boolean isFlashOn();

    public abstract List<String> getFilterLevels();

    public abstract void postCameraCheck();

    public abstract void cancelCameraCheck();

    public abstract void setBeautifyLevel(String level);

    public abstract void releaseView();

    protected abstract void initSnapshotRecorder();

    public abstract boolean switchCamera();

    protected abstract void refreshFilter(boolean enable);

    public abstract void updateDisplayOrientation();

    /**
     * Fetched from RecorderManager on every call, so a replaced RecordConfig takes effect at once.
     */
    VideoConfig getVideoConfig() {
        return RecorderManager.getRecordConfig().getVideoConfig();
    }

    /**
     * 打开摄像头：允许前置且有前置摄像头时先用前置
     */
    protected void openCamera() {
        int count = getCameraCount();
        // Does nothing if a camera is already open or the device reports no cameras.
        if (camera != null || count == 0) {
            return;
        }
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop runs only when front cameras are allowed and takes the first front-facing
        // index; otherwise cameraId stays 0. For example, cameras {0: back, 1: front} with front
        // enabled give 1.
        for (int i = 0; i < count && RecorderManager.getRecordConfig().isEnableFront(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
            // The zoom controller gets the new camera before initializeZoom reads its parameters.
            zoomController.setMainCamera(camera);
            setupPreview();
            // encoder must already be set; a null encoder throws here and lands in the catch,
            // which releases the camera.
            encoder.setFaceFront(isFrontFacing());
            zoomController.initializeZoom();
        } catch (Exception e) {
            LogUtil.e(RecorderManager.TAG, "openCamera:" + e.getMessage());
            releaseCamera();
        }
    }

    protected void setupPreview() {
        setupCamera();
    }

    /**
     * 预览尺寸取最接近视频尺寸的，低配预览时取最接近其一半的
     */
    protected void setupCamera() {
        VideoConfig config = getVideoConfig();
        // Low preview halves the target. For example, video 640x480 with low preview aims at
        // 320x240, so a supported 320x240 (distance 0) beats 352x288 (distance 32+48=80).
        int scale = RecorderManager.getRecordConfig().isEnableLowPreview() ? 2 : 1;
        int w = config.getVideoWidth() / scale, h = config.getVideoHeight() / scale;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Distance is the sum of the width and height differences; the strict < keeps the
            // earlier size on a tie.
            if (best == null || Math.abs(size.width - w) + Math.abs(size.height - h) < Math.abs(best.width - w) + Math.abs(best.height - h)) {
                best = size;
            }
        }
        // If no preview sizes are listed, the parameters are left alone, but the current preview
        // size is still written back.
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        updatePreviewSize();
    }

    /**
     * 将摄像头实际的预览尺寸写回 VideoConfig
     */
    protected void updatePreviewSize() {
        // Reads back the size the camera actually accepted, which can differ from the requested
        // video size; VideoConfig.getRenderConfig later reports it as the preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        getVideoConfig().setPreviewSize(size.width, size.height);
    }

    protected void updateCameraParameters() {
        applyCameraSettings();
    }

    /**
     * 连续对焦与录制提示
     */
    protected void applyCameraSettings() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        // Continuous video focus is set only when the camera lists it; getSupportedFocusModes may
        // return null, which the null check covers.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        parameters.setRecordingHint(RecorderManager.getRecordConfig().isEnableRecordingHint());
        camera.setParameters(parameters);
    }

    /**
     * 摄像头方向与屏幕旋转合成的预览方向
     */
    int getRealOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Display rotation is mapped to degrees, and any other value counts as 0.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Front cameras are mirrored, so the sum is subtracted from 360. Front orientation 270
        // with rotation 0 gives 90; back orientation 90 with rotation 90 gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    boolean isFrontFacing() {
        // Returns false while no camera is open, even if cameraId points at a front camera.
        if (camera == null) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    protected void releaseCamera() {
        if (camera != null) {
            // A pending previewStartedTask is dropped first, and the preview callback is detached
            // before stopPreview and release.
            beforeCameraRelease();
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // previewing is cleared even when no camera was open.
        previewing = false;
    }

    public void closeCamera() {
        releaseCamera();
    }

    protected void stopRecording() {
        // Stops only a recording that is running, using the same requestStop(false) call as
        // RecorderManager.stopRecord.
        if (encoder.isRecording()) {
            encoder.requestStop(false);
        }
    }

    protected void clearPendingTasks() {
        // The start task and the orientation task sit on different queues, so each needs its own
        // remove call.
        mainHandler.removeCallbacks(previewStartedTask);
        removeCallbacks(configChangeTask);
    }

    protected void resetState() {
        viewPrepared = true;
        previewing = false;
        switchingCamera = false;
    }

    /**
     * 预览应在而摄像头没有回来时通知应用
     */
    protected void checkCamera() {
        // Fires only when the view is prepared and no camera came back. Type 0 and code -2 go to
        // the app listener through RecorderManager.notifyError.
        if (viewPrepared && camera == null) {
            RecorderManager.notifyError(getContext(), 0, new RecorderStateException(-2, "摄像头不可用"));
        }
    }

    protected void onPreviewStarted() {
        encoder.setRotation(displayOrientation);
    }

    protected void beforeCameraRelease() {
        mainHandler.removeCallbacks(previewStartedTask);
    }

    void setFlash(boolean on) {
        // The flag is stored first, so the request survives while no camera is open; with a camera
        // open, torch mode is set at once.
        flashOn = on;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    protected void restoreFlash() {
        setFlash(true);
    }

    protected boolean isSnapshotEnabled() {
        return snapshot.pending;
    }

    protected boolean isRendererReady() {
        return previewing;
    }

    /**
     * 截图请求：宽高与 JPEG 质量
     */
    void requestSnapshot(int width, int height, int quality) {
        // Size and quality are stored before pending is set, so code that sees pending reads a
        // complete request.
        snapshot.width = width;
        snapshot.height = height;
        snapshot.quality = quality;
        snapshot.pending = true;
        mainHandler.sendEmptyMessage(1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
