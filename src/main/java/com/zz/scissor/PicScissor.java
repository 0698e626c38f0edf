/*
 * Shows an image on a SurfaceView and lets the user crop it with a rectangle that has corner and
 * edge handles, one-finger panning, pinch zoom and a rotation dial below the rectangle. Touch
 * handling runs on the UI thread and turns each gesture into a message for a dedicated handler
 * thread, which makes the surface, bitmap, drawing and animation-step native calls. When a finger
 * lifts, the native side returns the rotation, scale and translation to apply. A ValueAnimator on
 * the UI thread interpolates that correction and posts each frame back to the handler thread, and
 * a second animation then enlarges and re-centres the rectangle in the frame. The expected order
 * is construction (which queues native setup), surface creation, setBitmapPath, gestures and
 * exportBitmap, with releaseAsync tearing down around the surface's destruction. editRect,
 * bitmapSize and the mode flags are read and written from both threads.
 */
package com.zz.scissor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

/**
 * Acts as the Handler.Callback of its own worker thread and as SurfaceHolder.Callback2, whose
 * methods only wrap the Surface in a message for that thread.
 */
public class PicScissor extends SurfaceView implements Handler.Callback, SurfaceHolder.Callback2 {
    private static final String TAG = "PicScissor";
    private static final String MSG_KEY_FORMAT = "format";
    private static final String MSG_KEY_WIDTH = "width";
    private static final String MSG_KEY_HEIGHT = "height";
    private static final String MSG_KEY_PATH = "path";
    /**
     * Message codes handled by handleMessage on the worker thread. MSG_CHECK_RECT_STATE (22) is
     * declared further down, so any new code must stay distinct from it as well.
     */
    private static final int MSG_SURFACE_CREATED = 1;
    private static final int MSG_SURFACE_REDRAW = 2;
    private static final int MSG_SURFACE_CHANGED = 3;
    private static final int MSG_SURFACE_DESTROYED = 4;
    private static final int MSG_LOAD_BITMAP = 5;
    private static final int MSG_FIX_STATE = 10;
    private static final int MSG_START_ANIMATE = 11;
    private static final int MSG_END_ANIMATE = 12;
    private static final int MSG_DO_STEP_ANIMATE = 13;
    private static final int MSG_DO_GESTURE = 14;
    private static final int MSG_DO_EXPORT = 15;
    private static final int MSG_CHANGE_RATIO = 16;
    private static final int MSG_INIT = 17;
    private static final int MSG_RELEASE_ASYNC = 18;
    private static final int MSG_CENTER_EDIT_RECT = 19;
    private static final int MSG_RESET = 20;
    private static final int MSG_ROTATE_IMAGE = 21;
    private static final int MSG_BACK_ANIMATE_STEP = 23;
    private static final int MSG_SHOW_EDGEPOINT = 24;
    private static final int MSG_ENABLE_DRAW_ROTATE = 25;
    private static final int MSG_DRAG_OUT_RECT = 26;

    // MSG_DO_GESTURE 消息的 arg1
    private static final int GESTURE_ROTATE = 6;
    private static final int GESTURE_SCALE = 7;
    private static final int GESTURE_TRANSLATE = 8;
    private static final int GESTURE_CUT_RECT = 9;

    /**
     * A fade-in cover alpha runs from INITIAL_ALPHA at fraction 0 to INITIAL_ALPHA +
     * ALPHA_ANIM_DIFF, about 0.85, at fraction 1.
     */
    private static final float INITIAL_ALPHA = 0.4f;
    private static final float ALPHA_ANIM_DIFF = 0.45000002f;

    // 几种触摸变换模式
    private static final int NONE = 1;
    /**
     * ZOOM holds while two or more pointers are down, and onTouchEvent uses the switch into and
     * out of it to restart the detectors.
     */
    private static final int ZOOM = 2;
    private static final int DRAG = 3;
    private static final int DRAG_BORDER = 4;

    // 几种编辑模式
    private static final int MODE_NONE = -1;
    /**
     * Handle codes returned by hitTestHandle and passed to native_setDragMode. The four corner
     * codes are the only ones whose drags computeDragRect corrects to a locked ratio.
     */
    private static final int MODE_LEFT_TOP = 0;
    private static final int MODE_RIGHT_TOP = 1;
    private static final int MODE_LEFT_BOTTOM = 2;
    private static final int MODE_RIGHT_BOTTOM = 3;
    private static final int MODE_LEFT = 4;
    private static final int MODE_TOP = 5;
    private static final int MODE_RIGHT = 6;
    private static final int MODE_BOTTOM = 7;
    private static final int MODE_ROTATE = 8;
    private static final int MODE_BLANK = 9;
    private static final int MODE_SCALE = 10;

    static {
        // Loads the native library and runs its class-level setup once per process, before any
        // constructor can queue native_initInstance.
        System.loadLibrary("scissor-lib");
        native_classInit();
    }

    private long mNative;
    /**
     * Captured on the worker thread when a bitmap loads and handed out by getEGLContext together
     * with the texture ids. It stays null until then.
     */
    private EGLContext eglContext;
    /**
     * Created, started and cancelled on the UI thread. It is set to null on cancel so that
     * onAnimationEnd can tell a cancelled run from a finished one.
     */
    private ValueAnimator animator;

    private int touchMode = NONE;
    private int dragMode = MODE_NONE;
    /**
     * Side length in pixels of the square touch zone centred on each corner. Edge zones are this
     * wide and twice as long.
     */
    private int handleZoneWidth = 100;

    /**
     * Focus captured once in onScaleBegin and used for every scale step of that pinch.
     */
    private PointF scaleFocus = new PointF();
    /**
     * Width and height of the rotation dial strip, set by layoutBounds from the surface width.
     */
    private PointF rotateSize = new PointF();
    private float maxTextureSize = 0;

    /**
     * Area the crop rectangle may occupy: the surface inset by dragPadding, minus the dial strip
     * at the bottom.
     */
    private RectF frameRect = new RectF();

    // 从surface边界向内缩进的距离
    private RectF dragPadding = new RectF();
    /**
     * Smallest width or height that computeDragRect lets a handle drag produce. It is zero until
     * setMinRectLen is called, so there is no minimum before then.
     */
    private float minRectLen = 0;
    /**
     * Current crop rectangle in view pixels with y pointing down. It is written on the worker
     * thread by applyCutRect and by animation steps, and read on the UI thread by hitTestHandle
     * and changeRatio.
     */
    private RectF editRect = new RectF();
    /**
     * Copy of editRect taken at touch-down. computeDragRect offsets it by the total finger travel,
     * so drag errors do not accumulate.
     */
    private RectF editRectSnapshot = new RectF();

