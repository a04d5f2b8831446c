/*
 * Lets a ListView row slide left to uncover a strip of buttons, and decides for each touch whether
 * it is a swipe or a normal list scroll or click. onInterceptTouchEvent classifies each gesture on
 * DOWN and on the first real MOVE, and decides whether the list takes events away from the row's
 * children. onTouchEvent then drags the row through moveSwipingItem. On UP it either snaps the row
 * open with openSwipeItem or back with resetSwipeItem. touchState, swipingItem and menuItemOpened
 * carry state between the two callbacks and across gestures, so while a row is open the next touch
 * either reaches its buttons or closes it.
 */
package com.sydarex.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sydarex.R;

/**
 * Each row needs a view with id itemLayout, whose tag must be Boolean.TRUE for it to swipe, and a
 * view with id buttonGroup, whose width sets how far the row opens.
 */
public class SwipeListView extends ListView {

    private static final String TAG = "SwipeListView";

    /**
     * The row content being dragged or left open; while it is non-null, both touch callbacks apply
     * the swipe logic to events other than DOWN.
     */
    private View swipingItem = null;
    private View swipeRow = null;
    /**
     * How far a row opens, in pixels, read from buttonGroup's width and cached once non-zero; zero
     * means not measured yet.
     */
    private int swipingMaxWidth = 0;
    /**
     * Absolute translation after the latest drag step, compared on UP with a tenth of
     * swipingMaxWidth.
     */
    private float swipingOffX;

    /**
     * Horizontal travel, in pixels, a gesture needs before it can be classified as a swipe.
     */
    private static final float MIN_MOVING_TRIGER = 10;

    /**
     * INVALID means no swipe for this gesture, NONE means not yet decided, and X means a
     * horizontal swipe is in progress.
     */
    private static final int TOUCH_STATE_INVALID = -1;
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private int touchState;
    /**
     * Adapter position of the previous DOWN; a new DOWN at the same position while a row is open
     * means the open row was touched. resetSwipeItem sets it to -1.
     */
    private int touchPosition;

    /**
     * Starts at the DOWN point, and onTouchEvent moves it to each MOVE's position, so the
     * difference becomes a per-event delta.
     */
    private float downX;
    private float downY;
    /**
     * Delta of the most recent drag step; its sign on UP tells which way the finger was going.
     */
    private float lastOffX;

    /**
     * Marks a DOWN that landed on the uncovered buttons of the open row, so the whole gesture is
     * left to the list and its children.
     */
    private boolean swipeMenuTouched = false;
    private boolean menuItemOpened = false;
    /**
     * Milliseconds for a full-width open or close; partial moves get a proportional share.
     */
    private long animatDuration = 200;

    private boolean swipEnable = true;

