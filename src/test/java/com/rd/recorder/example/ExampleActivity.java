/*
 * Shows the order an app follows: init and attach the preview in onCreate, forward onResume and
 * onPause to RecorderManager, and release it in onDestroy after unregistering the receiver.
 * Recording is driven by callbacks. Info code 1 starts a local recording to example.mp4, and a
 * successful start result posts stopRecord 500 ms later on the main looper. The ACTION_STOP
 * broadcast then sets stopped, which ExampleRun polls.
 */
package com.rd.recorder.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rd.recorder.IRecorderListener;
import com.rd.recorder.RecordConfig;
import com.rd.recorder.RecorderIntents;
import com.rd.recorder.RecorderManager;
import com.rd.recorder.RecorderStateException;

import java.io.File;

/**
 * The example app: shows the preview, records a local file for half a second once the preview is
 * open, then stops.
 */
public class ExampleActivity extends Activity implements IRecorderListener {
    /**
     * Public so ExampleRun can read the recorded file and see whether the stop broadcast arrived.
     */
    public File output;
    public boolean stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("stop broadcast: result " + intent.getIntExtra("result", 0));
            stopped = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        output = new File(getFilesDir(), "example.mp4");
        RecorderManager.init(this, new RecordConfig().setVideoSize(640, 480).setVideoFrameRate(25), this);
        RecorderManager.setPreviewContainer(layout);
        // Registered as not exported, so only broadcasts sent from within the app reach the
        // receiver.
        registerReceiver(stopReceiver, new IntentFilter(RecorderIntents.ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecorderManager.onResume();
    }

    @Override
    protected void onPause() {
        RecorderManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stopReceiver);
        RecorderManager.release();
        super.onDestroy();
    }

    @Override
    public void onInfo(int code, String info) {
        System.out.println("info " + code + " " + info);
        // startRecord throws RecorderStateException when it is refused, for example code -4 when a
        // recording is already running; the exception is caught and printed, so this callback
        // never fails.
        if (code == 1) {
            try {
                RecorderManager.startRecord(output.getPath(), "", 1.0);
            } catch (RecorderStateException e) {
                System.out.println("start refused: " + e.getCode());
            }
        }
    }

    @Override
    public void onStartResult(int type, int result, String info) {
        System.out.println("start result " + result);
        if (result == 1) {
            // The stop runs only once the main looper has advanced 500 ms, which under Robolectric
            // happens when the test idles it.
            handler.postDelayed(RecorderManager::stopRecord, 500);
        }
    }

    @Override
    public void onRecordProgress(int time, int fps) {
        System.out.println("recorded " + time + " ms at " + fps + " fps");
    }

    @Override
    public void onError(int type, RecorderStateException e) {
        System.out.println("error " + e.getCode());
    }
}
