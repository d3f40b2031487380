/*
 * Draws frames that a producer writes into a SurfaceTexture onto a full-viewport quad, using a
 * GLES 2 program that samples an external OES texture. onSurfaceCreated builds the texture, the
 * program and the SurfaceTexture, then calls back so the producer can use getSurfaceTexture().
 * onFrameAvailable marks a new frame; onDrawFrame latches it, applies the texture transform and
 * the rotation, draws, and writes one pending export if saveView asked. frameAvailable and
 * pendingExport are shared between threads under the object's lock, while the two orientation
 * flags are volatile.
 */
package net.rallalor.appscopemedia;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rallalor.util.Trace;

/**
 * Draws the frames that the player writes into an external OES texture, turned by 180 degrees
 * when flipped and by 90 degrees when rotated. All methods but flip, rotate90 and saveView run on
 * the GL thread.
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "SurfaceRenderer";

    /**
     * Position goes through the rotation matrix and texture coordinates through the
     * SurfaceTexture's transform; only xy of the result is passed on.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMvpMatrix * aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES needs the extension line first, and matches the GL_TEXTURE_EXTERNAL_OES
     * binding in onDrawFrame.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Four vertices drawn as a triangle strip that covers the viewport, 16 bytes per vertex, with
     * v = 0 at the bottom edge.
     */
    private static final float[] QUAD = {
            // x, y, u, v
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    public interface Callback {
        void surfaceCreated();
        void surfaceChanged(int width, int height);
        void surfaceExported(String directory, String fileName);
    }

    private final Callback callback;
    private final FloatBuffer quad;
    /**
     * Rotation about z, rebuilt every frame from the two flags.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * Identity until the first frame is latched, then the SurfaceTexture's transform, kept across
     * draws that bring no new image.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Volatile because flip and rotate90 write them off the GL thread and onDrawFrame reads them.
     */
    private volatile boolean flipped;
    private volatile boolean rotated90;
    /**
     * Guarded by this: set by onFrameAvailable, cleared by onDrawFrame.
     */
    private boolean frameAvailable;
    /**
     * Guarded by this; taken and cleared in onDrawFrame, so each request gives one file.
     */
    private BitmapProperties pendingExport;
    private SurfaceTexture surfaceTexture;
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int texMatrixLocation;
    private int textureId;
    /**
     * Viewport size from onSurfaceChanged, 0 before it; export uses it as the readback size.
     */
    private int width;
    private int height;

    public SurfaceRenderer(Callback callback, boolean flip, boolean rotate) {
        this.callback = callback;
        this.flipped = flip;
        this.rotated90 = rotate;
        // A direct buffer in native byte order, which glVertexAttribPointer needs; 16 floats take
        // 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void flip() {
        flipped = !flipped;
    }

    public void rotate90() {
        rotated90 = !rotated90;
    }

    /**
     * The next drawn frame is written to bitmapProperties' directory and file name.
     */
    public synchronized void saveView(BitmapProperties bitmapProperties) {
        // A second call before the next draw replaces the first; only the last request is written.
        pendingExport = bitmapProperties;
    }

    public SurfaceTexture getSurfaceTexture() {
        // Null before onSurfaceCreated.
        return surfaceTexture;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only marks the frame; updateTexImage has to run on the GL thread, so onDrawFrame does
        // it.
        frameAvailable = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMvpMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");

        // Made after the texture exists, since it feeds textureId.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Called last, so getSurfaceTexture() is already non-null when the callback runs.
        callback.surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        callback.surfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        BitmapProperties export;
        synchronized (this) {
            // Latches at most one new image per draw; with none, the last image is drawn again
            // with its old transform.
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
                frameAvailable = false;
            }
            // Read and cleared under the lock saveView takes, so a request made during the draw
            // waits for the next frame.
            export = pendingExport;
            pendingExport = null;
        }

        // Angles add: flipped alone gives 180, rotated alone 90, both 270 degrees about z; the
        // matrix turns the quad, not the texture coordinates.
        Matrix.setRotateM(mvpMatrix, 0, (flipped ? 180 : 0) + (rotated90 ? 90 : 0), 0f, 0f, 1f);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Both attributes read the same buffer with a 16-byte stride: x, y from float 0 and u, v
        // from float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLocation);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Runs after glDrawArrays in the same frame, so glReadPixels reads what was just drawn.
        if (export != null) {
            export(export);
        }
    }

    /**
     * Reads the drawn frame back, bottom row first as GL keeps it, and writes it upright.
     */
    private void export(BitmapProperties properties) {
        // At least 1, so a call before onSurfaceChanged reads one pixel instead of a zero-size
        // buffer.
        int w = Math.max(width, 1);
        int h = Math.max(height, 1);
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Four bytes per pixel in R, G, B, A order; with w = 2, pixel (1, 0) starts at
                // byte 4.
                int i = (y * w + x) * 4;
                int r = pixels.get(i) & 0xff;
                int g = pixels.get(i + 1) & 0xff;
                int b = pixels.get(i + 2) & 0xff;
                int a = pixels.get(i + 3) & 0xff;
                // GL row y goes to bitmap row h - 1 - y, so GL's bottom row becomes the bitmap's
                // last, and the bytes repack from RGBA into one ARGB int.
                argb[(h - 1 - y) * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);

        // A failure to open or write is logged and surfaceExported is not called; the bitmap is
        // recycled either way.
        try (FileOutputStream out = new FileOutputStream(properties.directory + "/" + properties.filename)) {
            bitmap.compress(properties.format, properties.quality, out);
            callback.surfaceExported(properties.directory, properties.filename);
        } catch (Exception e) {
            Trace.e(TAG, "saveView " + properties.filename, e);
        } finally {
            bitmap.recycle();
        }
    }

    private static int loadShader(int type, String source) {
        // Returns the shader handle for glAttachShader.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
