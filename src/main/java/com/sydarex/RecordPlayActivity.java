/*
 * Plays back one day of recorded video for a single camera channel and lets the user seek by
 * swiping or dragging a timeline. onResume asks RecorderDateService for the day's record segments;
 * the callback stores them and posts HANDLE_START, and recordStart picks the segment to play from
 * recordPlayPosition and starts the YUVView. Player timestamps then move recordPlayPosition and
 * the timeline, except while a jump is pending. A drag sets recordJumpPosition and shows the jump
 * info view, and when that view's delayed hide message is handled, recordJump either seeks inside
 * the loaded segments, restarts playback, or reloads another day. Delayed hide messages for the
 * bars and the jump view are counted under hideSumLock, so that only the message bringing a
 * counter back to zero takes effect.
 */
package com.sydarex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.VideoStreamsView;
import com.net.NetworkManager;
import com.sydarex.cloud.CloudStructs.RECORD_INFO;
import com.sydarex.cloud.CloudStructs.RECORD_JUMP_INFO;
import com.sydarex.cloud.CloudStructs.RECORD_PLAY_INFO;
import com.sydarex.cloud.CloudStructs.STREAM_INDEX;
import com.sydarex.cloud.CloudStructs.STREAM_TYPE;
import com.sydarex.cloud.CloudStructs.TALKBACK_RESAULT;
import com.sydarex.cloud.CloudStructs.TAR_CHANNEL;
import com.sydarex.render.RGBView.VideoCallback;
import com.sydarex.render.YUVView;
import com.sydarex.service.RecorderDateService;
import com.sydarex.service.RecorderDateService.RecorderDateCallback;
import com.sydarex.service.SettingService;
import com.sydarex.service.SettingService.SystemVolumeChangedCallback;
import com.sydarex.util.RecorderTimeView;