    /**
     * Stays (0, 0) until a bitmap loads. MSG_SURFACE_REDRAW checks x > 0 before asking for a state
     * fix.
     */
    private Point bitmapSize = new Point(0, 0);
    /**
     * Last state reported to StateCallback, so onRectMismatch and onRectMatch fire only when the
     * state changes.
     */
    private boolean rectMismatched = false;
    /**
     * When false, onTouchEvent passes every event to the superclass and no crop gesture runs.
     */
    private boolean drawCover = true;
    private boolean rotateEnabled = true;
    /**
     * Set by changeRatio and cleared by reset or showEdgePoint. While it is set, edge handles do
     * nothing and corner drags keep width / height at ratio.
     */
    private boolean ratioLocked = false;
    private float ratio = 1;
    private int bitmapTex = 0;
    private int backupTex = 0;

    /**
     * True until MSG_INIT runs on the worker thread, and true again once release runs.
     * checkRectState does nothing while it is set.
     */
    private boolean released = true;
    /**
     * Set by MSG_RELEASE_ASYNC so that MSG_SURFACE_DESTROYED calls release when a surface still
     * existed at request time.
     */
    private boolean releaseRequested = false;
    /**
     * True between MSG_SURFACE_CREATED and MSG_SURFACE_DESTROYED on the worker thread, and most
     * handlers return early without it.
     */
    private boolean surfaceReady = false;
    /**
     * The dial texture is uploaded once per instance and is not uploaded again on later surface
     * creations.
     */
    private boolean rotateTexLoaded = false;

