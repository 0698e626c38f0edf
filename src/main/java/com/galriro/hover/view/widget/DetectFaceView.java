/*
 * Draws a grid-marked box over each detected face on a camera preview and turns taps on a face
 * into tracking commands. setSizeAndOffset must run before setDetections, which converts the
 * normalized boxes into pixel boxes in boxCoords and requests a redraw. While idle, onDraw fills
 * each box, splits it into thirds with four lines and lays the face drawable over it; while
 * tracking, it draws only the pressed drawable. onTouch hit-tests taps against the normalized
 * boxes. On a release without dragging, it starts tracking the tapped face, or stops tracking if
 * tracking is on.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.LogWriter;
import com.galriro.core.BaseApplication;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;

public class DetectFaceView extends View implements View.OnTouchListener {

    private static final String logTag = DetectFaceView.class.getSimpleName();

    /**
     * Pixel boxes, four ints per face (left, top, right, bottom), with room for ten faces.
     */
    private int[] boxCoords = new int[40];

    private int objectCount = 0;
    private int width;
    private int height;
    private int offsetX;

    private Drawable currentDrawable;
    private final Drawable faceDrawable;
    private final Drawable faceDrawablePressed;

    private boolean tracking = false;
    private boolean mirrored = false;
    private boolean moved;

    private long lastClickTime = 0;

    /**
     * Normalized faces from the parser, four floats each: x, y, width and height.
     */
    private float[] rects;

    /**
     * A fill for the box background and a thin anti-aliased stroke for the grid, both built once
     * in initPaints.
     */
    private Paint fillPaint;
    private Paint strokePaint;

    private View parentView;
    /**
     * Consulted only for owner-mode and recording state when stopping; commands go to the camera
     * controller singleton.
     */
    private HoverController presenter;

    private float downX;
    private float downY;
    private float[] touchPosition = new float[2]; // used the first 2 elements: x, y

    /**
     * Static flag shared by every instance of this view; it is set just before a tap stops
     * tracking.
     */
    public static boolean trackStopped = false;
    /**
     * Data passed back with setTrackObject; each setDetections call replaces it.
     */
    private byte[] trackData = new byte[8];

    public DetectFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        faceDrawable = getResources().getDrawable(R.drawable.pic_camera_face_png);
        faceDrawablePressed = getResources().getDrawable(R.drawable.pic_camera_face_png_pressed);
        initPaints();
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setPresenter(HoverController presenter) {
        this.presenter = presenter;
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(getResources().getColor(R.color.track_yellow_line));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0.5f);
        strokePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.track_bg));
        fillPaint.setStyle(Paint.Style.FILL);

        // The touch listener is registered here, so taps depend on initPaints having run in the
        // constructor.
        setOnTouchListener(this);
    }

    /**
     * Screen mode 0 uses the parent's size and the given offset; other modes use this view's own
     * size and no offset. Width and height stay 0 until this runs, and setDetections then scales
     * every box to zero.
     */
    public void setSizeAndOffset(int screenMode, int offsetX) {
        if (screenMode == 0) {
            width = parentView.getWidth();
            height = parentView.getHeight();
            this.offsetX = offsetX;
        } else {
            width = getWidth();
            height = getHeight();
            this.offsetX = 0;
        }
    }

    /**
     * onDraw overwrites this choice for each box from the same flag.
     */
    public void setTracking(boolean enabled) {
        tracking = enabled;
        if (tracking) {
            currentDrawable = faceDrawablePressed;
        } else {
            currentDrawable = faceDrawable;
        }
    }

    public void setMirror(boolean mirror) {
        mirrored = mirror;
    }

    /**
     * Example: x 0.1, y 0.2, width 0.3 and height 0.4 in a 1000 by 500 area become left 100, top
     * 100, right 400 and bottom 300. objectCount must fit both the parsed array and the ten slots.
     */
    public void setDetections(PayloadParser payloadParser, int objectCount, byte[] trackData) {
        rects = payloadParser.parseValues();
        this.objectCount = objectCount;
        this.trackData = trackData;

        for (int i = 0; i < objectCount; i++) {
            boxCoords[i * 4] = (int) (width * rects[i * 4]);
            boxCoords[i * 4 + 1] = (int) (height * rects[i * 4 + 1]);
            boxCoords[i * 4 + 2] = (int) (width * (rects[i * 4] + rects[i * 4 + 2]));
            boxCoords[i * 4 + 3] = (int) (height * (rects[i * 4 + 1] + rects[i * 4 + 3]));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (objectCount > 0) {
            canvas.save();
            for (int i = 0; i < objectCount; i++) {
                int left, right;
                // Mirrored boxes are reflected across the drawn width before the offset is added.
                if (mirrored) {
                    left = width - boxCoords[i * 4 + 2] + offsetX;
                } else {
                    left = boxCoords[i * 4] + offsetX;
                }
                if (mirrored) {
                    right = width - boxCoords[i * 4] + offsetX;
                } else {
                    right = boxCoords[i * 4 + 2] + offsetX;
                }
                if (!tracking) {
                    currentDrawable = faceDrawable;
                    int dx = (right - left) / 3;
                    int dy = Math.abs(boxCoords[i * 4 + 1] - boxCoords[i * 4 + 3]) / 3;

                    // The background fill is drawn first, so the lines and the drawable sit on top
                    // of it.
                    canvas.drawRect(left,
                            boxCoords[i * 4 + 1],
                            right,
                            boxCoords[i * 4 + 3],
                            fillPaint);

                    canvas.drawLine(left + dx,
                            boxCoords[i * 4 + 1],
                            left + dx,
                            boxCoords[i * 4 + 3],
                            strokePaint);
                    canvas.drawLine(right - dx,
                            boxCoords[i * 4 + 1],
                            right - dx,
                            boxCoords[i * 4 + 3],
                            strokePaint);
                    canvas.drawLine(left,
                            boxCoords[i * 4 + 1] + dy,
                            right,
                            boxCoords[i * 4 + 1] + dy,
                            strokePaint);
                    canvas.drawLine(left,
                            boxCoords[i * 4 + 3] - dy,
                            right,
                            boxCoords[i * 4 + 3] - dy,
                            strokePaint);

                } else {
                    currentDrawable = faceDrawablePressed;
                }
                // In both states, the drawable is stretched over the whole box.
                currentDrawable.setBounds(left, boxCoords[i * 4 + 1], right, boxCoords[i * 4 + 3]);
                currentDrawable.draw(canvas);
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean detectTouch = false;

        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            Log.e(logTag, "onTouchEvent: ACTION_DOWN");
            downX = event.getX();
            downY = event.getY();
            moved = false;

            // The touch is taken in this view's coordinates, shifted by offsetX and normalized by
            // the drawn size, then mirrored as 1 - x.
            touchPosition[0] = (event.getX() - offsetX) / width;
            touchPosition[1] = event.getY() / height;

            // A zero-size rectangle at the touch point; strict comparisons mean a tap exactly on a
            // box edge misses.
            float[] rect = new float[4];
            rect[0] = touchPosition[0]; // left
            rect[1] = touchPosition[1]; // top
            rect[2] = rect[0]; // right
            rect[3] = rect[1]; // bottom

            if (objectCount > 0) {
                if (mirrored) {
                    rect[0] = 1f - rect[0];
                    rect[2] = 1f - rect[2];
                }
                int selected = -1;
                // Only the face box itself is hit-tested, and the lowest matching index wins.
                for (int i = 0; i < objectCount; i++) {
                    if (rect[0] > rects[i * 4]
                            && rect[2] > rects[i * 4]
                            && rect[1] > rects[i * 4 + 1]
                            && rect[3] > rects[i * 4 + 1]
                            && rect[0] < rects[i * 4] + rects[i * 4 + 2]
                            && rect[2] < rects[i * 4] + rects[i * 4 + 2]
                            && rect[1] < rects[i * 4 + 1] + rects[i * 4 + 3]
                            && rect[3] < rects[i * 4 + 1] + rects[i * 4 + 3]) {
                        Log.e(logTag, "onTouch 1111: " + i);
                        selected = i;
                        break;
                    }
                }
                // DOWN is consumed only when it lands on a face.
                detectTouch = selected >= 0;
            }
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            Log.e(logTag, "onTouchEvent: ACTION_MOVE");
            float upX = event.getX();
            float upY = event.getY();
            // Drift beyond 10 px on either axis marks a drag; MOVE is always consumed.
            if (Math.abs(downX - upX) > 10 || Math.abs(upY - downY) > 10) {
                moved = true;
                detectTouch = true;
            } else {
                moved = false;
                detectTouch = true;
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            Log.e(logTag, "onTouchEvent: ACTION_UP");
            // The hit test is repeated at the release point; UP itself returns false.
            touchPosition[0] = (event.getX() - offsetX) / width;
            touchPosition[1] = event.getY() / height;

            float[] rect = new float[4];
            rect[0] = touchPosition[0]; // left
            rect[1] = touchPosition[1]; // top
            rect[2] = rect[0]; // right
            rect[3] = rect[1]; // bottom

            int selected = -1;
            if (objectCount > 0) {
                if (mirrored) {
                    rect[0] = 1f - rect[0];
                    rect[2] = 1f - rect[2];
                }
                for (int i = 0; i < objectCount; i++) {
                    if (rect[0] > rects[i * 4]
                            && rect[2] > rects[i * 4]
                            && rect[1] > rects[i * 4 + 1]
                            && rect[3] > rects[i * 4 + 1]
                            && rect[0] < rects[i * 4] + rects[i * 4 + 2]
                            && rect[2] < rects[i * 4] + rects[i * 4 + 2]
                            && rect[1] < rects[i * 4 + 1] + rects[i * 4 + 3]
                            && rect[3] < rects[i * 4 + 1] + rects[i * 4 + 3]) {
                        Log.e(logTag, "onTouch 2222: " + i);
                        selected = i;
                        break;
                    }
                }
            }

            long clickTime = System.currentTimeMillis();
            // moved is the state left by the last MOVE of this gesture; DOWN resets it.
            if (!moved) {
                // A tap acts only if more than 1000 ms have passed since the last acted tap. A tap
                // inside that window is ignored and clears the time. Taps outside every face still
                // restart the window.
                if (clickTime - lastClickTime < 1000) {
                    lastClickTime = 0;
                } else {
                    lastClickTime = clickTime;
                    if (selected >= 0 && !tracking) {
                        // Passes all faces, the start index of the chosen one and the track data
                        // from the last setDetections.
                        com.galriro.core.camera.HoverController.getInstance(getContext()).setTrackObject(rects, selected * 4, trackData);
                        Log.d(logTag, "handleTrackingMessage: TrackIndex:" + selected);
                        LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: Double click detected object, start track");
                    } else if (selected >= 0 && tracking) {
                        // Stop order: leave owner mode if active, end any recording and report
                        // it, set trackStopped, then call resetTrack. presenter must be set.
                        if (presenter.isOwnerModeActive()) {
                            com.galriro.core.camera.HoverController.getInstance(getContext()).openOwnerMode(false);
                        }
                        if (presenter.getFlightStatus().isRecording()) {
                            com.galriro.core.camera.HoverController.getInstance(getContext()).stopRecording();
                            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(presenter.getFlightStatus().getSelectedFilter());
                        }
                        trackStopped = true;
                        com.galriro.core.camera.HoverController.getInstance(getContext()).resetTrack();
                        LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: Double click preview, stop track");
                    }
                }
            }
        }
        return detectTouch;
    }
}
