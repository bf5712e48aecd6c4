/*
 * Static facade that owns the single Recorder, the preview view and the app listener, and routes
 * app calls to them. init must run first: it stores the application context, creates the Recorder
 * with a main-thread Handler that turns message 1 into onError, and pushes the RecordConfig into
 * it. setPreviewContainer then creates the CameraPreviewView wired to that Recorder. Preview,
 * flash, filter and snapshot calls go to the view, and record and live calls set the type and
 * paths on the Recorder before startRecording. Engine results come back through onStartResult,
 * onRecordProgress, notifyInfo and notifyError, which drop events once release has cleared the
 * listener.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.List;

/**
 * 录制入口：初始化、预览、录制、直播、美颜、截图
 */
public class RecorderManager {
    public static final String TAG = "RecorderManager";

    static {
        // The native library loads when the class is first used, before any Recorder exists.
        System.loadLibrary("recorder");
    }

    /**
     * All state is static, so this instance and the static methods share the same recorder and
     * config.
     */
    private static final RecorderManager instance = new RecorderManager();
    private static Context context;
    /**
     * Starts as an empty config; init replaces it with the caller's object, and setRecordConfig
     * copies into whichever object is current.
     */
    private static RecordConfig recordConfig = new RecordConfig();
    private static Recorder recorder;
    private static AudioPlayer audioPlayer;
    private static CameraPreviewView previewView;
    private static IRecorderListener listener;
    private static IPreviewFrameListener previewFrameListener;
    /**
     * Tracks whether a frame listener is set, so package code can check this flag instead of
     * reading the listener.
     */
    static boolean previewFrameEnabled;
    private static int encodeOption;
    private static boolean videoOptionEnabled;
    private static boolean enableMixAudio;
    private static int mixFactor;

    public static RecorderManager getInstance() {
        return instance;
    }

