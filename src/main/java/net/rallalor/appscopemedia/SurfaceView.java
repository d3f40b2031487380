/*
 * Hosts an OpenGL ES 2.0 GLSurfaceView whose SurfaceRenderer is created on the first init call,
 * and passes the renderer's surface events on to a single Callback set by the owner. Until init
 * runs, flip, rotate90 and saveView do nothing and no surface is reported.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

public class SurfaceView extends GLSurfaceView implements SurfaceRenderer.Callback {
    private SurfaceRenderer renderer = null;
    private Callback callback = null;
    private boolean rotate = false;

    public SurfaceView(Context context) {
        this(context, null);
    }

    public SurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // This has to come before setRenderer, which init calls later.
        setEGLContextClientVersion(2);
    }

    public interface Callback {
        void surfaceCreated(Surface surface);
        void surfaceChanged(int width, int height);
        void surfaceExported(String dirName, String fileName);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void flip() {
        if (renderer != null) renderer.flip();
    }

    public void rotate90() {
        if (renderer != null) renderer.rotate90();
    }

    public void saveView(BitmapProperties bitmapProperties) {
        if (renderer != null) renderer.saveView(bitmapProperties);
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    @Override public void surfaceChanged(int width, int height)
    {
        if (callback != null) {
            callback.surfaceChanged(width, height);
        }
    }

    @Override public void surfaceCreated()
    {
        if (callback != null && renderer != null) {
            // Each call wraps the renderer's SurfaceTexture in a new Surface and hands it to the
            // callback.
            Surface surface = new Surface(renderer.getSurfaceTexture());
            callback.surfaceCreated(surface);
        }
    }

    @Override public void surfaceExported(String dirName, String fileName)
    {
        if (callback != null) {
            callback.surfaceExported(dirName, fileName);
        }
    }

    public void init(boolean flip, boolean rotate) {
        // Later calls are ignored, along with their flip and rotate values, since GLSurfaceView
        // accepts a renderer only once.
        if (renderer == null) {
            setRenderer(renderer = new SurfaceRenderer(this, flip, rotate));
        }
    }
}