    /**
     * The thread and handler own the queue that every worker-side message goes through. Messages
     * run one at a time in the order they are sent, apart from delayed ones.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private StateCallback stateCallback;

    private ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        // Queues this event's scale factor, which handleGestureMessage applies around scaleFocus.
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Message message = Message.obtain();
            message.what = MSG_DO_GESTURE;
            message.arg1 = GESTURE_SCALE;
            message.obj = detector.getScaleFactor();
            handler.sendMessage(message);
            return true;
        }

        // Switches the native side to scale mode and cancels any running correction animation, so
        // its steps do not fight the pinch.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleFocus.set(detector.getFocusX(), detector.getFocusY());
            native_setDragMode(MODE_SCALE);
            cancelAnimation();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };

    /**
     * Only its coordinates are used: the touch-down point that onScroll measures the total drag
     * distance from.
     */
    private MotionEvent touchPoint = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        // A hit on a handle or on the dial starts a border drag. Anything else pans the image
        // under MODE_BLANK.
        @Override
        public boolean onDown(MotionEvent e) {
            dragMode = hitTestHandle(e);
            if (dragMode != MODE_NONE) {
                touchMode = DRAG_BORDER;
                native_setDragMode(dragMode);
                // Resizing the rectangle hides the dial and disables its hit zone until the
                // rectangle settles. Dragging the dial itself leaves both on.
                if (dragMode != MODE_ROTATE) {
                    editRectSnapshot.set(editRect);
                    rotateEnabled = false;
                    Message msg = Message.obtain();
                    msg.what = MSG_ENABLE_DRAW_ROTATE;
                    msg.obj = false;
                    handler.sendMessage(msg);
                }
            } else {
                touchMode = DRAG;
                native_setDragMode(MODE_BLANK);
            }
            touchPoint.setLocation(e.getX(), e.getY());
            Log.d(TAG, "onDown: " + frameRect);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        // distanceX and distanceY are the last position minus the current one, so their negation
        // is the finger's movement since the previous event.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Rect surfaceFrame = getHolder().getSurfaceFrame();
            Message message = Message.obtain();
            message.what = MSG_DO_GESTURE;
            // When touchMode is neither DRAG_BORDER nor DRAG, arg1 stays 0 and the queued message
            // only redraws.
            if (touchMode == DRAG_BORDER) {
                // Rotation is the horizontal movement as a fraction of the surface width: a 108 px
                // move to the right on a 1080 px surface sends 0.1.
                if (dragMode == MODE_ROTATE) {
                    message.arg1 = GESTURE_ROTATE;
                    message.obj = -distanceX / surfaceFrame.width();
                } else {
                    // Handle drags use the total offset from the down point rather than the
                    // per-event delta, so each result is recomputed from the snapshot.
                    float totalX = e2.getX() - touchPoint.getX();
                    float totalY = e2.getY() - touchPoint.getY();
                    RectF outRect = computeDragRect(totalX, totalY);
                    message.arg1 = GESTURE_CUT_RECT;
                    message.obj = outRect;
                }
            } else if (touchMode == DRAG) {
                // x takes the finger's movement and y keeps distanceY's sign, so an upward move
                // gives a positive value. This matches the negated y that the bitmap-load step
                // passes to native_setTranslate.
                message.arg1 = GESTURE_TRANSLATE;
                message.obj = new PointF(-distanceX * 1.0f, distanceY * 1.0f);
            }
            // Drops still-queued gesture and animation messages before queuing this one.
            cancelAnimation();
            handler.sendMessage(message);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public PicScissor(Context context) {
        this(context, null);
    }

    public PicScissor(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicScissor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // With long press enabled, GestureDetector stops reporting scrolls once a long press
        // fires, which would freeze a slow drag.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

        // Bitmap, surface and animation work runs on this display-priority thread. This view is
        // its Handler.Callback.
        handlerThread = new HandlerThread("scissor", Process.THREAD_PRIORITY_DISPLAY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        getHolder().addCallback(this);
        // Sent before the view can be attached, so MSG_INIT is ahead of any surface message in the
        // queue.
        handler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Runs doExport on the worker thread, and the callback is invoked there, not on the UI thread.
     */
    public void exportBitmap(String path, ExportCallback exportCallback) {
        Message message = Message.obtain();
        message.what = MSG_DO_EXPORT;
        message.obj = exportCallback;
        Bundle bundle = new Bundle(1);
        bundle.putString(MSG_KEY_PATH, path);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * One pointer goes to the scroll detector and several go to the scale detector. When the
     * pointer count crosses between one and many, synthetic events end one detector's gesture and
     * restart the other from the current position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawCover) return super.onTouchEvent(event);
        boolean consumed;
        int action = MotionEventCompat.getActionMasked(event);
        // A lift or cancel goes to both detectors so that each ends its gesture. The worker is
        // then asked to animate the image back to a valid state.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            handler.sendEmptyMessage(MSG_FIX_STATE);
            consumed = true;
        } else {
            // A new touch first removes queued recentring and back animations and cancels any
            // running animation.
            if (action == MotionEvent.ACTION_DOWN) {
                cancelPending();
                touchMode = NONE;
            }

            if (event.getPointerCount() == 1) {
                if (touchMode == ZOOM) {
                    // 从多指到单指，
                    // 先用伪down事件去重置gesture, 然后弹起scale,来跳过本次gesture
                    MotionEvent down = MotionEvent.obtain(event);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    gestureDetector.onTouchEvent(down);

                    MotionEvent up = MotionEvent.obtain(event);
                    up.setAction(MotionEvent.ACTION_UP);
                    scaleDetector.onTouchEvent(up);
                }
                consumed = gestureDetector.onTouchEvent(event);
            } else {
                // Entering multi-touch: a synthetic DOWN starts the scale detector at this
                // position, and a synthetic UP ends the scroll gesture so panning stops under the
                // pinch.
                if (touchMode != ZOOM) {
                    MotionEvent down = MotionEvent.obtain(event);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    scaleDetector.onTouchEvent(down);

                    MotionEvent up = MotionEvent.obtain(event);
                    up.setAction(MotionEvent.ACTION_UP);
                    gestureDetector.onTouchEvent(up);
                }
                touchMode = ZOOM;
                consumed = scaleDetector.onTouchEvent(event);
            }
        }
        if (consumed || super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * Can be called from either thread. The worker-side messages are removed directly, while the
     * animator is cancelled on the UI thread, where it is created.
     */
    private void cancelPending() {
        handler.removeMessages(MSG_CENTER_EDIT_RECT);
        handler.removeMessages(MSG_BACK_ANIMATE_STEP);
        getHandler().post(() -> {
            cancelAnimation();
        });
    }

    /**
     * Read by layoutBounds, so a change takes effect at the next surface creation.
     */
    public void setDragPadding(RectF rect) {
        dragPadding.set(rect);
    }

    public void setMinRectLen(float edgeLen) {
        minRectLen = edgeLen;
    }

    /**
     * Returns the live field, which the worker thread updates when a bitmap loads.
     */
    public Point getBitmapSize() {
        return bitmapSize;
    }

    /**
     * When handled, it discards every other pending message before tearing down.
     */
    public void releaseAsync() {
        handler.sendEmptyMessage(MSG_RELEASE_ASYNC);
    }

    /**
     * Takes effect only if MSG_SURFACE_CREATED was handled first. Otherwise the path is dropped
     * with no retry and no callback.
     */
    public void setBitmapPath(String path) {
        Message message = Message.obtain();
        message.what = MSG_LOAD_BITMAP;
        message.obj = path;
        handler.sendMessage(message);
    }

    /**
     * Runs each queued message on the worker thread. It returns true for every code, unknown ones
     * included.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Creates the native instance. Because it is the first message queued, it runs before
            // any other message.
            case MSG_INIT: {
                native_initInstance();
                released = false;
                break;
            }

            // The GL calls below need a current GL context on this thread, so they come after
            // native_surfaceCreated. layoutBounds also needs the surface frame to be known.
            case MSG_SURFACE_CREATED: {
                native_surfaceCreated((Surface) msg.obj);
                surfaceReady = true;
                layoutBounds();
                if (!rotateTexLoaded) {
                    loadCircleTexture();
                    rotateTexLoaded = true;
                }
                // Stored for callers through getMaxTextureSize.
                int[] mMaxTextureSize = new int[1];
                GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, mMaxTextureSize, 0);
                maxTextureSize = mMaxTextureSize[0];
                // Runs on the worker thread, like every StateCallback call.
                if (stateCallback != null) {
                    stateCallback.onSurfaceReady();
                }
                break;
            }

            case MSG_SURFACE_REDRAW: {
                native_surfaceRedrawNeeded((Surface) msg.obj);
                // 图片加载完成后才修正状态
                if (surfaceReady && bitmapSize.x > 0) {
                    handler.sendEmptyMessage(MSG_FIX_STATE);
                }
                break;
            }

            case MSG_SURFACE_CHANGED: {
                Bundle data = msg.getData();
                native_surfaceChanged((Surface) msg.obj,
                        data.getInt(MSG_KEY_FORMAT),
                        data.getInt(MSG_KEY_WIDTH),
                        data.getInt(MSG_KEY_HEIGHT));
                break;
            }

            case MSG_SURFACE_DESTROYED: {
                native_surfaceDestroyed((Surface) msg.obj);
                surfaceReady = false;
                if (releaseRequested) {
                    release();
                }
                break;
            }

            // Drawing is disabled while the native bitmap is rebuilt. The current cover, dial and
            // drag settings are pushed first so the first frame uses them.
            case MSG_LOAD_BITMAP: {
                if (surfaceReady) {
                    native_enableDraw(false);
                    native_setDrawCover(drawCover);
                    native_enableDrawRotate(rotateEnabled);
                    boolean success = native_initBitmap((String) msg.obj);
                    if (success) {
                        // fitEditRect sizes the rectangle to the bitmap's aspect inside the frame
                        // and returns the view-pixel scale. The image is then moved by the offset
                        // from the surface centre to the rectangle centre, with y negated for the
                        // native translation, and scaled around that centre.
                        int[] tSize = native_getBitmapSize();
                        float maxScale = fitEditRect(tSize[0], tSize[1]);
                        bitmapSize.set(tSize[0], tSize[1]);
                        applyCutRect(editRect, false);
                        Rect surfaceFrame = getHolder().getSurfaceFrame();
                        native_setTranslate(editRect.centerX() - surfaceFrame.centerX(), -(editRect.centerY() - surfaceFrame.centerY()));
                        native_setScale(maxScale, editRect.centerX(), editRect.centerY());
                        // The context current on this thread and both texture ids are kept for
                        // getEGLContext, getBitmapTex and getBackUpBitmapTex.
                        eglContext = EGL14.eglGetCurrentContext();
                        bitmapTex = native_getBitmapTexId();
                        backupTex = native_getBackupTexId();
                        native_enableDraw(true);
                        native_draw();
                        if (stateCallback != null) {
                            stateCallback.onBitmapLoaded(bitmapSize.x, bitmapSize.y);
                        }
                    } else if (stateCallback != null) {
                        stateCallback.onLoadError(new RuntimeException("init bitmap fail"));
                    }
                }
                break;
            }

            case MSG_DO_GESTURE: {
                if (surfaceReady) {
                    handleGestureMessage(msg);
                }
                break;
            }

            case MSG_DO_EXPORT: {
                doExport(msg.getData().getString(MSG_KEY_PATH), (ExportCallback) msg.obj);
                break;
            }

            case MSG_CHANGE_RATIO: {
                changeRatio(((Float) msg.obj));
                break;
            }

            // Clearing the queue drops pending gestures, animation steps and loads. The backup
            // texture is deleted only while a surface exists. With no surface, release runs at
            // once; otherwise MSG_SURFACE_DESTROYED runs it.
            case MSG_RELEASE_ASYNC: {
                releaseRequested = true;
                handler.removeCallbacksAndMessages(null);
                if (backupTex != 0 && surfaceReady) {
                    GLES30.glDeleteTextures(1, new int[]{backupTex}, 0);
                }
                if (!surfaceReady) release();
                break;
            }

            case MSG_ROTATE_IMAGE: {
                rotateSmooth((float) msg.obj);
                break;
            }

            case MSG_DRAG_OUT_RECT: {
                dragOutRect2((RectF) msg.obj);
                break;
            }

            case MSG_START_ANIMATE: {
                if (surfaceReady) {
                    native_startAnimation();
                }
                break;
            }

            case MSG_END_ANIMATE: {
                if (surfaceReady) {
                    native_coverAnimateAlpha(false);
                    native_stopAnimation();
                }
                break;
            }

            case MSG_FIX_STATE: {
                fixState();
                break;
            }

            case MSG_CENTER_EDIT_RECT: {
                centerEditRect();
                break;
            }

            case MSG_RESET: {
                resetPicState2();
                break;
            }

            // editRect follows the interpolated rectangle, so hit tests match what has just been
            // drawn.
            case MSG_DO_STEP_ANIMATE: {
                if (surfaceReady) {
                    StepState ss = (StepState) msg.obj;
                    native_setCoverAnimateAlpha(ss.alpha);
                    native_animateStep(ss.rotate, ss.stepScale,
                            ss.translate.x, ss.translate.y,
                            ss.rect.left, ss.rect.top, ss.rect.right, ss.rect.bottom);
                    editRect.set(ss.rect);
                }
                break;
            }

            case MSG_BACK_ANIMATE_STEP: {
                animateBack((AnimParams) msg.obj);
                break;
            }

            case MSG_CHECK_RECT_STATE: {
                checkRectState();
                break;
            }

            // Undoes a locked ratio and shows the edge handles again.
            case MSG_SHOW_EDGEPOINT: {
                ratioLocked = false;
                native_showEdgeDragPoint(true);
                native_draw();
                break;
            }

            case MSG_ENABLE_DRAW_ROTATE: {
                native_enableDrawRotate((boolean) msg.obj);
                native_draw();
                break;
            }
        }
        return true;
    }

    /**
     * Uploads the dial image into the texture whose id the native side provides. Mipmaps are
     * generated because the minifying filter is trilinear, and the Bitmap is recycled after upload
     * because texImage2D has already copied its pixels to GL.
     */
    private void loadCircleTexture() {
        Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_cut);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, native_getRotateTex());
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, tmpBitmap, 0);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        tmpBitmap.recycle();
    }

