/*
 * Drives the example activity end to end on Robolectric's main looper, standing in for the GL
 * thread by calling the renderer's callbacks by hand. It takes the renderer from the preview view
 * inside the activity's content layout and creates a 480x640 surface. It then draws a frame every
 * 40 ms of looper time and lets the recorder thread encode each one. This repeats for at most 100
 * frames, or until the stop broadcast sets stopped, before the activity is torn down and the
 * output text is printed.
 */
package com.rd.recorder;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.rd.recorder.example.ExampleActivity;
import com.rd.recorder.gles.GLSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app with Robolectric as the Android host, which here also plays the GL thread:
 * `mvn -B test -Dtest=ExampleRun`.
 */
public class ExampleRun extends RecorderTestBase {

    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity app = controller.get();
        FrameLayout layout = app.findViewById(android.R.id.content);
        CameraPreviewView view = (CameraPreviewView) ((FrameLayout) layout.getChildAt(0)).getChildAt(0);
        GL2Renderer renderer = (GL2Renderer) ((GLSurfaceView) view.getSurfaceView()).getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        for (int i = 0; i < 100 && !app.stopped; i++) {
            idle(40);
            renderer.onDrawFrame(null);
            idleRecorder();
        }
        controller.pause().stop().destroy();
        String file = RecordingTest.read(app.output);
        System.out.println(app.output + ":\n" + file);
        assertTrue(app.stopped && file.contains("end frames="));
    }
}
