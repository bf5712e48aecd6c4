/*
 * Resets zoom on the camera given to setMainCamera; initializeZoom needs that camera set first and
 * leaves cameras without zoom support untouched.
 */
package com.rd.recorder;

import android.hardware.Camera;

/**
 * 摄像头缩放
 */
class ZoomController {
    private Camera camera;

    void setMainCamera(Camera camera) {
        this.camera = camera;
    }

    void initializeZoom() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(0);
            camera.setParameters(parameters);
        }
    }
}