    /**
     * Runs on the worker thread 550 ms after centerEditRect queued it. It starts the native cover
     * alpha animation, then animates scale and translation toward the centred rectangle on the UI
     * thread with no rotation. Because recenterAfter is false, the cover fades from 0.4 to about
     * 0.85 and the end re-enables the dial, resets drag mode, redraws and checks rect state.
     */
    private void animateBack(AnimParams ap) {
        native_coverAnimateAlpha(true);
        getHandler().post(() -> animateRect(0, ap.scale, ap.translate.x, ap.translate.y, ap.fromRect, ap.toRect, true, true, false));
    }

    private static final int MSG_CHECK_RECT_STATE = 22;

    /**
     * Edge-triggered: it reports only when the native comparison differs from the previous report.
     * Since rectMismatched starts false, the first possible report is onRectMismatch.
     */
    private void checkRectState() {
        if (released) return;
        boolean equal = native_rectAndPicSame();
        if (equal) {
            if (rectMismatched) {
                rectMismatched = false;
                if (stateCallback != null) {
                    stateCallback.onRectMatch();
                }
            }
        } else {
            if (!rectMismatched) {
                rectMismatched = true;
                if (stateCallback != null) {
                    stateCallback.onRectMismatch();
                }
            }
        }
    }

    /**
     * Runs inside a worker message. quitSafely lets this message finish, so native_release still
     * runs on this thread, and later messages that are not yet due are discarded.
     */
    private void release() {
        released = true;
        handlerThread.quitSafely();
        native_release();
    }

    /**
     * Rotates about the crop centre by the requested amount while the rectangle stays the same.
     * The scale and translation animated with it come from native_getSmoothRotateFix, and centring
     * follows the animation.
     */
    private void rotateSmooth(float rotate) {
        if (!surfaceReady) return;
        cancelPending();
        float[] stepParams = native_getSmoothRotateFix(rotate, editRect.centerX(), editRect.centerY());

        float scale = stepParams[1];
        float tx = stepParams[2];
        float ty = stepParams[3];
        getHandler().post(() -> {
            animateRect(rotate, scale, tx, ty, new RectF(editRect), new RectF(editRect), false, false, true);
        });
    }

    /**
     * Locks the ratio, hides the edge handles and animates the rectangle to the new shape.
     * native_getChangeRatioFixState supplies the image scale and translation that go with it.
     */
    private void changeRatio(float newRatio) {
        if (!surfaceReady) return;
        cancelPending();
        ratioLocked = true;
        native_showEdgeDragPoint(false);
        ratio = newRatio;
        RectF rectF = new RectF();
        // Largest rectangle of the new ratio that fits the frame. A 1000 x 800 frame (1.25) with
        // ratio 1.5 gives 1000 x 666.7, which is then centred on the frame.
        if (frameRect.width() / frameRect.height() < ratio) {
            rectF.set(0, 0, frameRect.width(), frameRect.width() / ratio);
        } else {
            rectF.set(0, 0, frameRect.height() * ratio, frameRect.height());
        }
        rectF.offset(frameRect.centerX() - rectF.centerX(), frameRect.centerY() - rectF.centerY());
        float[] stepParams = native_getChangeRatioFixState(rectF.left, rectF.top, rectF.right, rectF.bottom);
        float scale = stepParams[1];
        float tx = stepParams[2];
        float ty = stepParams[3];
        getHandler().post(() -> {
            animateRect(0, scale, tx, ty, new RectF(editRect), rectF, false, false, true);
        });
    }

    /**
     * Targets the bitmap's own aspect fitted and centred in the frame, as at load, and unlocks the
     * ratio. native_getResetFixState returns the rotation, scale and translation animated toward
     * that rectangle.
     */
    private void resetPicState2() {
        if (!surfaceReady) return;
        cancelPending();
        float frameWidth = frameRect.width();
        float frameHeight = frameRect.height();
        float bitmapWidth = bitmapSize.x;
        float bitmapHeight = bitmapSize.y;
        RectF resultRect = new RectF();
        if (frameWidth / frameHeight > bitmapWidth / bitmapHeight) {
            resultRect.set(frameRect.left, frameRect.top, frameRect.left + bitmapWidth * (frameHeight / bitmapHeight), frameRect.bottom);
        } else {
            resultRect.set(frameRect.left, frameRect.top, frameRect.right, frameRect.top + bitmapHeight * (frameWidth / bitmapWidth));
        }
        resultRect.offset((frameRect.width() - resultRect.width()) / 2, (frameRect.height() - resultRect.height()) / 2);
        float[] stepParams = native_getResetFixState(resultRect.left, resultRect.top, resultRect.right, resultRect.bottom);
        float rotate = stepParams[0];
        float scale = stepParams[1];
        float tx = stepParams[2];
        float ty = stepParams[3];
        ratioLocked = false;
        native_showEdgeDragPoint(true);
        Log.d(TAG, "resetPicState() called with: rotate = [" + Math.toDegrees(rotate) + "], scale = [" + rotate + "], tx = [" + tx + "], ty = [" + ty + "]");
        getHandler().post(() -> {
            animateRect(rotate, scale, tx, ty, new RectF(editRect), resultRect, false, false, true);
        });
    }

