/*
 * Connects one cloud play session, either live or recorded, to a video and audio stream pipeline.
 * startVideo registers the frame callbacks, opens the session through start and starts the
 * players. stopVideo removes the callbacks, stops the players and closes the session through stop.
 * Each incoming frame passes through the stream callback, which ignores other sessions, turns
 * recorded timestamps into absolute milliseconds, drops stale frames while a jump is pending and
 * feeds h264Stream. For record playback, setRecordCondition must come before startVideo, because
 * start picks CLOUD_PlayRecord only when isRecordPlayType is set, and no shown code clears that
 * flag.
 */
package com.sydarex.render;

import android.text.format.DateUtils;
import android.util.Log;

import com.common.ThreadPoolManager;
import com.common.YUV420Frame;
import com.io.StreamsFactory;
import com.sydarex.cloud.CloudModule;
import com.sydarex.cloud.CloudStructs;

import java.util.Calendar;

public class YUVViewStream
{
	private static final String TAG = "YUVViewStream";
	/**
	 * Id of the open cloud session, 0 when there is none; start fills it in and stop resets it,
	 * and the stream callback ignores frames that carry any other id.
	 */
	public Integer playID = Integer.valueOf(0);
	public CloudStructs.TAR_CHANNEL channel;
	public StreamsFactory.Streams h264Stream = null;
	public StreamsFactory.Streams audioStreamPlayer = null;
	public StreamsFactory.Streams audioStreamRecorder = null;
	/**
	 * True while a two-way talkback session is open; talkbackClose and stop end it.
	 */
	public boolean isRecording = false;

	/**
	 * True from startVideo until stopVideo; it is checked after a session opens, so a stop that
	 * came meanwhile closes the session, and the reconnect in cloudSessionClosed runs only while
	 * it is set.
	 */
	private boolean starting = false;
	// Guards starting.
	private final Object startLock = new Object();

	/**
	 * When false, audio frames from the stream callback are dropped instead of being put into
	 * h264Stream.
	 */
	private boolean isAudioReceived = true;

	private boolean isRecordPlayType = false;
	/**
	 * Local midnight of the day being played, in ms; recorded frame timestamps are offsets from
	 * it.
	 */
	private long recordPlayCurDay = 0L;
	/**
	 * Absolute end of the requested record range in ms; recordPlayEnd fires once a frame comes
	 * within 500 ms of it.
	 */
	private long recordPlayEndTime = 0L;
	private boolean isRecordJump = false;
	// Guards the jump state.
	private final Object jumpLock = new Object();
	/**
	 * Absolute time of the jump target in ms.
	 */
	private long recordJumpTimestamp = 0L;
	// Where playback was when the jump was asked for.
	private long recordJumpFrom = 0L;
	private CloudStructs.RECORD_PLAY_INFO recordPlayCondition;
	private CloudStructs.RECORD_JUMP_INFO recordJumpInfo;
	private RecordPlayCallback recordPlayCallback = null;
	private CloudStructs.STREAM_INDEX streamIndex = CloudStructs.STREAM_INDEX.SI_SUB;
	private CloudStructs.STREAM_TYPE streamType = CloudStructs.STREAM_TYPE.ST_TS_MUX;
	/**
	 * Twelve hours in ms, the threshold used to tell a midnight wrap from ordinary jitter.
	 */
	private static final long HALF_DAY_MS = 43200000L;
	/**
	 * Absolute time of the last accepted frame; the wrap check compares each new recorded frame
	 * with it.
	 */
	private long lastRecordAbsoluteTimeStamp = 0L;

	public YUVViewStream()
	{
		this.h264Stream = StreamsFactory.getStreamsInstance("H264Streams");
		this.audioStreamPlayer = StreamsFactory.getStreamsInstance("AudioStreamPlayer");
		this.audioStreamRecorder = StreamsFactory.getStreamsInstance("AudioStreamRecorder");
	}

