/*
 * Records microphone audio through a recorder stream and feeds each chunk straight into a player
 * stream and a StreamDataPool. The recorder callback also uses each chunk's level to drive a wave
 * animation and to refresh an elapsed-time label. Those UI updates are posted through one Handler,
 * so views are only touched from the handler's looper. Both streams must be stopped by the close
 * button, the back hook or onDestroy.
 */
package com.sydarex;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.YUV420Frame;
import com.io.StreamDataPool;
import com.io.StreamsFactory;

public class ShoutActivity extends BaseActivity {
	private static final String TAG = "ShoutActivity";
	
	//录音播音流
	private StreamsFactory.Streams audioStreamRecorder = null;
	private StreamsFactory.Streams audioStreamPlayer = null;
	/**
	 * Receives a copy of every recorded chunk in onSourceStreamReceived, alongside the copy sent
	 * to the player.
	 */
	private StreamDataPool audioStreamDataPool = new StreamDataPool(1024*100);
	
	StreamsFactory.StreamsCallback recorderCallback = new StreamsFactory.StreamsCallback() {
		@Override
		public void onStreamReceived(YUV420Frame frame) {
		}
		
		@Override
		public void onStreamReceived(byte[] rgb, int width, int height) {
		}
		
		// Levels under 20 count as quiet. Only the 11th consecutive quiet chunk (quietSum going
		// from 10 to 11) triggers a restart, after which the count resets to 0. Any louder chunk
		// resets the count and asks for a restart that recorderBeQuiet may refuse.
		@Override
		public void onSourceStreamReceived(byte[] data, int length, double db)
		{
			Log.d(TAG, "onSourceStreamReceived length: " + length + " db: " + db);
			//把数据放入播放流
			audioStreamPlayer.putAudioData(data, length, 0);
			audioStreamDataPool.putBytes(data, length);
			//判断是否声音太小
			
			if(db < 20)
			{
				++quietSum;
				if(quietSum > 10)
				{
					recorderBeQuiet(true);
					quietSum = 0;
				}
			}
			else
			{
				recorderBeQuiet(false);
				quietSum = 0;
			}
			// Called on every chunk, so the label refresh rate follows the recorder's chunk rate.
			refTimeView();
		}
		
		@Override
		public void receivedTimeout() {
			
		}
	};
	
	//视图
	private View retryBtnView = null;
	private View closeBtnView = null;
	
	private View closeBtn = null;
	private View retryCancelBtn = null;
	private View retryBtn = null;
	private int listeningSum = 0;
	private TextView timeText = null;
	private TextView warningText = null;
	private ImageView waveImage = null;
	private AnimationDrawable animationDrawable = null;
	/**
	 * Start of the timer shown in timeText; set in onCreate before recording begins.
	 */
	private long enterTime = 0;
	
