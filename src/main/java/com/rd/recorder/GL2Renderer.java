/*
 * Draws the camera's external OES texture across the whole GLSurfaceView, cropped to the video
 * aspect ratio and optionally mirrored. It can brighten the image by a level, apply a beautify
 * pass that averages neighbouring pixels, and blend two filter sets by progress. onSurfaceCreated
 * builds the texture, its SurfaceTexture and the shader program, then hands them to the view's
 * startCameraTask so the camera can feed frames. onDrawFrame latches the newest frame, draws it
 * and passes the same texture and transform to view.onRenderFrame. filters, filters2, progress,
 * mirror and renderConfig are set through setters and read on every frame.
 */
package com.rd.recorder;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 将摄像头的 OES 纹理画到预览上，带滤镜等级、美颜（65538）与两组滤镜的混合
 */
class GL2Renderer implements GLSurfaceView.Renderer {
    /**
     * When the second element of a filter array equals this value, isBeautify switches on the
     * beautify pass.
     */
    static final int FILTER_BEAUTIFY = 65538;

    /**
     * Texture coordinates are scaled about 0.5 by uScale and then transformed by the camera
     * matrix.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uScale;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTex = (uTexMatrix * vec4((aTexCoord.xy - 0.5) * uScale + 0.5, 0.0, 1.0)).xy;\n"
            + "}\n";

    // uFilter: 等级与美颜（第一组、第二组），uProgress 混合两组
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform vec2 uStep;\n"
            + "uniform vec4 uFilter;\n"
            + "uniform float uProgress;\n"
            + "vec4 filtered(float level, float beautify) {\n"
            + "  vec4 c = texture2D(sTexture, vTex);\n"
            + "  if (beautify > 0.5) {\n"
            + "    vec4 s = texture2D(sTexture, vTex + vec2(uStep.x, 0.0)) + texture2D(sTexture, vTex - vec2(uStep.x, 0.0))\n"
            + "        + texture2D(sTexture, vTex + vec2(0.0, uStep.y)) + texture2D(sTexture, vTex - vec2(0.0, uStep.y));\n"
            + "    c = mix(c, s / 4.0, 0.5);\n"
            + "  }\n"
            + "  return vec4(mix(c.rgb, vec3(1.0), level * 0.06), c.a);\n"
            + "}\n"
            + "void main() {\n"
            + "  gl_FragColor = mix(filtered(uFilter.x, uFilter.y), filtered(uFilter.z, uFilter.w), uProgress);\n"
            + "}\n";

    /**
     * Four vertices of x, y, u, v form a full-screen triangle strip: a 16-byte stride, with
     * texture coordinates starting at float offset 2.
     */
    private static final float[] VERTICES = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final CameraPreviewView view;
    /**
     * Direct buffer in native order, as glVertexAttribPointer needs for client-side data; put
     * leaves the position at the end, and bindAttribute resets it.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);
    /**
     * Filled by getTransformMatrix on each frame and also passed to the view.
     */
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    private int width, height;
    private ICustomData customData;
    /**
     * Holds preview width, preview height, video width and video height in the order
     * VideoConfig.getRenderConfig builds them; null means no crop.
     */
    private int[] renderConfig;
    /**
     * Both sets start as the same array {0}, which means level 0 and no beautify, so the blend
     * changes nothing.
     */
    int[] filters = new int[]{0};
    int[] filters2 = filters;
    /**
     * 0 shows only filters and 1 shows only filters2; values in between mix the two in the shader.
     */
    double progress;
    boolean mirror;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    GL2Renderer(CameraPreviewView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The SurfaceTexture is bound to the new texture id; frames arrive only after
        // startCameraTask gives this surface to the camera.
        surfaceTexture = new SurfaceTexture(textureId);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Called on the GL thread with the current EGL context, so the view receives the context
        // this texture lives in.
        view.startCameraTask(surfaceTexture, EGL14.eglGetCurrentContext(), view.displayOrientation);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        SurfaceTexture texture = surfaceTexture;
        // Returns without drawing before onSurfaceCreated or after release has cleared the
        // texture.
        if (texture == null) {
            return;
        }
        // updateTexImage latches the newest camera frame and must run on this thread, where the
        // texture's context is current; the transform is read afterwards because it belongs to
        // that frame.
        texture.updateTexImage();
        texture.getTransformMatrix(texMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        bindAttribute("aPosition", 0);
        bindAttribute("aTexCoord", 2);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // 预览按视频宽高比裁剪，前置镜像时水平翻转
        float scaleX = 1, scaleY = 1;
        // The crop keeps the video aspect. Preview 1280x720 (1.78) with video 640x480 (1.33) gives
        // scaleX 0.75, so x is sampled from 0.125 to 0.875; a wider video shrinks scaleY instead.
        // A missing or zero video size draws uncropped.
        if (renderConfig != null && renderConfig[2] > 0 && renderConfig[3] > 0) {
            float preview = renderConfig[0] / (float) renderConfig[1], video = renderConfig[2] / (float) renderConfig[3];
            if (video < preview) {
                scaleX = video / preview;
            } else {
                scaleY = preview / video;
            }
        }
        // A negative x scale flips the texture about its centre, which produces the mirror.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScale"), mirror ? -scaleX : scaleX, scaleY);
        // One surface pixel as a fraction of the view size; max(…,1) avoids dividing by zero
        // before onSurfaceChanged.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"), 1f / Math.max(width, 1), 1f / Math.max(height, 1));
        // In the shader, beautify averages the four neighbours and mixes them 50/50 with the
        // pixel, then the level blends toward white by level*0.06, so level 5 gives 30% white.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uFilter"), filters[0], isBeautify(filters), filters2[0], isBeautify(filters2));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uProgress"), (float) progress);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // After drawing, the view gets the texture, its transform, the video size and the surface
        // size, with displayOrientation passed twice.
        view.onRenderFrame(EGL14.eglGetCurrentContext(), texture, textureId, texMatrix, view.getVideoSize(), view.displayOrientation,
                width, height, view.displayOrientation, mirror, facing);
    }

    /**
     * offset counts floats, not bytes: 0 selects x,y and 2 selects u,v, and every vertex spans 16
     * bytes.
     */
    private void bindAttribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        vertices.position(offset);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Returns 1 only for arrays with a second element equal to FILTER_BEAUTIFY; a one-element
     * array such as {0} gives 0.
     */
    private static float isBeautify(int[] levels) {
        return levels.length > 1 && levels[1] == FILTER_BEAUTIFY ? 1 : 0;
    }

    void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    void setRenderConfig(int[] renderConfig) {
        this.renderConfig = renderConfig;
    }

    /**
     * 摄像头打开或切换后更新朝向；前置摄像头且允许镜像时镜像
     */
    void refresh() {
        // Facing and mirror follow the view's current camera; mirroring also needs front mirror
        // enabled in RecordConfig.
        boolean front = view.isFrontFacing();
        facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        mirror = front && RecorderManager.getRecordConfig().isFrontMirror();
    }

    /**
     * The single-set form uses the same array for both sets with progress 0.
     */
    void setFilters(int[] levels) {
        setFilters(levels, levels, 0);
    }

    void setFilters(int[] levels1, int[] levels2, double progress) {
        this.filters = levels1;
        this.filters2 = levels2;
        this.progress = progress;
    }

    int getFilter() {
        return filters[0];
    }

    void setCameraChanged(boolean changed) {
        if (changed) {
            refresh();
        }
    }

    /**
     * Delegates to the view's initSnapshotRecorder.
     */
    void takePicture() {
        view.initSnapshotRecorder();
    }

    void release() {
        // Nulling the field makes later onDrawFrame calls return early.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
