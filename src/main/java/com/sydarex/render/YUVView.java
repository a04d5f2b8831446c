/*
 * Shows a camera's live or recorded video stream inside a layout, with a loading spinner and a
 * pan-tilt-zoom gesture layer on top, and turns stream and gesture events into callbacks. A
 * YUVViewStream does the network work. Start, stop, restart, record jump, pause and talkback calls
 * are posted to a control looper set by setControlLoop, and their view changes are sent as
 * numbered messages to a handler on the constructing thread. Decoded frames arrive through the
 * streams callback and are queued into the base view for rendering. isStarting, guarded by
 * startLock, lets stopView cancel a start still in progress. setMainLayout must run before any
 * message touches the spinner or gesture views.
 */
package com.sydarex.render;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.common.BaseRender;
import com.common.VideoStreamsView;
import com.common.YUV420Frame;
import com.io.StreamsFactory;
import com.sydarex.BaseActivity;
import com.sydarex.R;
import com.sydarex.cloud.CloudModule;
import com.sydarex.cloud.CloudStructs;
import com.sydarex.service.CameraPicturesService;
import com.sydarex.service.SettingService;
import com.sydarex.util.MyGestureListener;

public class YUVView extends VideoStreamsView{

	private static final String TAG = "YUVView";
	private FrameLayout mainLayout = null;//容器
	private FrameLayout contentLayout = null;
	private View progressBar = null;//加载对话框
	private View controlLayout = null;//云台控制层
	/**
	 * Size of the last frame received; a change triggers a resize message to the UI handler.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	/**
	 * Set true by each rendered-FPS report and false on a data timeout.
	 */
	private boolean videoShowing = false;
	public YUVViewStream yuvViewStream = null;
	
	/**
	 * Built on the looper given to setControlLoop and null until then, so the start, stop, record
	 * and control methods need that call first.
	 */
	private Handler controlHandler = null;//用于控制指令的异步执行
	
	/**
	 * True from a start request until the posted start finishes; stopView clears it so that a
	 * start still running is undone.
	 */
	private Boolean isStarting = false;
	// Guards isStarting, which is replaced; Boolean values are shared by every view.
	private final Object startLock = new Object();
	/**
	 * Speed sent with every pan, tilt and zoom command; the stop command uses 0.
	 */
	private int controlSpeed = 2;//云台移动速度
	/**
	 * Upper bound on calls per camera command; retries end at the first result of 0.
	 */
	private int controlTrytimes = 3;//重试次数
	
	/**
	 * Refreshed from the activity's permission check on each controlCamera call; the gesture
	 * handlers read this cached value before acting.
	 */
	private boolean hasPTZAccess = true;
	/**
	 * True while no frame has arrived since the last start, jump or timeout; it gates the control
	 * layer, the snapshot on stop and the first-frame notice.
	 */
	private boolean isLoading = true;//是否正在加载画面
	/**
	 * Gesture that last sent a camera command; a command is sent only when this changes, and
	 * touchFinished sends stop and resets it to Unknow.
	 */
	private MyGestureListener.GestureType lastControlType = MyGestureListener.GestureType.Unknow;
	
	public int getFrameWidth(){
		return this.frameWidth;
	}
	public int getFrameHeight(){
		return this.frameHeight;
	}
	
	/**
	 * Flipped only when the stream accepts a pause or resume; while true, timeouts raise no
	 * spinner and no timeout notice.
	 */
	private boolean recordPause = false;
	/**
	 * Forwards the stream's record end and jump end notices to the event callback, tagged with
	 * this view's channel.
	 */
	private YUVViewStream.RecordPlayCallback recordPlayCallback = new YUVViewStream.RecordPlayCallback() {
		
		@Override
		public void recordPlayEnd() {
			if (videoViewEventCallback != null) {
				videoViewEventCallback.recordPlayEnd(yuvViewStream.channel);
			}
		}

		@Override
		public void recordJumpEnd() {
			if (videoViewEventCallback != null) {
				videoViewEventCallback.recordJumpEnd(yuvViewStream.channel);
			}
		}
		
	};
	
	public boolean getRecordPause(){
		return this.recordPause;
	}
	