    public SwipeListView(Context context) {
        super(context);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * With false, both touch callbacks pass every event straight to ListView.
     */
    public void setSwipEnable(boolean flag) {
        swipEnable = flag;
    }

    private void init() {
        touchState = TOUCH_STATE_INVALID;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = true;
        // Only a DOWN, or a gesture while a row is held or open, goes through the swipe logic;
        // everything else goes directly to ListView.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) || (swipingItem != null)) {
            if (swipEnable) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        swipeMenuTouched = false;
                        downX = ev.getX();
                        downY = ev.getY();
                        int lastPosition = touchPosition;
                        // Off any row, pointToPosition gives INVALID_POSITION, and getChildAt then
                        // returns null for the out-of-range index, which the next check handles.
                        touchPosition = pointToPosition((int) downX, (int) ev.getY());
                        swipeRow = getChildAt(touchPosition - getFirstVisiblePosition());

                        if (swipeRow == null) {
                            touchState = TOUCH_STATE_INVALID;
                            // The gesture is consumed, so if a row is open, the UP in onTouchEvent
                            // closes it.
                            intercept = true;
                            break;
                        } else {
                            touchState = TOUCH_STATE_NONE;
                        }
                        if (touchPosition == lastPosition && menuItemOpened) {
                            int menuLayoutWidth = swipeRow.getWidth();
                            // The buttons take the rightmost swipingMaxWidth pixels. With a 1080
                            // px row and 300 px of buttons, a DOWN at x 900 reaches the buttons,
                            // while one at x 500 starts a drag that can close the row.
                            if (downX >= (menuLayoutWidth - swipingMaxWidth)) {
                                swipeMenuTouched = true;
                                intercept = super.onInterceptTouchEvent(ev);
                                break;
                            } else {
                                touchState = TOUCH_STATE_X;
                                intercept = true;
                                break;
                            }

                        }
                        // A different row was touched while one is open: the list takes the
                        // gesture, and its UP closes the open row instead of swiping the new one.
                        if (menuItemOpened) {
                            touchState = TOUCH_STATE_INVALID;
                            intercept = true;
                            break;
                        }
                        swipingItem = swipeRow.findViewById(R.id.itemLayout);
                        // A null or false tag marks the gesture invalid and forgets the view, so
                        // the row stays fixed.
                        Boolean isEnable = (Boolean) swipingItem.getTag();
                        if (isEnable == null || !isEnable) {
                            touchState = TOUCH_STATE_INVALID;
                            swipingItem = null;
                        }
                        intercept = super.onInterceptTouchEvent(ev);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap that never passed the threshold and was not on the buttons closes
                        // whatever row swipingItem holds.
                        if (touchState == TOUCH_STATE_NONE && !swipeMenuTouched && swipingItem != null) {
                            resetSwipeItem();
                        }
                        intercept = super.onInterceptTouchEvent(ev);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchState == TOUCH_STATE_INVALID || swipeMenuTouched) {
                            intercept = super.onInterceptTouchEvent(ev);
                            break;
                        }
                        if (touchState == TOUCH_STATE_NONE) {
                            float offX = ev.getX() - downX;
                            float offY = ev.getY() - downY;
                            // Under 10 px sideways the gesture stays undecided and the children
                            // keep receiving its events.
                            if (Math.abs(offX) < MIN_MOVING_TRIGER) {
                                intercept = super.onInterceptTouchEvent(ev);
                                break;
                            }
                            // Returning true takes the rest of the gesture from the children. For
                            // example, 25 px sideways and 8 px down becomes a swipe, while 12 px
                            // sideways and 30 px down becomes a scroll.
                            if (Math.abs(offX) > Math.abs(offY)) {
                                touchState = TOUCH_STATE_X;
                                intercept = true;
                                break;
                            }
                            // Mostly vertical movement drops the swipe for this gesture and lets
                            // the list scroll.
                            touchState = TOUCH_STATE_INVALID;
                            intercept = super.onInterceptTouchEvent(ev);
                        }
                        break;
                    default:
                        intercept = super.onInterceptTouchEvent(ev);
                        break;
                }
            } else {
                intercept = super.onInterceptTouchEvent(ev);
            }

        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }


        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) || (swipingItem != null)) {
            if (swipEnable) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (!(touchState == TOUCH_STATE_INVALID || swipeMenuTouched)) {
                            // downX moves forward on every MOVE, so offX is only the distance
                            // since the previous event; moveSwipingItem adds it to the row's
                            // current position.
                            float offX = ev.getX() - downX;
                            downX = ev.getX();
                            downY = ev.getY();

                            if (touchState == TOUCH_STATE_X) {
                                moveSwipingItem(offX);
                                break;
                            }
                        }
                        ret = super.onTouchEvent(ev);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (swipeMenuTouched) {
                            swipeMenuTouched = false;
                            ret = super.onTouchEvent(ev);
                            break;
                        }

                        if (touchState == TOUCH_STATE_X) {
                            // The integer division gives a threshold of 30 px for 300 px of
                            // buttons. A row at -120 whose last step was -5 opens, while the same
                            // row whose last step was +2, or any row under 30 px out, snaps shut.
                            if (swipingOffX < swipingMaxWidth / 10 || lastOffX >= 0) {
                                resetSwipeItem();
                            } else {
                                openSwipeItem();
                            }
                            swipingOffX = 0;
                            break;
                        }
                        // An UP without a horizontal swipe closes any row that is held or open.
                        if (swipingItem != null) {
                            resetSwipeItem();
                        }
                        ret = super.onTouchEvent(ev);
                        break;
                    default:
                        ret = super.onTouchEvent(ev);
                        break;
                }
            } else {
                ret = super.onTouchEvent(ev);
            }

        } else {
            ret = super.onTouchEvent(ev);
        }

        return ret;
    }

    /**
     * Animates the row back to zero and forgets it, which ends the open state; returns false when
     * there was no row to close.
     */
    public boolean resetSwipeItem() {
        boolean ret = true;
        if (swipingItem != null) {
            menuItemOpened = false;

            float curX = swipingItem.getTranslationX();

            // Duration scales with the distance left to travel. With 200 ms and 300 px, a row at
            // -150 gives -100, which Math.abs turns into 100 ms.
            long dur = (long) (animatDuration * (curX / swipingMaxWidth));
            ObjectAnimator transAnim = ObjectAnimator.ofFloat(swipingItem, "translationX", 0);
            transAnim.setDuration(Math.abs(dur));
            transAnim.start();

            swipingItem = null;
            // Keeps the next DOWN from being taken as a touch on an open row.
            touchPosition = -1;
            touchState = TOUCH_STATE_INVALID;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * The opened row stays in swipingItem with menuItemOpened set, and the next DOWN checks both
     * of these.
     */
    private void openSwipeItem() {
        if (swipingItem != null) {
            menuItemOpened = true;
            touchState = TOUCH_STATE_INVALID;

            if (swipingMaxWidth == 0) {
                // buttonGroup has no width until it is laid out, so it is measured here in the row
                // found on this gesture's DOWN.
                View buttonGroup = swipeRow.findViewById(R.id.buttonGroup);
                swipingMaxWidth = buttonGroup.getWidth();
            }

            float curX = swipingItem.getTranslationX();

            // Duration scales with the distance still to travel to -swipingMaxWidth. With 200 ms
            // and 300 px, a row at -240 takes 40 ms to open and a row at -40 takes about 173 ms.
            long dur = (long) (animatDuration * ((swipingMaxWidth + curX) / swipingMaxWidth));
            ObjectAnimator transAnim = ObjectAnimator.ofFloat(swipingItem, "translationX", -swipingMaxWidth);
            transAnim.setDuration(Math.abs(dur));
            transAnim.start();
        }
    }

    /**
     * Moves the row by one drag step and records the resulting open distance and the step for the
     * UP decision.
     */
    private void moveSwipingItem(float offX) {
        if (swipingItem != null) {
            if (swipingMaxWidth == 0) {
                View buttonGroup = swipeRow.findViewById(R.id.buttonGroup);
                swipingMaxWidth = buttonGroup.getWidth();
            }

            // getX is the view's left edge plus its translation, so with itemLayout at the row's
            // left edge this is the current translation plus the step.
            float curX = swipingItem.getX() + offX;

            // Clamps the position to between -swipingMaxWidth and 0: with 300 px, a position of
            // -320 becomes -300 and +15 becomes 0.
            if (curX > 0) {
                curX = 0;
            }
            if (curX < -swipingMaxWidth) {
                curX = -swipingMaxWidth;
            }
            swipingItem.setTranslationX(curX);

            swipingOffX = Math.abs(curX);
            lastOffX = offX;
        }
    }

}
