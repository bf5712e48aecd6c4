/*
 * Drives a native recording and live-streaming engine from one dedicated HandlerThread.
 * Caller-thread methods post numbered messages to that thread: 5 start, 6 stop, 4 and 7 frames, 9
 * progress poll, and 10 and 11 fast prepare and finish. handleMessage sends each one on to
 * startRecord, stopRecord, handleVideoEncode and the other workers. Configuration goes through the
 * native initialize call, which takes an operation code and an int array. The flags recording,
 * started, stopPending and textureId are shared between threads under the object lock. Results go
 * out through RecorderManager callbacks, RecorderIntents broadcasts and uiHandler message 1, after
 * native error codes are mapped by findError.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.util.EncoderMethod;
import com.rd.recorder.util.RecordLog;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * 功  能：合成核心类
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

    private int m_nNativeHandle;
    private Context context;
    private HandlerThread handlerThread;
    private Handler handler;
    private Handler uiHandler;
    /**
     * True from a successful native start in startRecord until stopRecord clears it. Frame
     * submissions, encoding and the message-9 poll only act while it is set.
     */
    private boolean recording;
    /**
     * Written first into every start command string, and also used in the worker thread name and
     * in the stop and result intents.
     */
    private int id = 0;
    /**
     * startRecording accepts only 1 and 2. Type 1 builds a buffer-time command and type 2 an
     * audio-path-and-speed command. The type also picks the fallback error codes when findError
     * has no match.
     */
    private int recordType = 0;
    private int lastStatus = 0;

    private String videoPath = null;
    private String audioPath = "";
    /**
     * Set true when a start message is queued. startRecord clears it after the native start on
     * both paths, and stopRecord clears it too.
     */
    private boolean started;
    /**
     * Held true while doPrepareFastRecord runs, so prepareFastRecord drops repeated requests.
     */
    private boolean fastPreparing;
    /**
     * setPaths clamps this to the range 0.1 to 10. It is formatted into the type-2 and
     * fast-prepare commands with %f.
     */
    private double speed = 1.0;
    /**
     * True from the requestStop call that queued a stop until stopRecord finishes, so overlapping
     * stop requests return false.
     */
    private boolean stopPending;
    private int colorSpace = ImageFormat.NV21;
    /**
     * When colorSpace is -1, its native handle is passed to the engine as the shared context, and
     * the start paths wait until it is set.
     */
    private EGLContext eglContext;
    private int textureId;

    /**
     * Native initialize with code 7 and the debug flag runs before the worker exists. The Handler
     * is bound to the worker's looper with this object as callback, so every posted message runs
     * handleMessage on that thread.
     */
    Recorder(Context context, int id, Handler uiHandler) {
        this.context = context;
        this.id = id;
        this.uiHandler = uiHandler;
        initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});
        handlerThread = new HandlerThread("RecorderThread" + this.id);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    public int getLastStatus() {
        return lastStatus;
    }


    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    @SuppressLint("NewApi")
    void release() {
        // Nulling handler makes handleMessage ignore anything still delivered. The worker thread
        // finishes the message it is running and quits before the native teardown.
        if (handler != null) {
            handler.removeMessages(4);
            handler.removeMessages(7);
            handler = null;
        }
        if (handlerThread != null) {
            // quitSafely exists only from API 18. Older devices use quit, which discards even
            // messages that are already due.
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                handlerThread.quitSafely();
            } else
                handlerThread.quit();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
        // initialize code 8 is called only after join has returned, so no worker message can still
        // be running native code at that point.
        initialize(8, null);
        uiHandler = null;
    }

    int getColorSpace() {
        return colorSpace;
    }

    /**
     * Only ImageFormat.NV21 is accepted, or -1 on API 18+. Any other value throws and keeps the
     * previous color space.
     */
    void setColorSpace(int colorSpace) {
        // -1: surface input (API 18+), NV21: camera preview buffers
        boolean surfaceInput = colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (colorSpace != ImageFormat.NV21 && !surfaceInput)
            throw new InvalidParameterException("颜色空间不支持");
        this.colorSpace = colorSpace;
    }

    void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    /**
     * Written under the object lock. The worker reads it when it encodes a texture frame for
     * message 7.
     */
    void setTextureId(int textureId) {
        synchronized (this) {
            this.textureId = textureId;
        }
    }

    private void setRecording(boolean recording) {
        synchronized (this) {
            this.recording = recording;
        }
    }

    boolean isRecording() {
        synchronized (this) {
            return recording;
        }
    }

    boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    private boolean fastRecord = false;

    void setFastRecord(boolean fastRecord) {
        this.fastRecord = fastRecord;
    }

    /**
     * Single native entry point for configuration. The first argument selects the operation and
     * params carries its integer arguments. Only codes 2 and 3 have their result checked, and any
     * non-zero result there is logged as invalid parameters.
     */
    private native int initialize(int what, int[] params);

    public native void enableMixAudio(boolean enable);

    private native void setMixAudioFactor(double factor);

    private int timeoutMs = 10000;
    private final int defaultTimeoutMs = 10000;

    /**
     * The percentage is divided by 100 with no range check, so 50 gives 0.5 and 150 gives 1.5.
     */
    public void setMixAudioPercent(int percent) {
        setMixAudioFactor(percent / (double) 100);

    }

    /**
     * Sends code 9 with the manager's encode option. startRecord calls it only after a non-fast
     * native start and does not check its result.
     */
    private int applyRecordSettings() {
        return initialize(9, new int[]{RecorderManager.getEncodeOption()});
    }

    void setFaceFront(boolean isSetFrontCamera) {
        initialize(6, new int[]{isSetFrontCamera ? 1 : 0});
    }

    /**
     * A null config skips code 3, but code 10 with the manager's video-option flag is still sent.
     */
    void applyVideoConfig(VideoConfig videoConfiguration) {
        if (videoConfiguration != null) {
            if (initialize(3, videoConfiguration.getParams()) != 0) {
                LogUtil.e("Recorder", "配置了无效视频参数！");
            }
        }
        initialize(10, new int[]{RecorderManager.getInstance().isVideoOptionEnabled() ? 1 : 0});
    }

    /**
     * A null config makes no native call at all.
     */
    void applyAudioConfig(AudioConfig audioConfiguration) {
        if (audioConfiguration != null) {
            if (initialize(2, audioConfiguration.getConfiguration()) != 0) {
                LogUtil.e("Recorder", "配置了无效音频参数！");
            }
        }

    }

    void setRotation(int rotation) {
        initialize(5, new int[]{rotation});
    }

    public native int onBind(AudioPlayer audioPlayer);

    private final double minSpeed = 0.1;
    private final double maxSpeed = 10.0;

    void setPaths(String videoPath, String audioPath, double speed) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        // Clamps the speed into the range 0.1 to 10, so 20 becomes 10.0 and 0.05 becomes 0.1.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
    }

    @SuppressLint("DefaultLocale")
    synchronized void startRecording() throws RecorderStateException {

        if (isRecording()) {
            throw new RecorderStateException(-4, "录制进行中...");
        }

        synchronized (this) {
            if (recordType == 2) {
                // Locale.US keeps the speed's decimal point a dot. For example, speed 1.5 becomes
                // the last field "1.500000" after id, URL, video path, 0 and audio path.
                final String message = String.format(Locale.US, "%d|%s|%s|0|%s|%f", this.id, RecorderManager.getInstance().getSourceRTSPUrl(), videoPath, this.audioPath, speed);
                started = true;
                // Removing first means that several calls made before the worker runs leave only
                // the newest start command queued.
                handler.removeMessages(5);
                handler.obtainMessage(5, message).sendToTarget();
            } else if (recordType == 1) {
                // The type-1 command is id, URL, video path and buffer time, with no audio path or
                // speed. It uses only %d and %s, so the default locale does not change its digits.
                final String message = String.format("%d|%s|%s|%s", this.id, RecorderManager.getInstance().getSourceRTSPUrl(), videoPath, RecorderManager.getInstance().getBufferTime() + "");
                started = true;
                RecordLog.writeLog(this.toString() + "startRecordMSG_WHAT_START_RECORDlive");
                handler.removeMessages(5);
                handler.obtainMessage(5, message).sendToTarget();

            } else {
                started = false;
                RecordLog.writeLog(this.toString() + "Start record  failed,wrong recording type");
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }
        }
    }

    /**
     * Runs on the worker for message 5. It resolves the shared EGL handle and starts the native
     * engine unless fastRecord is set, then applies settings and audio mixing. It maps any error
     * and, on success, sets recording and starts the message-9 poll. In fast mode it queues a
     * non-forced stop instead of reporting a start result.
     */
    private void startRecord(String cmd) {
        String ret = "";
        int errorCode = 0;
        try {
            // 等待并获取共享EGL上下文句柄
            long sharedContext = 0;
            // For surface input the loop on the next line spins until setEglContext supplies a
            // context, or until the color space changes. getNativeHandle is used from API 21, and
            // getHandle before that.
            if (this.getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                while (this.getColorSpace() == -1 && eglContext == null) ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sharedContext = eglContext.getNativeHandle();
                } else {
                    sharedContext = eglContext.getHandle();
                }
            }

            // With fastRecord set no native call is made, so errorCode stays 0 and the success
            // branch below runs.
            if (!fastRecord) {
                errorCode = startStreamTransmission(cmd, this.getColorSpace(), sharedContext, 0L, EncoderMethod.get(), RecorderManager.getAudioPlayer(), RecorderManager.getInstance().isFastRecord());
                applyRecordSettings();
                boolean isEnable = RecorderManager.isEnableMixAudio();
                enableMixAudio(isEnable);
                if (isEnable) {
                    setMixAudioPercent(RecorderManager.getMixFactor());
                }
            }
        } catch (Exception e) {
            LogUtil.i(this.toString(), "onStartRecordException" + e.getMessage());
            RecordLog.writeLog(this.toString() + "onStartRecord:Exception\uFF1A" + ret + "ex-" + e.toString());
            e.printStackTrace();
            ret = e.getMessage();
            errorCode = -1;
        }
        // A table entry replaces both the code and the message. With no entry, type 1 becomes -8
        // and other types keep the raw code. An exception sets -1, and findError(-1) finds no
        // entry, so type 1 reports -8 and type 2 reports -1. A native -655363, which is -(10<<16 |
        // 3), maps to -10.
        if (errorCode != 0) {
            ErrorInfo entry = findError(errorCode);
            if (entry != null) {
                LogUtil.e(this.toString(), "onStartRecordException" + entry.message + "-" + entry.appResult);
                ret = entry.message;
                errorCode = entry.appResult;
                RecordLog.writeLog(this.toString() + "//11-onStartRecord:" + errorCode + "-" + ret);
            } else if (recordType == 1) {
                errorCode = -8;
            }

            RecordLog.writeLog(this.toString() + "onStartRecord:" + errorCode);
            synchronized (this) {
                started = false;
            }
            RecordLog.writeLog(this.toString() + "onStartRecord:" + started);
        } else {
            // Success is reported to RecorderManager as 1, not 0.
            errorCode = 1;
            setRecording(true);
            handler.sendEmptyMessage(9);
        }
        // Cleared on both paths, so isStarted is true only between queuing the start and this
        // point.
        synchronized (this) {
            started = false;
        }

        if (fastRecord)
            requestStop(false);
        else
            RecorderManager.onStartResult(recordType, errorCode, ret);
    }


    /**
     * Returns true only when this call becomes the pending stop. It removes any queued poll and
     * older stop before posting. If handler is already null, no message is sent and stopPending
     * stays set.
     */
    boolean requestStop(boolean force) {
        synchronized (this) {
            if (stopPending)
                return false;
            stopPending = true;
            if (handler != null) {
                handler.removeMessages(9);
                handler.removeMessages(6);
                // handleMessage passes arg1 == 1 to stopRecord as its force flag, so only a
                // forced stop skips the stop broadcast.
                handler.obtainMessage(6, force ? 1 : 0, force ? 1 : 0).sendToTarget();
            }
            return true;
        }
    }

    /**
     * Runs on the worker for message 6, or directly from handleVideoResult with force true. When
     * not recording it only clears stopPending.
     */
    protected void stopRecord(boolean force) {
        synchronized (this) {
            if (!recording) {
                stopPending = false;
                return;
            }
        }

        String ret = "";

        // Queued frame messages are dropped before the native stop.
        handler.removeMessages(7);
        handler.removeMessages(4);

        int errorCode = stopStreamTransmission(RecorderManager.getAudioPlayer(), RecorderManager.getInstance().isFastRecord());

        setRecording(false);
        if (!force) {
            // Mapping of the native stop result: a negative code goes through the table, or
            // becomes -1 with no entry; 1 becomes 4; 0 or any other positive value becomes 1 and
            // also clears the manager's fast-record flag. For example, 1 maps to 4 and 0 maps to
            // 1.
            if (errorCode < 0) {
                ErrorInfo entry = findError(errorCode);
                if (entry != null) {
                    ret = entry.message;
                    errorCode = entry.appResult;
                } else {
                    errorCode = -1;
                }
            } else if (errorCode == 1) {
                errorCode = 4;
            } else {
                errorCode = 1;
                if (RecorderManager.getInstance().isFastRecord()) {
                    RecorderManager.getInstance().setFastRecord(false);
                }
            }

            Intent intent = RecorderIntents.createStopIntent(this.id, recordType, errorCode, ret);
            context.sendBroadcast(intent);
        }
        started = false;
        synchronized (this) {
            stopPending = false;
        }
    }


    private native int startStreamTransmission(String config, int format, long sharedContext, long updateTextureFunction, int method,
                                               AudioPlayer audioPlayer, boolean fastMode);

    public native int pauseStreamTransmission(AudioPlayer audioPlayer);

    public native int continueStreamTransmission(AudioPlayer audioPlayer);

    private native int stopStreamTransmission(AudioPlayer audioPlayer, boolean fastMode);

    private native void setCameraPreviewData(byte[] data);

    private native void setCustomData(Bitmap bitmap, byte[] data);

    /**
     * Hands the buffer to native at once on the caller thread, under the lock, then queues an
     * encode. Removing message 4 first keeps at most one camera encode pending, so bursts of
     * frames do not each get their own message.
     */
    void setCameraPreview(byte[] data) {
        synchronized (this) {
            if (recording && handler != null) {
                setCameraPreviewData(data);
                handler.removeMessages(4);
                handler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Carries the transform matrix and dimensions for one texture frame in message 7. Both arrays
     * are held by reference.
     */
    private static class FrameData {
        float[] mtx;
        int[] dim;

        public FrameData(float[] mtx, int[] dim) {
            this.mtx = mtx;
            this.dim = dim;
        }
    }

    /**
     * Set by pauseRecord and cleared by resumeRecord. resumeRecord does nothing unless it is set.
     */
    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Returns -1 when not recording. Otherwise it drops a pending camera-frame message and returns
     * the native pause code.
     */
    int pauseRecord() {
        if (isRecording()) {
            handler.removeMessages(4);
            paused = true;
            int resultCode = pauseStreamTransmission(RecorderManager.getAudioPlayer());
            LogUtil.e("onLivePause", resultCode + "...");
            return resultCode;
        }
        return -1;
    }

    /**
     * Returns -1 unless paused. Otherwise it returns the native continue code.
     */
    int resumeRecord() {
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getAudioPlayer());
        }
        return -1;
    }


    /**
     * Encodes one texture frame for message 7 or one camera frame for message 4. The result goes
     * to handleVideoResult, and nothing is done once recording has been cleared.
     */
    private void handleVideoEncode(Message msg) {
        if (isRecording()) {
            int resultCode = 0;
            if (msg.what == 7) {
                // timestamp was split into two ints by onFrame
                long disp = msg.arg1;
                // Masking the low word stops sign extension. With arg1 = 1 and arg2 = -1 the
                // result is 0x1FFFFFFFF, not -1.
                disp = (disp << 32) | (msg.arg2 & 0xFFFFFFFFL);

                FrameData data = (FrameData) msg.obj;

                resultCode = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(), textureId, disp, data.mtx, data.dim);
            } else
                synchronized (this) {
                    resultCode = videoEncodeAndTransmit();
                }

            handleVideoResult(resultCode);
        }
    }

    /**
     * A code above 0 means the frame went through: types 1 and 2 then report uploaded time and
     * fps. A code of 0 or below maps the error, forces a stop, notifies uiHandler and broadcasts a
     * result intent with "result" and "result_info".
     */
    private void handleVideoResult(int nCode) {
        String ret = "";
        if (nCode <= 0) {
            int appResult = nCode;
            RecordLog.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + nCode);
            ErrorInfo entry = findError(nCode);
            if (entry != null) {
                ret = entry.message;
                appResult = entry.appResult;
                RecordLog.writeLog("handleVideoEncodeOrNotify->" + appResult + "---kei" + entry.message);
            } else {
                if (recordType == 1) {
                    appResult = -10;
                    ret = "推送直播数据失败！";
                } else if (recordType == 2) {
                    appResult = -1;
                    ret = "本地录制失败！";
                }
                RecordLog.writeLog("handleVideoEncodeOrNotify-live>" + appResult + "---kei" + ret);
            }
            // A native 0 finds no table entry because errorNo stays 0. It becomes -10 for type 1
            // or -1 for type 2, and any other type keeps 0, which is turned into -1 here.
            if (appResult == 0) {
                RecordLog.writeLog("recorder.handleVideoEncodeOrNotify->" + appResult + "--" + ret);
                LogUtil.e("recorder.handleVideoEncodeOrNotify->", appResult + "--" + ret);
                appResult = -1;
            }
            stopRecord(true);

            notifyResult(appResult);

            Intent rez = RecorderIntents.createIntent(0, recordType);
            rez.putExtra("result", appResult);
            rez.putExtra("result_info", ret);
            context.sendBroadcast(rez);
        } else {
            if (recordType == 1 || recordType == 2) {

                RecorderManager.onRecordProgress(getRecordUploadedTime(), getRecordFps());
            }
        }
    }

    private native int videoEncodeAndTransmit();

    /**
     * Splits the 64-bit timestamp into a high word (arg1) and a low word (arg2). For example,
     * 4294967301 (0x100000005) gives arg1 1 and arg2 5. Removing message 7 first keeps only the
     * newest texture frame pending.
     */
    void onFrame(long disp, float[] mtx, int[] dim) {
        synchronized (this) {
            if (recording && handler != null) {
                handler.removeMessages(7);
                FrameData frameData = new FrameData(mtx, dim);
                handler.obtainMessage(7, (int) (disp >> 32), (int) disp, frameData).sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(boolean faceFront, int texture, long disp, float[] mtx, int[] dim);

    public native int audioEncodeAndTransmit(short[] data, int size);

    public native int updateOSD(Bitmap bitmap, int x, int y);

    private native int setCountdownTime(long time);

    public native int setAudioMute(boolean isMute);

    public native static int apiIsRDEncyptVideo(String filePath);

    public native static int apiRDVideoEncypt(String filePath);

    private native int getRecordUploadedTime();

    private native int getRecordFps();


    /**
     * Returns null when there is no context. Otherwise it returns an absolute path inside the
     * app's private files directory.
     */
    private String getFilePath(String name) {
        if (context != null) {
            return new File(context.getFilesDir(), name).getAbsolutePath();
        }
        return null;
    }

    /**
     * Ignored while a prepare is running. Otherwise it collapses repeated calls into one pending
     * message 10.
     */
    void prepareFastRecord() {
        synchronized (this) {
            if (fastPreparing) {
                LogUtil.e(this.toString(), "Fast record preparing...");
                return;
            }

            handler.removeMessages(10);
            handler.obtainMessage(10).sendToTarget();
        }
    }

    /**
     * Runs wholly under the object lock, including the EGL wait and the native start.
     * Caller-thread methods that take the lock, such as setCameraPreview, onFrame and isRecording,
     * block until it returns. setEglContext takes no lock, so the wait can still end.
     */
    private void doPrepareFastRecord() {
        synchronized (this) {
            fastPreparing = true;
            // 等待并获取共享EGL上下文句柄
            int code = 0;
            long sharedContext = 0;
            if (this.getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                while (this.getColorSpace() == -1 && eglContext == null) ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sharedContext = eglContext.getNativeHandle();
                } else {
                    sharedContext = eglContext.getHandle();
                }
            }
            // Same layout as the type-2 command, but pointed at fixed files in the app's files
            // directory.
            final String message = String.format(Locale.US, "%d|%s|%s|0|%s|%f", this.id, RecorderManager.getInstance().getSourceRTSPUrl(), getFilePath("test.mp4"), getFilePath("test.m4a"), speed);

            code = startStreamTransmission(message, this.getColorSpace(), sharedContext, 0L, EncoderMethod.get(), RecorderManager.getAudioPlayer(), true);
            String ret = null;
            // Only a negative code counts as failure and sends a result intent. A zero or positive
            // code sends nothing, and recording is not set here.
            if (code < 0) {
                ErrorInfo entry = findError(code);
                if (entry != null) {
                    LogUtil.e(this.toString(), "onPrepareFastRecord," + entry.message + "-" + entry.appResult);
                    ret = entry.message;
                    code = entry.appResult;
                    RecordLog.writeLog(this.toString() + "onPrepareFastRecord:" + code + "-" + ret);
                } else if (recordType == 1) {
                    code = -8;
                }
                Intent intent = RecorderIntents.createResultIntent(this.id, recordType, code, ret);
                context.sendBroadcast(intent);
            }
            fastPreparing = false;
        }
    }

    /**
     * Queues message 11 unless the recorder has been released, and keeps at most one pending.
     */
    void finishFastRecord() {
        synchronized (this) {
            if (handler != null) {
                handler.removeMessages(11);
                handler.obtainMessage(11).sendToTarget();
            }
        }
    }

    /**
     * Stops the native engine with fastMode false. A mapped error is written to the logs only; no
     * broadcast or callback is made.
     */
    private void doFinishFastRecord() {
        int code = stopStreamTransmission(RecorderManager.getAudioPlayer(), false);
        if (code < 0) {
            ErrorInfo entry = findError(code);
            if (entry != null) {
                LogUtil.e(this.toString(), "onFinishFastRecord," + entry.message + "-" + entry.appResult);
                code = entry.appResult;
                RecordLog.writeLog(this.toString() + "onFinishFastRecord:" + code + "-" + entry.message);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any exception from a branch is logged with the message code and swallowed, so the worker
        // keeps running. The method always returns true.
        try {
            if (handler != null) {
                switch (msg.what) {
                    // 4: camera frame, 7: texture frame
                    case 4:
                    case 7: {
                        handleVideoEncode(msg);
                        break;
                    }
                    // start record
                    case 5:
                        startRecord(String.valueOf(msg.obj));
                        break;
                    // stop record
                    case 6: {
                        RecordLog.writeLog("handleMessage->MSG_WHAT_STOP_RECORD6");
                        stopRecord(msg.arg1 == 1);
                        break;
                    }
                    // poll uploaded time while recording
                    case 9: {
                        RecordLog.writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        handleVideoResult(1);
                        // Removing before re-posting keeps a single poll chain, running every 100
                        // ms, even if another message 9 was queued. The chain ends on the first
                        // tick after recording is cleared.
                        handler.removeMessages(9);
                        if (isRecording()) {
                            msg = handler.obtainMessage(9);
                            handler.sendMessageDelayed(msg, 100);
                        }
                        break;
                    }
                    case 10:
                        doPrepareFastRecord();
                        break;
                    case 11:
                        doFinishFastRecord();
                        break;
                    default:
                        RecordLog.writeLog(this.toString() + "handleMessage-default" + msg.what);
                        break;
                }
            }
        } catch (Exception e) {
            RecordLog.writeLog(this.toString() + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        return true;
    }

    /**
     * Posts message 1 with arg1 as recordType and arg2 as the code. It is dropped after release
     * has nulled uiHandler.
     */
    private void notifyResult(int code) {
        if (uiHandler != null) {
            uiHandler.obtainMessage(1, recordType, code).sendToTarget();
        }
    }

    /**
     * Maps a native errorNo to the app result code and message. The errorNo values are distinct,
     * so the first match is the only match.
     */
    private static final ErrorInfo[] ERROR_TABLE = new ErrorInfo[]{
            new ErrorInfo(2, -8, "打开文件或连接服务器失败！"),
            new ErrorInfo(3, -10, "推送直播数据失败！"),
            new ErrorInfo(4, -11, "打开视频编码器失败！"),
            new ErrorInfo(5, -12, "打开音频编码器失败！"),
            new ErrorInfo(6, -13, "打开视频解码器失败！"),
            new ErrorInfo(7, -14, "打开音频编码器失败！"),
            new ErrorInfo(8, -15, "视频编码失败！"),
            new ErrorInfo(9, -16, "音频编码失败！"),
            new ErrorInfo(10, -17, "视频解码失败！"),
            new ErrorInfo(11, -18, "音频编码失败！"),
            new ErrorInfo(14, -19, "无效参数！")

    };

    /**
     * Returns null when no table entry matches, e.g. for codes at or above -65535, which leave
     * errorNo at 0.
     */
    public static ErrorInfo findError(int errorCode) {
        int errorLine = 0;
        int errorNo = 0;
        // native codes below -65535 carry -(line << 16 | errorNo)
        if (errorCode < -65535) {
            errorCode = -errorCode;
            errorLine = errorCode >> 16;
            errorNo = 0xffff & errorCode;
        }
        for (int i = 0; i < ERROR_TABLE.length; i++) {
            if (ERROR_TABLE[i].errorNo == errorNo) {
                LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, ERROR_TABLE[i].errorNo, ERROR_TABLE[i].appResult));
                return ERROR_TABLE[i];
            }
        }
        return null;
    }


}