	public boolean isVideoShowing(){
		return this.videoShowing;
	}
	//关于暂停和回放可在此类定义对外接口
	public interface VideoViewEventCallback {
        // 非触屏UI与触屏UI切换通知
        public void touchBegin(CloudStructs.TAR_CHANNEL channel);
        public void touchFinished(CloudStructs.TAR_CHANNEL channel);
        public void videoDataReceived(CloudStructs.TAR_CHANNEL channel);
        public void videoDataTimeout(CloudStructs.TAR_CHANNEL channel);
        public void recordPauseFinished(CloudStructs.TAR_CHANNEL channel,boolean pause,boolean success);
        public void recordPlayEnd(CloudStructs.TAR_CHANNEL channel);
        public void recordJumpEnd(CloudStructs.TAR_CHANNEL channel);
        public void talkbackOpenFinished(CloudStructs.TAR_CHANNEL channel,CloudStructs.TALKBACK_RESAULT resault);
    }
	
    private VideoViewEventCallback videoViewEventCallback = null;
    
    /**
     * Runs on the looper of the thread that constructs the view and turns message codes from
     * stream and control threads into view changes. 0 shows or hides the spinner according to the
     * current isLoading, 1 resizes to the last frame size, 2 reports a timeout, and 3 hides the
     * spinner without reporting video.
     */
    private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 0:{
				//progress bar
				 if (isLoading) {
					 setControlEnable(false);
					 progressBar.setVisibility(View.VISIBLE);
				 }else{
					 progressBar.setVisibility(View.GONE);
					 // Video is reported as received only here, after the first frame has cleared
					 // isLoading.
					 if (videoViewEventCallback != null) {
						videoViewEventCallback.videoDataReceived(yuvViewStream.channel);
					 }
				 }
			}
				break;
			case 1:{
				//set frame size
				Log.d(TAG, "Play id: "+yuvViewStream.playID+" Video size: "+frameWidth+"*"+frameHeight);
				setSize(frameWidth,frameHeight);
			}
				break;				
			case 2:
				//timeout
				if (videoViewEventCallback != null) {
					videoViewEventCallback.videoDataTimeout(yuvViewStream.channel);
				}
				
