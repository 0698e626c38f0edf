/*
 * Turns touches on this full-area view and on two stick images into numbered control channels
 * reported through a SettingListener. A one-finger swipe on the view drives channel 3
 * horizontally, when yaw is enabled, and channel 4 vertically. A gesture that engages neither axis
 * is reported instead to a WaveListener as a tap or long press, in coordinates scaled to the view
 * size. The left stick drives channels 3 and 2 and the right stick drives channels 0 and 1, with
 * each finger offset clamped to a circle and scaled by the stick width. bindJoysticks, setCallback
 * and setTouchCallback must run before touches arrive or setJoystick is called, and onDraw
 * computes the stick centres and the screen offset after the sticks are enabled.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.camera.HoverController;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.BaseApplication;
import com.galriro.hover.view.FlyControlModeManager;
import com.galriro.hover.view.HoverActivityHost;

public class ControlTouchView extends View {

    private final static String TAG  = ControlTouchView.class.getSimpleName();
    /**
     * Receives the toggle, progress and reset calls for every channel; both touch handlers call it
     * without a null check, so it must be set before the first touch.
     */
    private SettingListener callback;

    private Paint paint;                                                                            //画笔
    private boolean touching = false;                                                               //是否按下
    private PointF touchStart, touchCurrent;                                                        //起始触碰点
    /**
     * Set by setJoystick; gates stick layout and stick positioning in onDraw.
     */
    private boolean joystickEnabled = false;
    /**
     * False until the first draw after the sticks are enabled; that draw lays out the stick
     * centres and caches this view's screen offset.
     */
    private boolean locationCached = false;
    /**
     * Set to the left stick's width by layoutJoysticks; bounds stick travel and scales stick
     * output to -1..1 when a stick is pressed at its centre.
     */
    private int joystickRadius;

    private ImageView leftJoystick;                                                                 //左侧摇杆
    private ImageView rightJoystick;                                                                //右侧摇杆

    private ImageView leftJoystickBase;
    private ImageView rightJoystickBase;

    /**
     * True between a stick's down and up; onDraw moves only active sticks to their clamped
     * position.
     */
    private boolean leftActive = false;
    private boolean rightActive = false;
    /**
     * Stick centres in this view's frame, computed by layoutJoysticks from the canvas size.
     */
    private int leftCenterX;
    private int leftCenterY;
    private int rightCenterX;
    private int rightCenterY;
    /**
     * Touch-down point of each stick in this view's frame; stick output is measured from here, not
     * from the centre.
     */
    private float leftDragOffsetX;
    private float leftDragOffsetY;
    private float rightDragOffsetX;
    private float rightDragOffsetY;
    /**
     * Clamped finger position of each stick, written in place by clampToRadius and read by onDraw.
     */
    private PointF leftStickPos;
    private PointF rightStickPos;
    /**
     * This view's screen origin; stick events are relative to the stick image, so raw coordinates
     * minus this origin put them in this view's frame.
     */
    private int screenX;
    private int screenY;
    private HoverActivityHost host;
    /**
     * When true, a gesture that engages no axis reports a tap on release or a long press after a
     * second of holding.
     */
    private boolean listenTouch = false;
    private WaveListener touchCallback = null;
    /**
     * Set once a swipe passes an axis threshold in the current gesture and cleared on down; it
     * blocks tap and long-press reports and enables the touch markers.
     */
    private boolean axisLocked = false;
     /**
      * When false, swipes never drive channel 3 and touch-down passes false for channel 3.
      */
     private boolean yawEnabled = true;
    /**
     * Time of the latest touch-down, recorded only while listenTouch is set.
     */
    private long pressTime = 0;
    /**
     * Allows at most one tap or long press per gesture; reset on touch-down while listening.
     */
    private boolean touchTriggered = false;
    /**
     * Every stick event first has the host report the control mode in use and idles the mode
     * manager, even while a control tutorial blocks the stick itself.
     */
    private View.OnTouchListener joystickTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            host.reportControlModeUse(false);
            if (callback instanceof FlyControlModeManager) {
                ((FlyControlModeManager) callback).onIdle();
            }
            if (!host.showControlTutorialIfNeeded()) {
                // One listener serves both sticks, so the view id picks which stick's state and
                // channels are used.
                if (v.getId() == leftJoystick.getId()) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView JoystickLeft down");
                            leftActive = true;
                            // Converts the down point to this view's frame, the same frame as
                            // leftCenterX/Y.
                            leftDragOffsetX = event.getRawX() - screenX;
                            leftDragOffsetY = event.getRawY() - screenY;
                            // Channel 3 is also the channel that swipe yaw drives.
                            callback.onToggle(2, true);
                            callback.onToggle(3, true);
                           leftJoystickBase.setSelected(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Multi-finger moves are ignored, so the last output stays in place.
                            if (event.getPointerCount() == 1) {
                                float fullX = event.getRawX() - screenX;
                                float fullY = event.getRawY() - screenY;
                                clampToRadius(leftCenterX, leftCenterY, fullX, fullY, leftStickPos);
                                // Output is the down point minus the clamped position, over the
                                // radius: with radius 100 and a press at the centre, dragging 50
                                // px left and 30 px up gives 0.5 on channel 3 and 0.3 on channel 2
                                // before CommonUtils.signedSquare, and dragging past the circle
                                // adds nothing.
                                float fixedX = leftDragOffsetX - leftStickPos.x;
                                float fixedY = leftDragOffsetY - leftStickPos.y;
                                callback.onProgress(3, CommonUtils.signedSquare(fixedX / joystickRadius));
                                callback.onProgress(2, CommonUtils.signedSquare(fixedY / joystickRadius));
                                // Redraw so onDraw moves the stick image to leftStickPos.
                                ControlTouchView.this.invalidate();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView JoystickLeft up");
                            leftActive = false;
                            callback.onToggle(2, false);
                            callback.onToggle(3, false);
                            // Snaps the image back to its centre; leftStickPos keeps its last
                            // value but onDraw ignores it while the stick is inactive.
                            centerStick(leftJoystick);
                            leftJoystickBase.setSelected(false);
                            ControlTouchView.this.invalidate();
                            callback.onReset();
                            break;
                    }
                }
                if (v.getId() == rightJoystick.getId()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView JoystickRight down");
                            rightActive = true;
                            rightDragOffsetX = event.getRawX() - screenX;
                            rightDragOffsetY = event.getRawY() - screenY;
                            callback.onToggle(1, true);
                            callback.onToggle(0, true);
                           rightJoystickBase.setSelected(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getPointerCount() == 1) {
                                float fullX = event.getRawX() - screenX;
                                float fullY = event.getRawY() - screenY;
                                clampToRadius(rightCenterX, rightCenterY, fullX, fullY, rightStickPos);
                                // Horizontal sign is the reverse of the left stick: moving right
                                // is positive on channel 0, while moving up is positive on channel
                                // 1, as on the left stick.
                                float fixedX = rightStickPos.x - rightDragOffsetX;
                                float fixedY = rightDragOffsetY - rightStickPos.y;
                                callback.onProgress(0, CommonUtils.signedSquare(fixedX / joystickRadius));
                                callback.onProgress(1, CommonUtils.signedSquare(fixedY / joystickRadius));
                                ControlTouchView.this.invalidate();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView JoystickRight up");
                            rightActive = false;
                            centerStick(rightJoystick);
                            callback.onToggle(1, false);
                            callback.onToggle(0, false);
                            rightJoystickBase.setSelected(false);
                            ControlTouchView.this.invalidate();
                            callback.onReset();
                            break;
                    }
                }
            }
            // The stick consumes every event, including those ignored while a control tutorial
            // shows, so none pass to views beneath it.
            return true;
        }
    };

    /**
     * When the listener is a FlyControlModeManager, every stick event also calls its onIdle.
     */
    public void setCallback(SettingListener callback) {
        this.callback = callback;
    }

    /**
     * Every touch-down calls this listener without a check, so it must be set before touches
     * arrive.
     */
    public void setTouchCallback(WaveListener callback) {
        this.touchCallback = callback;
    }
    public void setYawEnable(boolean enable) {
        this.yawEnabled = enable;
    }
    public ControlTouchView(Context context, AttributeSet attrs) {
        // The view keeps the application context rather than the one passed in; the points below
        // are created once and changed in place during touches.
        super(context.getApplicationContext(), attrs);
        paint = new Paint();
        // Translucent colour for the touch markers.
        paint.setColor(0x99F26C4F);
        paint.setAntiAlias(true);
        paint.setTextSize(60);
        touchStart = new PointF();
        touchCurrent = new PointF();
        leftStickPos = new PointF();
        rightStickPos = new PointF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Touch markers are drawn only while a gesture is active and no AE touch has fired yet
        if (touching && this.axisLocked && (listenTouch && !touchTriggered || !listenTouch)) {
            // axisLocked is also required, so markers appear only after a swipe crosses an axis
            // threshold.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(touchStart.x, touchStart.y, 20.0f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10.0f);
            canvas.drawCircle(touchCurrent.x, touchCurrent.y, 40.0f, paint);
        }

        if (joystickEnabled) {
            // Layout waits for the first draw after enabling, when stick sizes and canvas size are
            // known; the screen origin is cached at the same point for converting stick events.
            if (!locationCached) {
                locationCached = true;
                layoutJoysticks(canvas);
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                screenX = loc[0];
                screenY = loc[1];
            }
            if (leftActive) {
                // Centres the stick image on the clamped finger position by moving the image
                // itself.
                leftJoystick.setX(leftStickPos.x - leftJoystick.getWidth() / 2);
                leftJoystick.setY(leftStickPos.y - leftJoystick.getHeight() / 2);
            }
            if (rightActive) {
                rightJoystick.setX(rightStickPos.x - rightJoystick.getWidth() / 2);
                rightJoystick.setY(rightStickPos.y - rightJoystick.getHeight() / 2);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView down");
                touching = true;
                this.axisLocked = false;
                touchStart.set(event.getX(0), event.getY(0));
                touchCurrent.set(event.getX(0), event.getY(0));
                // Channel 3 opens only when yaw is enabled; channel 4 always opens.
                callback.onToggle(3,yawEnabled);
                callback.onToggle(4, true);
                if (listenTouch) {
                    pressTime = System.currentTimeMillis();
                    touchTriggered = false;
                }
                touchCallback.onTouchDown();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-finger moves steer; other moves just redraw.
                if (event.getPointerCount() == 1) {
                    touchCurrent.set(event.getX(0), event.getY(0));

                    // Lengths are start minus current, so leftward and upward swipes are positive.
                    float yawTouchLen = touchStart.x - touchCurrent.x;                              //偏航
                    float pitchTouchLen = touchStart.y - touchCurrent.y;                            //俯仰
                    // An axis engages when it exceeds an eighth of the view size and is more than
                    // half the other axis; on an 800x480 view a 200 px leftward swipe with 50 px
                    // of vertical drift engages yaw only and sends 200/800 = 0.25 through
                    // signedSquare, while diagonals with each axis within twice the other engage
                    // both.
                    boolean yawEngaged = Math.abs(yawTouchLen) > getWidth() / 8 && 2 * Math.abs(yawTouchLen) > Math.abs(pitchTouchLen);
                    boolean pitchEngaged = Math.abs(pitchTouchLen) > getHeight() / 8 && 2 * Math.abs(pitchTouchLen) > Math.abs(yawTouchLen);
                    if (this.yawEnabled && yawEngaged) {
                        Log.d(TAG, "TYPE_ANGEL:" + yawTouchLen / getWidth());
                        callback.onProgress(3, CommonUtils.signedSquare(yawTouchLen / getWidth()));
                        // Analytics logs only the first axis that engages in a gesture.
                        if (!this.axisLocked) {
                            AnalyticsEvents.logHoverTap(HoverController.getInstance(BaseApplication.getAppContext()).getCameraMode(), "Yaw");
                        }
                        this.axisLocked = true;
                    } else {
                        // A disengaged axis sends 0 on every move, so output drops when the finger
                        // returns near the start.
                        callback.onProgress(3, 0);
                    }

                    if (pitchEngaged) {
                        callback.onProgress(4, CommonUtils.signedSquare(pitchTouchLen / getHeight()));
                        if (!this.axisLocked) {
                            AnalyticsEvents.logHoverTap(HoverController.getInstance(BaseApplication.getAppContext()).getCameraMode(), "Gimbal");
                        }
                        this.axisLocked = true;
                    } else {
                        callback.onProgress(4, 0);
                    }

                    long current = System.currentTimeMillis();
                    // The long press is checked only in move events, so it fires on the first move
                    // after a second of holding with no axis engaged; if no move arrives, none is
                    // reported.
                    if (listenTouch && !this.axisLocked && !touchTriggered && current - pressTime > 1000) {
                        touchTriggered = true;
                        // Coordinates are sent as fractions of the view's width and height.
                        float[] points = {event.getX(0) / getWidth(), event.getY(0) / getHeight()};
                        Log.d(TAG, " AETouch:L:" + points[0] + ", " + points[1]);
                        touchCallback.onLongPress(points);
                    }

                }
                this.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel closes both channels like up but never reports a tap.
                touching = false;
                callback.onToggle(3, false);
                callback.onToggle(4, false);
                this.invalidate();
                callback.onReset();
                break;
            case MotionEvent.ACTION_UP:
                LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: ControlTouchView up");
                touching = false;
                callback.onToggle(3, false);
                callback.onToggle(4, false);
                this.invalidate();
                callback.onReset();
                // A tap is reported only for a gesture that engaged no axis and produced no long
                // press.
                if (listenTouch && !axisLocked && !touchTriggered) {
                    touchTriggered = true;
                    float[] points = {event.getX(0) / getWidth(), event.getY(0) / getHeight()};
                    Log.d(TAG, " AETouch:" + points[0] + ", " + points[1]);
                    touchCallback.onTap(points);
                }
                return false;
        }
        return true;
    }

    public void setJoystick(boolean show) {
        // Needs bindJoysticks first; enabling clears the cached layout so the next draw recomputes
        // the centres and the screen origin.
        joystickEnabled = show;
        if (joystickEnabled) {
            locationCached = false;
        }
        int visibility = joystickEnabled ? VISIBLE : GONE;
        leftJoystick.setVisibility(visibility);
        rightJoystick.setVisibility(visibility);
        leftJoystickBase.setVisibility(visibility);
        rightJoystickBase.setVisibility(visibility);
        invalidate();
    }

    public void setListenTouch(boolean listen) {
        // Takes effect from the next touch-down, which starts the long-press timer.
        this.listenTouch = listen;
    }

    private void layoutJoysticks(Canvas canvas) {
        // With a 1920x1080 canvas and 100x100 sticks, the left centre is (150, 930), the right
        // centre is (1720, 930) and the radius is 100.
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        int w = leftJoystick.getWidth();
        int h = leftJoystick.getHeight();
        joystickRadius = leftJoystick.getWidth();

        leftCenterX = w * 3 / 2;
        leftCenterY = canvasHeight - h * 3 / 2;
        rightCenterX = canvasWidth - w * 2;
        rightCenterY = canvasHeight - h * 3 / 2;
        centerStick(leftJoystick);
        centerStick(rightJoystick);

        // Bases are centred on the same points, so each stick rests in its base.
        leftJoystickBase.setX(leftCenterX - leftJoystickBase.getWidth() / 2);
        leftJoystickBase.setY(leftCenterY - leftJoystickBase.getHeight() / 2);
        rightJoystickBase.setX(rightCenterX - rightJoystickBase.getWidth() / 2);
        rightJoystickBase.setY(rightCenterY - rightJoystickBase.getHeight() / 2);
    }

    private void centerStick(ImageView stick) {
        // Only the two bound sticks are recognised; any other image is left where it is.
        if (stick == leftJoystick) {
            stick.setX(leftCenterX - stick.getWidth() / 2);
            stick.setY(leftCenterY - stick.getHeight() / 2);
        } else if (stick == rightJoystick) {
            stick.setX(rightCenterX - stick.getWidth() / 2);
            stick.setY(rightCenterY - stick.getHeight() / 2);
        }
    }

    public void bindJoysticks(ImageView left, ImageView right, ImageView leftBase, ImageView rightBase, HoverActivityHost host) {
        this.host = host;
        this.leftJoystick = left;
        this.rightJoystick = right;
        this.leftJoystickBase = leftBase;
        this.rightJoystickBase = rightBase;
        // Only the sticks get the listener; the bases only change selection state.
        this.leftJoystick.setOnTouchListener(joystickTouchListener);
        this.rightJoystick.setOnTouchListener(joystickTouchListener);
    }

    private void clampToRadius(float cx, float cy, float ex, float ey, PointF out) {
        // Writes into out rather than returning, so touch moves allocate nothing; with centre
        // (100,100), radius 50 and finger (200,100), the distance 100 exceeds 50, so the point is
        // scaled back along the same direction to (150,100).
        float d = (float) Math.sqrt(Math.pow(cx - ex, 2) + Math.pow(cy - ey, 2));
        if (d <= joystickRadius) {
            out.set(ex, ey);
        } else {
            out.set((ex - cx) * joystickRadius / d + cx, (ey - cy) * joystickRadius / d + cy);
        }
    }

}
