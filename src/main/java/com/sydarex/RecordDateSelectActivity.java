/*
 * Lets the user pick a start date and time for recorded video and, when a recording ends after
 * that moment, opens the playback screen. onCreate reads the incoming PLAYBACK_INFO bundle and
 * wires the two text labels to an overlay of date and time pickers. The overlay's confirm button
 * copies the pickers into the shared calendar, and refTimeShow redraws the labels and enables
 * playback only for moments not in the future. The playback button runs a record search through
 * RecorderDateService, and its callback either shows a toast or calls gotoRecordPlayView, which
 * adds the chosen calendar to the same bundle before starting RecordPlayActivity.
 */
package com.sydarex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sydarex.cloud.CloudStructs;
import com.sydarex.service.RecorderDateService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordDateSelectActivity extends BaseActivity {

    private static final String TAG = "RecordDateSelect";

    /**
     * Keys used inside the PLAYBACK_INFO bundle: the caller must supply DEV_ID and CHN_ID as
     * decimal strings, and SEARCH_TIME is added here before playback starts.
     */
    public static final String SEARCH_TIME   = "searchTime";  //查询日期
    public static final String DEV_ID        = "devId";       //设备ID
    public static final String CHN_ID        = "chnId";       //通道ID
    public static final String CAMERA_NAME   = "cameraName";   //camera name
    public static final String PLAYBACK_INFO = "playbackInfo"; //录像查询信息数据

    private View searchProgress;

    private TextView startDateText;
    private TextView startTimeText;
    private View playbackButton;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private View dateTimePickerView;
    private View cancelBtn;
    private View confirmBtn;

    /**
     * The single chosen start moment: the pickers are loaded from it, the confirm button writes to
     * it, and both the search and the playback intent read it.
     */
    private Calendar calendar;
    /**
     * Bundle received from the caller under PLAYBACK_INFO; the same object is extended and passed
     * on to playback.
     */
    private Bundle playbackInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_record_date_select);

        this.playbackInfo = this.getIntent().getBundleExtra(PLAYBACK_INFO);

        this.setLeftActionShow(true);
        this.setLeftActionText(R.string.cancel);
        this.setActivityTitle(R.string.playback_date_title);

        // Starts at the present moment, so the playback button is enabled when the screen first
        // appears.
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(System.currentTimeMillis());

        this.startDateText = (TextView)this.findViewById(R.id.startDateText);
        this.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDateSelectActivity.this.showDatetimeView(true);
            }
        });
        this.startTimeText = (TextView)this.findViewById(R.id.startTimeText);
        this.startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDateSelectActivity.this.showDatetimeView(false);
            }
        });

        this.playbackButton = this.findViewById(R.id.playbackButton);
        this.playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDateSelectActivity.this.searchPlaybackInfo();
            }
        });

        this.datePicker = (DatePicker)this.findViewById(R.id.datePicker);
        this.timePicker = (TimePicker)this.findViewById(R.id.timePicker);
        // A 24-hour picker matches the HH:mm labels written by refTimeShow.
        this.timePicker.setIs24HourView(true);

        this.dateTimePickerView = this.findViewById(R.id.dateTimePickerView);
        this.confirmBtn = this.findViewById(R.id.confirmBtn);
        this.confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only year through minute are replaced, so seconds and milliseconds keep their
                // earlier values. DatePicker months are zero-based like Calendar.MONTH, so no
                // adjustment is needed.
                RecordDateSelectActivity.this.calendar.set(
                        RecordDateSelectActivity.this.datePicker.getYear(),
                        RecordDateSelectActivity.this.datePicker.getMonth(),
                        RecordDateSelectActivity.this.datePicker.getDayOfMonth(),
                        RecordDateSelectActivity.this.timePicker.getCurrentHour(),
                        RecordDateSelectActivity.this.timePicker.getCurrentMinute()
                );
                RecordDateSelectActivity.this.hideDatetimeView();
                RecordDateSelectActivity.this.refTimeShow();
            }
        });
        this.cancelBtn = this.findViewById(R.id.cancelBtn);
        this.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordDateSelectActivity.this.hideDatetimeView();
            }
        });

        // Fills the labels before any user action, which also sets the initial button state.
        this.refTimeShow();

        this.searchProgress = this.findViewById(R.id.searchProgress);
    }

    private void showSearchProgress(final boolean visible)
    {
        // Posting through the view lets the search callback call this from any thread, because the
        // visibility change then runs on the view's UI thread.
        this.searchProgress.post(new Runnable() {
            @Override
            public void run() {
                RecordDateSelectActivity.this.searchProgress.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
    }

    private void refTimeShow()
    {
        int year = this.calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added for display; year 7, month index 0, day 5
        // renders as 0007/01/05.
        int month = this.calendar.get(Calendar.MONTH) + 1;
        int day = this.calendar.get(Calendar.DAY_OF_MONTH);
        String dateStr = String.format("%04d", year) + "/" +
                String.format("%02d", month) + "/" +
                String.format("%02d", day);
        this.startDateText.setText(dateStr);
        int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        int minute = this.calendar.get(Calendar.MINUTE);
        String timeStr = String.format("%02d", hour) + ":" + String.format("%02d", minute);
        this.startTimeText.setText(timeStr);

        // A moment even one millisecond past the clock disables playback, while an equal or
        // earlier moment enables it. The date picker's maximum keeps the day from being in the
        // future, but the time picker can still choose a later hour of today, and this check
        // catches that case.
        if (this.calendar.getTimeInMillis() > System.currentTimeMillis()) {
            this.playbackButton.setEnabled(false);
        }
        else {
            this.playbackButton.setEnabled(true);
        }
    }

    private void showDatetimeView(boolean isDate)
    {
        // Passing null registers no change listener; the picker values are read only when confirm
        // is pressed.
        this.datePicker.init(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH), null);
        //设置最大日期值
        this.datePicker.setMaxDate(System.currentTimeMillis());
        this.timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        this.timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
        // Both pickers are loaded whichever one is shown, so confirm always writes a full date and
        // time.
        if (isDate) {
            this.datePicker.setVisibility(View.VISIBLE);
            this.timePicker.setVisibility(View.GONE);
        } else {
            this.datePicker.setVisibility(View.GONE);
            this.timePicker.setVisibility(View.VISIBLE);
        }

        this.dateTimePickerView.setVisibility(View.VISIBLE);
    }

    private void hideDatetimeView()
    {
        this.dateTimePickerView.setVisibility(View.GONE);
    }

    private void searchPlaybackInfo()
    {
        this.showSearchProgress(true);

        // The ids arrive as strings in the bundle and are parsed here, so the bundle must hold
        // both keys with numeric text.
        int devId = Integer.parseInt(this.playbackInfo.getString(DEV_ID,""));
        int chnId = Integer.parseInt(this.playbackInfo.getString(CHN_ID,""));

        CloudStructs.TAR_CHANNEL searchChannel = new CloudStructs.TAR_CHANNEL(devId,chnId);

        // The search is given the shared calendar and channel, and its results come back through
        // searchRecorderFinished.
        RecorderDateService.getInstance().getSearchRecorderInfo1Day(this.calendar, searchChannel, new RecorderDateService.RecorderDateCallback() {
            @Override
            public void searchRecorderFinished(Calendar searchDataBegin, Calendar searchDataEnd, CloudStructs.TAR_CHANNEL chn, List<CloudStructs.RECORD_INFO> recordInfoList, boolean succeed) {

                // Progress is hidden before any branch, so it does not stay visible after a
                // result.
                RecordDateSelectActivity.this.showSearchProgress(false);

                if (succeed) {

                    //如果录像存在，则进入录像查询页面
                    boolean bFind = false;
                    // Looks for the first record whose end lies strictly after the chosen start
                    // and skips records without an end date. For a chosen 10:00, a record ending
                    // 09:59 does not count, but one ending 10:01 does and stops the loop.
                    for (int index = 0; index < recordInfoList.size(); index++) {

                        CloudStructs.RECORD_INFO recordInfo = recordInfoList.get(index);

                        Log.d(TAG, "record info start time:" + recordInfo.getStartTime() + " end time:" + recordInfo.getEndTime() + " type:" + recordInfo.emRecordType + " source:" + recordInfo.emRecordSource);

                        Date endRecordDate = recordInfo.getEndTimeForData();
                        if (null != endRecordDate) {
                            Calendar endRecordCal = Calendar.getInstance();
                            endRecordCal.setTime(endRecordDate);
                            if (endRecordCal.after(RecordDateSelectActivity.this.calendar)) {
                                bFind = true;
                                break;
                            }
                        }
                    }

                    // An empty list leaves bFind false and shows the not-found toast.
                    if (!bFind) {
                        RecordDateSelectActivity.this.showToast(R.string.nofind_recorder_info);
                    } else {
                        //如果成功找到数据则跳转到录像查看界面
                        RecordDateSelectActivity.this.gotoRecordPlayView();
                    }
                } else {
                    RecordDateSelectActivity.this.showToast(R.string.search_recorder_info_failed);
                }
            }
        });
    }

    private void gotoRecordPlayView()
    {
        Intent playbackIntent = new Intent(this, RecordPlayActivity.class);

        // Stored as a Serializable Calendar under SEARCH_TIME, so the playback screen reads the
        // start moment from the same bundle that carries the device and channel ids.
        this.playbackInfo.putSerializable(SEARCH_TIME, this.calendar);

        playbackIntent.putExtra(PLAYBACK_INFO, this.playbackInfo);

        this.startActivity(playbackIntent);
    }
}
