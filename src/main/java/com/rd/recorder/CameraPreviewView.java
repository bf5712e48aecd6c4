/*
 * Hosts a GL surface that draws camera frames, and runs the camera around it. startCameraTask,
 * given a SurfaceTexture and EGL context, opens the camera after a short delay, binds that texture
 * and one callback buffer, and starts preview. Each new frame requests a render. onRenderFrame
 * receives each rendered texture, feeds it to the encoder while recording, and fires a pending
 * snapshot whose bitmap is oriented, scaled and saved here. Filter levels, camera switches and
 * preview restarts all work on the camera, renderer and flags shared with the base view, and
 * switchingCamera keeps switches and restarts from overlapping.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.gles.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 预览View<br/>
 * 负责OpenGLES的渲染
 */
class CameraPreviewView extends BaseCameraView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {

    private GLSurfaceView surfaceView;
    private GL2Renderer renderer;

    public CameraPreviewView(Context context) {
        super(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView = new GLSurfaceView(context);
        // The renderer gets a back-reference to this view.
        renderer = new GL2Renderer(this);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        addView(surfaceView, lp);
    }

    @Override
    public void setCustomData(ICustomData customData) {
        // The same object is kept on the view and handed to the renderer, so both see one
        // instance.
        this.customData = customData;
        renderer.setCustomData(this.customData);
    }

    GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onViewPaused() {

    }

    /**
     * Set to true by resumePreview.
     */
    boolean starting = false;

    @Override
    protected void recycleBitmap() {
        if (previewBitmap != null) {
            if (!previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }
            previewBitmap = null;
        }
    }

    @Override
    protected void resumePreview() {
        // Drops the old preview bitmap, then schedules a renderer refresh at 50 ms and resumeTask
        // at 300 ms. Removing each runnable before posting it leaves only one pending copy when
        // resume is called repeatedly.
        recycleBitmap();
        resetState();
        starting = true;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 50);
        handler.removeCallbacks(resumeTask);
        handler.postDelayed(resumeTask, 300);

    }

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Refreshes the renderer, then reapplies the display orientation once the resumed view
            // has settled.
            refreshRenderer();
            updateDisplayOrientation();
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted on the view itself, not on handler, so releaseCameraAsync does not cancel it.
        postDelayed(configChangeTask, 50);
    }

    @Override
    protected void setupPreview() {
        super.setupPreview();
        // The render config is set before resetPreview so that its renderer refresh uses it.
        renderer.setRenderConfig(getVideoConfig().getRenderConfig());
        resetPreview();
        // Holds one YUV 4:2:0 preview frame at 12 bits per pixel. For example, 1280x720 gives
        // 1280*720*1.5 = 1,382,400 bytes, and the int cast truncates any fraction.
        previewBuffer = new byte[(int) (getVideoConfig().getPreviewWidth() * getVideoConfig().getPreviewHeight() * 1.5)];
    }


    @Override
    public int[] getVideoSize() {
        VideoConfig vc = getVideoConfig();
        int realOrientation = getRealOrientation();
        int[] s = new int[2];
        // At 90 or 270 degrees width and height swap. A 1280x720 video reports {720, 1280}, and at
        // 0 or 180 it reports {1280, 720}.
        if (realOrientation % 180 == 0) {
            s[0] = vc.getVideoWidth();
            s[1] = vc.getVideoHeight();
        } else {
            s[0] = vc.getVideoHeight();
            s[1] = vc.getVideoWidth();
        }
        return s;
    }

    public void resetPreview() {
        // Orientation and preview size come first so the renderer refresh and the camera
        // parameters work from the updated values.
        updateDisplayOrientation();
        updatePreviewSize();
        refreshRenderer();
        updateCameraParameters();
    }

    public void refreshRenderer() {
        renderer.refresh();
    }

    @Override
    protected boolean isFlashOn() {
        return flashOn;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getFilterLevels() {
        // Returns a sorted copy so the stored list keeps its insertion order. Entries sort
        // ascending by integer value, so "10","2" becomes "2","10". A null list is returned as
        // null.
        if (levels != null) {
            List<String> list = new ArrayList<String>();
            list.addAll(levels);
            Collections.sort(list, new NumericStringComparator(false));
            return list;
        }
        return levels;
    }

    private Runnable cameraCheckRunnable = null;

    public void postCameraCheck() {
        // Creates the runnable once and reuses it. Each call posts one more check 300 ms out, and
        // cancelCameraCheck removes every pending post of it.
        if (cameraCheckRunnable == null) {
            cameraCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    checkCamera();
                }
            };
        }
        handler.postDelayed(cameraCheckRunnable, 300);
    }

    @Override
    public void cancelCameraCheck() {
        if (cameraCheckRunnable != null) {
            handler.removeCallbacks(cameraCheckRunnable);
            cameraCheckRunnable = null;
        }
    }


    public List<String> addLevel(int level, boolean reload) {
        // The first call seeds "0".."4" before appending, and reload clears and reseeds.
        // Duplicates are not filtered: addLevel(3, false) on a null list yields 0,1,2,3,4,3. The
        // live list is returned, not a copy.
        if (levels == null) {
            levels = new ArrayList<String>();
            addDefaultLevels();
        } else if (reload) {
            levels.clear();
            addDefaultLevels();
        }
        levels.add(level + "");
        return levels;
    }

    /**
     * Appends without clearing, so a second call repeats all five entries.
     */
    public void addDefaultLevels() {
        if (levels == null) {
            levels = new ArrayList<String>();
        }
        levels.add("0");
        levels.add("1");
        levels.add("2");
        levels.add("3");
        levels.add("4");
    }

    @Override
    public void setBeautifyLevel(String level) {
        // A null or empty level is ignored. Unparsable text falls back to filter 0. When beautify
        // is enabled globally, the beautify filter is appended, so "2" becomes {2,
        // FILTER_BEAUTIFY}.
        if (!TextUtils.isEmpty(level)) {
            int lv = 0;
            try {
                lv = Integer.parseInt(level);
            } catch (Exception e) {
            }
            int[] levels;
            if (RecorderManager.isBeautifyEnabled()) {
                levels = new int[]{lv, GL2Renderer.FILTER_BEAUTIFY};
            } else {
                levels = new int[]{lv};
            }
            if (renderer != null) {
                renderer.setFilters(levels);
            }
        }
    }

    public void setBeautifyLevels(String level1, String level2, double progress) {
        // Both levels must be non-empty. Each is turned into a filter set the same way as in
        // setBeautifyLevel, and the renderer receives both sets together with progress.
        if (!TextUtils.isEmpty(level1) && !TextUtils.isEmpty(level2)) {
            int lv1 = 0;
            try {
                lv1 = Integer.parseInt(level1);
            } catch (Exception e) {
            }
            int[] levels1;
            if (RecorderManager.isBeautifyEnabled()) {
                levels1 = new int[]{lv1, GL2Renderer.FILTER_BEAUTIFY};
            } else {
                levels1 = new int[]{lv1};
            }
            // an unparsable second level falls back to the first one
            int lv2 = lv1;
            try {
                lv2 = Integer.parseInt(level2);
            } catch (Exception e) {

            }
            int[] levels2;
            if (RecorderManager.isBeautifyEnabled()) {
                levels2 = new int[]{lv2, GL2Renderer.FILTER_BEAUTIFY};
            } else {
                levels2 = new int[]{lv2};
            }
            if (renderer != null) {
                renderer.setFilters(levels1, levels2, progress);
            }
        }
    }

    @Override
    public void closeCamera() {
        super.closeCamera();
        // The renderer is released only after the base class has closed the camera.
        renderer.release();
    }

    public void updateDisplayOrientation() {
        if (camera != null) {
            // Stored as well as applied, because snapshot sizing and applyOrientation read
            // displayOrientation.
            displayOrientation = getRealOrientation();
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Runs on the view's thread after the delay in startCameraTask. It opens the camera only if
     * the view is still prepared, so a releaseView in the meantime stops the open.
     */
    private class CameraStartTask implements Runnable {
        SurfaceTexture texture;
        EGLContext eglContext;

        public CameraStartTask(SurfaceTexture texture, EGLContext eglContext, int orientation) {
            this.texture = texture;
            this.eglContext = eglContext;
        }

        @Override
        public void run() {
            if (viewPrepared) {
                openCamera();

                if (camera != null) {
                    // The listener is attached before preview starts so that the first frame
                    // already triggers a render.
                    texture.setOnFrameAvailableListener(CameraPreviewView.this);
                    try {
                        // Only one buffer is queued. onPreviewFrame queues it again after each
                        // frame.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraPreviewView.this);
                        camera.setPreviewTexture(texture);
                        displayOrientation = getRealOrientation();
                        camera.setDisplayOrientation(displayOrientation);
                        camera.startPreview();
                        previewing = true;
                        mainHandler.post(previewStartedTask);
                        // The encoder gets the render thread's EGL context. onRenderFrame later
                        // hands it texture ids from that context.
                        encoder.setColorSpace(-1);
                        encoder.setEglContext(eglContext);
                        if (RecorderManager.getRecordConfig().isFastRecord()) {
                            encoder.prepareFastRecord();
                        }
                        RecorderManager.notifyInfo(1, "打开预览成功");
                    } catch (Exception e) {
                        LogUtil.e(RecorderManager.TAG, "onSetCameraTexture->-2-msg:->" + e.getMessage() + "------viewPrepared:" + viewPrepared);
                        // The -2 error is reported only while the view is still prepared. The
                        // camera is closed in either case.
                        if (viewPrepared) {
                            RecorderStateException exception = new RecorderStateException(-2, e.getMessage());
                            RecorderManager.notifyError(getContext(), 0, exception);
                        }
                        closeCamera();
                    }

                }
            }
            // Cleared once the task has run, so releaseCameraAsync does not try to remove it.
            startTask = null;

        }
    }

    private CameraStartTask startTask;

    @SuppressLint("NewApi")
    void startCameraTask(SurfaceTexture texture, EGLContext eglContext, int orientation) {
        // Replaces any earlier reference. Only the latest task can be cancelled by
        // releaseCameraAsync.
        startTask = new CameraStartTask(texture, eglContext, orientation);
        postDelayed(startTask, 100);
    }

    private void releaseCameraAsync() {
        // Pending checks and any start task that has not run are dropped first, so a start queued
        // before the release cannot reopen the camera afterwards.
        cancelCameraCheck();
        if (startTask != null) {
            removeCallbacks(startTask);
            startTask = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
            }
        });
    }

    @Override
    public void releaseView() {
        // Cleared before anything else, so a start task that still runs sees it false and skips
        // opening.
        viewPrepared = false;
        releaseCameraAsync();
        stopRecording();
        clearPendingTasks();
        if (RecorderManager.getRecordConfig().isFastRecord()) {
            encoder.finishFastRecord();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The first frame after a switch marks the camera change in the renderer and ends the
        // switching state that switchCamera and the restart methods check.
        if (switchingCamera) {
            renderer.setCameraChanged(true);
            switchingCamera = false;
        }
        surfaceView.requestRender();
    }

    final int MSG_CAMERA_CHECK = 0x236;
    /**
     * Bound to the Looper of the thread that constructs the view. A MSG_CAMERA_CHECK message
     * releases the whole view.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMERA_CHECK:
                    releaseView();
                    break;
            }
        }
    };
    /**
     * Armed 300 ms after the snapshot recorder is created, and consumed by the next onRenderFrame.
     */
    private boolean recorderReady = false;
    private VideoRecorder recorder;

    @Override
    protected void initSnapshotRecorder() {
        // Only when snapshots are enabled and the renderer is ready. The callback recycles the
        // captured bitmap whenever applyOrientation returned a new one, and saveBitmap recycles
        // the result.
        if (isSnapshotEnabled() && isRendererReady()) {
            recorder = new VideoRecorder(new VideoRecorder.RecordCallback() {

                @Override
                public void onFrameCaptured(Bitmap bm) {
                    if (bm != null) {
                        Bitmap rotated = applyOrientation(bm);
                        if (bm != rotated) {
                            bm.recycle();
                        }
                        boolean saved = saveBitmap(rotated, recorder.getQuality(), recorder.getPath());
                        // A saved file broadcasts 1 with its path, and a null capture or a failed
                        // save broadcasts -1, each once per pending request. The quality then goes
                        // back to 0x50.
                        if (snapshot.pending) {
                            getContext().sendBroadcast(saved ? SnapshotBroadcast.create(1, recorder.getPath()) : SnapshotBroadcast.create(-1, null));
                            snapshot.pending = false;
                        }
                    } else if (snapshot.pending) {
                        getContext().sendBroadcast(SnapshotBroadcast.create(-1, null));
                        snapshot.pending = false;
                    }
                    snapshot.quality = 0x50;
                }

            });
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // From here on, the next rendered frame takes the snapshot.
                    recorderReady = true;
                }
            }, 300);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are forwarded only while a listener is set. The single buffer is queued again
        // after every frame, so the listener must not keep data past the call.
        if (this.camera != null && RecorderManager.previewFrameEnabled && RecorderManager.getPreviewFrameListener() != null) {
            VideoConfig config = getVideoConfig();
            RecorderManager.getPreviewFrameListener().onPreviewFrame(data, config.getPreviewWidth(), config.getPreviewHeight());
        }
        // The buffer is queued again even when no listener is set. In buffer mode the camera has
        // nothing to fill otherwise, and callbacks stop after one frame.
        if (this.camera != null) {
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    public void onRenderFrame(EGLContext eglContext, SurfaceTexture surfaceTexture, int textureID, float[] texMatrix, int[] size, int degrees, int width, int height,
                              int rotation, boolean isMirror, int facing) {

        if (encoder.isRecording()) {
            // A zero texture timestamp is replaced by System.nanoTime() so the encoder always
            // receives a non-zero time.
            long ts = (surfaceTexture.getTimestamp() == 0) ? System.nanoTime() : surfaceTexture.getTimestamp();
            encoder.setTextureId(textureID);
            encoder.onFrame(ts, texMatrix, size);
        }

        if (recorderReady) {
            // Cleared before capturing, so each arming yields at most one snapshot.
            recorderReady = false;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    Camera.Size previewSize = parameters.getPreviewSize();
                    // The renderer's mirror flag is copied at capture time, so applyOrientation
                    // later uses the state that was rendered.
                    mirrored = renderer.mirror;
                    if (recorder != null) {
                        // Preview sizes are in sensor orientation. At 90 or 270 degrees a 1280x720
                        // preview is captured as 720x1280.
                        if (displayOrientation == 90 || displayOrientation == 270) {
                            recorder.takeSnapshot(eglContext, previewSize.height, previewSize.width, facing, surfaceTexture, snapshot.mode, snapshot.quality);
                        } else {
                            recorder.takeSnapshot(eglContext, previewSize.width, previewSize.height, facing, surfaceTexture, snapshot.mode, snapshot.quality);
                        }
                    }
                }
            }
        }
    }

    private boolean mirrored = false;

    private Bitmap applyOrientation(Bitmap bitmap) {
        // The matrix is chosen from facing, displayOrientation and mirrored. postScale(-1,1) plus
        // a width translation flips horizontally, postScale(1,-1) plus a height translation flips
        // vertically, and postRotate(180) turns about the centre. Three cases return the input
        // itself, which the caller detects by identity.
        Matrix matrix = new Matrix();
        if (isFrontFacing()) {
            if (displayOrientation == 90) {
                if (mirrored) {
                    return bitmap;
                }
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            } else if (displayOrientation == 0) {
                if (mirrored) {
                    matrix.postRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

                } else {
                    matrix.postScale(1, -1);
                    matrix.postTranslate(0, bitmap.getHeight());
                }
            } else if (displayOrientation == 180) {
                if (mirrored) {
                    matrix.postRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                } else {
                    matrix.postScale(1, -1);
                    matrix.postTranslate(0, bitmap.getHeight());
                }

            } else if (displayOrientation == 270) {
                if (mirrored) {
                    return bitmap;
                }
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            }
        } else {
            if (displayOrientation == 90) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            } else if (displayOrientation == 0) {
                if (mirrored) {
                    matrix.postScale(1, -1);
                    matrix.postTranslate(0, bitmap.getHeight());
                } else {
                    // A 180-degree turn followed by a horizontal flip amounts to a vertical flip.
                    matrix.postRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                    matrix.postScale(-1, 1);
                    matrix.postTranslate(bitmap.getWidth(), 0);
                }
            } else if (displayOrientation == 180) {
                matrix.postScale(1, -1);
                matrix.postTranslate(0, bitmap.getHeight());
            } else if (displayOrientation == 270) {
                if (!mirrored) {
                    return bitmap;
                }
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            }
        }

        // Any other orientation value keeps the identity matrix and still produces a copy. The
        // output is ARGB_8888 with the same width and height as the input.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap dstbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstbmp);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.save();
        return dstbmp;
    }

    private boolean saveBitmap(Bitmap bitmap, int quality, String filepath) {
        Bitmap tmp = null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The bitmap and the snapshot target are compared by aspect ratio using exact double
        // equality.
        double sr = w / ((double) h), tr = snapshot.width / ((double) snapshot.height);

        // With different ratios the bitmap is scaled only when the target is smaller in both
        // dimensions. A 1080x1920 bitmap with a 720x720 target is scaled, while a 480x640 bitmap
        // with that target is saved as-is. With equal ratios, as for 1080x1920 and 540x960, it is
        // always zoomed to the target.
        if (tr != sr) {
            if (snapshot.width < w && snapshot.height < h) {
                tmp = BitmapUtils.getScaleBitmap(bitmap, snapshot.width, snapshot.height);
            }
        } else {
            tmp = BitmapUtils.getZoomBitmap(bitmap, snapshot.width, snapshot.height);
        }
        try {
            if (tmp != null) {
                BitmapUtils.saveBitmapToFile(tmp, quality, filepath);
            } else {
                BitmapUtils.saveBitmapToFile(bitmap, quality, filepath);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The bitmaps are recycled whether or not the save succeeded.
            if (tmp != null) {
                tmp.recycle();
            }
            bitmap.recycle();
        }
    }

    public void restartPreview() {
        // Ignored while a switch is running. switchingCamera is cleared by onFrameAvailable when
        // the restarted preview delivers a frame, or at once on a failure, which is reported as -2.
        if (!switchingCamera) {
            switchingCamera = true;
            try {
                if (camera != null) {
                    camera.stopPreview();
                    previewing = false;
                    // Parameters are reapplied while the preview is stopped, between stopPreview
                    // and startPreview.
                    setupCamera();
                    resetPreview();
                    camera.startPreview();
                    previewing = true;
                    onPreviewStarted();
                }
            } catch (Exception e) {
                switchingCamera = false;
                RecorderManager.notifyError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    /**
     * Same guard, stop-setup-reset-start sequence and -2 error reporting as restartPreview.
     */
    public void restartPreviewAlt() {
        if (!switchingCamera) {
            switchingCamera = true;
            try {
                if (camera != null) {
                    camera.stopPreview();
                    previewing = false;
                    setupCamera();
                    resetPreview();
                    camera.startPreview();
                    previewing = true;
                    onPreviewStarted();
                }
            } catch (Exception e) {
                switchingCamera = false;
                RecorderManager.notifyError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    private ArrayList<String> levels;
    private byte[] previewBuffer;

    @Override
    public boolean switchCamera() {
        // Returns false if a switch is already running. On success switchingCamera stays true
        // until onFrameAvailable sees the new camera's first frame, and every failure path clears
        // it.
        if (!switchingCamera) {
            switchingCamera = true;
            if (camera != null) {
                beforeCameraRelease();
                // Callbacks and the texture are detached before release, so the old camera
                // delivers nothing into the shared buffer or texture.
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                previewing = false;
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.release();
                camera = null;
            }
            int num = getCameraCount();
            // Cycles through the camera ids: with two cameras, id 1 becomes 0. Before Froyo only
            // the default camera can be opened.
            cameraId = (cameraId + 1) % num;
            try {
                if (CoreUtils.hasFroyo()) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                }
                if (camera == null) {
                    switchingCamera = false;
                    return false;
                }
                if (zoomController != null) {
                    zoomController.setMainCamera(camera);
                }
                setupCamera();
                encoder.setFaceFront(isFrontFacing());
                applyCameraSettings();
                if (zoomController != null) {
                    zoomController.initializeZoom();
                }
                // The new camera's setup may change the render config, so it is applied again
                // before the texture is bound.
                renderer.setRenderConfig(getVideoConfig().getRenderConfig());
                displayOrientation = getRealOrientation();
                camera.setDisplayOrientation(displayOrientation);
                try {
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                renderer.setCameraChanged(true);
                camera.startPreview();
                previewing = true;
                onPreviewStarted();
                // Besides the immediate onPreviewStarted, previewStartedTask runs again one second
                // later.
                mainHandler.postDelayed(previewStartedTask, 1000);
                // Flash is restored on the new camera only if it was on before the switch.
                if (flashOn) {
                    restoreFlash();
                }
                return true;
            } catch (Exception e) {
                switchingCamera = false;
                return false;
            }
        }
        return false;
    }

    @Override
    protected void refreshFilter(boolean enable) {
        if (renderer != null) {
            int[] levels;
            // Rebuilds the set from the renderer's current filter and the global beautify switch.
            // The enable argument is not read.
            if (RecorderManager.isBeautifyEnabled()) {
                levels = new int[]{renderer.getFilter(), GL2Renderer.FILTER_BEAUTIFY};
            } else {
                levels = new int[]{renderer.getFilter()};
            }
            renderer.setFilters(levels);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message 1 takes a picture through the renderer and is consumed. Every other message goes
        // only to the base class and reports false.
        if (msg.what == 1) { // 拍照
            if (renderer != null) {
                renderer.takePicture();
            }
            return true;
        }
        return false;
    }

    private class NumericStringComparator implements Comparator {
        public NumericStringComparator(boolean descending) {
            this.descending = descending;
        }

        /**
         * Compares the parsed integer values: ascending by difference, or descending with the
         * operands swapped. A non-numeric string makes parseInt throw NumberFormatException.
         */
        public int compareNumeric(String s1, String s2) {
            if (!descending) {
                return Integer.parseInt(s1) - Integer.parseInt(s2);
            } else {
                return Integer.parseInt(s2) - Integer.parseInt(s1);
            }
        }

        @Override
        public int compare(Object s1, Object s2) {
            return compareNumeric((String) s1, (String) s2);
        }

        private boolean descending;
    }


}