    /**
     * 初始化录制，config 为录制参数
     */
    public static void init(Context context, RecordConfig config, IRecorderListener listener) {
        // Only the application context is stored, so the static field does not hold on to an
        // Activity.
        RecorderManager.context = context.getApplicationContext();
        RecorderManager.listener = listener;
        recordConfig = config;
        audioPlayer = new AudioPlayer();
        // Handler on the main looper; message 1 carries the type in arg1 and the error code in
        // arg2, and every message is consumed by returning true.
        recorder = new Recorder(RecorderManager.context, 0, new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1) {
                notifyError(RecorderManager.context, msg.arg1, new RecorderStateException(msg.arg2, ""));
            }
            return true;
        }));
        applyConfig();
    }

    /**
     * 新的录制参数，预览以新的尺寸重启
     */
    public static void setRecordConfig(RecordConfig config) {
        // The current RecordConfig object is updated in place, so code reading it through
        // getRecordConfig sees the new values; the preview then restarts to use the new size.
        recordConfig.copyFrom(config);
        applyConfig();
        if (previewView != null) {
            previewView.restartPreview();
        }
    }

    private static void applyConfig() {
        // Pushes the audio, video and fast-record settings to recorder, which init must already
        // have created.
        recorder.applyAudioConfig(recordConfig.getAudioConfig());
        recorder.applyVideoConfig(recordConfig.getVideoConfig());
        recorder.setFastRecord(recordConfig.isFastRecord());
    }

    /**
     * 将预览加入 container
     */
    public static void setPreviewContainer(ViewGroup container) {
        // Creates a new view on each call; encoder is set before the view is attached, because the
        // view's openCamera calls the encoder.
        previewView = new CameraPreviewView(container.getContext());
        previewView.encoder = recorder;
        previewView.viewPrepared = true;
        // The level from the config is passed as a string to match setBeautifyLevel(String).
        previewView.setBeautifyLevel(String.valueOf(recordConfig.getBeautifyLevel()));
        container.addView(previewView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void onResume() {
        // The camera view resumes its preview before the GL surface resumes; both need
        // setPreviewContainer to have run.
        previewView.resumePreview();
        previewView.getSurfaceView().onResume();
    }

    /**
     * 释放摄像头，停止录制
     */
    public static void onPause() {
        // The camera is released before the GL surface pauses, and then the view handles its own
        // pause.
        previewView.releaseView();
        previewView.getSurfaceView().onPause();
        previewView.onViewPaused();
    }

    public static void release() {
        // Each part is nulled after it is released, so a second call skips it; init must run again
        // before any recording.
        if (previewView != null) {
            previewView.releaseView();
            previewView.recycleBitmap();
            previewView = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        listener = null;
        previewFrameListener = null;
        previewFrameEnabled = false;
    }

    /**
     * 本地录制到 videoPath
     */
    public static void startRecord(String videoPath, String audioPath, double speed) throws RecorderStateException {
        // Type 2 is local recording, as IRecorderListener documents; the audio path and speed go
        // to the recorder together with the video path.
        recorder.setRecordType(2);
        recorder.setPaths(videoPath, audioPath, speed);
        recorder.startRecording();
    }

    /**
     * 直播推流到 url
     */
    public static void startLive(String url) throws RecorderStateException {
        // Type 1 is live: the url takes the video path slot, the audio path is empty and the speed
        // is 1.0.
        recorder.setRecordType(1);
        recorder.setPaths(url, "", 1.0);
        recorder.startRecording();
    }

    /**
     * 停止录制，结果以 RecorderIntents.ACTION_STOP 广播
     */
    public static boolean stopRecord() {
        return recorder.requestStop(false);
    }

    public static int pauseRecord() {
        return recorder.pauseRecord();
    }

    public static int resumeRecord() {
        return recorder.resumeRecord();
    }

    public static boolean isRecording() {
        // Returns false instead of throwing before init or after release.
        return recorder != null && recorder.isRecording();
    }

    public static boolean switchCamera() {
        return previewView.switchCamera();
    }

    public static void setFlashMode(boolean on) {
        previewView.setFlash(on);
    }

    public static boolean isFlashOn() {
        return previewView.isFlashOn();
    }

    public static void enableBeautify(boolean enable) {
        // The config is updated before the view refreshes its filter.
        recordConfig.setEnableBeautify(enable);
        previewView.refreshFilter(enable);
    }

    public static List<String> getFilterLevels() {
        return previewView.getFilterLevels();
    }

    public static List<String> addFilterLevel(int level, boolean reload) {
        return previewView.addLevel(level, reload);
    }

    public static void setBeautifyLevel(String level) {
        previewView.setBeautifyLevel(level);
    }

    /**
     * 两个等级按 progress 混合
     */
    public static void setBeautifyLevels(String level1, String level2, double progress) {
        previewView.setBeautifyLevels(level1, level2, progress);
    }

    /**
     * 截图，结果以 SnapshotBroadcast.ACTION_SNAPSHOT 广播
     */
    public static void takePicture(int width, int height, int quality) {
        previewView.requestSnapshot(width, height, quality);
    }

    public static void setPreviewFrameListener(IPreviewFrameListener listener) {
        previewFrameListener = listener;
        // The flag follows the listener, so passing null both clears the listener and turns frames
        // off.
        previewFrameEnabled = listener != null;
    }

    static IPreviewFrameListener getPreviewFrameListener() {
        return previewFrameListener;
    }

    public static void enableMixAudio(boolean enable) {
        enableMixAudio = enable;
    }

    static boolean isEnableMixAudio() {
        return enableMixAudio;
    }

    /**
     * 混音比例 0-100
     */
    public static void setMixAudioPercent(int percent) {
        // Stored as given; the 0-100 range is not checked here.
        mixFactor = percent;
    }

    static int getMixFactor() {
        return mixFactor;
    }

    public static void setEncodeOption(int option) {
        encodeOption = option;
    }

    static int getEncodeOption() {
        return encodeOption;
    }

    public void setVideoOptionEnabled(boolean enabled) {
        videoOptionEnabled = enabled;
    }

    boolean isVideoOptionEnabled() {
        return videoOptionEnabled;
    }

    public static boolean isDebugable() {
        // Returns false before init, because context is still null.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static Context getContext() {
        return context;
    }

    public static RecordConfig getRecordConfig() {
        return recordConfig;
    }

    static boolean isBeautifyEnabled() {
        return recordConfig.isEnableBeautify();
    }

    static AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    static boolean isFaceFront() {
        return previewView != null && previewView.isFrontFacing();
    }

    String getSourceRTSPUrl() {
        return recordConfig.getSourceRTSPUrl();
    }

    int getBufferTime() {
        return recordConfig.getBufferTime();
    }

    /**
     * 快速录制模式
     */
    public boolean isFastRecord() {
        return recordConfig.isFastRecord();
    }

    public void setFastRecord(boolean fastRecord) {
        // Updates both the config and the live recorder, so a later applyConfig keeps the same
        // value.
        recordConfig.setFastRecord(fastRecord);
        recorder.setFastRecord(fastRecord);
    }

    static void onStartResult(int type, int result, String info) {
        if (listener != null) {
            listener.onStartResult(type, result, info);
        }
    }

    static void onRecordProgress(int time, int fps) {
        if (listener != null) {
            listener.onRecordProgress(time, fps);
        }
    }

    static void notifyInfo(int code, String info) {
        if (listener != null) {
            listener.onInfo(code, info);
        }
    }

    static void notifyError(Context context, int type, RecorderStateException e) {
        if (listener != null) {
            listener.onError(type, e);
        }
    }
}
