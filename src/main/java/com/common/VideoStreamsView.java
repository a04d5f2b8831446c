/*
 * Shows YUV420 frames on a GL surface, paced by their timestamps, and passes any audio bytes they
 * carry to a callback. queueFrame copies each frame into a bounded pool and wakes a play loop that
 * runs on the shared thread pool. The loop takes frames, waits so wall-clock gaps follow timestamp
 * gaps, hands each one to the renderer and requests a render. start and stop switch playFlag and
 * threadRunning under lock. Once per second the loop reports fps and compares audio chunks played
 * with the frames the timestamps allow, dropping audio from later frames when too much was played.
 */
package com.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class VideoStreamsView extends GLSurfaceView {
	public static interface PlayTimestampCallback {
		public void timestampChanged(long timestamp);
	};

	public static interface AudioPlayDataCallback {
		public void audioData(byte[] data, long ntimestamp);
	};

	private final static String TAG = "VideoStreamsView";

	private Thread playThread;
	private long lastFPSLogTime = -1;
	private long numFramesSinceLastLog = 0;
	private double fps = 0;
	/**
	 * Called on the play thread each time a new fps value is measured.
	 */
	BaseRender.FPSChangedCallback callback = null;
	/**
	 * Holds at most five frames, so when the loop falls behind the oldest waiting frames are
	 * dropped.
	 */
	private FramePool<YUV420Frame> i420FramePool = new FramePool<YUV420Frame>();
	private volatile boolean playFlag = false;
	private Object lock = new Object();
	protected boolean controlEnable = true; 
	/**
	 * When true, the pacing wait is skipped and frames are shown as soon as they are taken.
	 */
	private boolean realTimePriority = false;
	/**
	 * Audio chunks handed to the callback since the last fps measurement, compared there with the
	 * number of frames the timestamps allow.
	 */
	private long playAudioFrameSum = 0;
	/**
	 * The object queueFrame copies into; it is reused while the pool is empty, because the loop
	 * has by then copied it into its own frame.
	 */
	YUV420Frame receivedFrame = new YUV420Frame();
    private PlayTimestampCallback playTimestampCallback = null;
    private AudioPlayDataCallback audioPlayDataCallback = null;	
	private BaseRender yuvRender;
	/**
	 * Guarded by lock: set before the loop is submitted and cleared when it ends, so start submits
	 * at most one loop at a time.
	 */
	private volatile boolean threadRunning = false;

	public VideoStreamsView(Context c) {
		super(c);
		yuvRender = new YUV420Render();
		setPreserveEGLContextOnPause(true);
		// The context version must be set before setRenderer, and the render mode after it, as
		// GLSurfaceView requires.
		setEGLContextClientVersion(2);
		setRenderer(yuvRender);
		// Draws only when requestRender is called, which updateFrames does once per frame.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	public void setAudioPlayDataCallback(AudioPlayDataCallback callback){
		audioPlayDataCallback = callback;
	}
	
	public void setPlayTimestampCallback(PlayTimestampCallback callback){
		playTimestampCallback = callback;
	}

	public void setFPSCallback(BaseRender.FPSChangedCallback callback) {
		this.callback = callback;
	}

	public void start() {
		if (playThread == null) {
			// Built once and reused: the pool runs this Thread object's run method as a plain
			// task, so each start submits the same runnable and the Thread itself is never
			// started.
			playThread = new Thread(new Runnable() {
				public void run() {
					long lastFrameTime = 0;
					long lastFrameTimestamp = 0;
					long ntime = 0;
					long ntimestamp = 0;
					
					long tooFastSum = 0;
					boolean bNeedClearAudio = false;
					// The frame being paced is copied here, so queueFrame may reuse its own
					// object while the loop waits without the pool's lock.
					YUV420Frame playFrame = new YUV420Frame();

					// Smallest positive timestamp gap seen so far; it stays -1 until two frames
					// with rising timestamps have been shown.
					long frameStep = -1;
					// FPS log frequency
					long fpsSecondCount = 1;
					long oneSecondMS = 1000;
					long fpsSecondMS = fpsSecondCount * oneSecondMS;
					while (!Thread.currentThread().isInterrupted()
							&& playFlag) {
						// The pool object is also the monitor for the pacing wait, so stop and
						// queueFrame can change the pool while the loop waits.
						synchronized (i420FramePool) {
							YUV420Frame frame = i420FramePool.takeFrame();
							if (frame != null) {
								frame = playFrame.copyFrom(frame);
								long curt = System.currentTimeMillis();
								long curtimestamp = frame.getTimestamp();
								// A timestamp lower than the previous one starts the pacing and
								// audio counters over, and the audio of this frame is dropped.
								if (curtimestamp < lastFrameTimestamp) {
									lastFrameTimestamp = 0;
									frame.setAudioData(null);
									playAudioFrameSum = 0;
									numFramesSinceLastLog = 0;
								}
								ntime = curt - lastFrameTime;
								ntimestamp = curtimestamp - lastFrameTimestamp;
								// The first frame, and any frame whose timestamp does not advance,
								// is shown without pacing.
								if (lastFrameTime != 0 && ntimestamp > 0) {
									if (frameStep < 0) {
										frameStep = ntimestamp;
									} else {
										frameStep = Math.min(frameStep, ntimestamp);
									}

									// With frameStep 40, a frame whose timestamp is 40 ms after
									// the last one but taken only 15 ms later waits 25 ms; a gap
									// of 120 ms or more (3 × 40) is shown at once.
									if (ntime >= 0 && ntimestamp < 3 * frameStep) {
										// Waits so wall-clock spacing matches timestamp spacing;
										// the wait lets go of the pool, so queueFrame is not held
										// up meanwhile. Real-time priority skips the wait to lower
										// latency.
										if (ntime < ntimestamp
												&& !realTimePriority) {
											try {
												i420FramePool.wait(ntimestamp - ntime);
											} catch (Exception e) {
											}
											// stop clears the pool during the wait; the frame
											// taken before it is not shown after it either
											if (!playFlag) {
												continue;
											}
										}
									}
								}

								// After an fps check found too much audio, the next tooFastSum
								// frames are shown without their audio.
								if (bNeedClearAudio) {
									tooFastSum--;
									frame.setAudioData(null);
									if (tooFastSum == 0) {
										bNeedClearAudio = false;
									}
								}
								updateFrames(frame);
								// log out FPS
								++numFramesSinceLastLog;
								// On the first frame lastFPSLogTime is -1, so the interval is the
								// whole clock value and fps comes out 0. The division is done in
								// long arithmetic, so 29 frames in 1010 ms give 28, not 28.7.
								long fpsStepTime = curt - lastFPSLogTime;
								if (lastFPSLogTime == -1
										|| fpsStepTime > fpsSecondMS) {
									fps = numFramesSinceLastLog
											* oneSecondMS / fpsStepTime;
									Log.d(TAG, "fps:" + fps);

									lastFPSLogTime = curt;
									// The number of frames the timestamps allow in this interval:
									// 1010 ms with frameStep 40 gives 25; if 27 audio chunks were
									// played, tooFastSum grows by 2.
									long needsShowCount = fpsStepTime
											/ frameStep;
									if (needsShowCount > 0
											&& needsShowCount < playAudioFrameSum) {
										bNeedClearAudio = true;
										tooFastSum += playAudioFrameSum
												- needsShowCount;
										Log.d(TAG,
												"clear audio data count:"
														+ tooFastSum);
									}
									playAudioFrameSum = 0;
									numFramesSinceLastLog = 0;
									
									// Both callbacks run on the play thread, inside the pool lock,
									// so they hold up queueFrame while they run.
									if (callback != null) {
										callback.FPSChanged(fps);
									}

									if (playTimestampCallback != null) {
										playTimestampCallback.timestampChanged(frame
												.getTimestamp());
									}
								}
								// Taken after the frame is handed on, so the next wall-clock gap
								// starts from when this frame was shown.
								lastFrameTime = System.currentTimeMillis();
								lastFrameTimestamp = curtimestamp;
							}
							// More frames are waiting, so the loop goes straight back for the next
							// one without sleeping.
							if (i420FramePool.count() > 0) {
								Log.d(TAG, "Frame count: " + i420FramePool.count());
								continue;
							}
						}

						// Sleeps until queueFrame or stop calls notify. Both change the pool or
						// playFlag before they take this lock, so what they did is checked here
						// and a notify made before the wait is not waited for.
						synchronized (lock) {
							try {
								if (playFlag && i420FramePool.count() == 0) {
									lock.wait();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// A start made after the loop saw playFlag cleared found it still running
					// and left it to go on: it runs again.
					synchronized (lock) {
						threadRunning = false;
						if (playFlag && !Thread.currentThread().isInterrupted()) {
							// Java monitors are reentrant, so this start can take lock again; it
							// submits the same runnable as a new pool task.
							start();
						}
					}
				}
			});
		}
		synchronized (lock) {
			playFlag = true;
			if (!threadRunning) {
				threadRunning = true;
				ThreadPoolManager.getInstance().execute(playThread);
			}
		}
	}

	public void stop() {
		// Cleared before anything else so the loop's checks see it. A loop inside the pacing wait
		// is not notified: it wakes at the timeout and then sees playFlag false.
		playFlag = false;
		synchronized (i420FramePool) {
			i420FramePool.clear();
		}
		synchronized (lock) {
			lock.notify();
		}
		// The fps reading is reset at once, while a running loop may still set it once more before
		// it ends.
		fps = 0;
	}

	public void cleanFramePool() {
		synchronized (i420FramePool) {
			i420FramePool.clear();
		}
	}

	public void queueFrame(YUV420Frame frame) {
		// Frames that arrive while stopped, or before the loop is running, are dropped.
		if (playFlag) {
			if (playThread == null || !threadRunning) {
				return;
			}
			synchronized (i420FramePool) {
				// A waiting frame means receivedFrame is still queued, so a new object is made
				// rather than overwriting it.
				if (i420FramePool.count() > 0) {
					receivedFrame = new YUV420Frame();
				}
				receivedFrame.copyFrom(frame);
				i420FramePool.addFrame(receivedFrame);
			}
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	protected void setSize(int width, int height) {
		yuvRender.setSize(width, height);
	}

	public void setFullView(boolean bFull) {
		yuvRender.setFullView(bFull);
	}

	/**
	 * Audio goes out only when a callback is set and the frame carries audio, and only those
	 * chunks count toward playAudioFrameSum.
	 */
	private void updateFrames(YUV420Frame frame) {
		yuvRender.updateFrame(frame);
		requestRender();
		
        byte[] audioData = frame.getAudioData();
		if (audioPlayDataCallback != null && audioData != null) {
			audioPlayDataCallback.audioData(audioData, frame.getTimestamp());
			playAudioFrameSum++;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public double FPS(){
		return fps;
	}

	public void videoControlEnable(boolean enable) {
		controlEnable = enable;
	}
	
	public void setRealTimePriority(boolean b) {
		realTimePriority = b;
	}

	public boolean isRealTimePriority() {
		return realTimePriority;
	}
	
	public boolean snapshotToJpeg(String strPicSnapPath){
		// The result comes from the renderer; the base renderer always gives false.
		return yuvRender.snapshotToJpeg(strPicSnapPath);
	}
}
