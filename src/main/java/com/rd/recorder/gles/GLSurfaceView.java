/*
 * Platform GLSurfaceView that keeps the renderer given to setRenderer, stored only after the
 * platform call accepts it, so callers and tests can fetch it back with getRenderer.
 */
package com.rd.recorder.gles;

import android.content.Context;

/**
 * 预览用的 GLSurfaceView，保留其渲染器
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
    private Renderer renderer;

    public GLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }
}
