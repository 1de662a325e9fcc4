package com.eltator.pyramidui;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Rendering is done by native code: surface created, surface changed (size in dp) and draw frame
 * go to glviewCall as commands 0, 1 and 2.
 */
public class PRGlView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    public PRGlView(Context context) {
        super(context);
    }

    void setup(int autoSwapDisabled)
    {
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    // 0 renders only when requested, any other interval renders continuously.
    void setFrameInterval(int frameInterval)
    {
        setRenderMode(frameInterval == 0 ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        PyramidUIJNI.glviewCall(this, 0, 0, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        PyramidUIJNI.glviewCall(this, 1, width * PyramidUIJNI.dpPerPixel, height * PyramidUIJNI.dpPerPixel);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        PyramidUIJNI.glviewCall(this, 2, 0, 0);
    }
}