	/**
	 * Called by CloudModule for frames of every session, so the playID check comes first.
	 */
	private CloudModule.StreamCallback callback = new CloudModule.StreamCallback()
	{
		@Override
		public void streamDataReceived(int playId, byte[] data, int len, boolean isVideo, long timeStamp)
		{
			if (playId == YUVViewStream.this.playID.intValue())
			{
				long abTimeStamp = timeStamp;
				if (YUVViewStream.this.isRecordPlayType)
				{
					// Example: with midnight M, a timeStamp of 3600000 gives M+1h. If the last
					// frame was M+23h59m and the next has timeStamp 60000, abs is M+1min, which is
					// below M+11h59m, so the day advances to M+24h and abs becomes M+24h+1min.
					abTimeStamp = YUVViewStream.this.recordPlayCurDay + timeStamp;
					// Relative timestamp wrapped past midnight: advance to the next day. The first
					// frame of the new day may come late in it (a recording that starts after
					// midnight). While a jump is pending, frames still in flight from the old
					// position are not taken for a wrap.
					if ((abTimeStamp < YUVViewStream.this.lastRecordAbsoluteTimeStamp - HALF_DAY_MS) &&
							(timeStamp < HALF_DAY_MS) && !YUVViewStream.this.isRecordJump)
					{
						YUVViewStream.this.recordPlayCurDay += DateUtils.DAY_IN_MILLIS;
						abTimeStamp = YUVViewStream.this.recordPlayCurDay + timeStamp;
					}
				}
				synchronized (YUVViewStream.this.jumpLock)
				{
					if (YUVViewStream.this.isRecordJump)
					{
						// While a jump is pending, frames before the jump target are dropped, and
						// after a jump back also those from where playback was. Frames still in
						// flight from the old position are discarded this way, and the first frame
						// from the target on ends the jump, even if it comes later than the target.
						if ((abTimeStamp < YUVViewStream.this.recordJumpTimestamp) || (YUVViewStream.this.recordJumpFrom > YUVViewStream.this.recordJumpTimestamp
								&& abTimeStamp >= YUVViewStream.this.recordJumpFrom))
						{
							// Example of a jump back with from 10:00 and target 09:00: a frame at
							// 08:59 is dropped as below the target, a late frame at 10:00:05 is
							// dropped as at or after from, and one at 09:30 ends the jump.
							Log.d("YUVViewStream", "record jumping invalid data timestamp:" + abTimeStamp + " jump timestamp:" + YUVViewStream.this.recordJumpTimestamp + " playId: " + playId);
							return;
						}
						YUVViewStream.this.isRecordJump = false;
						if (YUVViewStream.this.recordPlayCallback != null)
						{
							YUVViewStream.this.recordPlayCallback.recordJumpEnd();
						}
					}
				}
				// Updated for every accepted frame, live or recorded.
				YUVViewStream.this.lastRecordAbsoluteTimeStamp = abTimeStamp;
				if (YUVViewStream.this.isRecordPlayType)
				{
					// The half-second margin lets playback end on the last frame before the end
					// time; the shown code fires recordPlayEnd again for every later frame that
					// still meets the condition.
					long margin = abTimeStamp + 500L;
					if ((margin >= YUVViewStream.this.recordPlayEndTime) &&
							(YUVViewStream.this.recordPlayCallback != null))
					{
						YUVViewStream.this.recordPlayCallback.recordPlayEnd();
					}
				}
				if (isVideo)
				{
					// putData returns the number of bytes it stored, so a smaller count means the
					// buffer was full; the loss is only logged.
					int putlen = YUVViewStream.this.h264Stream.putData(data, abTimeStamp);
					if (putlen < len)
					{
						Log.d("YUVViewStream", "video streamDataReceived buffer filled lost data. playId: " + playId);
					}
				}
				else if (YUVViewStream.this.isAudioReceived)
				{
					// Audio goes into h264Stream alongside the video, not into audioStreamPlayer.
					int putlen = YUVViewStream.this.h264Stream.putAudioData(data, data.length, abTimeStamp);
					if (putlen < len)
					{
						Log.d("YUVViewStream", "audio streamDataReceived buffer filled lost data. playId: " + playId);
					}
				}
			}
		}
	};

	/**
	 * Registered with CloudModule in startVideo and removed in stopVideo; it stays null until
	 * setCallbackFunctions is called.
	 */
	private CloudModule.CallbackFunctions callbackFunctions = null;

