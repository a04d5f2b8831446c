/*
 * Draws a horizontal time ruler for one day's recordings: a centre mark at curFlagDate, tick marks
 * with hour or minute labels, and a bar coloured by recorded and unrecorded spans.
 * resetCurrentDate must run first, because it creates the flag and day calendars; until then
 * dataInvalid stays true and onDraw paints nothing. Layout and scale changes call three methods in
 * order. refViewBeginToCurDataSeconds fixes the pixels-per-second factors, refViewBeginParams
 * derives the visible span and first tick from the flag time, and refView posts invalidate to the
 * main thread. Dragging shifts the flag time, a tap or pinch switches the scale, and the callback
 * reports touch progress.
 */
package com.sydarex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sydarex.R;
import com.sydarex.cloud.CloudStructs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecorderTimeView extends View {
    private static final String TAG = "RecorderTimeView";


    /**
     * Tick grid: a small column spans oneColumnStep minutes in hour scale or oneColumnStep seconds
     * in minute scale, and every sixth tick (60 / 10) is a big, labelled one.
     */
    private static int oneHourMinutes = 60;
    private static int oneMinuteSeconds = 60;
    private static int oneColumnStep = 10;
    /**
     * Bounds of "00:00" at textSize, measured once and reused to centre and place every time
     * label.
     */
    private Rect fontSize;

    // 手势检测器
    private ScaleGestureDetector scaleGestureDetector;
    // 小格宽
    private float smallColumnWidth = 0;
    // 小格高
    private float smallColumnLineHeight = 0;
    // 大格高
    private float bigColumnLineHeight = 0;
    // 线条宽
    private float lineWidth = 0;
    // 1秒钟的宽度
    private float oneSecondWidth = 0;
    // 1单位像素代表秒数
    private float onePixelSecond = 0;
    // 缩放模式
    private ScaleModel scaleModel = ScaleModel.HourModel;
    // 当前位置时间
    private Calendar curFlagDate = null;
    // view 宽
    private float viewWidth = 0;
    private float viewHeight = 0;
    // 当前日期
    private Calendar curDate = null;
    // view 开始位置时间
    private Calendar viewBeginData = Calendar.getInstance();
    /**
     * End of the visible span; onDraw stops walking records once one starts after it.
     */
    private Calendar viewEndData = Calendar.getInstance();
    private Paint paint = new Paint();
    /**
     * Main-looper handler, so refView can be called from any thread while invalidate still runs on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 无录像背景颜色
    private int noRecordBackground = 0;
    // 录像背景颜色
    private int hasRecordBackground = 0;
    // 线条颜色
    private int timeLineColor = 0;
    // 文字颜色
    private int textColor = 0;
    // 文字大小
    private float textSize = 0;
    // 时间文字与大格底部的 间距
    private float textMargin = 0;

    // 录像信息列表
    private List<CloudStructs.RECORD_INFO> recordInfoList = new ArrayList<CloudStructs.RECORD_INFO>();
    // 数据无效化
    private boolean dataInvalid = true;
    // 触摸计算标识
    private boolean touchMovingFlag = false;

    /**
     * Optional listener; when null, touches are still handled but nobody is notified.
     */
    private ViewEventCallback callback = null;

    public RecorderTimeView(Context context) {
        super(context);
        initDefaultSize(context);
    }

    public RecorderTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultSize(context);
    }

    public RecorderTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultSize(context);
    }

    public void setViewEventCallback(ViewEventCallback callback) {
        this.callback = callback;
    }

    /**
     * The list itself is copied under its lock, so later changes to the caller's list do not reach
     * onDraw. onDraw walks records in list order, so they are expected in ascending start time.
     */
    public void setRecordInfoList(List<CloudStructs.RECORD_INFO> recordInfoList) {
        synchronized (this.recordInfoList) {
            this.recordInfoList.clear();
            this.recordInfoList.addAll(recordInfoList);
        }
        refView();
    }

    /**
     * Sets the shown day to 00:00:00 of the given date and puts the centre mark at the given
     * instant. It creates the flag and day calendars on first call, so it must run before
     * refCurrentDate or any touch, both of which read curFlagDate directly.
     */
    public void resetCurrentDate(Calendar data) {
        if (curFlagDate == null) {
            curFlagDate = Calendar.getInstance();
            curDate = Calendar.getInstance();
        }

        curDate.set(data.get(Calendar.YEAR), data.get(Calendar.MONTH),
                data.get(Calendar.DATE), 0, 0, 0);
        curFlagDate.setTimeInMillis(data.getTimeInMillis());
        refViewBeginParams();
        refView();
    }

    /**
     * Moves the centre mark to a caller-supplied time, but does nothing while a drag or pinch is
     * in progress so it does not fight the finger.
     */
    public void refCurrentDate(Calendar data) {
        if (!touchMovingFlag) {
            curFlagDate.setTimeInMillis(data.getTimeInMillis());
            refViewBeginParams();
            refView();
        }
    }

    private Runnable refViewRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    private void refView() {
        handler.post(refViewRunnable);
    }

    private void initDefaultSize(Context context) {
        // 字体大小
        textSize = getResources().getDimension(R.dimen.recorder_time_text_size_10);
        // 时间文字与大格底部的 间距
        textMargin = getResources().getDimension(R.dimen.recorder_time_text_margin);
        // 无录像背景颜色
        noRecordBackground = getResources().getColor(R.color.recorder_no_date_time_date_background);
        // 录像背景颜色
        hasRecordBackground = getResources().getColor(R.color.recorder_time_date_background);
        // 线条颜色
        timeLineColor = getResources().getColor(R.color.recorder_time_line_color);
        // 字体颜色
        textColor = getResources().getColor(R.color.recorder_time_text_color);
        // 小格的宽度
        smallColumnWidth = getResources().getDimension(R.dimen.recorder_time_item_width_15);
        // 小格的高度
        smallColumnLineHeight = getResources().getDimension(R.dimen.recorder_time_sub_height_18);
        // 大格的高度 ，大于小格高度
        bigColumnLineHeight = getResources().getDimension(R.dimen.recorder_time_main_height_30);
        // 线条宽带
        lineWidth = getResources().getDimension(R.dimen.recorder_time_slip_width_1);
        fontSize = getFontSize(textSize, "00:00");
        scaleGestureDetector = new ScaleGestureDetector(context, doubleTouchGesture);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Derives the pixel/second factors from the current scale. Example: a 15 px column in hour
     * scale is 600 s, so onePixelSecond is 40 and oneSecondWidth 0.025. A 1080 px view then spans
     * 540 / 0.025 = 21600 s (6 h) each side of the centre. Must run before refViewBeginParams
     * whenever width or scale changes.
     */
    private void refViewBeginToCurDataSeconds() {
        synchronized (this) {
            float curOffX = viewWidth / 2.0f;

            float columnSeconds = oneColumnStep * oneMinuteSeconds;
            if (scaleModel == ScaleModel.MinuteModel) {
                columnSeconds = oneColumnStep;
            }

            // 一个像素代表的秒数
            onePixelSecond = columnSeconds / smallColumnWidth;
            // 1秒钟长度的像素
            oneSecondWidth = smallColumnWidth / columnSeconds;

            // 时间轴中点到左边对应的秒数
            viewBeginToCurDataSeconds = curOffX / oneSecondWidth;
        }
    }

    private void setScaleModel(ScaleModel model) {
        synchronized (this) {
            scaleModel = model;
        }
    }

    /**
     * Centres the visible span on curFlagDate and finds the first tick. That tick is the next
     * column boundary after viewBeginData, and firstBigLineOffSize is its index within the hour
     * (or minute), which lets onDraw tell when a big tick comes up.
     */
    private void refViewBeginParams() {
        synchronized (this) {
            if (curFlagDate != null) {

                // 向右偏移像素时间
                long midWidthMS = Math.round(viewBeginToCurDataSeconds * 1000);
                long offViewData = curFlagDate.getTimeInMillis();

                viewBeginData.setTimeInMillis(offViewData - midWidthMS);
                viewEndData.setTimeInMillis(offViewData + midWidthMS);

                int minute = viewBeginData.get(Calendar.MINUTE);
                int second = viewBeginData.get(Calendar.SECOND);

                // Minute scale: with viewBeginData at 08:23:15 the next 10 s boundary is 08:23:20,
                // 5 s to the right, with index 15 / 10 + 1 = 2. A second already on a boundary
                // gives a full column of offset, not zero.
                if (scaleModel == ScaleModel.MinuteModel) {
                    // 最左侧第一个 小格离左边的距离
                    firstSmallLineOffX = (oneColumnStep - (second % oneColumnStep)) * oneSecondWidth;
                    firstBigLineOffSize = second / oneColumnStep + 1;
                } else {
                    // Hour scale: at 08:23:15 the next boundary is 08:30:00, (10 - 3) * 60 - 15 =
                    // 405 s away, 10.125 px at 0.025 px/s. Its index is 23 / 10 + 1 = 3, so index
                    // 6 lands on 09:00.
                    firstSmallLineOffX = ((oneColumnStep - (minute % oneColumnStep)) * oneMinuteSeconds - second)
                            * oneSecondWidth;
                    firstBigLineOffSize = minute / oneColumnStep + 1;
                }

                // Cleared only once a flag time exists; this is what lets onDraw start drawing.
                dataInvalid = false;
            }
        }
    }

    // 第一个小格线，所离的 左边距离
    private float firstSmallLineOffX = 0;
    // 第一个小格线在大格中的序号
    private int firstBigLineOffSize = 0;
    // 时间轴中点到左边对应的秒数
    private float viewBeginToCurDataSeconds = 0;

    /**
     * Draws two layers: tick marks and labels across the full width, then the recording bar at
     * small-tick height. Everything comes from fields the refresh methods write, so the whole pass
     * holds the view lock.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (this) {
            if (!dataInvalid) {
                // 小格线相连成块的小背景高度
                float smallOffY = ((viewHeight - smallColumnLineHeight) / 2.0f);
                // draw line and date
                // 大格线的y偏移
                float bigOffY = ((viewHeight - bigColumnLineHeight) / 2.0f);
                // 第一个 10线中 离左边的距离，在循环中会 逐步累加
                float offX = firstSmallLineOffX;
                // 10s 循环的余数
                int bigOffSize = firstBigLineOffSize;

                // Ticks per big interval: 6 in both scales, because a minute holds as many seconds
                // as an hour holds minutes.
                int bigOffMax = oneHourMinutes / oneColumnStep;
                if (scaleModel == ScaleModel.MinuteModel) {
                    bigOffMax = oneMinuteSeconds / oneColumnStep;
                }

                // Label clock starts at the left edge and advances one big interval at each big
                // tick, so its hour and minute match that tick. From 08:23:15 in hour scale, the
                // first big tick gets 09:23:15 and prints 09:00.
                Calendar calendarData = Calendar.getInstance();
                calendarData.setTimeInMillis(viewBeginData.getTimeInMillis());

                while (offX <= viewWidth) {
                    float offY = smallOffY;
                    float height = smallColumnLineHeight;

                    // 10, 20, 30, 40, 50.
                    if ((bigOffSize % bigOffMax) == 0) {
                        offY = bigOffY;
                        height = bigColumnLineHeight;
                        // 时间加，画 时间文字
                        long bigColumnMillis = oneColumnStep * bigOffMax * 1000;

                        String timeText = null;
                        if (scaleModel == ScaleModel.MinuteModel) {
                            calendarData.setTimeInMillis(calendarData.getTimeInMillis() + bigColumnMillis);
                            timeText = String.format(String.format("%02d", calendarData.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendarData.get(Calendar.MINUTE)));
                        } else {
                            bigColumnMillis = bigColumnMillis * oneHourMinutes;
                            // 时间加，画 时间文字
                            calendarData.setTimeInMillis(calendarData.getTimeInMillis() + bigColumnMillis);
                            timeText = String.format(String.format("%02d", calendarData.get(Calendar.HOUR_OF_DAY)) + ":00");
                        }

                        paint.setColor(textColor);
                        paint.setAntiAlias(true); // 设置画笔的锯齿效果
                        paint.setTextSize(textSize); // 设置paint的字体大小
                        // drawText takes a baseline, so the text height is added to put the label
                        // fully below the tick and margin.
                        float textY = offY + height + textMargin + fontSize.height();
                        // X 偏移，需要把文字长度算上
                        float textX = offX - fontSize.width() / 2;
                        canvas.drawText(timeText, textX, textY, paint);
                        paint.reset();
                    }

                    bigOffSize = bigOffSize + 1;

                    paint.setColor(timeLineColor);
                    // 直接采用驱动画块矩形的方式，画竖线，用笔宽而短的方式
                    canvas.drawRect(offX, offY,
                            offX + lineWidth, offY + height, paint);
                    paint.reset();

                    // The loop stops at the first tick past the right edge; the last one drawn may
                    // be clipped by the canvas.
                    offX += smallColumnWidth;
                }

                // The list lock keeps setRecordInfoList from replacing entries mid-walk. The bar
                // covers the shown day, midnight to next midnight, widened leftward if the first
                // record starts before midnight.
                synchronized (recordInfoList) {
                    Calendar recorderPositionData = Calendar.getInstance();
                    Calendar recorderEndData = Calendar.getInstance();

                    Calendar curdateBegin = Calendar.getInstance();
                    curdateBegin.setTimeInMillis(curDate.getTimeInMillis());

                    Calendar curdateEnd = Calendar.getInstance();
                    curdateEnd.setTimeInMillis(curDate.getTimeInMillis());
                    curdateEnd.add(Calendar.DATE, 1);

                    if (recordInfoList.size() > 0) {
                        CloudStructs.RECORD_INFO info = recordInfoList.get(0);

                        Date startDate = info.getStartTimeForData();

                        if (curdateBegin.getTime().after(startDate)) {
                            curdateBegin.setTime(startDate);
                        }
                    }
                    // The cursor (recorderPositionData at x offX) starts at the left edge, or at
                    // the day's start pixel if the day begins inside the view, so nothing is
                    // painted before the day.
                    offX = 0;
                    recorderPositionData.setTimeInMillis(viewBeginData.getTimeInMillis());
                    if (viewBeginData.before(curdateBegin)) {
                        offX = ((curdateBegin.getTimeInMillis() - viewBeginData.getTimeInMillis()) / 1000) * oneSecondWidth;
                        recorderPositionData.setTimeInMillis(curdateBegin.getTimeInMillis());
                    }

                    // Paints the gap and then the record from the cursor, moving the cursor to
                    // each record's end. This relies on ascending start times and stops once the
                    // cursor passes the right edge.
                    for (int i = 0; i < recordInfoList.size() && offX < viewWidth; i++) {

                        CloudStructs.RECORD_INFO info = recordInfoList.get(i);

                        Date startDate = info.getStartTimeForData();
                        Date endDate = info.getEndTimeForData();

                        calendarData.setTime(startDate);
                        recorderEndData.setTime(endDate);

                        // Records that ended before the cursor are skipped; a record that began
                        // before the cursor is drawn only from the cursor onward.
                        if (!recorderEndData.before(recorderPositionData)) {
                            // 开始时间超出绘制区域
                            if (calendarData.after(viewEndData)) {
                                break;
                            }

                            // 画非录像部分
                            if (recorderPositionData.before(calendarData)) {
                                // 画非录像部分
                                paint.setColor(noRecordBackground);

                                // Durations are truncated to whole seconds before scaling, so a
                                // 90500 ms gap becomes 90 s, 2.25 px at 0.025 px/s.
                                float endX = ((calendarData.getTimeInMillis() - recorderPositionData.getTimeInMillis()) / 1000) * oneSecondWidth;

                                canvas.drawRect(offX, smallOffY,
                                        offX + endX, smallOffY + smallColumnLineHeight, paint);
                                paint.reset();

                                offX += endX;

                                recorderPositionData.setTimeInMillis(calendarData.getTimeInMillis());

                            }

                            // 画 录像数据
                            paint.setColor(hasRecordBackground);

                            float endX = ((recorderEndData.getTimeInMillis() - recorderPositionData.getTimeInMillis()) / 1000) * oneSecondWidth;

                            canvas.drawRect(offX, smallOffY,
                                    offX + endX, smallOffY + smallColumnLineHeight, paint);

                            offX += endX;

                            recorderPositionData.setTimeInMillis(recorderEndData.getTimeInMillis());

                            paint.reset();
                        }

                    }

                    // 画非录像部分，最后一个时间段的，非录像背景
                    if (offX < viewWidth) {
                        if (recorderPositionData.before(curdateEnd)) {
                            paint.setColor(noRecordBackground);
                            float endX = ((curdateEnd.getTimeInMillis() - recorderPositionData.getTimeInMillis()) / 1000) * oneSecondWidth;
                            canvas.drawRect(offX, smallOffY,
                                    offX + endX, smallOffY + smallColumnLineHeight, paint);
                            paint.reset();
                        }
                    }
                }
            }
        }
    }

    // 触摸点数量
    private int touchSum = 0;
    // 按下时的X坐标
    private float downX = 0;
    // 触摸时间
    private Calendar touchDownDate = Calendar.getInstance();

    /**
     * Field initialisers run before the constructor bodies call initDefaultSize, so this listener
     * exists when the detector is built.
     */
    private DoubleTouchGesture doubleTouchGesture = new DoubleTouchGesture();

    private class DoubleTouchGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ScaleModel model = ScaleModel.HourModel;

            if (detector.getScaleFactor() > 1.0f) {
                model = ScaleModel.MinuteModel;
            }

            // Pinch out selects minute scale, pinch in hour scale; changes are ignored during a
            // drag and when the scale is unchanged. A pinch that changed the scale marks the touch
            // as moving, so lifting the fingers does not toggle it back as a tap would.
            if (!touchMovingFlag && (scaleModel != model)) {
                touchMovingFlag = true;
                setScaleModel(model);
                refViewBeginToCurDataSeconds();
                refViewBeginParams();
                refView();
            }
            return true;
        }
    }

    /**
     * Handles every touch itself and always returns true. Pointers are counted so that exactly two
     * fingers pinch without also panning.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The scale detector sees every event, so a two-finger pinch reaches onScale.
        scaleGestureDetector.onTouchEvent(event);

        switch (action) {
            // 触摸屏幕时刻
            case MotionEvent.ACTION_DOWN: {
                touchSum = 1;
                downX = event.getX();
                // Drag offsets are applied to this snapshot rather than accumulated, so repeated
                // MOVE events do not drift.
                touchDownDate.setTimeInMillis(curFlagDate.getTimeInMillis());

                if (callback != null) {
                    callback.touchBegin();
                }
                break;
            }
            // 其他手指按下
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchSum = touchSum + 1;
                break;
            }
            // 其他手指离开
            case MotionEvent.ACTION_POINTER_UP: {
                touchSum = touchSum - 1;
                break;
            }
            // 松开手指
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                touchSum = 0;

                // A tap without dragging toggles between hour and minute scale; a cancelled
                // touch only ends the gesture.
                if (action == MotionEvent.ACTION_UP && !touchMovingFlag) {
                    ScaleModel model = ScaleModel.MinuteModel;

                    if (scaleModel == ScaleModel.MinuteModel) {
                        model = ScaleModel.HourModel;
                    }
                    setScaleModel(model);
                    refViewBeginToCurDataSeconds();
                    refViewBeginParams();
                    refView();
                }
                if (callback != null) {
                    callback.touchFinished();
                }
                // Cleared last, so the tap check above can still see whether this touch dragged or
                // pinched.
                touchMovingFlag = false;
                break;
            }
            // 触摸屏幕后移动
            case MotionEvent.ACTION_MOVE: {
                // Pans unless exactly two fingers are down. The first 10 px of movement are
                // ignored; after that, any distance applies.
                if (!(touchSum == 2)) {

                    float movedX = downX - event.getX();
                    if (Math.abs(movedX) > 10 || touchMovingFlag) {
                        touchMovingFlag = true;
                        // Moving the finger left makes movedX positive and the mark later. In hour
                        // scale at 40 s/px, a 30 px swipe left adds 1200 s (20 min).
                        long movingMS = (long) (movedX * onePixelSecond * 1000);
                        curFlagDate.setTimeInMillis(touchDownDate.getTimeInMillis() + movingMS);
                        refViewBeginParams();
                        refView();
                        if (callback != null) {
                            // Both Calendars are the view's own live instances, which later
                            // touches keep changing.
                            callback.draggingTimeFlag(touchDownDate, curFlagDate);
                        }
                    }
                }
                break;
            }
            default: {
                if (touchSum == 2) {
                }
                break;
            }
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Width and height are known only after layout, so the scale factors and visible span are
        // recomputed here.
        viewWidth = right - left;
        viewHeight = bottom - top;

        refViewBeginToCurDataSeconds();
        refViewBeginParams();
        refView();
    }

    enum ScaleModel {
        HourModel, MinuteModel;
    }

    /**
     * touchBegin fires on first finger down, draggingTimeFlag on each pan step with the down-time
     * and current flag time, and touchFinished on release or cancel.
     */
    public interface ViewEventCallback {

        public void draggingTimeFlag(Calendar downDate, Calendar flagDate);

        public void touchBegin();

        public void touchFinished();
    }


    /**
     * Returns the pixel bounds of text at the given size, using a fresh Paint so the shared one
     * keeps its settings.
     */
    public Rect getFontSize(float fontSize, String text) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }
}
