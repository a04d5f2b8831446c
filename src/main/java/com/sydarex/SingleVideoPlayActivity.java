/*
 * Full-screen activity that plays one camera channel in a YUVView and overlays controls for HD/SD
 * stream, realtime-versus-quality priority, two-way talk, JPEG snapshot and a drag volume slider.
 * onCreate takes the first device, channel and name from the intent bundle, builds the view
 * (reusing a retained stream after a configuration change) and gives it a control looper on its
 * own HandlerThread. onResume starts or recovers playback and onPause stops it. Starts, stops, FPS
 * updates and show/hide requests for the controls are posted as messages to mFPSHandler, so that
 * UI work runs in order on one thread. Definition, priority and volume choices are read from and
 * written back to SettingService.
 */
package com.sydarex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.net.NetworkManager;
import com.sydarex.cloud.CloudStructs;
import com.sydarex.cloud.CloudStructs.BUILD_TALKBACK_STATE;
import com.sydarex.cloud.CloudStructs.STREAM_INDEX;
import com.sydarex.cloud.CloudStructs.STREAM_TYPE;
import com.sydarex.cloud.CloudStructs.TALKBACK_INFO;
import com.sydarex.cloud.CloudStructs.TALKBACK_RESAULT;
import com.sydarex.cloud.CloudStructs.TAR_CHANNEL;
import com.sydarex.render.RGBView;
import com.sydarex.render.YUVView;
import com.sydarex.render.YUVViewStream;
import com.sydarex.service.ServerSiteService;
import com.sydarex.service.SettingService;
import com.sydarex.service.SettingService.SystemVolumeChangedCallback;
import com.sydarex.util.AlertDialogCustom;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SingleVideoPlayActivity extends BaseLandActivity {

	private static final String TAG = "SingleVideoPlayActivity";
	/**
	 * Message codes for mFPSHandler.handleMessage; the values only need to differ from one
	 * another.
	 */
	public final static int HANDLE_FPS 							= 0;
	public final static int HANDLE_START 						= 1;
	public final static int HANDLE_TOAST 						= 2;
	public final static int HANDLE_RECOVER_START 				= 3;
	public final static int HANDLE_HIDE_ACTIONBAR 				= 4;
	public final static int HANDLE_SHOW_ACTIONBAR 				= 5;
	public final static int HANDLE_HIDE_ACTIONBAR_IMMEDIATELY 	= 6;
	public final static int HANDLE_STOP 						= 7;
	
	private HandlerThread handlerThread = null;
	private YUVView mVideoView;
	/**
	 * Set in onCreate when a retained stream is found and never cleared, so every onResume of this
	 * instance sends HANDLE_RECOVER_START instead of HANDLE_START.
	 */
	private boolean isRecover = false;
	private FrameLayout videoViewLayout;

	private TextView FPSText;
	private CloudStructs.TAR_CHANNEL cameraChn;
	private String cameraName = "";
	
	private View bottomControlView;
	private View videoDefinitionBtn;
	private View videoDefinitionSelecter;
	private View realTimeBtn;
	private View videoRealTimeSelecter;
	private View soundSliderView;
	private View soundSliderCover;
	private View soundSlider;
	private View snapshotBtn;
	private TextView videoDefinitionText;
	private TextView realTimeText;
	private RadioButton videoDefinitionHDBtn;
	private RadioButton videoDefinitionSDBtn;
	private RadioButton videoRealtimeBtn;
	private RadioButton videoQualityBtn;
	private CheckBox intercomBtn;
	private Button soundBtn;
	/**
	 * While true, a due hide message reschedules itself instead of hiding, so the controls stay up
	 * during a drag or a touch on the video.
	 */
	private boolean isViewTouching = false;
	
	/**
	 * Finger raw Y at ACTION_DOWN and the slider's translation at that moment; a drag moves the
	 * slider by the finger's travel from these two values.
	 */
	private float touchedDownPos;
	private float touchedSliderPos;
	
	/**
	 * Becomes true once video data arrives and false on a data timeout; HANDLE_SHOW_ACTIONBAR
	 * shows the bottom controls and enables view control only while it is true.
	 */
	private boolean cameraCanBeControl = false;
	
	/**
	 * Number of HANDLE_HIDE_ACTIONBAR messages still queued; only the message that brings it to
	 * zero hides the controls.
	 */
	private Integer hideActionbarSum = new Integer(0);
	/** Guards hideActionbarSum, which is a new Integer after every change. */
	private final Object hideActionbarLock = new Object();
	
	//nested class give a backup object to new created activity when caused by activity recreate
	public class BackupObject{
		public YUVViewStream yuvViewStream = null;
		
		public BackupObject(YUVViewStream yuvViewStream){
			this.yuvViewStream = yuvViewStream;
		}
	}
	
	/**
	 * Events from the video view; each one turns into show or hide messages instead of touching
	 * views directly.
	 */
	private YUVView.VideoViewEventCallback viewClickListening = new YUVView.VideoViewEventCallback() {
		
		@Override
		public void videoDataTimeout(TAR_CHANNEL chn) {
			// Lost video means no control: the flag is cleared and the controls hide at once
			// instead of after the delay.
			cameraCanBeControl = false;
			sendHideActionbarImmediatelyMsg();
		}
		
		@Override
		public void touchFinished(TAR_CHANNEL chn) {
			sendHideActionbarMsg();
			isViewTouching = false;
		}
		
		@Override
		public void touchBegin(TAR_CHANNEL chn) {
			isViewTouching = true;
			sendShowActionbarMsg();
		}

		@Override
		public void recordPlayEnd(TAR_CHANNEL chn) {}

		@Override
		public void videoDataReceived(TAR_CHANNEL chn) {
			// Show the controls now and queue a hide, so they appear and then fade five seconds
			// after the latest frame event unless more requests arrive.
			cameraCanBeControl = true;
			sendShowActionbarMsg();
			sendHideActionbarMsg();
		}

		@Override
		public void recordPauseFinished(TAR_CHANNEL chn, boolean bPause,
				boolean succeed) {}

		@Override
		public void recordJumpEnd(TAR_CHANNEL chn) {}

		@Override
		public void talkbackOpenFinished(TAR_CHANNEL chn,
				TALKBACK_RESAULT result) {
			SingleVideoPlayActivity.this.talkbackOpenFinished(result);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_videoplay);
        setLeftActionShow(true);
        setTitleLayoutCenter(false);

        String title = "";
        // The bundle carries parallel string lists; the loop below takes only index 0, so later
        // entries are ignored and the title is that first camera's name.
        Bundle bundle = getIntent().getBundleExtra("videoInfo");
        if(bundle != null && !bundle.isEmpty()){
			ArrayList<String> devList = bundle.getStringArrayList("devIdList");
			ArrayList<String> chnList = bundle.getStringArrayList("chnIdList");
			ArrayList<String> nameList = bundle.getStringArrayList("nameList");
			int size = Math.min(devList.size(), chnList.size());
			for(int i = 0; i < size && i < 1; ++ i){
				int dev = Integer.parseInt(devList.get(i));
				int chn = Integer.parseInt(chnList.get(i));
				cameraChn = new CloudStructs.TAR_CHANNEL(dev, chn);
				cameraName = nameList.get(i);
			}
			
			title = cameraName;
        	setActivityTitle("");
        	setLeftActionText(title, true);
        }
        
        // The video view's control work runs on this looper; onDestroy quits it once its queued work has run.
        handlerThread = new HandlerThread("video control " + title);
        handlerThread.start();
        
		// Results from the renderer are turned into handler messages, so the toast, finish() and
		// FPS label update run on mFPSHandler's thread.
		RGBView.VideoCallback callback = new RGBView.VideoCallback() {
			
			@Override
			public void startVideoFinished(TAR_CHANNEL chn, int res) {

				// Any nonzero result counts as a failed open; HANDLE_TOAST shows the error with
				// the camera name and closes the activity.
				if(res != 0)
				{
					Message msg = mFPSHandler.obtainMessage(HANDLE_TOAST);
					mFPSHandler.sendMessage(msg);
				}
			}
			
			@Override
			public boolean videoSessionClosed(TAR_CHANNEL chn) {
				return false;
			}
			
			@Override
			public void FPSChanged(TAR_CHANNEL chn, double fps) {
				Message msg = mFPSHandler.obtainMessage(HANDLE_FPS);
				mFPSHandler.sendMessage(msg);
			}
		};

		// Non-null only when the previous instance returned a BackupObject from
		// onRetainCustomNonConfigurationInstance, in which case the existing stream is handed to
		// the new view.
		BackupObject backupObject = (BackupObject)getLastCustomNonConfigurationInstance();
	
		LayoutParams videoLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if(backupObject != null) {
			isRecover = true;
			mVideoView = new YUVView(this, backupObject.yuvViewStream);
		}
		else{
			mVideoView = new YUVView(this);
		}
		
		FPSText = new TextView(this);
		mVideoView.setVideoCallback(callback);
		mVideoView.setViewClickListening(viewClickListening);
		// The view's control work runs on handlerThread's looper, not on the main thread.
		mVideoView.setControlLoop(handlerThread.getLooper());
		// Stream index starts from the saved definition (SI_MAIN is HD, SI_SUB is SD); the
		// listeners below change it later.
		mVideoView.setStreamIndex(SettingService.getInstance().getVideoDefinition(), STREAM_TYPE.ST_TS_MUX);
		mVideoView.setFullView(SettingService.getInstance().isFullScreen());
		mVideoView.setRealTimePriority(SettingService.getInstance().isRealTimePriority());
		FrameLayout layout = (FrameLayout) findViewById(R.id.videolayout);
		videoViewLayout = layout;
		mVideoView.setLayoutParams(videoLayoutParams);
		layout.addView(mVideoView);
		mVideoView.setMainLayout(layout);

		LayoutParams FPSLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// FPS label sits in the top right corner over the video, on a half-transparent grey
		// background.
		FPSLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		FPSLayoutParams.setMargins(5, 5, 5, 5);

		FPSText.setLayoutParams(FPSLayoutParams);
		FPSText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		FPSText.setBackgroundColor(Color.argb(100, 196, 196, 196));
		FPSText.setTextColor(Color.BLACK);
		layout.addView(FPSText);

		initBottomControler();
		
		FrameLayout rootLayout = (FrameLayout)findViewById(R.id.rootLayout);
		setActionViewRootView(rootLayout);

		// Volume keys drive the notification stream only until onResume, which switches them to
		// STREAM_MUSIC.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		SettingService.getInstance().addSystemVolumeChangedCallback(systemVolumeChangedCallback);
		
		// Talkback starts as a G711A stream in the trying state; confirming the device-online
		// dialog switches it to preempt, and it stays so for later opens.
		talkbackInfo = new TALKBACK_INFO(STREAM_TYPE.ST_G711A, BUILD_TALKBACK_STATE.BTS_TRYING);
	}

	private TALKBACK_INFO talkbackInfo;
	
	private void initBottomControler(){
		bottomControlView = findViewById(R.id.bottomControlView);
		
		videoDefinitionSelecter = findViewById(R.id.videoDefinitionSelecter);
		//HD or SD definition
		STREAM_INDEX definition = SettingService.getInstance().getVideoDefinition();
		videoDefinitionHDBtn = (RadioButton)findViewById(R.id.videoDefinitionHDBtn);
		// Radio states are set before the listeners are attached, so restoring the saved
		// definition does not restart the video.
		videoDefinitionHDBtn.setChecked(definition == STREAM_INDEX.SI_MAIN);
		videoDefinitionSDBtn = (RadioButton)findViewById(R.id.videoDefinitionSDBtn);
		videoDefinitionSDBtn.setChecked(definition == STREAM_INDEX.SI_SUB);
		videoDefinitionHDBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked state acts, so an uncheck event causes no second restart;
				// the stream index is changed before restartView so the restart uses it.
				if(isChecked){
					SettingService.getInstance().setVideoDefinition(STREAM_INDEX.SI_MAIN);
					videoDefinitionSelecter.setVisibility(View.GONE);
					resetVideoDefinitionText();
					sendHideActionbarMsg();
					bottomControlerHide();
					mVideoView.setStreamIndex(STREAM_INDEX.SI_MAIN, STREAM_TYPE.ST_TS_MUX);
					mVideoView.restartView();
				}
			}
		});
		videoDefinitionSDBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					SettingService.getInstance().setVideoDefinition(STREAM_INDEX.SI_SUB);
					videoDefinitionSelecter.setVisibility(View.GONE);
					resetVideoDefinitionText();
					sendHideActionbarMsg();
					bottomControlerHide();
					mVideoView.setStreamIndex(STREAM_INDEX.SI_SUB, STREAM_TYPE.ST_TS_MUX);
					mVideoView.restartView();
				}
			}
		});
		
		videoDefinitionBtn = findViewById(R.id.videoDefinitionBtn);
		// Opening the popup also queues a hide, so an unused popup closes with the controls five
		// seconds later.
		videoDefinitionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoDefinitionSelecter.setVisibility(View.VISIBLE);
				sendHideActionbarMsg();
			}
		});
		videoDefinitionText = (TextView)findViewById(R.id.videoDefinitionText);
		
		videoRealTimeSelecter = findViewById(R.id.realTimeSelecter);
		videoRealtimeBtn = (RadioButton)findViewById(R.id.videoRealtimeBtn);
		videoRealtimeBtn.setChecked(SettingService.getInstance().isRealTimePriority());
		// Runs on both checked and unchecked changes and stores isChecked as the realtime priority
		// in the view and in the settings.
		videoRealtimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mVideoView.setRealTimePriority(isChecked);
				videoRealTimeSelecter.setVisibility(View.GONE);
				SettingService.getInstance().setRealTimePriority(isChecked);
				resetVideoRealtimeText();
				sendHideActionbarMsg();
			}
		});
		videoQualityBtn = (RadioButton)findViewById(R.id.videoQualityBtn);
		videoQualityBtn.setChecked(!SettingService.getInstance().isRealTimePriority());
		realTimeBtn = findViewById(R.id.realTimeBtn);
		realTimeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoRealTimeSelecter.setVisibility(View.VISIBLE);
				sendHideActionbarMsg();
			}
		});
		realTimeText = (TextView)findViewById(R.id.realTimeText);
		resetVideoDefinitionText();
		resetVideoRealtimeText();
		
		intercomBtn = (CheckBox)findViewById(R.id.intercomBtn);
		// CompoundButton toggles before calling the click listener, so isChecked here is already
		// the new state.
		intercomBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean status = intercomBtn.isChecked();
				if(status) {
					intercomBtn.setText(R.string.video_intercom_open);
					talkbackOpen();
				}
				else {
					intercomBtn.setText(R.string.video_intercom_close);
					mVideoView.talkbackClose();
				}
				sendHideActionbarMsg();
			}
		});
		
		snapshotBtn = findViewById(R.id.snapshotBtn);
		snapshotBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Log.d(TAG, "snapshot button clicked");
				// An empty path means external storage is not mounted, and the snapshot is
				// refused.
				String sdCardRoot = getSDCardPath();
				if(sdCardRoot.isEmpty()){
					showToast(R.string.snapshot_no_sdcard);
					return;
				}
				String folderPath = sdCardRoot +"/vorx/snapshot";
				File folderFiles = new File(folderPath);
				if(!folderFiles.exists()) {
					folderFiles.mkdirs();
				}
				
				long imageTime = System.currentTimeMillis();
				Date date = new Date(imageTime);
				// The file name is the camera name, an underscore and 14 timestamp digits, so
				// "Gate" gives "Gate_" followed by yyyyMMddHHmmss and ".jpg".
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("zh"));
				String snapshotName = cameraName + "_" + dateFormat.format(date) + ".jpg";
				String snapshotPath = folderPath + "/" + snapshotName;
				Log.d(TAG, "snapshot path: " + snapshotPath);
				
				// Only a written file is recorded in MediaStore, so the gallery can list it; a
				// failed write only shows a toast.
				if(mVideoView.snapshotToJpeg(snapshotPath)) {
					
					// MediaStore keeps DATE_TAKEN in milliseconds but DATE_ADDED and DATE_MODIFIED
					// in seconds, hence the two values.
					long imageSeconds = imageTime / 1000;
					ContentValues values = new ContentValues();
					ContentResolver contentResolver = getContentResolver();
					values.put(Images.Media.DATA, snapshotPath);
					values.put(Images.Media.TITLE, snapshotName);
					values.put(Images.Media.DISPLAY_NAME, snapshotName);
					values.put(Images.Media.DATE_TAKEN, imageTime);
					values.put(Images.Media.DATE_ADDED, imageSeconds);
					values.put(Images.Media.DATE_MODIFIED, imageSeconds);
					values.put(Images.Media.MIME_TYPE, "image/jpeg");
					values.put(Images.Media.WIDTH, mVideoView.getFrameWidth());
					values.put(Images.Media.HEIGHT, mVideoView.getFrameHeight());
		            // Size is read from the file just written, after snapshotToJpeg has returned.
		            values.put(Media.SIZE, new File(snapshotPath).length());
					contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);

					showToast(R.string.snapshot_succeed);
				}
				else{
					showToast(R.string.snapshot_failed);
				}
				
			}
			
		});
		
		soundBtn = (Button)findViewById(R.id.soundBtn);
		soundBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles the slider panel; opening it disables control of the video
				// view so drags go to the slider.
				int viewStatus = soundSliderView.getVisibility();
				if(viewStatus == View.GONE) {
					mVideoView.setControlEnable(false);
					soundSliderView.setVisibility(View.VISIBLE);
					// The panel has just become visible and has no height until laid out, so
					// reading heights is delayed for the position math.
					soundSlider.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							setSoundSliderValue(SettingService.getInstance().getVideoSoundVolume());
						}
					}, 10);
				}
				else {
					soundSliderView.setVisibility(View.GONE);
					// Closing the panel shows the controls again and re-enables view control if
					// the camera can be controlled.
					sendShowActionbarMsg();
				}
				
				sendHideActionbarMsg();
			}
		});
		
		soundSliderView = findViewById(R.id.soundSliderView);
		soundSliderCover = findViewById(R.id.soundSliderCover);
		soundSlider = findViewById(R.id.soundSlider);
		// Same short delay at start-up, so the slider is placed after the first layout from the
		// saved volume.
		soundSlider.postDelayed(new Runnable() {
			@Override
			public void run() {
				setSoundSliderValue(SettingService.getInstance().getVideoSoundVolume());
			}
		}, 10);
		
		// Returning true consumes every event, so the slider keeps receiving the MOVE and UP
		// events of its own drag.
		soundSlider.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isViewTouching = true;
					touchedDownPos = event.getRawY();
					touchedSliderPos = soundSlider.getTranslationY();
					break;
				case MotionEvent.ACTION_UP:
					// Volume is saved again on release from the slider's final position, then the
					// usual hide is queued.
					isViewTouching = false;
					SettingService.getInstance().setVideoSoundVolume(getSoundSliderValue());
					sendHideActionbarMsg();
					break;
				case MotionEvent.ACTION_MOVE:
					// Raw screen Y is used because the slider itself moves and its local
					// coordinates shift during the drag.
					float newYPos = touchedSliderPos + (event.getRawY() - touchedDownPos);
					setSoundSliderButtonPos(newYPos);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Moves the slider in whole volume steps, top of the track is full volume. Example: max volume
	 * 15, panel 320 px, slider 20 px gives maxPos 300 and a step of 20 px; from translation 0 a
	 * target of 47 rounds to 2 steps, position 40, volume (300-40)/300*15 = 13.
	 */
	private void setSoundSliderButtonPos(float newYPos) {
		int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
		int height = soundSliderView.getHeight();
		int maxPos = height - soundSlider.getHeight();
		float unitPos = (float)maxPos / maxValue;
		float oldYPos = soundSlider.getTranslationY();
		// Moves smaller than half a step round to zero and leave the slider where it is, so tiny
		// finger jitter changes nothing.
		int scale = Math.round((newYPos - oldYPos) / unitPos);
		
		if(scale != 0) {
			float position = oldYPos + (float)scale * unitPos;
			if (position < 0) {
				position = 0;
			}
			if (position > maxPos) {
				position = maxPos;
			}
			if (position >= 0 && position <= maxPos) {
				soundSlider.setTranslationY(position);
				// Cover height grows from the bottom as the slider rises, 260 px for a position of
				// 40 in the example above.
				soundSliderCover.setMinimumHeight(maxPos - (int) position);
				int value = (int) (((float)maxPos - position) / (float)maxPos * maxValue);
				if(value == 0) {
					setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_no));
				}
				else if(value > (maxValue / 2)) {
					setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_big));
				}
				else {
					setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_small));
				}
				// Each step is saved at once, so playback volume follows the drag, not only the
				// release.
				SettingService.getInstance().setVideoSoundVolume(value);
			}
		}
	}
	
	/**
	 * Inverse of setSoundSliderValue: translation 40 on a 300 px track with max 15 gives
	 * (260/300)*15 = 13, truncated to an int.
	 */
	private int getSoundSliderValue() {
		int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
		int height = soundSliderView.getHeight();
		int maxPos = height - soundSlider.getHeight();
		float position = maxPos - soundSlider.getTranslationY();
		return (int)((position / (float)maxPos) * maxValue);
	}
	
	/**
	 * Places the slider for a volume: 13 of 15 on a 300 px track is 260 px up, so translation 40
	 * and cover height 260.
	 */
	private void setSoundSliderValue(int value) {
		int maxValue = SettingService.getInstance().getVideoSoundMaxVolume();
		int height = soundSliderView.getHeight();
		int maxPos = height - soundSlider.getHeight();
		float position = ((float)value / (float)maxValue) * maxPos;
		soundSlider.setTranslationY(maxPos - position);
		soundSliderCover.setMinimumHeight((int) position);
		if(value == 0) {
			setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_no));
		}
		else if(value > (maxValue / 2)) {
			setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_big));
		}
		else {
			setSoundButtonIcon(getResources().getDrawable(R.drawable.videoview_video_voice_small));
		}
	}
	
	private void setSoundButtonIcon(Drawable drawable) {
		// setCompoundDrawables draws with the drawable's own bounds, so they are set from its
		// minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		soundBtn.setCompoundDrawables(null, drawable, null, null);
	}
	
	/**
	 * Label follows the stored setting, not the radio buttons, so it is called after the setting
	 * is written.
	 */
	private void resetVideoDefinitionText(){
		int textResId;
		STREAM_INDEX definition = SettingService.getInstance().getVideoDefinition();
		if(definition == STREAM_INDEX.SI_MAIN){
			textResId = R.string.video_definition_hd;
		}
		else{
			textResId = R.string.video_definition_sd;
		}
		
		videoDefinitionText.setText(textResId);
	}
	
	private void resetVideoRealtimeText(){
		int textResId;
		boolean priority = SettingService.getInstance().isRealTimePriority();
		if(priority){
			textResId = R.string.video_realtime_priority;
		}
		else{
			textResId = R.string.video_quality_priority;
		}
		
		realTimeText.setText(textResId);
	}
	
	/**
	 * Both hide and show close all three popups; they differ only in the bottom bar's visibility.
	 */
	private void bottomControlerHide(){
		videoDefinitionSelecter.setVisibility(View.GONE);
		videoRealTimeSelecter.setVisibility(View.GONE);
		soundSliderView.setVisibility(View.GONE);
		bottomControlView.setVisibility(View.GONE);
	}
	
	private void bottomControlerShow(){
		videoDefinitionSelecter.setVisibility(View.GONE);
		videoRealTimeSelecter.setVisibility(View.GONE);
		soundSliderView.setVisibility(View.GONE);
		bottomControlView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Start and stop go through mFPSHandler so they run in order after any messages already
	 * queued.
	 */
	private void startVideo(){
		Message msg = mFPSHandler.obtainMessage(HANDLE_START);
		mFPSHandler.sendMessage(msg);
	}
	
	private void stopVideo(){
		Message msg = mFPSHandler.obtainMessage(HANDLE_STOP);
		mFPSHandler.sendMessage(msg);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if(handlerThread != null){
	    	// quitSafely lets messages already due on the control looper run before the thread
	    	// ends.
	    	handlerThread.getLooper().quitSafely();
	    }
	    
	    // Removing the callback stops the settings service from posting slider updates to this
	    // destroyed activity.
	    SettingService.getInstance().removeSystemVolumeChangedCallback(systemVolumeChangedCallback);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
        Log.d(TAG, "Net work type: " + NetworkManager.getInstance().getNetWorkType());
	    // A recreated activity resumes the retained stream; otherwise playback starts fresh,
	    // possibly behind the mobile data warning.
	    if(isRecover) {
	    	Message msg = mFPSHandler.obtainMessage(HANDLE_RECOVER_START);
	    	mFPSHandler.sendMessage(msg);
	    }
	    else {
	    	// On a mobile connection with the warning enabled, playback waits until the continue
	    	// button is pressed.
	    	if(NetworkManager.getInstance().getNetWorkType() == NetworkManager.NET_CONNECTING_TYPE.MOBILE_CONNECTIVITY && SettingService.getInstance().isConnectWarning()) {
	    		findViewById(R.id.mobileNetWarning).setVisibility(View.VISIBLE);
	    		View btn = findViewById(R.id.continueBtn);
	    		btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.mobileNetWarning).setVisibility(View.GONE);
						startVideo();
					}
				});
	    	}
	    	else {
	    		startVideo();
	    	}
	    }
	    // Overrides the notification stream chosen in onCreate, since onResume always runs after
	    // it.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onPause(){
	   super.onPause();
	   // Playback stops on every pause; the next onResume starts or recovers it again.
	   stopVideo();
	}
	
	/**
	 * Each call adds one to the counter and queues one delayed hide. Example: calls at 0 s and 2 s
	 * make the count 2; the 5 s message drops it to 1 and is ignored, the 7 s message drops it to
	 * 0 and hides.
	 */
	private void sendHideActionbarMsg() {
		Log.d(TAG, "sendHideActionbarMsg");
		synchronized(hideActionbarLock) {
			hideActionbarSum ++;
		}
		Message msg = mFPSHandler.obtainMessage(HANDLE_HIDE_ACTIONBAR);
		mFPSHandler.sendMessageDelayed(msg, 5000);
	}
	
	/**
	 * Bypasses the counter, so the hide happens now while delayed hides still queued only lower
	 * the count later.
	 */
	private void sendHideActionbarImmediatelyMsg() {
		Log.d(TAG, "sendHideActionbarImmediatelyMsg");
		Message msg = mFPSHandler.obtainMessage(HANDLE_HIDE_ACTIONBAR_IMMEDIATELY);
		mFPSHandler.sendMessage(msg);
	}
	
	private void sendShowActionbarMsg() {
		Log.d(TAG, "sendShowActionbarMsg");
		Message msg = mFPSHandler.obtainMessage(HANDLE_SHOW_ACTIONBAR);
		mFPSHandler.sendMessage(msg);
	}
	
	/**
	 * Built with the field initializer, so it uses the looper of the thread that creates the
	 * activity and exists before onCreate uses it.
	 */
	private Handler mFPSHandler = new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_FPS:
				// The FPS value in the message is unused; the label reads the current rate from
				// the view, to two decimals.
				FPSText.setText(String.format("%.2f", mVideoView.FPS()) + " FPS");
				break;
			case HANDLE_START:
				mVideoView.startView(cameraChn);
				break;
			case HANDLE_TOAST: {
				String toastText = String.format(
						getString(R.string.camera_open_failed), cameraName);
				Toast.makeText(SingleVideoPlayActivity.this, toastText,
						Toast.LENGTH_SHORT).show();
				// Failure to open the camera closes this screen right after the toast.
				finish();
			}
				break;
			case HANDLE_RECOVER_START:
				mVideoView.recoverStartView();
				break;
			// The break inside the lock leaves the switch, so every message but the last pending
			// one only decrements.
			case HANDLE_HIDE_ACTIONBAR:
				synchronized(hideActionbarLock) {
					hideActionbarSum --;
					if(hideActionbarSum > 0) {
						break;
					}
				}
				
				// A touch is still in progress, so a fresh delayed hide is queued instead of
				// hiding now.
				if(isViewTouching) {
					sendHideActionbarMsg();
					break;
				}
				actionBarHide();
				bottomControlerHide();
				hideStatusBar();
				mVideoView.setControlEnable(false);
				break;
			case HANDLE_SHOW_ACTIONBAR:
				actionBarShow();
				if(cameraCanBeControl) {
					bottomControlerShow();
					mVideoView.setControlEnable(true);
				}
				break;
			case HANDLE_HIDE_ACTIONBAR_IMMEDIATELY:
				actionBarHide();
				bottomControlerHide();
				hideStatusBar();
				mVideoView.setControlEnable(false);
				break;
			case HANDLE_STOP:
				mVideoView.stopView();
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	@Override
	public void perBackKey(){
		// Called by the base activity on the back key; stops the view directly, without going
		// through the handler.
		mVideoView.stopView();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The stream outlives this instance; views are removed from the old layout so the new
		// activity can attach the stream to a new YUVView.
		YUVViewStream yuvViewStream = mVideoView.yuvViewStream;
		videoViewLayout.removeAllViews();
		return new BackupObject(yuvViewStream);
	}
	
	@Override
	protected void statusbarVisibility(boolean visible){
		// Only the visible case reacts: controls appear and then hide after the usual delay.
		if(visible){
			sendShowActionbarMsg();
			sendHideActionbarMsg();
		}
	}
	
	private String getSDCardPath(){
		File sdCardDir = null; 
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
		if(sdcardExist) 
		{
			sdCardDir = Environment.getExternalStorageDirectory();
		} 

		// Returns "" when storage is not mounted, the value the snapshot handler checks for.
		return sdCardDir == null ? "" : sdCardDir.toString();   
	}
	
	//on user kickout in service state
	@Override
	protected void onUserKickOut(){
		// Posted to the view's thread so stopView runs on the UI thread whatever thread reports
		// the kick-out.
		mVideoView.post(new Runnable() {
			
			@Override
			public void run() {
				mVideoView.stopView();
			}
		});
	}
	
	@Override
	protected void onTalkbackKickOut(String kickUser) {
		// Talkback closes at once; only the checkbox update is posted, and setChecked does not
		// fire its click listener, so talkbackClose is not called twice.
		mVideoView.talkbackClose();
		mVideoView.post(new Runnable() {
			
			@Override
			public void run() {
				intercomBtn.setChecked(false);
				intercomBtn.setText(R.string.video_intercom_close);
			}
		});
	}
	
	private void talkbackOpen() {
		String owner = ServerSiteService.getInstance().getUserName();
		mVideoView.talkbackOpen(talkbackInfo, owner);
	}
	
	/**
	 * Success needs nothing; a busy device asks whether to preempt; not-ready and other errors
	 * show a warning and reuse the kick-out path to close talkback and reset the button.
	 */
	private void talkbackOpenFinished(TALKBACK_RESAULT result) {
		switch(result) {
		case RESAULT_SUCCEED:
			break;
		case TALKBACK_ONLINE:
			showTalkbackDeviceOnlineDialog();
			break;
		case TALKBACK_NOT_READY:
			showToast(R.string.talkback_device_not_ready_warning);
			onTalkbackKickOut("");
			break;
		default:
			showToast(R.string.talkback_open_error_warning);
			onTalkbackKickOut("");
			break;
		}
	}
	
	private void showTalkbackDeviceOnlineDialog(){
		mVideoView.post(new Runnable(){
			
			@Override
			public void run() {
				AlertDialogCustom dialog = new AlertDialogCustom(SingleVideoPlayActivity.this, new AlertDialogCustom.AlertDialogButtonClicked() {
					
					@Override
					public void canceled() {
						onTalkbackKickOut("");
					}
					
					@Override
					public void confirmed() {
						// Confirming retries the open with the preempt state on the same
						// talkbackInfo.
						talkbackInfo.emBuildTalkbackState = BUILD_TALKBACK_STATE.BTS_PREEMPT;
						talkbackOpen();
					}
				});
				
				dialog.setConfirmTextColor(getResources().getColor(R.color.alert_confirm_color_green));
				dialog.setButtonText(getString(R.string.cancel), getString(R.string.confirm));
				
				dialog.setBody(getString(R.string.talkback_device_online_warning));
				dialog.show();
			}
		});
	}
	
	private SystemVolumeChangedCallback systemVolumeChangedCallback = new SystemVolumeChangedCallback() {
		
		@Override
		public void volumeChanged(int notificationVolume, final int videoSoundVolume) {
			// The settings service may call back off the UI thread, so the slider is moved through
			// mFPSHandler.
			mFPSHandler.post(new Runnable(){
				@Override
				public void run() {
					setSoundSliderValue(videoSoundVolume);
				}
			});
		}
	};
}
