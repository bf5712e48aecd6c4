/*
 * Robolectric tests of the camera side of the preview: which camera opens, how preview frames and
 * callback buffers flow, and how a new config, a camera switch, the flash and the pause/resume
 * lifecycle reach the shadow Camera. They also check how failures are reported as listener events.
 * Each test starts the preview through RecorderTestBase, with back camera 0 and front camera 1,
 * and then reads whichever Camera the preview view holds at that moment.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

public class CameraTest extends RecorderTestBase {

    /**
     * Reads the view's field on every call, because a switch or a resume replaces the Camera
     * instance; it is null when no camera could be opened.
     */
    private Camera camera() {
        return view().camera;
    }

    /** the first frame of the new camera ends the switch */
    private void switchCamera() {
        assertTrue(RecorderManager.switchCamera());
        view().onFrameAvailable(null);
    }

    private String flashMode() {
        return camera().getParameters().getFlashMode();
    }

    @Test
    public void previewOpensTheFrontCameraAndHandsOnFrames() {
        startPreview(new RecordConfig());
        // Info code 1 arrives once the preview is open. Default configs enable the front camera,
        // which is id 1 in the host the base class sets up.
        assertTrue(events.contains("info 1"));
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(size.width, view().getVideoConfig().getPreviewWidth());
        // a frame with no listener still hands the buffer back to the camera
        int buffers = shadowOf(camera()).getAddedCallbackBuffers().size();
        // A preview frame is width*height*3/2 bytes; for a 640x480 preview that is 460800.
        shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The count grows by one because the callback returns the buffer to the camera for reuse.
        assertEquals(buffers + 1, shadowOf(camera()).getAddedCallbackBuffers().size());

        int[] frame = new int[2];
        RecorderManager.setPreviewFrameListener((data, width, height) -> {
            frame[0] = width;
            frame[1] = height;
        });
        shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertEquals(size.width, frame[0]);
        assertEquals(size.height, frame[1]);
    }

    @Test
    public void aNewConfigRestartsThePreviewWithItsSettings() {
        startPreview(new RecordConfig());
        assertEquals(640, view().getVideoConfig().getPreviewWidth());
        // The low-preview flag takes the preview width from 640 down to 320. The recording hint
        // shows up as the camera parameter recording-hint set to "true".
        RecorderManager.setRecordConfig(new RecordConfig().setEnableLowPreview(true).setEnableRecordingHint(true));
        Camera.Parameters parameters = camera().getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(320, view().getVideoConfig().getPreviewWidth());
        assertEquals("true", parameters.get("recording-hint"));
    }

    @Test
    public void switchCameraCyclesAndTellsTheEncoderAndRenderer() throws Exception {
        startPreview(new RecordConfig().setEnableFrontMirror(true));
        assertTrue(renderer.mirror);
        switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(renderer.mirror);
        File out = new File(activity.getFilesDir(), "back.mp4");
        // Recording on the back camera makes the engine write front=0 into the output, which is
        // how the test sees that the encoder was told of the switch.
        RecorderManager.startRecord(out.getPath(), "", 1.0);
        waitFor(() -> RecordingTest.read(out).contains(" front=0 "));
        switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(renderer.mirror);
    }

    @Test
    public void aFailedSwitchOrRestartIsReportedAndTheNextSwitchStillRuns() {
        startPreview(new RecordConfig());
        // the next camera, id 0, has gone
        ShadowCamera.clearCameraInfo();
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With id 0 missing, the switch away from the front camera is refused and returns false.
        assertFalse(RecorderManager.switchCamera());
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        switchCamera();

        ShadowCamera.clearCameraInfo();
        // With no cameras left, restarting the preview for a new config fails, and the listener
        // gets onError with type 0 and code -2.
        RecorderManager.setRecordConfig(new RecordConfig());
        assertTrue(events.contains("error 0 -2"));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A switch still runs after both a refused switch and a failed restart, once cameras are
        // back.
        switchCamera();
    }

    @Test
    public void flashStaysOnAcrossASwitch() {
        startPreview(new RecordConfig());
        RecorderManager.setFlashMode(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        switchCamera();
        // The torch mode is applied again to the newly opened camera after the switch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        RecorderManager.setFlashMode(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void pauseReleasesResumeReturnsAndAMissingCameraIsReported() throws Exception {
        startPreview(new RecordConfig());
        Camera first = camera();
        RecorderManager.startRecord(new File(activity.getFilesDir(), "paused.mp4").getPath(), "", 1.0);
        // "start 2 1" is onStartResult with type 2 and result 1, the success result of a local
        // recording.
        waitFor(() -> events.contains("start 2 1"));
        RecorderManager.onPause();
        idle(10);
        assertTrue(shadowOf(first).isReleased());
        // Pausing while recording also ends the recording, and that end is broadcast as
        // ACTION_STOP.
        waitFor(() -> broadcast(RecorderIntents.ACTION_STOP) != null);

        RecorderManager.onResume();
        // The preview comes back only after the GL surface is created again and the main looper
        // has run.
        createSurface();
        idle(1000);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(events.contains("error 0 -2"));

        RecorderManager.onPause();
        ShadowCamera.clearCameraInfo();
        RecorderManager.onResume();
        createSurface();
        idle(1000);
        // With every camera gone, resume leaves the view with no camera and reports error type 0,
        // code -2.
        assertNull(camera());
        assertTrue(events.contains("error 0 -2"));
    }
}