    /**
     * Runs when a touch ends or a redraw follows a load. A non-null native result is animated with
     * the live editRect as both endpoints, so the rectangle stays put and centring follows. A null
     * result means nothing to correct, so centring starts at once.
     */
    private void fixState() {
        if (!surfaceReady) return;
        float[] stepParams = native_getFixState();
        if (stepParams != null) {
            float rotate = stepParams[0];
            float scale = stepParams[1];
            float tx = stepParams[2];
            float ty = stepParams[3];
            getHandler().post(() -> animateRect(rotate, scale, tx, ty, editRect, editRect, false, false, true));
        } else {
            handler.sendEmptyMessage(MSG_CENTER_EDIT_RECT);
        }
    }

    /**
     * Scales the rectangle up or down until it fills the frame on its limiting side, then moves it
     * to the frame centre. For a 400 x 200 rectangle (2.0) in a 1000 x 800 frame (1.25), width
     * limits, so scale is 2.5 and the target is 1000 x 500 centred.
     */
    private void centerEditRect() {
        if (surfaceReady) {
            RectF fromRect = new RectF(editRect);
            RectF toRect = new RectF();
            float scale;
            if (editRect.width() / editRect.height() > frameRect.width() / frameRect.height()) {
                scale = frameRect.width() / editRect.width();
            } else {
                scale = frameRect.height() / editRect.height();
            }
            toRect.set(0, 0, editRect.width() * scale, editRect.height() * scale);
            toRect.offset(frameRect.centerX() - toRect.centerX(), frameRect.centerY() - toRect.centerY());

            // tx and ty move the rectangle's centre to the frame's, with y negated into the native
            // y-up direction.
            native_updateAnimationCenter(editRect.centerX(), editRect.centerY());
            float tx = frameRect.centerX() - editRect.centerX();
            float ty = -(frameRect.centerY() - editRect.centerY());
            // If the rectangle already fills the frame and is centred, the code finishes at once:
            // it resets drag mode, redraws through an empty gesture message, reports rect state
            // and brings the dial back. Otherwise the back animation waits 550 ms, and a new touch
            // can remove it through cancelPending.
            if (scale == 1 && tx == 0 && ty == 0) {
                native_setDragMode(MODE_NONE);
                handler.sendEmptyMessage(MSG_DO_GESTURE);
                handler.sendEmptyMessage(MSG_CHECK_RECT_STATE);
                rotateEnabled = true;
                Message msg = Message.obtain();
                msg.what = MSG_ENABLE_DRAW_ROTATE;
                msg.obj = true;
                handler.sendMessage(msg);
            } else {
                AnimParams ap = new AnimParams();
                ap.scale = scale;
                ap.translate = new PointF(tx, ty);
                ap.fromRect = fromRect;
                ap.toRect = toRect;
                Message msg = Message.obtain();
                msg.what = MSG_BACK_ANIMATE_STEP;
                msg.obj = ap;
                handler.sendMessageDelayed(msg, 550);
            }
        }
    }

    /**
     * Sizes the dial strip and the frame from the surface.
     */
    private void layoutBounds() {
        Rect surfaceFrame = getHolder().getSurfaceFrame();
        // For any positive width the first term is the smaller (0.0009375 w against 0.0025 w), so
        // the dial is 75% of the width and 0.15 of that tall. A 1080 px surface gives a scale of
        // 1.0125 and a 810 x 121.5 dial.
        float scale = Math.min((surfaceFrame.width() * 0.75f) / 800f, (surfaceFrame.width() * 0.3f) / 120f);
        rotateSize.set(800 * scale, 120 * scale);
        native_setRotateSize(rotateSize.x, rotateSize.y);

        // The frame is the surface minus dragPadding on each side, with the dial's height also
        // taken off the bottom.
        frameRect.set(surfaceFrame);
        frameRect.top += dragPadding.top;
        frameRect.left += dragPadding.left;
        frameRect.right -= dragPadding.right;
        frameRect.bottom -= dragPadding.bottom + rotateSize.y;
    }

    /**
     * Fits editRect to the bitmap's aspect, as large as the frame allows and centred in it, and
     * returns view pixels per bitmap pixel. A 1000 x 800 frame with a 4000 x 2000 bitmap gives
     * 1.25 < 2, so width limits: the scale is 0.25 and the rectangle is 1000 x 500, moved down
     * 150.
     */
    private float fitEditRect(float bitmapWidth, float bitmapHeight) {
        float maxScale;
        float frameWidth = frameRect.width();
        float frameHeight = frameRect.height();
        if (frameWidth / frameHeight > bitmapWidth / bitmapHeight) {
            maxScale = frameHeight / bitmapHeight;
            editRect.set(frameRect.left, frameRect.top, frameRect.left + bitmapWidth * maxScale, frameRect.bottom);
        } else {
            maxScale = frameWidth / bitmapWidth;
            editRect.set(frameRect.left, frameRect.top, frameRect.right, frameRect.top + bitmapHeight * maxScale);
        }
        editRect.offset((frameRect.width() - editRect.width()) / 2, (frameRect.height() - editRect.height()) / 2);
        native_setEdgeLen(100);
        return maxScale;
    }

    private static native void native_classInit();

    private native void native_initInstance();

    private native void native_surfaceCreated(Surface surface);

    private native void native_surfaceChanged(Surface surface, int format, int width, int height);

    private native void native_surfaceDestroyed(Surface surface);

    private native void native_surfaceRedrawNeeded(Surface surface);

    private native void native_release();

    private native boolean native_initBitmap(String path);

    private native int[] native_getBitmapSize();

    private native int native_getBitmapTexId();

    private native int native_getBackupTexId();

    private native void native_setDrawCover(boolean drawCover);

    private native void native_setRotateSize(float width, float height);

    private native void native_setEdgeLen(float pLen);

    private native void native_enableDraw(boolean enable);

    private native void native_enableDrawRotate(boolean enable);

    private native void native_showEdgeDragPoint(boolean show);

    private native int native_getRotateTex();

    private native void native_setCutRect(float top, float left, float right, float bottom, boolean auto);

    private native void native_setDragMode(int editMode);

    private native void native_setTranslate(float tx, float ty);

    private native void native_setRotate(float part, float centerX, float centerY);

    private native void native_setScale(float scaleFactor, float focusX, float focusY);

    private native void native_draw();

    private native void native_animateStep(float rotateStep, float scaleStep, float txStep, float tyStep, float left, float top, float right, float bottom);

