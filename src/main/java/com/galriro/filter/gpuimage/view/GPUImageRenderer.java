/*
 * Draws one GL texture through a GPUImageFilter onto a GLSurfaceView, and fits it to the view
 * either by center crop or by shrinking the quad. The texture is filled from a Bitmap or from a
 * camera preview frame. Work from other threads that touches GL state is wrapped as Runnables in
 * the runOnDraw queue, and onDrawFrame runs these on the GL thread before the filter draws.
 * Surface size, image size, rotation, flips and scale type are shared state. Changes to size and
 * rotation run adjustImageScaling, which rewrites the vertex and texture-coordinate buffers that
 * the filter reads in onDraw.
 */
package com.galriro.filter.gpuimage.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

@TargetApi(11)
public class GPUImageRenderer implements Camera.PreviewCallback, GLSurfaceView.Renderer {
    /**
     * Corners of a quad that covers all of clip space, two floats each, in strip order:
     * bottom-left, bottom-right, top-left, top-right.
     */
    static final float FULL_QUAD_VERTICES[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    private GPUImageFilter gpuImage;

    /**
     * onSurfaceChanged notifies this monitor once the viewport and filter size are set, so a
     * thread can wait on it for the surface to get a size.
     */
    public final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * -1 stands for no texture yet; the value is passed back into OpenGlUtils.loadTexture and is
     * reset by deleteTexture.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture = null;
    private IntBuffer previewPixels;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    /**
     * Each queue is guarded by its own monitor: runOnDraw adds under that lock and runAll drains
     * under it.
     */
    private final Queue<Runnable> runOnDraw;
    private final Queue<Runnable> runOnDrawEnd;
    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private GpuFilterView.ScaleType scaleType = GpuFilterView.ScaleType.CENTER_CROP;

    private float backgroundRed = 0;
    private float backgroundGreen = 0;
    private float backgroundBlue = 0;

    public GPUImageRenderer(final GPUImageFilter filter) {
        gpuImage = filter;
        runOnDraw = new LinkedList<Runnable>();
        runOnDrawEnd = new LinkedList<Runnable>();

        // A direct buffer in native byte order with 4 bytes per float, so GL can read it as vertex
        // data; position goes back to 0 after the put so drawing starts at the first float.
        vertexBuffer = ByteBuffer.allocateDirect(FULL_QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBuffer.put(FULL_QUAD_VERTICES)).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.a.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Fills textureBuffer for the first time and sets vertexBuffer through adjustImageScaling.
        setRotationAndFlip(Rotation.NORMAL, false, false);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The background fields start at zero, so the clear colour is opaque black unless they are
        // changed first.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        gpuImage.b();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(gpuImage.i());
        gpuImage.a(width, height);
        adjustImageScaling();

        // Wakes any thread waiting on lock, now that viewWidth and viewHeight hold the surface
        // size.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Queued GL work runs first, so a texture or filter set for this frame is used by the draw
        // that follows.
        runAll(runOnDraw);
        gpuImage.onDraw(textureId, vertexBuffer, textureBuffer);
        runAll(runOnDrawEnd);
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    private void runAll(Queue<Runnable> queue) {
        // The queue stays locked while its tasks run, so runOnDraw calls from other threads block
        // until the drain ends; a task queued by a running task on this thread is run in the same
        // pass, since the lock is reentrant.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The pixel buffer is sized from the first frame's preview size and kept from then on.
        if (previewPixels == null) {
            previewPixels = IntBuffer.allocate(size.width * size.height);
        }
        // While any task is still queued, this frame is skipped and no new conversion is added.
        if (runOnDraw.isEmpty()) {
            runOnDraw(new Runnable() {
                public void run() {
                    // Converts YUV to RGBA and uploads on the GL thread, and only after that
                    // returns data to the camera with addCallbackBuffer, so the buffer goes back
                    // once its bytes have been read.
                    GPUImageNativeLibrary.YUVtoRBGA(data, size.width, size.height, previewPixels.array());
                    textureId = OpenGlUtils.loadTexture(previewPixels, size, textureId);
                    camera.addCallbackBuffer(data);

                    // Scaling is recomputed only when the width changes, for example from 640 to
                    // 1280.
                    if (imageWidth != size.width) {
                        imageWidth = size.width;
                        imageHeight = size.height;
                        adjustImageScaling();
                    }
                }
            });
        }
    }


    public void setFilter(final GPUImageFilter filter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Swaps filters on the GL thread: d() is called on the old one, then the new one
                // gets the same calls that onSurfaceCreated and onSurfaceChanged make, using the
                // last view size.
                final GPUImageFilter oldFilter = gpuImage;
                gpuImage = filter;
                if (oldFilter != null) {
                    oldFilter.d();
                }
                gpuImage.b();
                GLES20.glUseProgram(gpuImage.i());
                gpuImage.a(viewWidth, viewHeight);
            }
        });
    }

    /**
     * Deletes the current GPUImage texture
     */
    public void deleteTexture() {
        // Deleted on the GL thread, and -1 then marks that no texture is held.
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{
                        textureId
                }, 0);
                textureId = -1;
            }
        });
    }

    /**
     * Set to 1 when setImage padded an odd-width bitmap by one column, and to 0 otherwise.
     */
    private int addedPadding;

    public void setImage(final Bitmap image, final boolean recycle) {
        if (image != null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap resizedBitmap = null;
                    // An odd width is padded to even by drawing the image at the left of a
                    // transparent bitmap one pixel wider; for example, 301x200 is uploaded as
                    // 302x200.
                    if (image.getWidth() % 2 == 1) {
                        resizedBitmap = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas can = new Canvas(resizedBitmap);
                        can.drawARGB(0x00, 0x00, 0x00, 0x00);
                        can.drawBitmap(image, 0, 0, null);
                        addedPadding = 1;
                    } else {
                        addedPadding = 0;
                    }

                    textureId = OpenGlUtils.loadTexture(resizedBitmap != null ? resizedBitmap : image, textureId, recycle);
                    if (resizedBitmap != null) {
                        resizedBitmap.recycle();
                    }
                    // imageWidth keeps the unpadded width, 301 in that example, and scaling uses
                    // that value.
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                    adjustImageScaling();
                }
            });
        }
    }

    /**
     * Takes effect at the next adjustImageScaling call, not at once.
     */
    public void setScaleType(GpuFilterView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    protected int getViewWidth() {
        return viewWidth;
    }

    protected int getViewHeight() {
        return viewHeight;
    }

    /**
     * With rotation 90 or 270 the output sides swap. ratioMax is the scale at which the image
     * covers the whole output, and ratioWidth and ratioHeight give how far the scaled image
     * overflows each side, where 1 means an exact fit.
     */
    private void adjustImageScaling() {
        float outputWidth = viewWidth;
        float outputHeight = viewHeight;
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            outputWidth = viewHeight;
            outputHeight = viewWidth;
        }

        float ratio1 = outputWidth / imageWidth;
        float ratio2 = outputHeight / imageHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / outputWidth;
        float ratioHeight = imageHeightNew / outputHeight;

        float[] cube = FULL_QUAD_VERTICES;
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // Center crop keeps the full quad and moves texture coordinates inward by half the
        // overflow. Example: view 1000x1000, image 500x250: ratioMax is 4, so the image becomes
        // 2000x1000, with ratioWidth 2 and ratioHeight 1. distHorizontal is then (1-1/2)/2 = 0.25
        // and distVertical is 0, so only x 0.25..0.75 is sampled, the middle half.
        if (scaleType == GpuFilterView.ScaleType.CENTER_CROP) {
            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            float distVertical = (1 - 1 / ratioHeight) / 2;
            textureCords = new float[]{
                    flipCoordinate(textureCords[0], distHorizontal), flipCoordinate(textureCords[1], distVertical), flipCoordinate(textureCords[2], distHorizontal),
                    flipCoordinate(textureCords[3], distVertical), flipCoordinate(textureCords[4], distHorizontal), flipCoordinate(textureCords[5], distVertical),
                    flipCoordinate(textureCords[6], distHorizontal), flipCoordinate(textureCords[7], distVertical),
            };
        } else {
            // Otherwise the quad shrinks: x is divided by ratioHeight and y by ratioWidth. With
            // the same example, x stays at ±1 and y becomes ±0.5.
            cube = new float[]{
                    FULL_QUAD_VERTICES[0] / ratioHeight, FULL_QUAD_VERTICES[1] / ratioWidth,
                    FULL_QUAD_VERTICES[2] / ratioHeight, FULL_QUAD_VERTICES[3] / ratioWidth,
                    FULL_QUAD_VERTICES[4] / ratioHeight, FULL_QUAD_VERTICES[5] / ratioWidth,
                    FULL_QUAD_VERTICES[6] / ratioHeight, FULL_QUAD_VERTICES[7] / ratioWidth,
            };
        }

        ((Buffer) vertexBuffer).clear();
        ((Buffer) vertexBuffer.put(cube)).position(0);
        ((Buffer) textureBuffer).clear();
        ((Buffer) textureBuffer.put(textureCords)).position(0);
    }

    /**
     * Expects coord to be 0 or 1: any non-zero value maps to 1 - dist and zero maps to dist, which
     * keeps the corner order that rotation and flips produced.
     */
    private float flipCoordinate(float coord, float dist) {
        return coord != 0.0f ? 1.0f - dist : dist;
    }

    /**
     * Recomputes the buffers at once on the calling thread, not through the draw queue.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        adjustImageScaling();
    }

    /**
     * The flips are stored before setRotation so that the texture coordinates it builds already
     * use them.
     */
    public void setRotationAndFlip(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    public boolean getFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean getFlipVertical() {
        return flipVertical;
    }

    /**
     * Tasks run in the order added, at the next onDrawFrame.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }
}