	/**
	 * Attached to audioStreamRecorder while talkback is open; only onSourceStreamReceived does any
	 * work, sending each captured microphone buffer over the current session.
	 */
	StreamsFactory.StreamsCallback recorderCallback = new StreamsFactory.StreamsCallback()
	{
		public void onStreamReceived(byte[] stream, int width, int height) {}

		public void onStreamReceived(YUV420Frame frame) {}

		public void onSourceStreamReceived(byte[] stream, int length, double db)
		{
			Log.d("YUVViewStream", "onSourceStreamReceived length: " + length + " db: " + db);
			int id;
			synchronized (YUVViewStream.this.playID)
			{
				id = YUVViewStream.this.playID.intValue();
			}
			CloudModule.getInstance().CLOUD_TALKBACK_SEND(id, stream, length);
		}

		public void receivedTimeout() {}
	};

	/**
	 * Switches to record playback and converts the end and play times to absolute ms.
	 * lastRecordAbsoluteTimeStamp is seeded with the play time so that the first frame is not
	 * taken for a wrap.
	 */
	public void setRecordCondition(CloudStructs.RECORD_PLAY_INFO info)
	{
		this.isRecordPlayType = true;
		this.recordPlayCondition = info;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.recordPlayCondition.getEndTimeForData());
		this.recordPlayEndTime = calendar.getTimeInMillis();
		calendar.setTime(this.recordPlayCondition.getPlayTimeForData());
		this.lastRecordAbsoluteTimeStamp = calendar.getTimeInMillis();

