/*
 * Shared Robolectric host for the recorder tests. Before each test it registers the two shadow
 * cameras and a plain Activity whose content is an empty FrameLayout. After each test it releases
 * RecorderManager, so every test begins again with init. The listener turns every callback into a
 * short string in events, which tests search. The helpers advance the main looper and every looper
 * on a thread named RecorderThread, so work the recorder posts runs inside the test.
 */
package com.rd.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rd.recorder.gles.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's side and the Android host: a back camera (id 0) and a front camera (id 1), an Activity
 * whose layout holds the preview, and the GL host that drives the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected Activity activity;
    protected FrameLayout container;
    protected GL2Renderer renderer;

    /**
     * Each callback stores its name and numbers, so onStartResult(2, 1, ...) becomes "start 2 1".
     * The info strings are dropped, and onError records the exception's code.
     */
    protected final IRecorderListener listener = new IRecorderListener() {
        public void onStartResult(int type, int result, String info) { events.add("start " + type + " " + result); }
        public void onRecordProgress(int time, int fps) { events.add("progress"); }
        public void onInfo(int code, String info) { events.add("info " + code); }
        public void onError(int type, RecorderStateException e) { events.add("error " + type + " " + e.getCode()); }
    };

    @Before
    public void setUpHost() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDownHost() {
        RecorderManager.release();
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** init with the config, the preview attached and its GL surface created */
    protected void startPreview(RecordConfig config) {
        RecorderManager.init(activity, config, listener);
        RecorderManager.setPreviewContainer(container);
        createSurface();
    }

    /**
     * Calls the renderer's surface callbacks directly with a 480x640 surface, then runs 200 ms of
     * the main looper. The renderer is looked up again on each call, so this also works after
     * onResume.
     */
    protected void createSurface() {
        renderer = (GL2Renderer) ((GLSurfaceView) view().getSurfaceView()).getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        idle(200);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** draws one frame and lets the recorder thread encode it */
    protected void draw() {
        renderer.onDrawFrame(null);
        idleRecorder();
    }

    /**
     * Runs every recorder looper until it is idle, so encoding the recorder posts happens
     * synchronously in the test thread.
     */
    protected static void idleRecorder() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("RecorderThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Polls up to 200 times, each time running the recorder loopers and 10 ms of main-looper time,
     * which is about 2 seconds of looper time in all; the final assert fails the test if the
     * condition never held.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleRecorder();
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches from the end, so it returns the most recent broadcast with that action, or null if
     * none was sent.
     */
    protected static Intent broadcast(String action) {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    /**
     * After setPreviewContainer, the container's first child is the preview view; before that,
     * this returns null.
     */
    protected CameraPreviewView view() {
        return (CameraPreviewView) container.getChildAt(0);
    }
}
