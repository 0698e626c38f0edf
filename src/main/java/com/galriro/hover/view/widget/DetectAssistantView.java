/*
 * Draws a mark above each detected object on a camera preview and turns taps on those objects into
 * tracking commands. setSizeAndOffset must run before setDetections, which scales the normalized
 * boxes into pixel boxes in boxCoords using the stored width and height and then requests a
 * redraw. onDraw places a sized camera or stop mark over each box and records in labelOffsets how
 * far each mark rises above its box. onTouch reads those offsets to widen the tap area upward. A
 * tap on a box starts tracking it through the camera controller singleton, or stops tracking when
 * tracking is already on.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Canvas;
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

public class DetectAssistantView extends View implements View.OnTouchListener {

    private static final String logTag = DetectAssistantView.class.getSimpleName();

    /**
     * Pixel boxes, four ints per object (left, top, right, bottom), filled by setDetections; the
     * 40 slots hold at most ten objects.
     */
    private int[] boxCoords = new int[40];
    /**
     * Per object, how many pixels the drawn mark reaches above the box top; written in onDraw and
     * read by onTouch to extend the hit area.
     */
    private int[] labelOffsets = new int[40];
    /**
     * Normalized boxes from the parser, four floats per object: x, y, width and height as
     * fractions of the drawn area.
     */
    private float[] detectRects;

    private int width;
    private int height;
    /**
     * offsetX shifts every drawn x; extraWidth is added only when scaling the mark height. Both
     * are set by setSizeAndOffset in screen mode 0.
     */
    private int offsetX;
    private int extraWidth;
    private int objectCount = 0;

    private Drawable currentDrawable;
    private Drawable cameraMarkDrawable;
    private Drawable stopMarkDrawable;

    /**
     * Data handed back with setTrackObject; each setDetections call replaces it.
     */
    private byte[] trackData = new byte[8];

    private boolean tracking = false;
    private boolean mirrored = false;
    private boolean moved;

    /**
     * Time of the last tap that was acted on, or 0 after a tap inside the 1000 ms window was
     * swallowed.
     */
    private long lastClickTime = 0;

    private View parentView;
    /**
     * Queried only for owner-mode and recording state when a tap stops tracking; the commands
     * themselves go to the camera controller singleton.
     */
    private HoverController presenter;

    private float downX;
    private float downY;
    private float[] touchPosition = new float[2]; // used the first 2 elements: x, y

    /**
     * Static, so one flag is shared by every instance of this view and is readable by other
     * classes; it is set to true just before a tap stops tracking.
     */
    public static boolean trackStopped = false;

    public DetectAssistantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both marks are loaded once here, and onDraw switches between them.
        cameraMarkDrawable = getResources().getDrawable(R.mipmap.n5_icon_camera_mark);
        stopMarkDrawable = getResources().getDrawable(R.mipmap.n5_btn_camera_mark_stop);
        setupListeners();
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setPresenter(HoverController presenter) {
        this.presenter = presenter;
    }

    private void setupListeners() {
        this.setOnTouchListener(this);
    }

    /**
     * Screen mode 0 takes the parent's size plus the given offset and extra width. Any other mode
     * uses this view's own size with no offset and keeps the previous extraWidth. Until this runs,
     * width and height are 0, so setDetections scales every box to zero.
     */
    public void setSizeAndOffset(int screenMode, int offsetX, int extraWidth) {
        if (screenMode == 0) {
            width = parentView.getWidth();
            height = parentView.getHeight();
            this.offsetX = offsetX;
            this.extraWidth = extraWidth;
        } else {
            width = getWidth();
            height = getHeight();
            this.offsetX = 0;
        }
    }

    /**
     * onDraw reselects the drawable for each box from the same flag, so the choice made here only
     * lasts until the next draw.
     */
    public void setTracking(boolean enabled) {
        tracking = enabled;
        if (tracking) {
            currentDrawable = stopMarkDrawable;
        } else {
            currentDrawable = cameraMarkDrawable;
        }
    }

    public void setMirror(boolean mirror) {
        mirrored = mirror;
    }

    /**
     * Scales each object's normalized x, y, width and height into pixel left, top, right and
     * bottom using the current size. For example, x 0.25 and width 0.5 at a width of 1000 give
     * left 250 and right 750. objectCount must not exceed the boxes in the parsed array or the ten
     * slots of boxCoords.
     */
    public void setDetections(PayloadParser payloadParser, int objectCount, byte[] trackData) {
        detectRects = payloadParser.parseValues();
        this.objectCount = objectCount;
        this.trackData = trackData;

        for (int i = 0; i < objectCount; i++) {
            boxCoords[i * 4] = (int) (width * detectRects[i * 4]);
            boxCoords[i * 4 + 1] = (int) (height * detectRects[i * 4 + 1]);
            boxCoords[i * 4 + 2] = (int) (width * (detectRects[i * 4] + detectRects[i * 4 + 2]));
            boxCoords[i * 4 + 3] = (int) (height * (detectRects[i * 4 + 1] + detectRects[i * 4 + 3]));
        }
        // Schedules onDraw so the new marks appear.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (objectCount > 0) {
            canvas.save();
            for (int i = 0; i < objectCount; i++) {
                int left, right, top;
                // Mirroring reflects the box across the drawn width, so the old right edge becomes
                // the new left. A box from 250 to 700 at width 1000 is drawn from 300 to 750, plus
                // offsetX.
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
                top = boxCoords[i * 4 + 1];

                // Full span used to scale the mark, including the offset and any extra width.
                int realWidth = width + offsetX + extraWidth;
                int w = right - left;
                // Boxes with no positive width get no mark and keep their previous label offset.
                if (w > 0) {
                    // Widths below 90 are raised to 90, and 90 is then subtracted, so every box up
                    // to 90 px wide gets the smallest mark, 90 px high.
                    int max = 90;
                    if (w < max) {
                        w = max;
                    }
                    w -= max;

                    // mark height grows with the box width, starting at 90
                    int markHeight = w * 60 / (realWidth - max) + max;
                    // Example with realWidth 1090 and a box 590 px wide: w becomes 500, markHeight
                    // is 500*60/1000+90 = 120, and markWidth is 180 when idle or 270 while
                    // tracking.
                    int markWidth;
                    if (!tracking) {
                        markWidth = markHeight * 3 / 2;
                        currentDrawable = cameraMarkDrawable;
                    } else {
                        markWidth = markHeight * 9 / 4;
                        currentDrawable = stopMarkDrawable;
                    }

                    int[] bounds = computeMarkBounds(top, left, right, markHeight, markWidth);
                    // For a box top of 200 and a mark height of 120, the mark starts at 110, so
                    // the stored offset is 90.
                    labelOffsets[i] = top - bounds[0];

                    // setBounds takes left, top, right and bottom, while computeMarkBounds returns
                    // top, bottom, left and right; that is why the indices are reordered.
                    currentDrawable.setBounds(bounds[2], bounds[0], bounds[3], bounds[1]);
                    currentDrawable.draw(canvas);
                }
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    /**
     * Returns the mark bounds as {top, bottom, left, right}, centered horizontally
     * on the box and kept inside the visible width.
     */
    private int[] computeMarkBounds(int top, int left, int right, int markHeight, int markWidth) {
        // The mark overlaps the box top by 30 px. When the box top is within markHeight minus 30
        // of the view top, the mark is pinned at y 0 instead of going negative.
        int markTop;
        if (top <= markHeight - 30) {
            markTop = 0;
        } else {
            markTop = top - (markHeight - 30);
        }
        int markBottom = markTop + markHeight;

        // The mark is centered on the box, pushed right to start at or past offsetX, then pulled
        // left so its right edge stays within width plus offsetX. A mark wider than that range can
        // therefore still end up starting left of offsetX.
        int markLeft = (left + right - markWidth) / 2;
        if (markLeft < offsetX) {
            markLeft = offsetX;
        }
        int markRight = markLeft + markWidth;
        if (markRight > width + offsetX) {
            markRight = width + offsetX;
            markLeft = markRight - markWidth;
        }
        return new int[]{markTop, markBottom, markLeft, markRight};
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean detectTouch = false;
        // Used instead of 1 when mirroring the normalized touch x, to account for the offset
        // strip; with getWidth 1000 and offsetX 100 it is about 1.11.
        float maxWidthScale = (float) getWidth() / (getWidth() - offsetX);
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            Log.e(logTag, "onTouchEvent: ACTION_DOWN");
            downX = event.getX();
            downY = event.getY();
            moved = false;

            // Raw coordinates are screen-based; x is divided by the drawn width and y by this
            // view's own height before being compared with the normalized boxes.
            touchPosition[0] = event.getRawX() / width;
            touchPosition[1] = event.getRawY() / getHeight();

            // The touch is treated as a zero-size rectangle so the same containment test can be
            // used. Every comparison is strict, so a tap exactly on an edge misses.
            float[] rect = new float[4];
            rect[0] = touchPosition[0]; // left
            rect[1] = touchPosition[1]; // top
            rect[2] = rect[0]; // right
            rect[3] = rect[1]; // bottom

            if (objectCount > 0) {
                if (mirrored) {
                    rect[0] = maxWidthScale - rect[0];
                    rect[2] = maxWidthScale - rect[2];
                }
                int selected = -1;
                // The first box containing the point wins, so overlapping boxes resolve to the
                // lowest index.
                for (int i = 0; i < objectCount; i++) {
                    float topOffset = detectRects[i * 4 + 1];
                    if (i < labelOffsets.length) {
                        // Raises the box top by the mark's rise plus 30 px, converted to
                        // normalized units, so taps on the mark above the box also select it. With
                        // an offset of 90 and a height of 1000, the top moves up by 0.12.
                        if (labelOffsets[i] > 30) {
                            topOffset -= (labelOffsets[i] + 30f) / height;
                        }
                    }
                    if (rect[0] > detectRects[i * 4]
                            && rect[2] > detectRects[i * 4]
                            && rect[1] > topOffset
                            && rect[3] > topOffset
                            && rect[0] < detectRects[i * 4] + detectRects[i * 4 + 2]
                            && rect[2] < detectRects[i * 4] + detectRects[i * 4 + 2]
                            && rect[1] < detectRects[i * 4 + 1] + detectRects[i * 4 + 3]
                            && rect[3] < detectRects[i * 4 + 1] + detectRects[i * 4 + 3]) {
                        selected = i;
                        break;
                    }
                }
                // DOWN is consumed only when it lands in a box.
                detectTouch = selected >= 0;
            }
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            Log.e(logTag, "onTouchEvent: ACTION_MOVE");
            float upX = event.getX();
            float upY = event.getY();
            // A move beyond 10 px on either axis from the DOWN point counts as a drag; every MOVE
            // is consumed.
            if (Math.abs(downX - upX) > 10 || Math.abs(upY - downY) > 10) {
                moved = true;
                detectTouch = true;
            } else {
                moved = false;
                detectTouch = true;
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            // UP repeats the DOWN hit test at the release point, then returns false.
            Log.e(logTag, "onTouchEvent: ACTION_UP");
            touchPosition[0] = event.getRawX() / width;
            touchPosition[1] = event.getRawY() / getHeight();

            float[] rect = new float[4];
            rect[0] = touchPosition[0]; // left
            rect[1] = touchPosition[1]; // top
            rect[2] = rect[0]; // right
            rect[3] = rect[1]; // bottom

            int selected = -1;
            if (objectCount > 0) {
                if (mirrored) {
                    rect[0] = maxWidthScale - rect[0];
                    rect[2] = maxWidthScale - rect[2];
                }
                for (int i = 0; i < objectCount; i++) {
                    float topOffset = detectRects[i * 4 + 1];
                    if (i < labelOffsets.length) {
                        if (labelOffsets[i] > 30) {
                            topOffset -= (labelOffsets[i] + 30f) / height;
                        }
                    }
                    if (rect[0] > detectRects[i * 4]
                            && rect[2] > detectRects[i * 4]
                            && rect[1] > topOffset
                            && rect[3] > topOffset
                            && rect[0] < detectRects[i * 4] + detectRects[i * 4 + 2]
                            && rect[2] < detectRects[i * 4] + detectRects[i * 4 + 2]
                            && rect[1] < detectRects[i * 4 + 1] + detectRects[i * 4 + 3]
                            && rect[3] < detectRects[i * 4 + 1] + detectRects[i * 4 + 3]) {
                        selected = i;
                        break;
                    }
                }
            }

            long clickTime = System.currentTimeMillis();
            // moved holds the result of the last MOVE in this gesture; DOWN resets it.
            if (!moved) {
                // A tap acts only when more than 1000 ms have passed since the last acted tap. A
                // tap inside that window does nothing but clear the time, so the tap after it acts
                // again. Taps that hit no box still update the time.
                if (clickTime - lastClickTime < 1000) {
                    lastClickTime = 0;
                } else {
                    lastClickTime = clickTime;
                    if (selected >= 0 && !tracking) {
                        // Sends the whole normalized array, the selected box's start index and the
                        // track data from the last setDetections.
                        com.galriro.core.camera.HoverController.getInstance(getContext()).setTrackObject(detectRects, selected * 4, trackData);
                        LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: Double click detected object, start track");
                    } else if (selected >= 0 && tracking) {

                        // Stop order: leave owner mode if active, end any recording and report
                        // it, turn off auto vision and manual control, then set trackStopped
                        // before resetTrack. presenter must be set.
                        if (presenter.isOwnerModeActive()) {
                            com.galriro.core.camera.HoverController.getInstance(getContext()).openOwnerMode(false);
                        }

                        if (presenter.getFlightStatus().isRecording()) {
                            com.galriro.core.camera.HoverController.getInstance(getContext()).stopRecording();
                            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(presenter.getFlightStatus().getSelectedFilter());
                        }
                        com.galriro.core.camera.HoverController.getInstance(getContext()).controlAutoVision(false, 0f, 0f, 0f, 0f, 0f);
                        com.galriro.core.camera.HoverController.getInstance(getContext()).convertManualControl(false);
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
