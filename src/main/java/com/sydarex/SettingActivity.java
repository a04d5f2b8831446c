/*
 * Settings screen that binds toggles, labels and a notification-volume slider to SettingService,
 * and offers cache cleaning through CameraPicturesService. resetText loads current values into the
 * views on create and on every resume, so changes made in the sound or scale screens show on
 * return. The slider is a button moved along a background track: touch events move it in whole
 * volume steps, and lifting the finger stores the volume. A system-volume callback, registered in
 * onCreate and removed in onDestroy, moves the slider when the volume changes elsewhere. Settings
 * are saved on each toggle, on resume and on destroy.
 */
package com.sydarex;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.SettingService;
import com.sydarex.util.AlertDialogCustom;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "SettingActivity"; 
    /**
     * Overlay shown while the cache is cleaned; its text is set once in onCreate.
     */
    private View progress;

    private View sliderBackground;
    private View sliderCover;
    private View sliderButton;

    /**
     * Button translation at the moment the drag began.
     */
    private float touchedSliderPos;
    /**
     * Raw screen x of the finger at ACTION_DOWN; the drag offset is measured from here.
     */
    private float touchedDownPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.fragment_setting);

        this.setLeftActionShow(true);
        this.setActivityTitle(R.string.settings);

        // Runs before the checkbox listeners are attached, so setting their first state here
        // triggers no save.
        this.resetText();

        View widgetBtn = this.findViewById(R.id.notificationSound);
        widgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, NotificationSoundActivity.class);

                SettingActivity.this.startActivity(intent);
            }
        });

        widgetBtn = this.findViewById(R.id.videoScaleButton);
        widgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, VideoScaleActivity.class);

                SettingActivity.this.startActivity(intent);
            }
        });
        widgetBtn = this.findViewById(R.id.cacheCleanButton);
        widgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.cleanCache();
            }
        });

        CheckBox widgetSwitch = (CheckBox)this.findViewById(R.id.connectivityWarning);
        widgetSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingService.getInstance().setConnectWarning(isChecked);
                SettingService.getInstance().saveSetting();
            }
        });
        widgetSwitch = (CheckBox)this.findViewById(R.id.notificationWarning);
        widgetSwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingService.getInstance().setNotificationWarning(isChecked);
                SettingService.getInstance().saveSetting();
            }
        });

        this.sliderButton = this.findViewById(R.id.sliderButton);
        this.sliderCover = this.findViewById(R.id.sliderCover);
        this.sliderBackground = this.findViewById(R.id.sliderBackground);

        // Delayed so that layout has measured the widths setSliderValue divides; during onCreate,
        // views have not been laid out yet.
        this.sliderButton.postDelayed(new Runnable() {
            @Override
            public void run() {

                SettingActivity.this.setSliderValue(SettingService.getInstance().getNotificationVolume());
            }
        }, 10);

        this.sliderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used because the button itself moves during the
                        // drag, which would shift view-relative x.
                        SettingActivity.this.touchedDownPos = motionEvent.getRawX();
                        SettingActivity.this.touchedSliderPos = SettingActivity.this.sliderButton.getTranslationX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only the release stores a volume, so positions during the drag change
                        // nothing in SettingService; the value reaches storage at the next
                        // saveSetting.
                        SettingService.getInstance().setNotificationVolume(SettingActivity.this.getSliderValue());

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, a button at 40 when pressed and a finger moved 30 px right
                        // requests 70.
                        float posX = SettingActivity.this.touchedSliderPos + (motionEvent.getRawX() - SettingActivity.this.touchedDownPos);

                        SettingActivity.this.setSliderButtonPos(posX);
                        break;
                    default:
                }

                // Returning true for every action keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });

        // Hardware volume keys on this screen adjust the notification stream.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        this.progress = this.findViewById(R.id.progress);
        TextView txt = (TextView)this.findViewById(R.id.progressText);
        txt.setText(R.string.cache_cleaning);

        SettingService.getInstance().addSystemVolumeChangedCallback(this.systemVolumeChangedCallback);
    }

    private void setSliderButtonPos(float curPos)
    {
        int maxVolume = SettingService.getInstance().getNotificationMaxVolume();
        // Pixel range available to the button's left edge along the track.
        int totalSize = this.sliderBackground.getWidth() - this.sliderButton.getWidth();
        float step = totalSize;
        step /= maxVolume;

        float pos = this.sliderButton.getTranslationX();

        // Movement snaps to whole steps. With a 200 px track and a maximum of 7 (a step of about
        // 28.6), a request 40 px away rounds to 1 step, while 10 px rounds to 0 and the button
        // stays.
        int condNum = Math.round((curPos - pos)/step);
        if (0 == condNum) {
            return;
        }

        pos += step * condNum;

        // A step that would leave the track is clamped to its end, so zero and the highest
        // volume can be reached.
        if (pos < 0) {
            pos = 0;
        } else if (pos > totalSize) {
            pos = totalSize;
        }

        this.sliderButton.setTranslationX(pos);
        // The cover width follows the button, so the filled part of the track matches the volume.
        this.sliderCover.setMinimumWidth((int)pos);
    }

    private int getSliderValue()
    {
        int maxValue = SettingService.getInstance().getNotificationMaxVolume();
        int totalSize = this.sliderBackground.getWidth() - this.sliderButton.getWidth();

        float pos = this.sliderButton.getTranslationX();

        // Rounds to the nearest step; with 200 px track and max 7, position 85.7 gives 2.99 and
        // stores 3.
        return Math.round(pos/totalSize*maxValue);
    }

    private void setSliderValue(int value)
    {
        int maxValue = SettingService.getInstance().getNotificationMaxVolume();
        int totalSize = this.sliderBackground.getWidth() - this.sliderButton.getWidth();

        // Maps the volume to pixels: value 3 of 7 on a 200 px track gives about 85.7.
        float pos = value;
        pos /= maxValue;
        pos *= totalSize;

        this.sliderButton.setTranslationX(pos);
        this.sliderCover.setMinimumWidth((int)pos);
    }

    private SettingService.SystemVolumeChangedCallback systemVolumeChangedCallback = new SettingService.SystemVolumeChangedCallback() {
        @Override
        public void volumeChanged(final int notificationValue, final int musicValue) {
            // Posting through handler applies the change on the thread that created the activity,
            // whatever thread calls this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SettingActivity.this.setSliderValue(notificationValue);
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SettingService.getInstance().saveSetting();
        // Unregisters the callback added in onCreate so it no longer moves this activity's views.
        SettingService.getInstance().removeSystemVolumeChangedCallback(this.systemVolumeChangedCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the labels after returning from the sound or scale screens.
        this.resetText();

        SettingService.getInstance().saveSetting();
    }

    private void resetText()
    {
        boolean alertWhenNetworkChanged = SettingService.getInstance().isConnectWarning();
        boolean notificationWhenReceivedNewMsg = SettingService.getInstance().isNotificationWarning();
        boolean scaleAll = SettingService.getInstance().isFullScreen();

        TextView txt = (TextView)this.findViewById(R.id.soundText);
        txt.setText(SettingService.getInstance().getSoundId());
        txt = (TextView)this.findViewById(R.id.videoScaleText);
        txt.setText(scaleAll?R.string.scale_fullscreen:R.string.scale_original);

        CheckBox widgetSwitch = (CheckBox)this.findViewById(R.id.connectivityWarning);
        widgetSwitch.setChecked(alertWhenNetworkChanged);

        widgetSwitch = (CheckBox)this.findViewById(R.id.notificationWarning);
        widgetSwitch.setChecked(notificationWhenReceivedNewMsg);

        txt = (TextView)this.findViewById(R.id.cacheSizeText);
        txt.setText(CameraPicturesService.getInstance().getTotalCacheSize());
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();

    private void cleanCache()
    {
        AlertDialogCustom dlg = new AlertDialogCustom(this, new AlertDialogCustom.AlertDialogButtonClicked() {
            @Override
            public void canceled() {

            }

            @Override
            public void confirmed() {
                SettingActivity.this.progress.setVisibility(View.VISIBLE);
                // The progress overlay appears first; after one second the cleaning runs on the UI
                // thread inside this runnable.
                SettingActivity.this.progress.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        CameraPicturesService.getInstance().cleanCachePictures();
                        // Refreshing after cleaning updates the cache size label.
                        SettingActivity.this.resetText();
                        SettingActivity.this.progress.setVisibility(View.GONE);

                        SettingActivity.this.showToast(R.string.cache_clean_finished);
                    }
                }, 1000);
            }
        });

        dlg.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_green));
        dlg.setButtonText(this.getString(R.string.cancel), this.getString(R.string.confirm));
        dlg.setBody(this.getString(R.string.cache_clean_warning));
        dlg.show();
    }
}
