/*
 * Turns raw touch events from a View into coarse gesture notices: one-finger scrolls and flings
 * are sorted into four directions, and two-finger pinches into zoom steps, all sent through
 * GestureTypeCallback. onTouch is the entry point. It counts the fingers down and routes each move
 * event to one of two detectors: a GestureDetector backed by SingleTouchGesture or a
 * ScaleGestureDetector backed by DoubleTouchGesture. Both one-finger callbacks turn a vector into
 * a direction through directionOfAngle, which accepts only angles within 22.5 degrees of an axis.
 * Each touch sequence is bracketed by touchBegin and touchFinished.
 */
package com.sydarex.util;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class MyGestureListener implements View.OnTouchListener {
    private final static String TAG = "MyGestureListener";

    /**
     * Distance of a single scroll step, in pixels, that at least one axis must reach before
     * onScroll reports anything.
     */
    private final static float   scrollMinValue = 5;
    private final static float   scrollMaxValue = 10;
    /**
     * Speed that at least one axis must reach in the velocity GestureDetector passes to onFling,
     * which is in pixels per second.
     */
    private final static float   flingMinValue = 1200;
    /**
     * Half-width of each accepted direction band around an effectiveAngle entry, so the 45-degree
     * diagonals between bands map to Direction_Unknow.
     */
    private final static float   angleSpacing = 22.5f;
    final static int     Direction_Unknow = 0;
    final static int     Direction_Up = 1;
    final static int     Direction_Down = 2;
    final static int     Direction_Left = 3;
    final static int     Direction_Right = 4;
    /**
     * Parallel arrays: effectiveAngle[i] is the centre of a band and effectiveDirectionType[i] is
     * its direction. Both 180 and -180 map to Right, so angles on either side of the atan2
     * wrap-around are caught.
     */
    static final private float[]  effectiveAngle = new float[] {0, 90, 180, -90, -180};
    static final private int[]  effectiveDirectionType = new int[] {Direction_Left, Direction_Up, Direction_Right, Direction_Down, Direction_Right};

    /**
     * Zoom values come from the pinch listener, and Fling and Scroll values come from the
     * one-finger listener. The code here does not produce Unknow.
     */
    public static enum GestureType {
        Unknow,

        Zoom_Out, Zoom_In, Zoom_End,

        Fling_Up, Fling_Down, Fling_Left, Fling_Right,

        Scroll_Up, Scroll_Down, Scroll_Left, Scroll_Right
    }

    private SingleTouchGesture  singleTouchGesture = new SingleTouchGesture();
    private DoubleTouchGesture  doubleTouchGesture = new DoubleTouchGesture();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureTypeCallback gestureTypeCallback;
    /**
     * Number of fingers currently down, kept by onTouch. It decides which detector sees move
     * events.
     */
    private int touchSum = 0;

    /**
     * The same callback is given to both inner listeners, and the detectors are built once here
     * around them.
     */
    public MyGestureListener(Context context, GestureTypeCallback typeCallback) {
        gestureTypeCallback = typeCallback;
        singleTouchGesture.setGestureTypeCallback(typeCallback);
        doubleTouchGesture.setGestureTypeCallback(typeCallback);
        gestureDetector = new GestureDetector(context, singleTouchGesture);
        scaleGestureDetector = new ScaleGestureDetector(context, doubleTouchGesture);
    }

    // Maps an angle in degrees to the direction whose reference angle lies within angleSpacing of it
    private int directionOfAngle(float angle) {
        int ret = Direction_Unknow;

        // Bands are open intervals, so an angle exactly 22.5 from a centre matches none. For
        // example, 16.7 falls inside (-22.5, 22.5) and gives Left, while 45 matches no band and
        // gives Direction_Unknow.
        for (int ii = 0; ii < effectiveAngle.length; ++ii) {
            float beginValue = effectiveAngle[ii] - angleSpacing;
            float endValue = effectiveAngle[ii] + angleSpacing;
            if (angle > beginValue && angle < endValue) {
                ret = effectiveDirectionType[ii];
                break;
            }
        }

        return ret;
    }

    /**
     * scrollType gets the distance of one move step, flingType gets the release speed, and
     * zoomType gets the scale factor of one pinch step. Each call also gets the latest position.
     */
    public interface GestureTypeCallback {
        void touchBegin();

        void touchFinished();

        void scrollType(GestureType gestureType, Point endPoint, float distance);

        void flingType(GestureType gestureType, Point endPoint, float velocity);

        void zoomType(GestureType gestureType, Point point, float scaleFactor);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN goes to both detectors; later moves go to one of them according to the
        // finger count.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(gestureTypeCallback != null)
                    gestureTypeCallback.touchBegin();
                // The count is set rather than incremented, so a count left from an earlier
                // sequence cannot carry into a new one.
                touchSum = 1;
                gestureDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);
                // Detectors get UP or CANCEL before touchFinished, so fling and scale-end callbacks
                // arrive before the finish notice; a cancelled touch ends like a lifted one.
                touchSum = 0;
                if(gestureTypeCallback != null)
                    gestureTypeCallback.touchFinished();
                break;
            // Extra fingers only change the count, and these events are not forwarded to either
            // detector.
            case MotionEvent.ACTION_POINTER_DOWN:
                ++touchSum;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                --touchSum;
                break;
            default:
                // With two fingers down, moves feed only the scale detector; with one, only the
                // gesture detector; three or more fingers reach neither. For example, a pinch that
                // lifts one finger drops touchSum to 1, and further moves are treated as scrolls.
                if (touchSum == 2) {
                    scaleGestureDetector.onTouchEvent(event);
                } else if (touchSum == 1) {
                    gestureDetector.onTouchEvent(event);
                }
                break;
        }

        // Every event is consumed, so the view's own onTouchEvent never runs and it gets no click
        // or long-press handling.
        return true;
    }

    private class SingleTouchGesture extends GestureDetector.SimpleOnGestureListener {
        private GestureTypeCallback gestureTypeCallback;

        public void setGestureTypeCallback(GestureTypeCallback callback) {
            gestureTypeCallback = callback;
        }

        /**
         * distanceX and distanceY are the previous position minus the current one for a single
         * step. A finger moving left therefore gives positive distanceX and an angle of 0, which
         * maps to Left, and moving up gives 90, which maps to Up. For example, distanceX 10 and
         * distanceY 3 give about 16.7 degrees, so the result is Scroll_Left with distance 10.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = false;
            float valueX = Math.abs(distanceX);
            float valueY = Math.abs(distanceY);

            float absValue;
            // When both axes are under scrollMinValue, the step returns false with no callback;
            // one axis reaching it is enough to go on.
            if (valueX < scrollMinValue && valueY < scrollMinValue) {
                ;
            } else {
                GestureType gestureType;
                double angle = Math.atan2(distanceY, distanceX) / Math.PI * 180;
                int direction = directionOfAngle((float) angle);
                switch (direction) {
                    case Direction_Up:
                        gestureType = GestureType.Scroll_Up;
                        absValue = valueY;
                        break;
                    case Direction_Down:
                        gestureType = GestureType.Scroll_Down;
                        absValue = valueY;
                        break;
                    case Direction_Left:
                        gestureType = GestureType.Scroll_Left;
                        absValue = valueX;
                        break;
                    case Direction_Right:
                        gestureType = GestureType.Scroll_Right;
                        absValue = valueX;
                        break;
                    // Diagonal steps fall outside every band and are dropped.
                    default:
                        return false;

                }
                // The point is e2's position in view coordinates, truncated to int.
                gestureTypeCallback.scrollType(gestureType, new Point((int) e2.getX(), (int) e2.getY()), absValue);
                ret = true;
            }

            return ret;
        }

        /**
         * Velocities are positive toward the right and down, so they are negated to match the
         * scroll angle convention. For example, velocityX -2000 and velocityY 300 give atan2(-300,
         * 2000), about -8.5 degrees, so the result is Fling_Left with velocity 2000.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean ret = false;
            float valueX = Math.abs(velocityX);
            float valueY = Math.abs(velocityY);

            float absValue;
            // When both speeds are under 1200, the release sends no fling callback.
            if (valueX < flingMinValue && valueY < flingMinValue) {
                ;
            } else {
                GestureType gestureType;
                double angle = Math.atan2(-velocityY, -velocityX) / Math.PI * 180;
                int direction = directionOfAngle((float) angle);
                switch (direction) {
                    case Direction_Up:
                        gestureType = GestureType.Fling_Up;
                        absValue = valueY;
                        break;
                    case Direction_Down:
                        gestureType = GestureType.Fling_Down;
                        absValue = valueY;
                        break;
                    case Direction_Left:
                        gestureType = GestureType.Fling_Left;
                        absValue = valueX;
                        break;
                    case Direction_Right:
                        gestureType = GestureType.Fling_Right;
                        absValue = valueX;
                        break;
                    default:
                        return false;

                }
                gestureTypeCallback.flingType(gestureType, new Point((int) e2.getX(), (int) e2.getY()), absValue);
                ret = true;
            }

            return ret;
        }
    }

    /**
     * getScaleFactor is relative to the last step that onScale consumed, so each reported factor
     * is a step, not the change since the pinch began.
     */
    private class DoubleTouchGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private GestureTypeCallback gestureTypeCallback;

        public void setGestureTypeCallback(GestureTypeCallback callback) {
            gestureTypeCallback = callback;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean ret = true;
            float scaleFactor = detector.getScaleFactor();
            // Factors within about 0.9% of 1 are swallowed as jitter. Returning false keeps them
            // unconsumed, so a slow pinch adds up until its factor leaves that band.
            if (scaleFactor > 0.991f && scaleFactor < 1.009f) {
                ret = false;
            } else {
                Point focusPoint = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
                // Factors above 1 (fingers spreading) are sent as Zoom_Out, and factors below 1 as
                // Zoom_In; for example, 1.05 gives Zoom_Out with factor 1.05.
                gestureTypeCallback.zoomType(scaleFactor > 1.0 ? GestureType.Zoom_Out : GestureType.Zoom_In, focusPoint, scaleFactor);
            }

            return ret;
        }

        /**
         * Returning true lets the detector go on to deliver onScale for this pinch.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Zoom_End closes the pinch with a fixed factor of 1.0 at the final focus point.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Point focusPoint = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
            gestureTypeCallback.zoomType(GestureType.Zoom_End, focusPoint, 1.0f);
        }
    }
}