		// Setting the time to 00:00:00 gives local midnight of the play day, although milliseconds
		// carry over from the play time.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, 0, 0, 0);
		this.recordPlayCurDay = calendar.getTimeInMillis();
		Log.d("YUVViewStream", "setRecordCondition start time:" + info.getStartTime() + " end time:" + info.getEndTime());
	}

	/**
	 * Marks a jump as pending and clears the buffered stream data so frames from the old position
	 * are not shown. It resets the current day to midnight of the target date, records the
	 * position playback was at, then asks the device to seek with a 5000 timeout. The stream
	 * callback ends the jump.
	 */
	public void recordPlayJump(CloudStructs.RECORD_JUMP_INFO info)
	{
		synchronized (this.jumpLock)
		{
			this.isRecordJump = true;
			this.recordJumpInfo = info;
			this.h264Stream.clearBuffer();
			this.h264Stream.clearData();
			Calendar calendar = Calendar.getInstance();
			Calendar jumpCal = Calendar.getInstance();
			jumpCal.setTime(this.recordJumpInfo.getPlayTimeForData());
			calendar.setTime(jumpCal.getTime());
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(year, month, day, 0, 0, 0);
			this.recordPlayCurDay = calendar.getTimeInMillis();
			this.recordJumpTimestamp = jumpCal.getTimeInMillis();
			this.recordJumpFrom = this.lastRecordAbsoluteTimeStamp;
			this.lastRecordAbsoluteTimeStamp = this.recordJumpTimestamp;
		}
		// Sent outside the lock: stream data and the reply come on the same thread, which must
		// not wait for it.
		CloudModule.getInstance().CLOUD_RecordJump(this.playID, info, 5000);
	}

	public String getDevChnId()
	{
		return this.channel.getDevChnId();
	}

	/**
	 * Disabling also stops filtering nothing else; it only drops incoming audio frames and stops
	 * the audio player, and enabling restarts both.
	 */
	public void setAudioDecoderEnable(boolean enable)
	{
		this.isAudioReceived = enable;
		if (!enable) {
			this.audioStreamPlayer.stop();
		} else {
			this.audioStreamPlayer.start();
		}
	}

	/**
	 * Feeds audioStreamPlayer directly, bypassing the session and the callback filtering.
	 */
	public void playAudioData(byte[] data, long timestamp)
	{
		this.audioStreamPlayer.putAudioData(data, data.length, timestamp);
	}

	/**
	 * The index and type take effect only at the next start; the callback receives the jump-end
	 * and play-end events.
	 */
	public void setStreamIndex(CloudStructs.STREAM_INDEX index, CloudStructs.STREAM_TYPE type, RecordPlayCallback recordCallback)
	{
		this.recordPlayCallback = recordCallback;
		this.streamIndex = index;
		this.streamType = type;
	}

	public void setCallbackFunctions(CloudModule.CallbackFunctions function)
	{
		this.callbackFunctions = function;
	}

	/**
	 * Reconnects live sessions only: the closed id must be the current one, and the restart runs
	 * on a pool thread only if startVideo is still in effect. Record playback is not reconnected.
	 */
	public void cloudSessionClosed(int unPlayID)
	{
		if (this.isRecordPlayType) {
			return;
		}
		if (unPlayID == this.playID.intValue())
		{
			Thread reconnect = new Thread(new Runnable()
			{
				public void run()
				{
					if (YUVViewStream.this.starting) {
						YUVViewStream.this.restartVideo();
					}
				}
			});
			ThreadPoolManager.getInstance().execute(reconnect);
		}
	}

	public void setStreamsCallback(StreamsFactory.StreamsCallback callback)
	{
		this.h264Stream.setStreamCallback(callback);
	}

	/**
	 * Returns start's result, where 0 means success; the players are started only on success.
	 */
	public int startVideo()
	{
		synchronized (this.startLock)
		{
			this.starting = true;
		}
		CloudModule.getInstance().addStreamCallback(this.callback);
		CloudModule.getInstance().addCallbackFunction(this.callbackFunctions);

		// Out parameter that start fills with the new session id, left 0 if none was opened.
		int[] id = new int[1];
		int res = start(id);
		if (res == 0)
		{
			this.h264Stream.start();
			this.audioStreamPlayer.start();
		}
		// If stopVideo ran while the session was being opened, starting is now false and the new
		// session is closed at once, and the players just started are stopped again. This keeps
		// a late start from leaving a session or player open.
		synchronized (this.startLock)
		{
			this.playID = Integer.valueOf(id[0]);
			if (!this.starting) {
				stop();
				this.h264Stream.stop();
				this.audioStreamPlayer.stop();
			}
		}
		return res;
	}

	/**
	 * The callbacks are removed first, so no more frames go into streams that are being stopped.
	 * The flag is cleared and the session closed under startLock, so a startVideo in progress sees
	 * the stop when it checks.
	 */
	public void stopVideo()
	{
		CloudModule.getInstance().removeStreamCallback(this.callback);
		CloudModule.getInstance().removeCallbackFunction(this.callbackFunctions);

		this.h264Stream.stop();
		this.audioStreamPlayer.stop();
		this.audioStreamRecorder.stop();
		synchronized (this.startLock)
		{
			this.starting = false;
			stop();
		}
	}

	/**
	 * Swaps playID to 0 before closing, so a second call finds 0 and closes nothing. Record
	 * sessions end with CLOUD_StopRecord; live sessions end any talkback first, then CloseSession.
	 * The buffer is cleared in every case.
	 */
	private void stop()
	{
		int id;
		synchronized (this.playID)
		{
			id = this.playID.intValue();
			this.playID = Integer.valueOf(0);
		}
		if (id != 0)
		{
			int res;
			if (this.isRecordPlayType)
			{
				res = CloudModule.getInstance().CLOUD_StopRecord(id);
				Log.d("YUVViewStream", "CLOUD_StopRecord: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id);
			}
			else
			{
				if (this.isRecording)
				{
					res = CloudModule.getInstance().CLOUD_StopTowWaySession(id, 0);
					Log.d("YUVViewStream", "CLOUD_StopTowWaySession: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id);
					this.isRecording = false;
				}
				res = CloudModule.getInstance().CLOUD_CloseSession(id);
				Log.d("YUVViewStream", "CLOUD_CloseSession: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id);
			}
		}
		this.h264Stream.clearBuffer();
	}

	/**
	 * Builds the invite parameters from the stored index and type and stops the audio player for
	 * the video-only type. It opens a record or live session with a 9000 timeout and tags the
	 * three streams with the new id only when it is nonzero.
	 */
	private int start(int[] id)
	{
		CloudStructs.INVITE_SESSION_PAR par = new CloudStructs.INVITE_SESSION_PAR(this.streamIndex, this.streamType);

		int res;
		if (this.streamType == CloudStructs.STREAM_TYPE.ST_TS_VIDEO) {
			this.audioStreamPlayer.stop();
		}
		if (this.isRecordPlayType)
		{
			res = CloudModule.getInstance().CLOUD_PlayRecord(this.channel, par, this.recordPlayCondition, id, 9000);
			Log.d("YUVViewStream", "CLOUD_PlayRecord: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id[0]);
		}
		else
		{
			res = CloudModule.getInstance().CLOUD_InviteSession(this.channel, par, id, 9000);
			Log.d("YUVViewStream", "CLOUD_InviteSession: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id[0]);
		}
		if (id[0] != 0)
		{
			this.h264Stream.setId(id[0]);
			this.audioStreamPlayer.setId(id[0]);
			this.audioStreamRecorder.setId(id[0]);
		}
		return res;
	}

	/**
	 * Closes the current session, clears the stream ids and opens a new one. If stopVideo ran
	 * meanwhile, the new session is closed again. Players and callbacks are left as they are.
	 */
	public int restartVideo()
	{
		stop();

		this.h264Stream.setId(0);
		this.audioStreamPlayer.setId(0);

		int[] id = new int[1];
		int res = start(id);
		synchronized (this.playID)
		{
			this.playID = Integer.valueOf(id[0]);
		}
		synchronized (this.startLock)
		{
			if (!this.starting) {
				stop();
			}
		}
		return res;
	}

	/**
	 * Returns -1 unless record playback has an open session. Otherwise it stops or starts the
	 * local video stream and sends the pause flag as 1 or 0.
	 */
	public int recordPause(boolean bPause)
	{
		int ret = -1;
		if ((this.isRecordPlayType) && (this.playID.intValue() != 0))
		{
			if (bPause) {
				this.h264Stream.stop();
			} else {
				this.h264Stream.start();
			}
			ret = CloudModule.getInstance().CLOUD_RecordPause(this.playID.intValue(), bPause ? 1 : 0, 5000);
		}
		return ret;
	}

	/**
	 * Returns 0 without a new request if talkback is already open. On success, the player is
	 * stopped, the recorder starts forwarding through recorderCallback, and the player restarts
	 * tied to the recorder's session id.
	 */
	public int talkbackOpen(CloudStructs.TALKBACK_INFO info, String userId)
	{
		int id;
		synchronized (this.playID)
		{
			id = this.playID.intValue();
		}
		int res;
		if (!this.isRecording)
		{
			res = CloudModule.getInstance().CLOUD_StartTowWaySession(id, info, userId, 5000);
			Log.d("YUVViewStream", "CLOUD_StartTowWaySession: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id);
			this.isRecording = (res == 0);
			if (this.isRecording)
			{
				this.audioStreamPlayer.stop();
				this.audioStreamRecorder.setStreamCallback(this.recorderCallback);
				this.audioStreamRecorder.start();
				this.audioStreamPlayer.setEffectSessionId(this.audioStreamRecorder.getSessionId());
				this.audioStreamPlayer.start();
			}
		}
		else
		{
			res = 0;
		}
		return res;
	}

	/**
	 * Does nothing when no talkback is open. Otherwise it undoes talkbackOpen: the recorder stops
	 * and the player restarts with effect session -1 before the two-way session is stopped.
	 */
	public void talkbackClose()
	{
		int id;
		synchronized (this.playID)
		{
			id = this.playID.intValue();
		}
		int res;
		if (this.isRecording)
		{
			this.audioStreamPlayer.stop();
			this.audioStreamRecorder.stop();
			this.audioStreamPlayer.setEffectSessionId(-1);
			this.audioStreamPlayer.start();

			res = CloudModule.getInstance().CLOUD_StopTowWaySession(id, 0);
			Log.d("YUVViewStream", "CLOUD_StopTowWaySession: " + res + " " + CloudModule.getInstance().CLOUD_ErrorDescription(res) + " playID:" + id);
			this.isRecording = false;
		}
	}

	/**
	 * recordJumpEnd is called on the stream callback's thread once the first frame at or after the
	 * jump target is accepted. recordPlayEnd is called when a frame comes within 500 ms of the end
	 * time.
	 */
	public static abstract interface RecordPlayCallback
	{
		public abstract void recordJumpEnd();

		public abstract void recordPlayEnd();
	}
}