				break;				
			case 3:
				//show video failed.
				progressBar.setVisibility(View.GONE);//关闭转圈圈
				break;
			default:
				break;
			}
			return true;
		}
	}); 
	
    
	/**
	 * Only the YUV frame overload and the timeout react; the raw source and buffer overloads
	 * return at once.
	 */
	private StreamsFactory.StreamsCallback streamsCallback = new StreamsFactory.StreamsCallback() {
		
		@Override
		public void onSourceStreamReceived(byte[] byteSource, int len,
				double db) {
			return;
		}
		
		@Override
		public void onStreamReceived(byte[] buffer, int width, int height) {
			return;
		}
		
		@Override
		public void onStreamReceived(YUV420Frame frame) {
			
			// Example: when a stream switches from 640*360 to 1280*720, both fields are updated
			// here and the resize then runs on the UI handler.
			if(frame.width!=frameWidth||frame.height!=frameHeight)
			{
				frameWidth = frame.width;
				frameHeight = frame.height;
				//不能在非Ui线程中改变View大小
				handler.sendMessage(handler.obtainMessage(1));
			}
			//放入缓存池
			queueFrame(frame);
			
			// A frame that arrives while a start is still pending keeps the spinner, because
			// startVideo has not yet decided whether playback stays.
			if (isLoading&&!isStarting) {
				isLoading = false;
				handler.sendMessage(handler.obtainMessage(0));//关闭转圈圈
			}
		}
		
		//超时无数据 此接口内调用
		@Override
		public void receivedTimeout() {
			// Puts the view back into the loading state. While paused, no data is expected, so no
			// spinner or timeout notice is sent.
			videoShowing = false;
			isLoading = true;
			if (!recordPause) {
				handler.sendMessage(handler.obtainMessage(0));
				handler.sendMessage(handler.obtainMessage(2));//超时通知
			}
		}
	};

	/**
	 * Only the session-closed event is acted on.
	 */
	private CloudModule.CallbackFunctions callbackFunctions = new CloudModule.CallbackFunctions() {
		
		@Override
		public void logReceived(int logLevel, String data) {
			
		}
		
		@Override
		public void cloudSessionClosed(int playID) {
			// The video callback may take over the close by returning true; otherwise the stream
			// handles it. With no video callback set, nothing happens.
			if (videoCallback != null) {
                if(!videoCallback.videoSessionClosed(yuvViewStream.channel))
                {
                    yuvViewStream.cloudSessionClosed(playID);
                }
            }
		}
		
		@Override
		public void cloudLinkStateChanged(int linkRole, boolean bOnline) {
			
		}
	};
	
	
	private BaseRender.FPSChangedCallback fpsChangedCallback = new BaseRender.FPSChangedCallback() {
        @Override
        public void FPSChanged(double renderedFPS) {
            // A rendered-FPS report is taken as proof that video is on screen.
            videoShowing = true;
			
            if (videoCallback != null) {
            	Log.d(TAG,"Rendered FPS: " + renderedFPS +" playId: "+yuvViewStream.playID+" "+yuvViewStream.channel.getUnDID()+" "+yuvViewStream.channel.getUnChannelID());
                videoCallback.FPSChanged(yuvViewStream.channel,renderedFPS);
            }
        }
    };

    private RGBView.VideoCallback videoCallback = null;
	
	/**
	 * Creates its own stream and wires the cloud, frame, FPS and audio callbacks into it; decoded
	 * audio handed back by the base view is played through the stream.
	 */
	public YUVView(Context context){
    	super(context);
    	this.setFocusable(true);
    	
    	this.yuvViewStream = new YUVViewStream();
    	
    	yuvViewStream.setCallbackFunctions(callbackFunctions);
    	yuvViewStream.setStreamsCallback(streamsCallback);
    	yuvViewStream.setAudioDecoderEnable(true);
    	
    	this.setFPSCallback(fpsChangedCallback);
    	setAudioPlayDataCallback(new VideoStreamsView.AudioPlayDataCallback() {
			
			@Override
			public void audioData(byte[] buffer, long timestamp) {
				yuvViewStream.playAudioData(buffer,timestamp);
			}
		});
    }
    
    /**
     * Wraps an existing stream and sets this view's callbacks on it.
     */
    public YUVView(Context context,YUVViewStream yuvViewStream){
    	super(context);
    	this.setFocusable(true);
    	
    	this.yuvViewStream = yuvViewStream;
    	
    	yuvViewStream.setCallbackFunctions(callbackFunctions);
    	yuvViewStream.setStreamsCallback(streamsCallback);
    	//设置解码器支持
    	yuvViewStream.setAudioDecoderEnable(true);
    	
    	this.setFPSCallback(fpsChangedCallback);
    	setAudioPlayDataCallback(new VideoStreamsView.AudioPlayDataCallback() {
			
			@Override
			public void audioData(byte[] buffer, long timestamp) {
				// Reads the field rather than the constructor parameter, so a later reassignment
				// of the public yuvViewStream is followed.
				YUVView.this.yuvViewStream.playAudioData(buffer,timestamp);
			}
		});
    }
    
    /**
     * 设置转圈加载进度条可用性
     * @param isEnable
     */
    public void setProgressBackgroundEnable(boolean isEnable) {
    	// Needs setMainLayout first, because progressBar is null until then.
    	progressBar.findViewById(R.id.progressBackgroundView).setEnabled(isEnable);
    }
    
    /**
     * 设置操作命令执行循环
     * @param controlLooper
     */
    public void setControlLoop(Looper controlLooper) {
		synchronized (this) {
			// Runnables posted afterwards run in order on this looper, so a stop posted after a
			// start runs after it.
			this.controlHandler = new Handler(controlLooper);
		}
	}
        
    /**
     * 设置码流类型
     * @param streamType
     */
    public void setStreamIndex(CloudStructs.STREAM_INDEX streamType,CloudStructs.STREAM_TYPE mediaType)
    {
    	// Passes recordPlayCallback so that record end and jump end reach the event callback.
    	yuvViewStream.setStreamIndex(streamType,mediaType,recordPlayCallback);
    }
    
    /**
     * 设置解码器支持
     * @param audioEnable
     */
    public void setAudioDecoderEnable(boolean audioEnable) {
		yuvViewStream.setAudioDecoderEnable(audioEnable);
	}
    
    public void setViewClickListening(VideoViewEventCallback callback) {
        this.videoViewEventCallback = callback;
    }
    
    public void setVideoCallback(RGBView.VideoCallback videoCallback)
    {
        this.videoCallback = videoCallback;
    }
    
    /**
     * 参数mainLayout 为容器，会在容器上创建新图层以达到缓冲或其它ui效果
     * @param mainLayout
     */
	public void setMainLayout(FrameLayout mainLayout){
    	this.mainLayout = mainLayout;
		Context context = getContext();
		LayoutInflater mInflater = LayoutInflater.from(context);
		View parentView = mInflater.inflate(R.layout.video_control_layout, null);
		
		contentLayout = (FrameLayout) parentView.findViewById(R.id.contentLayout);
		
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						if (videoViewEventCallback != null) {
							videoViewEventCallback.touchBegin(yuvViewStream.channel);
						}
					}
						break;
					case MotionEvent.ACTION_UP: {
						if (videoViewEventCallback != null) {
							videoViewEventCallback.touchFinished(yuvViewStream.channel);
						} 
					}
						break;
	
					default:
						break;
				}
				// Returning true for every action keeps the gesture's later events, including
				// ACTION_UP, coming to this listener.
				return true;
			}
		};
		
		contentLayout.setOnTouchListener(onTouchListener);
		
		progressBar = parentView.findViewById(R.id.progressBar);
		progressBar.setOnTouchListener(onTouchListener);
		
		mainLayout.addView(parentView);
		
		controlLayout = parentView.findViewById(R.id.control_layout);
		
		MyGestureListener.GestureTypeCallback controlCallback = new MyGestureListener.GestureTypeCallback() {
			
			@Override
			public void zoomType(MyGestureListener.GestureType gestureType, Point suggestViewPoint,
					float scale) {
				// Only zoom in and zoom out send commands; the scale is ignored.
				switch (gestureType) {
				case Zoom_In:{
					controlCameraZoomIn(suggestViewPoint);
					}
					break;
				case Zoom_Out:{
					controlCameraZoomOut(suggestViewPoint);
				}
				break;
	
				default:
					break;
				}
			}

			// Flings send no command.
			@Override
			public void flingType(MyGestureListener.GestureType gestureType, Point suggestViewPoint,
					float speed) {
				
			}
			
			@Override
			public void scrollType(MyGestureListener.GestureType gestureType,
					Point suggestViewPoint, float distance) {
				// Scroll distance is ignored: the direction alone picks the command, and
				// suggestViewPoint places the indicator.
				switch (gestureType) {
				case Scroll_Up:
					controlCameraUp(suggestViewPoint);
					break;
				case Scroll_Down:
					controlCameraDown(suggestViewPoint);
					break;
				case Scroll_Left:
					controlCameraLeft(suggestViewPoint);
					break;
				case Scroll_Right:
					controlCameraRight(suggestViewPoint);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void touchFinished() {
				Log.d(TAG,"touchFinished "+String.valueOf(lastControlType));
				// Stop is sent only if some gesture started a command, so a plain tap sends no
				// stop.
				if (lastControlType != MyGestureListener.GestureType.Unknow) {
					hideAllControlViews();
					controlCameraStop();	
				}
			
				lastControlType = MyGestureListener.GestureType.Unknow;
				
				if (videoViewEventCallback != null) {
					videoViewEventCallback.touchFinished(yuvViewStream.channel);
				}
			}
			
			@Override
			public void touchBegin() {
				Log.d(TAG,"touchBegin ");
				if (videoViewEventCallback != null) {
					videoViewEventCallback.touchBegin(yuvViewStream.channel);
				}
			}
		};
		
		MyGestureListener controlGestureListener = new MyGestureListener(getContext(), controlCallback);
		controlLayout.setOnTouchListener(controlGestureListener);
		
		loadingView = controlLayout.findViewById(R.id.loadingView);
		zoomView = controlLayout.findViewById(R.id.zoomView);
		zoomIcon = (ImageView) controlLayout.findViewById(R.id.zoomIcon);
		controlRightView = controlLayout.findViewById(R.id.controlRightView);
		controlLeftView = controlLayout.findViewById(R.id.controlLeftView);
		controlDownView = controlLayout.findViewById(R.id.controlDownView);
		controlUpView = controlLayout.findViewById(R.id.controlUpView);
		
		animationsZoomout = AnimationUtils.loadAnimation(context, R.anim.video_control_zoomout);
		animationsZoomin = AnimationUtils.loadAnimation(context, R.anim.video_control_zoomin);
    }
    
    private View loadingView;
    private View zoomView;
    private ImageView zoomIcon;
    private View controlRightView,controlLeftView,controlDownView,controlUpView;
    
    /**
     * Posts to the loading view so it can be called from the control looper; the visibility change
     * happens on the UI thread.
     */
    private void showControlLoadingView(final boolean show) {
		loadingView.post(new Runnable() {
			
			@Override
			public void run() {
				if (show) {
					loadingView.setVisibility(View.VISIBLE);
				} else {
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
    
    /**
     * 设置云台控制层是否显示
     * @param enable
     */
    public void setControlEnable(boolean enable) {
    	// controlEnable acts as a master switch, and when it is false this call changes nothing.
    	// Example: enable true while isLoading is still true hides the layer.
    	if (controlEnable) {
    		if (enable&&!isLoading) {
				controlLayout.setVisibility(View.VISIBLE);
			}else{
				controlLayout.setVisibility(View.GONE);
				hideAllControlViews();
			}	
		}
	}
    
      
    /**
     * With a start still pending, shows the spinner again and restarts rendering through the base
     * view's start(). Otherwise it marks a new start and runs startVideo directly on the calling
     * thread rather than on the control looper.
     */
    public void recoverStartView() {
		if (isStarting) {
			isLoading = true;
			handler.sendMessage(handler.obtainMessage(0));//同步队列里图显示转圈
			start();
		}else {
			setKeepScreenOn(true);
			isStarting = true;
			startVideo();
		}
	}
    
    /**
     * Uses the same cancellation rule as startView: if stopView cleared isStarting while the
     * stream restarted, the stream is stopped and no finish is reported. Unlike startVideo, it
     * does not call the base start(); a nonzero result hides the spinner through message 3.
     */
    public void restartView() {
		synchronized (startLock) {
			isStarting = true;
		}
		isLoading = true;
		handler.sendMessage(handler.obtainMessage(0));//同步队列里图显示转圈
		synchronized (this) {
			controlHandler.post(new Runnable() {
				
				@Override
				public void run() {
					int result = yuvViewStream.restartVideo();
					boolean needStop = false;
					synchronized (startLock) {
						if (!isStarting) {
							needStop = true;
						}
						
						if (isStarting&&(videoCallback != null)) {
			                videoCallback.startVideoFinished(yuvViewStream.channel,result);
			            }
						
						isStarting = false;
					}

					if (needStop) {
						yuvViewStream.stopVideo();
					}
					
					if (result != 0) {
						handler.sendMessage(handler.obtainMessage(3));
					}
				}
			});
		}
   }
    
	/**
	 * Ignored while a play ID is set, so a second call on a playing view does nothing. The channel
	 * is stored before the start is posted, so the posted startVideo and every callback see it.
	 */
	public void startView(CloudStructs.TAR_CHANNEL channel){
		setKeepScreenOn(true);
		if(yuvViewStream.playID == 0){
			
			synchronized (startLock) {
				isStarting = true;
			}
			
			isLoading = true;
			handler.sendMessage(handler.obtainMessage(0));
			yuvViewStream.channel = channel;
			synchronized (this) {
				controlHandler.post(new Runnable() {
					
					@Override
					public void run() {
						startVideo();
					}
				});
			}
		}
	}
	
	/**
	 * Runs on the control looper after startView, and decides the outcome under startLock. If
	 * still starting with a nonzero play ID, rendering starts. If still starting, the result is
	 * reported whatever it is. If stopView cleared the flag, the new session is stopped. Example:
	 * stopView during the stream's start leaves isStarting false, so the stream is stopped and no
	 * startVideoFinished is sent.
	 */
	private void startVideo() {
		
		int result = yuvViewStream.startVideo();
		boolean needStart = false;
		boolean needStop = false;
		synchronized (startLock) {
			if (!isStarting) {
				needStop = true;
			}
			
			if (isStarting) {
				if (yuvViewStream.playID != 0) {
					needStart = true;
				}
				
				if (videoCallback != null) {
	                videoCallback.startVideoFinished(yuvViewStream.channel,result);
	            }
			}
			
			isStarting = false;
		}

		// start() and stopVideo() run after the lock is released, so startLock is not held across
		// them.
		if (needStart) {
			start();
		}

		if (needStop) {
			yuvViewStream.stopVideo();
		}
		
		// A nonzero result hides the spinner; a zero result leaves it until the first frame
		// arrives.
		if (result != 0) {
			handler.sendMessage(handler.obtainMessage(3));
		}
	}
	
	/**
	 * Runs on the control looper. If video was showing, it saves the current frame as the cache
	 * directory plus the device channel id and .jpg, then registers it with the picture service; a
	 * failed snapshot registers an empty path.
	 */
	private void stopVideo() {
		if (!isLoading) {
			String picfilePath = CameraPicturesService.getInstance().getCacheDir() + "/" + this.yuvViewStream.getDevChnId() + ".jpg";
			
			if(snapshotToJpeg(picfilePath))
			{
				CameraPicturesService.getInstance().setSnapshot(this.yuvViewStream.getDevChnId(),picfilePath);
			}
			else
			{
				CameraPicturesService.getInstance().setSnapshot(this.yuvViewStream.getDevChnId(),"");
			}
		}
		
		yuvViewStream.stopVideo();
		
		// The spinner is hidden after stopping, whatever the previous state was; message 3 hides
		// it without reporting received video.
		isLoading = false;
		handler.sendMessage(handler.obtainMessage(3));
	}

	
	/**
	 * 关闭view
	 */
	public void stopView(){
		// Clearing isStarting first lets a start still queued or running on the control looper see
		// the cancellation; the stream stop is then posted behind it on the same looper.
		setKeepScreenOn(false);
		synchronized (startLock) {
			isStarting = false;
		}
		// Stops the base view's rendering at once on the calling thread, before the stream stops.
		stop();
		
		synchronized (this) {
			controlHandler.post(new Runnable() {
				
				@Override
				public void run() {	
					stopVideo();
				}
			});
		}
		
	}
	
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
       	Log.d(TAG, "onDetachedFromWindow");   
    }
	  
    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
       super.onWindowSystemUiVisibilityChanged(visible); 
       
       Log.d(TAG, "onWindowSystemUiVisibilityChanged " + visible);    
    }
	
	//云台控制
	private Animation animationsZoomin,animationsZoomout;
	/**
	 * Rechecks PTZ permission through the activity, which must be a BaseActivity, then posts the
	 * command to the control looper. The loading indicator is shown for motion commands and hidden
	 * when the posted attempts end.
	 */
	private void controlCamera(final CloudStructs.CAMERA_CONTROL_ACT act,final int speed){
		hasPTZAccess = ((BaseActivity)getContext()).userActionAccessTest(SettingService.USER_ACTION_TYPE.PTZ_ACTION);
		if (hasPTZAccess) {
			if(CloudStructs.CAMERA_CONTROL_ACT.CCA_STOP != act){
				showControlLoadingView(true);
			}

			synchronized (this) {
				controlHandler.post(new Runnable() {
					
					@Override
					public void run() {
						int result = -1;
						//retry
						for (int i = 0; result != 0&&i < controlTrytimes; i++) {
							result = CloudModule.getInstance().CLOUD_ControlCamera(yuvViewStream.playID,act.ordinal(), speed);
							Log.d(TAG, "CLOUD_ControlCamera: "+String.valueOf(result)+" active: "+String.valueOf(act)
							+" "+CloudModule.getInstance().CLOUD_ErrorDescription(result)+" playID: "+yuvViewStream.playID);
						}
						showControlLoadingView(false);
					}
				});
			}
		}
		
	}
	
	/**
	 * Uses the permission cached by the last command rather than asking again.
	 */
	private void controlCameraStop(){
		if (hasPTZAccess) {
			controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_STOP,0);	
		}
	}
	
	/**
	 * The indicator follows the finger on every scroll event, centred horizontally on it and
	 * hanging below it. A command is sent only when the direction differs from the last one.
	 * Example: a 100 px wide arrow at touch x 300 gets translationX 250.
	 */
	private void controlCameraUp(Point clickPoint){
		if(hasPTZAccess)
		{
			int width = controlUpView.getWidth();
			controlUpView.setTranslationX(clickPoint.x-width/2);
			controlUpView.setTranslationY(clickPoint.y);
			if (lastControlType != MyGestureListener.GestureType.Scroll_Up) {		
				hideAllControlViews();
				controlUpView.setVisibility(View.VISIBLE);
				lastControlType = MyGestureListener.GestureType.Scroll_Up;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_UP,controlSpeed);
			}
		}
	}
	
	/**
	 * Centred horizontally on the touch point and ending just above it.
	 */
	private void controlCameraDown(Point clickPoint){
		if(hasPTZAccess)
		{
			int width = controlDownView.getWidth();
			int height = controlDownView.getHeight();
			controlDownView.setTranslationX(clickPoint.x-width/2);
			controlDownView.setTranslationY(clickPoint.y-height);
			if (lastControlType != MyGestureListener.GestureType.Scroll_Down) {
				hideAllControlViews();
				controlDownView.setVisibility(View.VISIBLE);
				lastControlType = MyGestureListener.GestureType.Scroll_Down;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_DOWN,controlSpeed);
			}
		}
	}
	
	/**
	 * Starts at the touch point and is centred on it vertically.
	 */
	private void controlCameraLeft(Point clickPoint){
		if(hasPTZAccess)
		{
			int height = controlLeftView.getHeight();
			controlLeftView.setTranslationX(clickPoint.x);
			controlLeftView.setTranslationY(clickPoint.y-height/2);
			
			if (lastControlType != MyGestureListener.GestureType.Scroll_Left) {
				hideAllControlViews();
				controlLeftView.setVisibility(View.VISIBLE);
				lastControlType = MyGestureListener.GestureType.Scroll_Left;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_LEFT,controlSpeed);
			}
		}
	}
	
	/**
	 * Ends at the touch point and is centred on it vertically.
	 */
	private void controlCameraRight(Point clickPoint){
		if(hasPTZAccess)
		{
			int width = controlRightView.getWidth();
			int height = controlRightView.getHeight();
			controlRightView.setTranslationX(clickPoint.x-width);
			controlRightView.setTranslationY(clickPoint.y-height/2);

			if (lastControlType != MyGestureListener.GestureType.Scroll_Right) {
				hideAllControlViews();
				controlRightView.setVisibility(View.VISIBLE);
				lastControlType = MyGestureListener.GestureType.Scroll_Right;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_RIGHT,controlSpeed);
			}
		}
	}
	
	/**
	 * The zoom indicator is centred on the gesture point; the icon animation restarts only when
	 * the gesture switches to zoom out.
	 */
	private void controlCameraZoomOut(Point clickPoint) {
		if(hasPTZAccess)
		{
			int width = zoomView.getWidth();
			int height = zoomView.getHeight();
			zoomView.setTranslationX(clickPoint.x-width/2);
			zoomView.setTranslationY(clickPoint.y-height/2);
			if (lastControlType != MyGestureListener.GestureType.Zoom_Out) {
				hideAllControlViews();
				zoomIcon.clearAnimation();
				zoomIcon.setAnimation(animationsZoomout);
				zoomView.setVisibility(View.VISIBLE);
				animationsZoomout.start();
				lastControlType = MyGestureListener.GestureType.Zoom_Out;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_ZOOM_OUT,controlSpeed);
			}
		}
	}
	
	/**
	 * Works like zoom out, with the zoom-in animation and command.
	 */
	private void controlCameraZoomIn(Point clickPoint) {
		if(hasPTZAccess)
		{
			int width = zoomView.getWidth();
			int height = zoomView.getHeight();
			zoomView.setTranslationX(clickPoint.x-width/2);
			zoomView.setTranslationY(clickPoint.y-height/2);
			if (lastControlType != MyGestureListener.GestureType.Zoom_In) {
				hideAllControlViews();
				zoomIcon.clearAnimation();
				zoomIcon.setAnimation(animationsZoomin);
				zoomView.setVisibility(View.VISIBLE);
				animationsZoomin.start();
				lastControlType = MyGestureListener.GestureType.Zoom_In;
				controlCamera(CloudStructs.CAMERA_CONTROL_ACT.CCA_ZOOM_IN,controlSpeed);
			}
		}
	}
	
	/**
	 * INVISIBLE keeps each view in layout, so the getWidth and getHeight values used for placement
	 * stay measured.
	 */
	private void hideAllControlViews() {
		zoomView.setVisibility(View.INVISIBLE);
		controlRightView.setVisibility(View.INVISIBLE);
		controlLeftView.setVisibility(View.INVISIBLE);
		controlDownView.setVisibility(View.INVISIBLE);
		controlUpView.setVisibility(View.INVISIBLE);
	}
	
	public void setRecordCondition(CloudStructs.RECORD_PLAY_INFO record_play_info)
    {
    	yuvViewStream.setRecordCondition(record_play_info);
    }
	
    /**
     * Runs the jump on the control looper. The spinner is shown, the stream jumps, frames queued
     * from before the jump are dropped, and the view goes back to loading so that the first new
     * frame hides the spinner. If playback was paused, recordPause() is queued, which asks the
     * stream to resume.
     */
    public void recordPlayJump(final CloudStructs.RECORD_JUMP_INFO recordJumpInfo){
    	synchronized (this) {
			Log.d(TAG, "recordPlayJump file start:"+recordJumpInfo.getFileStartTime()+" file end:"+recordJumpInfo.getFileEndTime()
					+" jump time:"+recordJumpInfo.getPlayTime());
    		controlHandler.post(new Runnable() {
				
				@Override
				public void run() {
					isLoading = true;
					handler.sendMessage(handler.obtainMessage(0));
					yuvViewStream.recordPlayJump(recordJumpInfo);
					// Dropping the pool keeps frames from the old position from rendering after
					// the jump.
					cleanFramePool();
					// Set again because a frame that arrived during the jump may have cleared
					// isLoading.
					isLoading = true;
					handler.sendMessage(handler.obtainMessage(0));
					if (recordPause) {
						recordPause();
					}
				}
			});
		}
    }
	
	/**
	 * Toggles pause on the control looper. The flag flips only when the stream returns 0, and the
	 * callback gets the resulting state with a success flag. Example: when paused, the stream is
	 * asked to resume; if that fails, the callback receives pause true and success false.
	 */
	public void recordPause() {
		synchronized (this) {
			controlHandler.post(new Runnable() {
				
				@Override
				public void run() {
					int result = yuvViewStream.recordPause(!recordPause);
					if (result == 0) {
						recordPause = !recordPause;
					}
					
					if (videoViewEventCallback != null) {
						videoViewEventCallback.recordPauseFinished(yuvViewStream.channel,recordPause,result==0);
					}
				}
			});
		}
	}
	
	/**
	 * Opens talkback on the control looper and maps the stream's code to a result: 0 is success,
	 * 0xA010 and 0xA011 map to the online and not-ready results, and any other code is an unknown
	 * error.
	 */
	public void talkbackOpen(final CloudStructs.TALKBACK_INFO talkback_info,final String userKey) {
		controlHandler.post(new Runnable() {
			
			@Override
			public void run() {			
				int result = yuvViewStream.talkbackOpen(talkback_info,userKey);
				CloudStructs.TALKBACK_RESAULT resault = CloudStructs.TALKBACK_RESAULT.RESAULT_UNKNOWERROR;
				switch (result) {
				case 0:
					resault = CloudStructs.TALKBACK_RESAULT.RESAULT_SUCCEED;
					break;
				case 0xA010:
					resault = CloudStructs.TALKBACK_RESAULT.TALKBACK_ONLINE;
					break;
				case 0xA011:
					resault = CloudStructs.TALKBACK_RESAULT.TALKBACK_NOT_READY;
					break;
				default:
					break;
				}
				if (videoViewEventCallback != null) {
					videoViewEventCallback.talkbackOpenFinished(yuvViewStream.channel, resault);
				}
			}
		});
	}

	/**
	 * Closes talkback on the control looper, after any open already queued there.
	 */
	public void talkbackClose() {
		controlHandler.post(new Runnable() {
			
			@Override
			public void run() {
				yuvViewStream.talkbackClose();
			}
		});
	}
	
}