	private int quietSum = 0;
	/**
	 * Time of the last animation restart and the total length of one play of the animation;
	 * together they throttle restarts on loud input.
	 */
	private long lastAnimationTime = 0;
	private long animationTimeSum = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shout);
		
		//布局延伸到状态栏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {                              
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,   
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);  
        } else{
        	View decorView = getWindow().getDecorView();  
	        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	        decorView.setSystemUiVisibility(option);
        }
      	//透明状态栏
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
      		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
      	}
      	
      	actionBarTransparent();
      	setRightActionIcon(R.drawable.actionbar_shout_more);
      	setRightActionShow(true);
      	setActionItemClickedCallback(new ActionItemClickedCallback() {
			@Override
			public boolean rightActionClicked() {
				Log.d(TAG,"rightActionClicked");
				Intent intent = new Intent(ShoutActivity.this,ShoutListActivity.class);
				startActivity(intent);
				return true;
			}
		});
      	
      	enterTime = System.currentTimeMillis();
      	
      	initBtn();
      	initWaveImage();
      	initTextView();
      	initAudioRecorder();
	}
	
	private void initAudioRecorder()
	{
		audioStreamRecorder = StreamsFactory.getStreamsInstance("AudioStreamRecorder");
		audioStreamRecorder.start();
	  	
	  	audioStreamPlayer = StreamsFactory.getStreamsInstance("AudioStreamPlayer");
	  	// Gives the player the recorder's audio session id, so the recorder must be started and
	  	// created first.
	  	audioStreamPlayer.setEffectSessionId(audioStreamRecorder.getSessionId());
	  	audioStreamPlayer.start();
	  	// The callback is set only once the player exists, since it feeds every chunk to it; chunks
	  	// recorded before this line are dropped.
	  	audioStreamRecorder.setStreamCallback(recorderCallback);
	}
	
	private void initBtn()
	{
		retryBtnView = findViewById(R.id.retryBtnView);
		closeBtnView = findViewById(R.id.closeBtnView);
		
		closeBtn = findViewById(R.id.closeBtn);
		retryCancelBtn =  findViewById(R.id.retryCancelBtn);
		retryBtn =  findViewById(R.id.retryBtn);

		closeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Stops both streams before finishing; onDestroy stops them again afterwards.
				audioStreamRecorder.stop();
				audioStreamPlayer.stop();
				finish();
			}
		});
	}
	
	private void showRetryView(boolean show)
	{
		if(show)//显示重录视图
		{
			audioStreamRecorder.stop();
			
			retryBtnView.setVisibility(View.VISIBLE);
			closeBtnView.setVisibility(View.GONE);
		}
		else{
			retryBtnView.setVisibility(View.GONE);
			closeBtnView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initTextView()
	{
		timeText = (TextView)findViewById(R.id.timeText);
		warningText = (TextView)findViewById(R.id.warningText);
		refWarningText();
	}
	
	/**
	 * Nothing is shown during the first second. The runnable reads the clock again, so the label
	 * reflects when it runs, not when the chunk arrived.
	 */
	private void refTimeView()
	{
		long cur = System.currentTimeMillis();
		if(cur - enterTime >= 1000)
		{
			handler.post(new Runnable() {  
				@Override
				public void run() {
					long cur = System.currentTimeMillis();
					String text = formatTimeMS(cur - enterTime);
					timeText.setText(text);
				}
			});
		}
	}
	
	private void refWarningText()
	{
		handler.post(new Runnable() {  
			@Override
			public void run() {
				String format = getString(R.string.camera_shout_warning_text);
				// listeningSum fills the format placeholder of the warning string.
				String text = String.format(format,listeningSum);
				warningText.setText(text);
			}
		});
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds and drops the hour part when it is zero.
	 * Example: 3,725,000 ms gives 3725 s and 62 min, so "1:02:05"; 65,000 ms gives "01:05".
	 */
	private String formatTimeMS(long ms)
	{
		String result = "";
		long ms2s = ms/1000;
		long ms2m = ms2s/60;
		int h = (int) (ms2m/60);
		int m = (int) (ms2m%60);
		int s = (int) (ms2s%60);
		if(h > 0)
		{
			result += String.format("%d:", h);
		}
		result += String.format("%02d:", m);
		result += String.format("%02d", s);
		return result;
	}
	
	private void initWaveImage()
	{
		waveImage = (ImageView) findViewById(R.id.waveImage);
	    waveImage.setBackgroundResource(R.drawable.anim_shout_wave);
	    animationDrawable = (AnimationDrawable) waveImage.getBackground();
	    
	    //计算动画播放时间
	    for(int i=0;i<animationDrawable.getNumberOfFrames();++i)
	    {
	    	animationTimeSum += animationDrawable.getDuration(i);
	    }
	}
	
	private Handler handler = new Handler();
	
	/**
	 * A quiet request always restarts the animation. A loud request is dropped if the last restart
	 * was less than one full animation length ago, so steady loud input does not keep cutting the
	 * animation short.
	 */
	private void recorderBeQuiet(boolean quiet)
	{
		if(quiet == false)
		{
			long curTime = System.currentTimeMillis();
			if(curTime - lastAnimationTime < animationTimeSum)
			{
				return;
			}
		}
		
		handler.post(waveAnimationStartRunnable);
	}
	
	private Runnable waveAnimationStartRunnable=new Runnable(){  
        public void run() {
        	long curTime = System.currentTimeMillis();
        	// Stopping first makes the animation begin again from the start even if it is still
        	// running.
        	animationDrawable.stop();
        	animationDrawable.start();
        	lastAnimationTime = curTime;
        }
    };
	
    protected void onDestroy(){
    	super.onDestroy();
    	audioStreamRecorder.stop();
    	audioStreamPlayer.stop();
    }
    
    protected void onResume(){
    	super.onResume();
    }
    
	@Override
	public void perBackKey() {
		audioStreamRecorder.stop();
		audioStreamPlayer.stop();
	}
}