import static com.sydarex.SingleVideoPlayActivity.HANDLE_HIDE_ACTIONBAR;
import static com.sydarex.SingleVideoPlayActivity.HANDLE_SHOW_ACTIONBAR;
import static com.sydarex.SingleVideoPlayActivity.HANDLE_START;
import static com.sydarex.SingleVideoPlayActivity.HANDLE_TOAST;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordPlayActivity extends BaseLandActivity {
    private static final String TAG = "RecordPlayActivity";
    private static final long HALF_DAY_MS = 12 * 3600 * 1000;
    /**
     * Message code for hiding the jump info view; it is handled in the handler's switch next to
     * the imported codes.
     */
    private static final int DATE_INFO_VIEW_HIDE = 101;
    private YUVView mVideoView;

    /**
     * Number of HANDLE_HIDE_ACTIONBAR messages still queued. Each send adds one and each delivery
     * removes one, and only the delivery that takes it to zero hides the bars.
     */
    private Integer hideActionbarSum = new Integer(0);
    /**
     * Same counting as hideActionbarSum, for the DATE_INFO_VIEW_HIDE messages that hide the jump
     * info view.
     */
    private Integer hideVideoinfoSum = new Integer(0);
    /** Guards both counters; the Integer fields are new objects after every change. */
    private final Object hideSumLock = new Object();

    /**
     * Intent extras carrying cameraName, searchTime, devId and chnId, all read in onCreate.
     */
    private Bundle playbackInfo;
    /**
     * Day whose records are loaded. Each search uses it, and showJumpView and recordJump compare
     * its day of month with a jump target to detect a change of day.
     */
    private  Calendar selectedDate = Calendar.getInstance();

    private HandlerThread handlerThread = null;
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("zh"));
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", new Locale("zh"));
    private String cameraName = "";
    private TAR_CHANNEL channel;
    /**
     * True while a finger is on the timeline, video view, volume slider or swipe view. The delayed
     * hide handlers queue another hide instead of hiding while it is set.
     */
    private boolean isViewTouching = false;
    /**
     * Set once a search result is stored and cleared before a day change, so recordStart returns
     * early until the new list arrives.
     */
    private boolean recordInfoListReady = false;
    private List<RECORD_INFO> recordInfoList = new ArrayList<>();
    /**
     * True after playback ends, fails to open, or is stopped for a day change. While it is set,
     * the play button and recordJump start playback again instead of pausing or seeking.
     */
    private boolean isRecordPlayEnd = false;
    private RECORD_INFO recordPlayStartInfo = null;
    private RECORD_INFO recordPlayEndInfo = null;
    /**
     * Midnight of the day being played. recordStart sets it, and recordJump moves it by whole days
     * when a jump lands on another day of month.
     */
    private Calendar recordTimestampStartPosition = Calendar.getInstance();
    /**
     * Current playback time. It seeds the segment search in recordStart and is moved by player
     * timestamps, except while recordJumping is set.
     */
    private Calendar recordPlayPosition = Calendar.getInstance();
    /**
     * Target time of the jump being dragged or pending. It is read by hideJumpView through
     * recordJump.
     */
    private Calendar recordJumpPosition = Calendar.getInstance();
    private boolean recordJumping = false;

    private RecorderTimeView recorderTimeView;

    private CheckBox playBtn;
    private View snapshotBtn;
    private Button soundBtn;
    private View bottomControlView;
    private View soundSliderView;
    private View soundSlider;
    private View soundSliderCover;
    private View videoBackFlag;
    private View videoSpeedFlag;
    private TextView dateText;
    private TextView timeText;
    private View infoView;
    private FrameLayout videoViewLayout;
    private View touchActonView;

    /**
     * Created in a field initializer without a looper argument, so it runs on the looper of the
     * thread that builds the activity. Start, error toast, show and delayed hide requests all pass
     * through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what) {
                    case HANDLE_START:
                        recordStart();
                        break;
                    case HANDLE_TOAST://Open record failed.
                        String msgText = String.format(getString(R.string.record_open_failed), cameraName);
                        Toast.makeText(RecordPlayActivity.this,msgText, Toast.LENGTH_SHORT).show();
                        playBtn.setChecked(false);
                        isRecordPlayEnd = true;
                        break;
                    case HANDLE_HIDE_ACTIONBAR://Hide actionbar.
                        // Example: two hide requests within five seconds leave the counter at 2.
                        // The first delivery drops it to 1 and stops here, and the second drops it
                        // to 0 and goes on to hide.
                        synchronized (hideSumLock) {
                            hideActionbarSum--;
                            if (hideActionbarSum > 0)
                                break;
                        }

                        // A finger is still down, so another hide is queued five seconds later; it
                        // raises the counter back to 1.
                        if (isViewTouching) {
                            sendHideActionbarMsg();
                            break;
                        }

                        actionBarHide();
                        bottomControlerHide();
                        hideStatusBar();
                        break;
                    case HANDLE_SHOW_ACTIONBAR://Show actionbar.
                        actionBarShow();
                        bottomControlerShow();
                        break;
                    case DATE_INFO_VIEW_HIDE:
                        // The jump view hides two seconds after the last drag step, and
                        // hideJumpView is also where a pending jump is carried out.
                        synchronized (hideSumLock) {
                            hideVideoinfoSum--;
                            if (hideVideoinfoSum > 0)
                                break;
                        }

                        if (isViewTouching) {
                            sendHideVideoInfoViewMsg();
                            break;
                        }

                        hideJumpView();
                        break;
                    default:
                        break;
                }

                return true;
            }
    });


    /**
     * Chooses the segment to play from recordPlayPosition and starts the video view. It needs
     * recordInfoListReady and a non-empty list, and it shows a toast when the list is empty or no
     * segment ends after the position.
     */
    private void recordStart() {
        if (!recordInfoListReady)
            return;

        int listSize = recordInfoList.size();

        if (listSize == 0) {
            showToast(R.string.record_info_no_date_warning);
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));

        Calendar recordDateTimeStart = Calendar.getInstance();
        Calendar recordDateTimeEnd = Calendar.getInstance();
        boolean bFind = false;
        RECORD_INFO startInfo = recordInfoList.get(0);
        // The last segment's end bounds the whole playback range and becomes the position when
        // recordPlayEnd runs.
        recordPlayEndInfo = recordInfoList.get(listSize - 1);

        //Find record info and get start time
        Date startTime;
        Date endTime;
        for (int index = 0; index < listSize; index++) {
            RECORD_INFO info = recordInfoList.get(index);
            startTime = info.getStartTimeForData();
            endTime = info.getEndTimeForData();

            recordDateTimeStart.setTime(startTime);
            recordDateTimeEnd.setTime(endTime);

            // Takes the first segment ending after the play position. Example: with segments
            // 08:00-09:00 and 10:00-11:00 and a position of 09:30, the first ends too early. The
            // second ends at 11:00 and starts at 10:00, after 09:30, so the position snaps forward
            // to 10:00. A position of 12:00 matches nothing and gets the toast.
            if (!bFind && (recordDateTimeEnd.after(recordPlayPosition))) {
                recordPlayStartInfo = info;
                bFind = true;
                if (recordDateTimeStart.after(recordPlayPosition))
                    recordPlayPosition.setTime(startTime);

                break;
            }
        }

        if (!bFind) {
            showToast(R.string.nofind_recorder_info);
            return;
        }

        int year = recordPlayPosition.get(Calendar.YEAR);
        int month = recordPlayPosition.get(Calendar.MONTH);
        int day = recordPlayPosition.get(Calendar.DAY_OF_MONTH);
        // Hours, minutes and seconds are zeroed; the millisecond field keeps whatever
        // Calendar.getInstance gave.
        recordTimestampStartPosition.set(year, month, day, 0, 0, 0);

        Log.d(TAG, "record selected time:" + dateFormat.format(selectedDate.getTime()));
        Log.d(TAG, "record start time:" + dateFormat.format(recordPlayPosition.getTime()));

        // The arguments are the whole loaded range (first segment start to last segment end), the
        // chosen segment's range, the start position formatted as text, and the chosen segment's
        // type and source.
        RECORD_PLAY_INFO recordPlayCondition = new RECORD_PLAY_INFO(
                startInfo.getStartTime(),
                recordPlayEndInfo.getEndTime(),
                recordPlayStartInfo.getStartTime(),
                recordPlayStartInfo.getEndTime(),
                dateFormat.format(recordPlayPosition.getTime()),
                recordPlayStartInfo.emRecordType,
                recordPlayStartInfo.emRecordSource);

        // The condition is set before startView so that the view opens the stream at this
        // position.
        mVideoView.setRecordCondition(recordPlayCondition);
        mVideoView.startView(channel);
        // A fresh start also ends a jump that needed one (after the end, or to another day).
        recordJumping = false;
        sendHideActionbarMsg();
        playBtn.setChecked(true);
        isRecordPlayEnd = false;
    }

    //Hide the actionbar after five seconds
    private void sendHideActionbarMsg() {
        Log.d(TAG, "sendHideActionbarMsg");
        // Incremented before the message is queued, so the counter never falls below the number of
        // hide messages in flight.
        synchronized (hideSumLock) {
            hideActionbarSum++;
        }

        // HANDLE_HIDE_ACTIONBAR is handled in the handler above, where the counter decides whether
        // this particular message actually hides the bar.
        Message msg = handler.obtainMessage(HANDLE_HIDE_ACTIONBAR);
        handler.sendMessageDelayed(msg, 5000);
    }

    //Show actionbar
    private void sendShowActionbarMsg() {
        Log.d(TAG, "sendShowActionbarMsg");
        Message msg = handler.obtainMessage(HANDLE_SHOW_ACTIONBAR);
        handler.sendMessage(msg);
    }

    /**
     * Posting HANDLE_START makes recordStart run on the handler's thread, whatever thread the
     * caller is on.
     */
    private void startVideo() {
        Message msg = handler.obtainMessage(HANDLE_START);
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_videoplay);

        // The bundle must be present. A missing or non-numeric devId or chnId makes
        // Integer.parseInt throw NumberFormatException.
        playbackInfo = getIntent().getBundleExtra("playbackInfo");

        setLeftActionShow(true);
        setTitleLayoutCenter(false);

        cameraName = playbackInfo.getString("cameraName");
        setActivityTitle("");
        setLeftActionText(cameraName, true);

        // The video view's control work runs on this thread's looper. onDestroy quits it once its queued work has run.
        handlerThread = new HandlerThread("video control " + cameraName);
        // Started before initVideoView, which takes its looper for the video view's control loop.
        handlerThread.start();

        FrameLayout rootLayout = (FrameLayout)findViewById(R.id.rootLayout);
        setActionViewRootView(rootLayout);

        Calendar searchTime = (Calendar) playbackInfo.getSerializable("searchTime");
        // Both the loaded day and the starting play position come from the same searchTime value.
        selectedDate.setTimeInMillis(searchTime.getTimeInMillis());
        recordPlayPosition.setTimeInMillis(searchTime.getTimeInMillis());

        int devId = Integer.parseInt(playbackInfo.getString("devId", ""));
        int chnId = Integer.parseInt(playbackInfo.getString("chnId", ""));
        channel = new TAR_CHANNEL(devId, chnId);

        // initBottomControler assigns playBtn and the slider views, which handler callbacks and
        // the volume callback registered next use.
        initRecorderTimeView();

        initVideoView();

        initFastJumpView();

        initBottomControler();

        // Paired with the removal in onDestroy.
        SettingService.getInstance().addSystemVolumeChangedCallback(systemVolumeChangedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Net work type: " + NetworkManager.getInstance().getNetWorkType());
        // On a mobile connection with the warning setting on, the day search waits until the
        // continue button is pressed. Otherwise it starts at once, so every resume reloads the
        // segments and restarts playback.
        if (NetworkManager.getInstance().getNetWorkType() == NetworkManager.NET_CONNECTING_TYPE.MOBILE_CONNECTIVITY &&
                SettingService.getInstance().isConnectWarning()) {
            findViewById(R.id.mobileNetWarning).setVisibility(View.VISIBLE);
            View btn = findViewById(R.id.continueBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.mobileNetWarning).setVisibility(View.GONE);
                    RecorderDateService.getInstance().
                            getSearchRecorderInfo1Day(selectedDate, channel, recorderDateCallback);
                }
            });
        } else {
            RecorderDateService.getInstance().
                    getSearchRecorderInfo1Day(selectedDate, channel, recorderDateCallback);
        }

        // Lets the volume keys change the music stream while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected  void onPause() {
        super.onPause();
        // Stops the stream while paused; onResume searches again and restarts it.
        stopRecordPlay();
    }

    private void initRecorderTimeView() {

        recorderTimeView = (RecorderTimeView)findViewById(R.id.recorderTimeView);

        recorderTimeView.resetCurrentDate(selectedDate);
        // Dragging the timeline goes through the same jump path as swiping the video: showJumpView
        // records the target, and the delayed hide carries the jump out.
        recorderTimeView.setViewEventCallback(new RecorderTimeView.ViewEventCallback() {
            @Override
            public void touchBegin() {
                isViewTouching = true;
            }

            @Override
            public void touchFinished() {
                isViewTouching = false;
                sendHideActionbarMsg();
            }

            @Override
            public void draggingTimeFlag(Calendar curDate, Calendar selectedDate) {
                showJumpView(curDate, selectedDate);
                sendHideVideoInfoViewMsg();
            }
        });
    }

    private void initVideoView() {
        //Init video view
        mVideoView = new YUVView(this);
        mVideoView.setVideoCallback(callback);
        mVideoView.setPlayTimestampCallback(playTimestampCallback);
        mVideoView.setViewClickListening(viewClickListening);
        // Video control work runs on handlerThread's looper; needsJumpPerOrNextDay also posts to
        // this looper so its search follows the stop queued there.
        mVideoView.setControlLoop(handlerThread.getLooper());

        //Other parameter
        mVideoView.setStreamIndex(STREAM_INDEX.SI_SUB, STREAM_TYPE.ST_TS_MUX);
        mVideoView.setFullView(SettingService.getInstance().isFullScreen());
        mVideoView.setRealTimePriority(false);

        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewLayout = (FrameLayout)findViewById(R.id.videolayout);
        mVideoView.setLayoutParams(params);

        videoViewLayout.addView(mVideoView);

        mVideoView.setMainLayout(videoViewLayout);
        // Taps on the video view reach viewClickListening, and swipes are read by the separate
        // touch view set up below.
        mVideoView.setControlEnable(false);

        touchActonView = findViewById(R.id.touchActonView);
        touchActonView.setOnTouchListener(listener);
    }


    private void initFastJumpView() {
        infoView = findViewById(R.id.infoView);
        videoBackFlag = findViewById(R.id.videoBackFlag);
        videoSpeedFlag = findViewById(R.id.videoSpeedFlag);

        dateText = (TextView)findViewById(R.id.dateText);
        timeText = (TextView)findViewById(R.id.timeText);
    }

    //Hide the jump info view after two seconds
    private void sendHideVideoInfoViewMsg() {
        synchronized (hideSumLock) {
            hideVideoinfoSum++;
        }

        Message msg = handler.obtainMessage(DATE_INFO_VIEW_HIDE);
        handler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Records the jump target and decides whether the info view shows it. The view is shown when
     * the target lies strictly inside a loaded segment or falls on another day of month, and
     * hidden otherwise. hideJumpView later treats that visibility as the decision to jump.
     */
    private void showJumpView(Calendar curDate, Calendar jumpDate) {
        // The arrow direction compares the target with the play position, not with the drag's
        // starting time.
        final boolean bBack = jumpDate.before(recordPlayPosition);
        boolean bFind = false;
        // While this is true, timestamp updates from the player do not move recordPlayPosition.
        // The flag is cleared by recordJumpEnd, by a fresh start in recordStart, or when the jump
        // is dropped.
        recordJumping = true;
        recordJumpPosition.setTime(jumpDate.getTime());

        Calendar recordDateTimeStart = Calendar.getInstance();
        Calendar recordDateTimeEnd = Calendar.getInstance();

        for (int index = 0; index < recordInfoList.size(); index++) {
            RECORD_INFO info = recordInfoList.get(index);
            Date startTime = info.getStartTimeForData();
            Date endTime = info.getEndTimeForData();

            recordDateTimeStart.setTime(startTime);
            recordDateTimeEnd.setTime(endTime);

            // The comparisons are strict, so a target exactly on a segment boundary, or in a gap
            // between segments, does not match.
            if (!bFind && (recordDateTimeEnd.after(recordJumpPosition))
                    && recordDateTimeStart.before(recordJumpPosition)) {
                bFind = true;
                break;
            }
        }

        if (!bFind){
            // Only the day-of-month fields are compared; such a target is accepted here and
            // triggers a reload of that day in recordJump.
            int curDay = selectedDate.get(Calendar.DAY_OF_MONTH);
            if (curDay != recordJumpPosition.get(Calendar.DAY_OF_MONTH))
                bFind = true;
        }

        final boolean findJumpDate =bFind;
        // Posted to the view so that the text and visibility changes run on the UI thread.
        infoView.post(new Runnable() {
            @Override
            public void run() {
                dateText.setText(dateFormatter.format(recordJumpPosition.getTime()));
                timeText.setText(timeFormatter.format(recordJumpPosition.getTime()));

                videoBackFlag.setVisibility( bBack ? View.VISIBLE : View.GONE );
                videoSpeedFlag.setVisibility( bBack ? View.GONE : View.VISIBLE);

                if (findJumpDate)
                    infoView.setVisibility(View.VISIBLE);
                else
                    infoView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The info view's visibility carries showJumpView's decision. If it is visible, the jump is
     * made; if it is hidden, the jump is dropped and player timestamps move the play position
     * again.
     */
    private void hideJumpView() {
        infoView.post(new Runnable() {
            @Override
            public void run() {
                if (infoView.getVisibility() == View.VISIBLE) {
                    infoView.setVisibility(View.GONE);
                    recordJump();
                } else {
                    recordJumping = false;
                }
            }
        });
    }

    /**
     * Carries out a pending jump to recordJumpPosition. Inside a loaded segment it either seeks
     * or, if playback had ended, restarts from the target. On another day it reloads that day, and
     * otherwise it shows a toast.
     */
    private void recordJump() {
        int listSize = recordInfoList.size();
        RECORD_INFO jumpInfo = null;
        Calendar recordDateTimeStart = Calendar.getInstance();
        Calendar recordDateTimeEnd = Calendar.getInstance();
        boolean bFind = false;

        for (int index = 0; index < listSize; index++) {
            RECORD_INFO info = recordInfoList.get(index);
            Date startTime = info.getStartTimeForData();
            Date endTime = info.getEndTimeForData();

            recordDateTimeStart.setTime(startTime);
            recordDateTimeEnd.setTime(endTime);

            // The loop runs to the end, but !bFind keeps the first matching segment.
            if (!bFind && (recordDateTimeEnd.after(recordJumpPosition))
                    && recordDateTimeStart.before(recordJumpPosition)) {
                bFind = true;
                jumpInfo = info;
            }
        }

        if (!bFind){
            int curDay = selectedDate.get(Calendar.DAY_OF_MONTH);
            if (curDay != recordJumpPosition.get(Calendar.DAY_OF_MONTH)) {
                needsJumpPerOrNextDay();
                bFind = true;
            }
        } else {
            // Example: a target on the 15th while the stored midnight is on the 14th gives an
            // offset of 1, so the midnight moves to the 15th.
            int offDay = recordJumpPosition.get(Calendar.DAY_OF_MONTH) - recordTimestampStartPosition.get(Calendar.DAY_OF_MONTH);
            if (offDay !=0)
                recordTimestampStartPosition.add(Calendar.DAY_OF_MONTH ,offDay);

            recordPlayPosition.setTime(recordJumpPosition.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            RECORD_JUMP_INFO info = new RECORD_JUMP_INFO(jumpInfo.getStartTime(),
                    jumpInfo.getEndTime(),
                    dateFormat.format(recordJumpPosition.getTime()));

            // After an end, nothing is open to seek in. Playback restarts through recordStart,
            // which searches from the new position.
            if (isRecordPlayEnd) {
                recordPlayPosition.setTimeInMillis(recordJumpPosition.getTimeInMillis());
                startVideo();
            } else {
                // recordJumping stays true until the view reports recordJumpEnd.
                mVideoView.recordPlayJump(info);
            }
        }

        if (!bFind)
            showToast(R.string.record_jump_no_date_warning);

    }

    /**
     * Switches to the target's day. It stops playback, marks it ended, makes the target both the
     * new selected day and the play position, and searches again. The search callback then
     * restarts through startVideo, and recordStart clears recordJumping.
     */
    private void needsJumpPerOrNextDay() {
        Log.d(TAG, "needsJumpPerOrNextDay " + recordJumpPosition);
        // Cleared first so that a HANDLE_START still queued returns early instead of starting from
        // the old day's list.
        recordInfoListReady = false;
        mVideoView.stopView();
        isRecordPlayEnd = true;
        playBtn.setChecked(false);

        selectedDate.setTimeInMillis(recordJumpPosition.getTimeInMillis());
        recordPlayPosition.setTimeInMillis(recordJumpPosition.getTimeInMillis());
        // Searched after the stop queued on the video control loop, so the playback it starts is
        // not dropped by a session still open.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                RecorderDateService.getInstance().
                        getSearchRecorderInfo1Day(selectedDate, channel, recorderDateCallback);
            }
        });
    }

    private void initBottomControler() {
        bottomControlView = findViewById(R.id.bottomControlView);

        snapshotBtn = findViewById(R.id.snapshotBtn);
        snapshotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "snapshot button clicked");
                // An empty path means external storage is not mounted.
                String sdCardPath = getSDCardPath();
                if (sdCardPath.isEmpty()){
                    showToast(R.string.snapshot_no_sdcard);
                    return;
                }

                // The snapshot folder lies under external storage; mkdirs creates missing parent
                // folders too.
                String snapshotFolder = sdCardPath + "/vorx/snapshot";
                File file = new File(snapshotFolder);

                if(!file.exists()) {
                    file.mkdirs();
                }

                long imageTime = System.currentTimeMillis();
                Date date = new Date(imageTime);
                // The file name is the camera name plus the capture time to the second.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("zh"));

                String picName = cameraName + "_" + dateFormat.format(date) + ".jpg";
                String picPath = snapshotFolder + "/" + picName;

                Log.d(TAG, "snapshot path: " + picPath);
                if (mVideoView.snapshotToJpeg(picPath)) {
                    // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED take
                    // seconds, hence the division by 1000.
                    long dateSeconds = imageTime / 1000;
                    ContentValues values = new ContentValues();
                    ContentResolver resolver = getContentResolver();

                    values.put(MediaStore.Images.ImageColumns.DATA, picPath);
                    values.put(MediaStore.Images.ImageColumns.TITLE, picName);
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, picName);
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, imageTime);
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
                    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.WIDTH, mVideoView.getFrameWidth());
                    values.put(MediaStore.Images.ImageColumns.HEIGHT, mVideoView.getFrameHeight());
                    values.put(MediaStore.Images.ImageColumns.SIZE, new File(picPath).length());

                    // The MediaStore row makes the saved JPEG visible to gallery apps; it is
                    // written only when snapshotToJpeg reports success.
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    showToast(R.string.snapshot_succeed);
                } else {
                    showToast(R.string.snapshot_failed);
                }
            }
        });

        soundBtn = (Button) findViewById(R.id.soundBtn);
        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the volume slider. Opening it disables the video view's controls and, a
                // moment later, sets the knob from the stored volume, since that placement reads
                // the slider's heights. Closing it shows the bars. Either way, a hide is queued.
                int visibility = soundSliderView.getVisibility();
                if (visibility == View.GONE) {
                    mVideoView.setControlEnable(false);
                    soundSliderView.setVisibility(View.VISIBLE);

                    soundSlider.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSoundSliderValue(SettingService.getInstance().getVideoSoundVolume());
                        }
                    }, 10);
                } else {
                    soundSliderView.setVisibility(View.GONE);
                    sendShowActionbarMsg();
                }

                sendHideActionbarMsg();
            }
        });

        soundSliderView = findViewById(R.id.soundSliderView);
        soundSliderCover = findViewById(R.id.soundSliderCover);

        soundSlider = findViewById(R.id.soundSlider);
        // Places the knob from the stored volume shortly after setup, because setSoundSliderValue
        // reads the views' measured heights.
        soundSlider.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSoundSliderValue(SettingService.getInstance().getVideoSoundVolume());
            }
        }, 10);

        soundSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isViewTouching = true;
                        // The finger's raw Y and the knob's translation at touch-down are the base
                        // for every move in this gesture.
                        touchedDownPos = event.getRawY();
                        touchedSliderPos = soundSlider.getTranslationY();
                        break;

                    case MotionEvent.ACTION_UP:
                        isViewTouching = false;
                        // The volume is saved again on release from the knob's final position.
                        SettingService.getInstance().setVideoSoundVolume(getSoundSliderValue());
                        sendHideActionbarMsg();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: knob at 40, finger down at raw Y 500 and now at 527, so the
                        // requested position is 67.
                        float curPos = touchedSliderPos + (event.getRawY() - touchedDownPos);
                        setSoundSliderButtonPos(curPos);
                        break;
                }

                return true;
            }
        });

        playBtn = (CheckBox) findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is checked while playing. Before an end the click toggles pause
                // through the view, and recordPauseFinished sets the checkbox. After an end it
                // restarts playback from recordPlayPosition.
                if (!isRecordPlayEnd){
                    mVideoView.recordPause();
                }else {
                    playBtn.setChecked(false);
                    startVideo();
                }
            }
        });
    }

    /**
     * Raw Y of the finger and knob translation captured at ACTION_DOWN on the slider.
     */
    private float touchedDownPos;
    private float touchedSliderPos;

    /**
     * Moves the knob toward pos in whole volume steps and saves the resulting volume. The track is
     * coverHeight long, with translation 0 at the top meaning the maximum volume and coverHeight
     * meaning zero.
     */
    private void setSoundSliderButtonPos(float pos) {
        int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
        int sliderViewHeight = soundSliderView.getHeight();
        int coverHeight = sliderViewHeight - soundSlider.getHeight();
        float step = ((float) coverHeight) / maxValue;
        float curPos = soundSlider.getTranslationY();

        // Example: coverHeight 150 and max 15 give a step of 10. From 40 toward 67, the scale is
        // round(2.7) = 3 and the knob goes to 70. The value is (150 - 70) / 150 * 15 = 8, and 8 >
        // 15 / 2 = 7 gives the big icon.
        int scale =  Math.round((pos - curPos) / step);
        // A move of less than half a step leaves the knob where it is.
        if (scale == 0)
            return;

        pos = curPos + scale * step;

        // Clamped to the track, so dragging past either end pins the knob at the top or bottom.
        if(pos < 0)
            pos = 0;

        if (pos > coverHeight)
            pos = coverHeight;

        if (pos < 0 || pos > coverHeight)
            return;

        soundSlider.setTranslationY(pos);
        // The cover below the knob grows as the knob rises, showing the filled part of the track.
        soundSliderCover.setMinimumHeight(coverHeight - (int)pos);

        int value = (int)((coverHeight - pos) / coverHeight * maxValue);

        if (value == 0)
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_no));
        else if (value > maxValue / 2)
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_big));
        else
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_small));

        SettingService.getInstance().setVideoSoundVolume(value);
    }

    /**
     * Inverse of the knob placement. Example: with coverHeight 150 and max 15, a translation of 70
     * gives (150 - 70) / 150 * 15 = 8.
     */
    private int getSoundSliderValue() {
        int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
        int coverHeight = soundSliderView.getHeight() - soundSlider.getHeight();
        float pos = coverHeight - soundSlider.getTranslationY();

        return (int)(pos / coverHeight * maxValue);
    }

    /**
     * Places the knob for a volume value without saving it. Example: value 8 of 15 on a 150 track
     * gives pos 80, a translation of 70 and a cover height of 80.
     */
    private void setSoundSliderValue(int value) {
        int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
        int sliderViewHeight = soundSliderView.getHeight();
        int coverHeight = sliderViewHeight - soundSlider.getHeight();
        float pos = ((float)value / maxValue) * coverHeight;

        soundSlider.setTranslationY(coverHeight - pos);
        soundSliderCover.setMinimumHeight((int)pos);

        if (value == 0)
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_no));
        else if (value > maxValue / 2)
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_big));
        else
            setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_small));
    }

    private void setSoundButtonIcon(Drawable drawable) {
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        soundBtn.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Both hiding and showing the bottom controls close the volume slider.
     */
    private void bottomControlerHide() {
        soundSliderView.setVisibility(View.GONE);
        bottomControlView.setVisibility(View.GONE);
    }

    private void bottomControlerShow() {
        soundSliderView.setVisibility(View.GONE);
        bottomControlView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quitSafely lets messages already due on the control loop run before it stops.
        if (handlerThread != null)
            handlerThread.getLooper().quitSafely();

        SettingService.getInstance().removeSystemVolumeChangedCallback(systemVolumeChangedCallback);
    }

    /**
     * Posted so that the stop and the checkbox change run on the UI thread.
     */
    private void stopRecordPlay() {
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopView();
                playBtn.setChecked(false);
            }
        });
    }

    /**
     * Reached when the view reports the end of playback. It marks the end, shows the bars and
     * parks the position at the last segment's end; recordPlayEndInfo was set by the recordStart
     * that began this playback.
     */
    private void recordPlayEnd() {
        Log.d(TAG, "recordPlayEnd");
        isRecordPlayEnd = true;
        sendShowActionbarMsg();
        recordPlayPosition.setTime(recordPlayEndInfo.getEndTimeForData());

        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopView();
                playBtn.setChecked(false);
                recorderTimeView.refCurrentDate(recordPlayPosition);
            }
        });
    }

    @Override
    public void perBackKey() {
        mVideoView.stopView();
    }

    private SystemVolumeChangedCallback systemVolumeChangedCallback = new SystemVolumeChangedCallback() {
        @Override
        public void volumeChanged(final int notification, final int music) {
            // The new music volume arrives from SettingService and is applied to the slider on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setSoundSliderValue(music);
                }
            });
        }
    };

    private RecorderDateCallback recorderDateCallback = new RecorderDateCallback() {
        @Override
        public void searchRecorderFinished(Calendar recordDateBegin, Calendar recordDateEnd,
                                           TAR_CHANNEL channel, List<RECORD_INFO> infoList, boolean result) {

            // On failure the previous list and ready flag stay as they were, and only a toast is
            // shown.
            if (!result) {
                showToast(R.string.record_info_get_failed_warning);
                return;
            }

            recorderTimeView.resetCurrentDate(selectedDate);
            // The list object stays the same and only its contents are replaced; the timeline view
            // is given that same list.
            recordInfoList.clear();
            recordInfoList.addAll(infoList);

            recorderTimeView.setRecordInfoList(recordInfoList);
            recordInfoListReady = true;
            startVideo();
        }
    };

    private YUVView.VideoViewEventCallback viewClickListening = new YUVView.VideoViewEventCallback() {
        @Override
        public void touchBegin(TAR_CHANNEL channel) {
            isViewTouching = true;
            sendShowActionbarMsg();
        }

        @Override
        public void touchFinished(TAR_CHANNEL channel) {
            sendHideActionbarMsg();
            isViewTouching = false;
        }

        @Override
        public void videoDataReceived(TAR_CHANNEL channel) {}

        @Override
        public void recordPauseFinished(TAR_CHANNEL channel, final boolean bPause, boolean bSucceed) {
            playBtn.post(new Runnable() {
                @Override
                public void run() {
                    // The checkbox shows playing, so a confirmed pause unchecks it.
                    playBtn.setChecked(!bPause);
                }
            });
        }

        @Override
        public void videoDataTimeout(TAR_CHANNEL channel) {}

        @Override
        public void talkbackOpenFinished(TAR_CHANNEL channel, TALKBACK_RESAULT result) {}

        @Override
        public void recordPlayEnd(TAR_CHANNEL channel) {
            RecordPlayActivity.this.recordPlayEnd();
        }

        @Override
        public void recordJumpEnd(TAR_CHANNEL channel) {
            // Ends the jump so that player timestamps move recordPlayPosition and the timeline
            // again.
            recordJumping = false;
        }
    };

    /**
     * State of one horizontal swipe on the touch view: starting X, the time it starts from, and
     * whether it has moved far enough to count as a drag.
     */
    private float downX = 0;
    private Calendar touchDownDate = Calendar.getInstance();
    private boolean touchMovingFlag = false;

    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isViewTouching = true;
                    downX = event.getX();

                    // Starting from a pending jump target lets consecutive swipes add up before
                    // the jump is made.
                    if (recordJumping)
                        touchDownDate.setTimeInMillis(recordJumpPosition.getTimeInMillis());
                    else
                        touchDownDate.setTimeInMillis(recordPlayPosition.getTimeInMillis());

                    break;
                case MotionEvent.ACTION_UP:
                    isViewTouching = false;
                    // A release without dragging counts as a tap and shows the bars; a hide is
                    // queued in both cases.
                    if (!touchMovingFlag)
                        sendShowActionbarMsg();

                    sendHideActionbarMsg();
                    touchMovingFlag = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float movedAxis = event.getX() - downX;
                    // Movements of 10 pixels or less are ignored until the drag starts; after that
                    // every move counts.
                    if ((Math.abs(movedAxis) <= 10) && !touchMovingFlag)
                        break;

                    touchMovingFlag = true;
                    // Each pixel moved is one second. Example: 90 pixels to the right sets the
                    // target 90 s after the starting time, and 90 to the left 90 s before it.
                    long time = (long) (movedAxis * 1000);

                    recordJumpPosition.setTimeInMillis(touchDownDate.getTimeInMillis() + time);
                    recorderTimeView.refCurrentDate(recordJumpPosition);
                    showJumpView(touchDownDate, recordJumpPosition);
                    // Each drag step restarts the two-second wait, so the jump is made two seconds
                    // after the last move.
                    sendHideVideoInfoViewMsg();
                    break;
            }

            return true;
        }
    };

    private VideoCallback callback = new VideoCallback() {
        @Override
        public void startVideoFinished(TAR_CHANNEL chn, int result) {
            // A non-zero result reports that the stream failed to open. It is handled through
            // HANDLE_TOAST on the main thread.
            if (result != 0) {
                Message msg = handler.obtainMessage(HANDLE_TOAST);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void FPSChanged(TAR_CHANNEL chn, double fps) {}

        // When the session closes, the view is stopped on the UI thread; unless playback had
        // ended, it is started again from recordPlayPosition.
        @Override
        public boolean videoSessionClosed(TAR_CHANNEL chn) {
            Log.d(TAG, "videoSessionClosed");
            mVideoView.post(new Runnable() {
                @Override
                public void run() {
                    mVideoView.stopView();
                    playBtn.setChecked(false);
                }
            });

            if (!isRecordPlayEnd)
                startVideo();

            return true;
        }
    };

    private VideoStreamsView.PlayTimestampCallback playTimestampCallback = new VideoStreamsView.PlayTimestampCallback() {

        @Override
        public void timestampChanged(long playingTime) {
            // playingTime is applied as epoch milliseconds to the play position and the timeline.
            Log.d(TAG, "timestampChanged:" + playingTime);

            if (!recordJumping) {
                recordPlayPosition.setTimeInMillis(playingTime);
                recorderTimeView.refCurrentDate(recordPlayPosition);
            }
        }
    };

    /**
     * Returns the external storage root, or an empty string when storage is not mounted.
     */
    private String getSDCardPath(){
        File sdcardDir = null;
        //Judge SD Card is exist?
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }
        return sdcardDir == null ? "" : sdcardDir.toString();
    }
}