    private native void native_setCoverAnimateAlpha(float alpha);

    private native float[] native_getFixState();

    private native float[] native_checkRect(float top, float left, float right, float bottom);

    private native float[] native_getSmoothRotateFix(float rotate, float x, float y);

    private native float[] native_getChangeRatioFixState(float left, float top, float right, float bottom);

    private native float[] native_getResetFixState(float left, float top, float right, float bottom);

    private native void native_startAnimation();

    private native void native_updateAnimationCenter(float centerX, float centerY);

    private native void native_stopAnimation();

    private native float[] native_prepareExport(String outPicPath);

    private native void native_finishExport();

    private native boolean native_editRectOk();

    private native void native_coverAnimateAlpha(boolean andDraw);

    private native void native_setRectAndPic(float rotate, float scale, float tx, float ty, float left, float top, float right, float bottom, float coverAlpha);

    private native boolean native_rectAndPicSame();

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        Message message = Message.obtain();
        message.what = MSG_SURFACE_REDRAW;
        message.obj = holder.getSurface();
        handler.sendMessage(message);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Message message = Message.obtain();
        message.what = MSG_SURFACE_CREATED;
        message.obj = holder.getSurface();
        handler.sendMessage(message);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Message message = Message.obtain();
        message.what = MSG_SURFACE_CHANGED;
        message.obj = holder.getSurface();
        Bundle bundle = new Bundle(3);
        bundle.putInt(MSG_KEY_FORMAT, format);
        bundle.putInt(MSG_KEY_WIDTH, width);
        bundle.putInt(MSG_KEY_HEIGHT, height);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cancelAnimation();
        Message message = Message.obtain();
        message.what = MSG_SURFACE_DESTROYED;
        message.obj = holder.getSurface();
        handler.sendMessage(message);
    }

    /**
     * Checks corners first, then left and right, then top and bottom, then the dial, and returns
     * the first hit, so a corner wins where zones overlap on a small rectangle. With
     * handleZoneWidth 100, corner zones are 100 x 100 squares centred on each corner, and side
     * zones are 100 x 200 centred on each side's midpoint.
     */
    private int hitTestHandle(MotionEvent event) {
        RectF hitRect = new RectF(0, 0, handleZoneWidth, handleZoneWidth);
        float y = event.getY();
        float x = event.getX();
        hitRect.offsetTo(editRect.left - handleZoneWidth / 2, editRect.top - handleZoneWidth / 2);
        if (hitRect.contains(x, y)) return MODE_LEFT_TOP;
        hitRect.offsetTo(editRect.right - handleZoneWidth / 2, editRect.top - handleZoneWidth / 2);
        if (hitRect.contains(x, y)) return MODE_RIGHT_TOP;
        hitRect.offsetTo(editRect.left - handleZoneWidth / 2, editRect.bottom - handleZoneWidth / 2);
        if (hitRect.contains(x, y)) return MODE_LEFT_BOTTOM;
        hitRect.offsetTo(editRect.right - handleZoneWidth / 2, editRect.bottom - handleZoneWidth / 2);
        if (hitRect.contains(x, y)) return MODE_RIGHT_BOTTOM;

        hitRect.set(0, 0, handleZoneWidth, handleZoneWidth * 2);
        hitRect.offsetTo(editRect.left - handleZoneWidth / 2, editRect.centerY() - handleZoneWidth);
        if (hitRect.contains(x, y)) return MODE_LEFT;
        hitRect.offset(editRect.width(), 0);
        if (hitRect.contains(x, y)) return MODE_RIGHT;

        hitRect.set(0, 0, handleZoneWidth * 2, handleZoneWidth);
        hitRect.offsetTo(editRect.centerX() - handleZoneWidth, editRect.top - handleZoneWidth / 2);
        if (hitRect.contains(x, y)) return MODE_TOP;
        hitRect.offset(0, editRect.height());
        if (hitRect.contains(x, y)) return MODE_BOTTOM;

        // The dial zone has the dial's width, is centred under the rectangle and extends 50 px
        // beyond the dial's height.
        if (rotateEnabled) {
            float nearBy = 50;
            hitRect.set(editRect.centerX() - rotateSize.x / 2, editRect.bottom,
                    editRect.centerX() + rotateSize.x / 2, editRect.bottom + rotateSize.y + nearBy);
            if (hitRect.contains(x, y)) return MODE_ROTATE;
        }

        return MODE_NONE;
    }

    /**
     * Runs fraction 0 to 1 and turns each frame into an absolute step that postAnimateStep sends
     * to the worker thread.
     */
    private class FixAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
        private float endRotate;
        private float endScale;
        private float endTx;
        private float endTy;
        private RectF startRect;
        private RectF rectDelta;
        private boolean fadeIn = false;

        public FixAnimator(float endRotate, float endScale, boolean fadeIn, float endTx, float endTy, RectF startRect, RectF endRect) {
            this.endRotate = endRotate;
            this.endScale = endScale;
            this.endTx = endTx;
            this.endTy = endTy;
            this.startRect = startRect;
            this.fadeIn = fadeIn;
            // Per-edge change from startRect to endRect, so the rectangle is interpolated edge by
            // edge.
            this.rectDelta = new RectF(endRect.left - startRect.left, endRect.top - startRect.top,
                    endRect.right - startRect.right, endRect.bottom - startRect.bottom);
            setFloatValues(0, 1f);
            addUpdateListener(this);
        }

        /**
         * Every value sent here is the total since the animation began, scaled by fraction; none
         * is a per-frame increment. The second argument takes the constructor's endScale, the
         * target scale from animateRect. It runs from 1 at fraction 0 to that scale at
         * fraction 1, so a target of 2 gives 1.5 halfway. Rotation and translation run from 0 to
         * their targets in the same way.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = animation.getAnimatedFraction();
            // Only fade-in runs animate the cover alpha; other runs send 0.
            float currentAlpha = fadeIn ? INITIAL_ALPHA + fraction * ALPHA_ANIM_DIFF : 0;
            postAnimateStep(endRotate * fraction,
                    endScale + (1 - endScale) * (1 - fraction),
                    currentAlpha,
                    endTx * fraction, endTy * fraction,
                    new RectF(startRect.left + rectDelta.left * fraction,
                            startRect.top + rectDelta.top * fraction,
                            startRect.right + rectDelta.right * fraction,
                            startRect.bottom + rectDelta.bottom * fraction)
            );
        }
    }


    /**
     * Carries centerEditRect's target from the worker to animateBack inside a delayed message.
     */
    static class AnimParams {
        public float scale;
        public PointF translate;
        public RectF fromRect;
        public RectF toRect;
    }

    /**
     * Must run on the UI thread, where the animator is owned and cancelled; every caller posts
     * here through getHandler(). recenterAfter true marks a correcting animation (fix, rotate,
     * ratio, reset) that is followed by re-centering. False marks the re-centering animation itself.
     */
    private void animateRect(float rotate, float scale, float tx, float ty,
                             RectF fromRect, RectF toRect, boolean clearMode, boolean fixState, boolean recenterAfter) {
        // Cancelling here fires the old animator's callbacks before animator is replaced.
        // MSG_START_ANIMATE is queued ahead of every step message, so native_startAnimation runs
        // before the first step.
        cancelAnimation();
        handler.sendEmptyMessage(MSG_START_ANIMATE);
        animator = new FixAnimator(rotate, scale, !recenterAfter, tx, ty, fromRect, toRect);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                handler.sendEmptyMessage(MSG_END_ANIMATE);
                animator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only re-centring runs re-enable the dial. They do so even after a cancel,
                // because this check comes before the null test.
                if (!recenterAfter) {
                    rotateEnabled = true;
                    Message msg = Message.obtain();
                    msg.what = MSG_ENABLE_DRAW_ROTATE;
                    msg.obj = true;
                    handler.sendMessage(msg);
                }
                // onAnimationCancel clears animator before the end callback fires, so these
                // follow-ups run only for an animation that reached its end.
                if (animator != null) {
                    handler.sendEmptyMessage(MSG_END_ANIMATE);
                    if (recenterAfter) handler.sendEmptyMessage(MSG_CENTER_EDIT_RECT);
                    if (clearMode) {
                        native_setDragMode(MODE_NONE);
                        handler.sendEmptyMessage(MSG_DO_GESTURE);
                    }
                    if (fixState) handler.sendEmptyMessage(MSG_CHECK_RECT_STATE);
                }
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Called from both threads. Besides stopping the animator, it drops queued gesture, drag-out
     * and step messages, so no stale frame is drawn after a cancel.
     */
    private void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        handler.removeMessages(MSG_DO_GESTURE);
        handler.removeMessages(MSG_DRAG_OUT_RECT);
        handler.removeMessages(MSG_DO_STEP_ANIMATE);
    }

    /**
     * Returns the live rectangle, which the worker thread keeps changing.
     */
    public RectF getEditViewRect() {
        return editRect;
    }

    public float getMaxTextureSize() {
        return maxTextureSize;
    }

    /**
     * Null until a bitmap has loaded.
     */
    public EGLContext getEGLContext() {
        return eglContext;
    }

    /**
     * Zero until a bitmap has loaded.
     */
    public int getBitmapTex() {
        return bitmapTex;
    }

    public void reset() {
        handler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Queued to rotateSmooth on the worker thread, which ignores it while no surface exists.
     */
    public void rotateImage2(float degree) {
        Log.d(TAG, "rotateImage() called with: radius = [" + degree + "]");
        Message message = Message.obtain();
        message.what = MSG_ROTATE_IMAGE;
        message.obj = degree;
        handler.sendMessage(message);
    }

    /**
     * An empty MSG_DO_GESTURE has arg1 0, so it only redraws.
     */
    public void refresh() {
        handler.sendEmptyMessage(MSG_DO_GESTURE);
    }

    public int getBackUpBitmapTex() {
        return backupTex;
    }

    /**
     * The ratio is width / height. The rectangle animates to the largest such rectangle centred in
     * the frame, and corner drags keep that ratio afterwards.
     */
    public void setRatio(float ratio) {
        Message message = Message.obtain();
        message.what = MSG_CHANGE_RATIO;
        message.obj = ratio;
        handler.sendMessage(message);
    }

    /**
     * The native flag is updated at once if a surface exists, and the empty gesture message queues
     * a redraw. MSG_LOAD_BITMAP pushes the value again on each load.
     */
    public void setDrawCover(boolean drawCover) {
        if (this.drawCover != drawCover) {
            this.drawCover = drawCover;
            if (surfaceReady) native_setDrawCover(this.drawCover);
            handler.sendEmptyMessage(MSG_DO_GESTURE);
        }
    }

    /**
     * Handled on the worker thread, where it also clears ratioLocked.
     */
    public void showEdgePoint() {
        handler.sendEmptyMessage(MSG_SHOW_EDGEPOINT);
    }

    /**
     * Reads native_prepareExport's array as output width and height, translation x and y, scale,
     * rotation, and a status where 1 means success.
     */
    private void doExport(String path, ExportCallback exportCallback) {
        float[] rectArray = native_prepareExport(path);
        PointF outSize = new PointF(rectArray[0], rectArray[1]);
        PointF translate = new PointF(rectArray[2], rectArray[3]);
        float scale = rectArray[4];
        float rotate = rectArray[5];
        int width = (int) outSize.x;
        int height = (int) outSize.y;
        boolean status = rectArray[6] == 1;
        // The native export is finished before the callback, whatever the status.
        native_finishExport();
        if (status) {
            exportCallback.onExportSuccess(scale, translate, outSize);
        } else {
            exportCallback.onExportError(new RuntimeException("export fail"));
        }
    }

    /**
     * Each (float) cast unboxes the Float that the listeners stored in msg.obj.
     */
    private void handleGestureMessage(Message msg) {
        switch (msg.arg1) {
            case GESTURE_ROTATE: {
                native_setRotate((float) msg.obj, editRect.centerX(), editRect.centerY());
                break;
            }
            case GESTURE_SCALE: {
                native_setScale((float) msg.obj, scaleFocus.x, scaleFocus.y);
                break;
            }
            case GESTURE_TRANSLATE: {
                PointF offset = (PointF) msg.obj;
                native_setTranslate(offset.x, offset.y);
                break;
            }
            case GESTURE_CUT_RECT: {
                RectF newRect = (RectF) msg.obj;
                applyCutRect(newRect, true);
                break;
            }
            // Covers arg1 0 from every empty MSG_DO_GESTURE, sent by refresh, setDrawCover,
            // centering and animation ends, which only redraws.
            default:
                native_draw();
                break;
        }
    }

    /**
     * The native call takes top before left, matching its declaration. dragging becomes the native
     * auto flag: true for handle drags and false at bitmap load.
     */
    private void applyCutRect(RectF newRect, boolean dragging) {
        native_setCutRect(newRect.top, newRect.left, newRect.right, newRect.bottom, dragging);
        editRect.set(newRect);
    }

    /**
     * Applies the total drag to the snapshot for the grabbed handle, clamps the size to
     * minRectLen, clamps the edges to the frame, then corrects corner drags to a locked ratio.
     */
    private RectF computeDragRect(float totalX, float totalY) {
        // 这儿使用编辑框最初的位置来计算新的位置
        RectF dragRect = new RectF(editRectSnapshot);
        switch (dragMode) {
            case MODE_LEFT_TOP:
                dragRect.top += totalY;
                dragRect.left += totalX;
                // The moved edge is pulled back to keep the minimum. With left 100, right 500 and
                // minRectLen 200, a drag of +350 makes left 450 and width 50, so left becomes 300.
                dragRect.top = dragRect.height() < minRectLen ? dragRect.bottom - minRectLen : dragRect.top;
                dragRect.left = dragRect.width() < minRectLen ? dragRect.right - minRectLen : dragRect.left;
                break;
            case MODE_RIGHT_TOP:
                dragRect.top += totalY;
                dragRect.right += totalX;
                dragRect.top = dragRect.height() < minRectLen ? dragRect.bottom - minRectLen : dragRect.top;
                dragRect.right = dragRect.width() < minRectLen ? dragRect.left + minRectLen : dragRect.right;
                break;
            case MODE_LEFT_BOTTOM:
                dragRect.bottom += totalY;
                dragRect.left += totalX;
                dragRect.left = dragRect.width() < minRectLen ? dragRect.right - minRectLen : dragRect.left;
                dragRect.bottom = dragRect.height() < minRectLen ? dragRect.top + minRectLen : dragRect.bottom;
                break;
            case MODE_RIGHT_BOTTOM:
                dragRect.bottom += totalY;
                dragRect.right += totalX;
                dragRect.right = dragRect.width() < minRectLen ? dragRect.left + minRectLen : dragRect.right;
                dragRect.bottom = dragRect.height() < minRectLen ? dragRect.top + minRectLen : dragRect.bottom;
                break;
            case MODE_LEFT:
                if (!ratioLocked) {
                    dragRect.left += totalX;
                    dragRect.left = dragRect.width() < minRectLen ? dragRect.right - minRectLen : dragRect.left;
                }
                break;
            case MODE_TOP:
                if (!ratioLocked) {
                    dragRect.top += totalY;
                    dragRect.top = dragRect.height() < minRectLen ? dragRect.bottom - minRectLen : dragRect.top;
                }
                break;
            case MODE_RIGHT:
                if (!ratioLocked) {
                    dragRect.right += totalX;
                    dragRect.right = dragRect.width() < minRectLen ? dragRect.left + minRectLen : dragRect.right;
                }
                break;
            case MODE_BOTTOM:
                if (!ratioLocked) {
                    dragRect.bottom += totalY;
                    dragRect.bottom = dragRect.height() < minRectLen ? dragRect.top + minRectLen : dragRect.bottom;
                }
                break;
        }
        // 不让拖到frame外面
        if (!frameRect.contains(dragRect)) {
            // Each edge past the frame is pulled back onto the frame's edge.
            dragRect.top = dragRect.top < frameRect.top ? frameRect.top : dragRect.top;
            dragRect.left = dragRect.left < frameRect.left ? frameRect.left : dragRect.left;
            dragRect.right = dragRect.right > frameRect.right ? frameRect.right : dragRect.right;
            dragRect.bottom = dragRect.bottom > frameRect.bottom ? frameRect.bottom : dragRect.bottom;
        }

        // 纠正比例
        if (ratioLocked && Math.abs(dragRect.width() / dragRect.height() - ratio) > 0.01) {
            // Shrinks the side that is too long for the ratio while the corner opposite the handle
            // stays fixed. Shrinking only keeps the rectangle inside the frame. With ratio 1.5 and
            // a 300 x 300 result, 1.0 < 1.5, so top becomes bottom - 200, giving 300 x 200.
            switch (dragMode) {
                case MODE_LEFT_TOP:
                    if (dragRect.width() / dragRect.height() < ratio) {
                        dragRect.top = dragRect.bottom - dragRect.width() / ratio;
                    } else {
                        dragRect.left = dragRect.right - dragRect.height() * ratio;
                    }
                    break;
                case MODE_RIGHT_TOP:
                    if (dragRect.width() / dragRect.height() < ratio) {
                        dragRect.top = dragRect.bottom - dragRect.width() / ratio;
                    } else {
                        dragRect.right = dragRect.left + dragRect.height() * ratio;
                    }
                    break;
                case MODE_LEFT_BOTTOM:
                    if (dragRect.width() / dragRect.height() < ratio) {
                        dragRect.bottom = dragRect.top + dragRect.width() / ratio;
                    } else {
                        dragRect.left = dragRect.right - dragRect.height() * ratio;
                    }
                    break;
                case MODE_RIGHT_BOTTOM:
                    if (dragRect.width() / dragRect.height() < ratio) {
                        dragRect.bottom = dragRect.top + dragRect.width() / ratio;
                    } else {
                        dragRect.right = dragRect.left + dragRect.height() * ratio;
                    }

                    break;
            }
        }
        return dragRect;
    }

    /**
     * Shifts each edge of the rectangle by the amounts native_checkRect returns: index 3 is added
     * to left and 1 to right, and 2 and 0 are subtracted from top and bottom. The result is then
     * set without the auto flag.
     */
    private void dragOutRect2(RectF outRect) {
        Log.d(TAG, "dragOutRect() called with: outRect = [" + outRect + "]");
        float[] diff = native_checkRect(outRect.left, outRect.top, outRect.right, outRect.bottom);
        outRect.left += diff[3];
        outRect.right += diff[1];
        outRect.top -= diff[2];
        outRect.bottom -= diff[0];

        native_setCutRect(outRect.top, outRect.left, outRect.right, outRect.bottom, false);
        Log.i(TAG, "dragOutRect() called with: outRect = [" + Arrays.toString(diff) + "]");
        Log.v(TAG, "dragOutRect() called with: outRect = [" + outRect + "]");
    }

    /**
     * Every method is called on the worker thread, not the UI thread.
     */
    public interface StateCallback {
        void onBitmapLoaded(int width, int height);

        void onLoadError(Throwable t);

        void onSurfaceReady();

        void onRectMismatch();

        void onRectMatch();
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * One animation frame handed from FixAnimator on the UI thread to MSG_DO_STEP_ANIMATE on the
     * worker.
     */
    static class StepState {
        public float rotate;
        public float stepScale;
        public PointF translate = new PointF();
        public RectF rect = new RectF();
        public float alpha;
    }

    /**
     * Invoked on the worker thread from doExport. scale, translation and outSize come from
     * native_prepareExport.
     */
    public interface ExportCallback {
        void onExportSuccess(float scale, PointF translation, PointF outSize);

        void onExportError(Throwable t);
    }

    /**
     * Builds a new StepState for every frame because the worker reads it later. ss.rect takes the
     * caller's RectF object itself.
     */
    public void postAnimateStep(float rotateStep, float scaleStep, float currentAlpha, float txStep, float tyStep, RectF rect) {
        Message message = Message.obtain();
        message.what = MSG_DO_STEP_ANIMATE;
        StepState ss = new StepState();
        ss.rotate = rotateStep;
        ss.stepScale = scaleStep;
        ss.translate.x = txStep;
        ss.translate.y = tyStep;
        ss.rect = rect;
        ss.alpha = currentAlpha;
        message.obj = ss;
        handler.sendMessage(message);
    }
}
