/*
 * Plays received audio through an AudioTrack at 8000 Hz, mono, 16-bit PCM. putAudioData stores
 * bytes in a StreamDataPool and wakes a loop that runs on the shared thread pool; the loop reads a
 * chunk, passes it through G711.decode and writes the output to the track until all of it is
 * taken. Each start bumps threadId, and a loop ends once its captured id differs or decoderRunning
 * is false, then stops and releases its own track.
 */
package com.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.common.ThreadPoolManager;

public class AudioStreamPlayer implements StreamsFactory.Streams {
	private static final String TAG = "AudioStreamPlayer";
	/**
	 * Volatile because the play loop reads it on a pool thread.
	 */
	private volatile boolean decoderRunning = false;
	// Room for a whole recorder buffer (twice AudioRecord's minimum, e.g. 8000 bytes), which the
	// shout loopback puts in one piece.
	private StreamDataPool dataPool = new StreamDataPool(16 * 1024);
	private Object lock = new Object();
	private AudioTrack audioTrack = null;
	/**
	 * Used only in log messages.
	 */
	private int playId = 0;
	/**
	 * Set when a loop is submitted and cleared when it starts running, so a stop and start before
	 * the task runs do not submit a second loop; that pending loop then picks up the newest
	 * threadId.
	 */
	private boolean threadStarting = false;
	/**
	 * -1 means no effect session; stop resets it, so the next track is made without one unless it
	 * is set again.
	 */
	private int effectSessionId = -1;
	StreamsFactory.StreamsCallback callback = null;
	private boolean clearBufferFlag = false;

	@Override
	public void setId(int id) {
		playId = id;

	}

	@Override
	public void start() {
		if (decoderRunning == false) {
			decoderRunning = true;
			// A new id makes any older loop end at its next check, since each loop compares the id
			// it captured on entry.
			threadId++;
			if (!threadStarting) {
				threadStarting = true;
				ThreadPoolManager.getInstance().execute(mThread);
			}

			// Wakes a loop blocked on lock so it can see the new id or state.
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	@Override
	public void stop() {
		effectSessionId = -1;
		decoderRunning = false;
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void setStreamCallback(StreamsFactory.StreamsCallback callback) {
		this.callback = callback;
	}

	@Override
	public int width() {
		return 0;
	}

	@Override
	public int height() {
		return 0;
	}

	@Override
	public int putData(byte[] data, long timestampMS) {
		return 0;
	}

	@Override
	public int putAudioData(byte[] data, int nSize, long timestampMS) {
		// Returns whatever count putBytes reports; the notify wakes the loop so it reads the new
		// bytes.
		int len = dataPool.putBytes(data, nSize);
		synchronized (lock) {
			lock.notify();
		}

		return len;
	}

	@Override
	public void clearData() {
		dataPool.clearBuffer();
	}
	
	@Override
	public void clearBuffer(){
		clearBufferFlag = true;
	}

	@Override
	public int getSessionId() {
		return -1;
	}

	@Override
	public void setEffectSessionId(int sessionId) {
		effectSessionId = sessionId;
	}

	private volatile int threadId = 0;
	private int iOutPutSize = 0;
	private int iPlayBufSize = 0;

	private boolean initAudioTrack() {
		// 初始化AUDIOTRACK
		try {
			// The read chunk is 100 times the minimum buffer and the track buffer twice it: a
			// minimum of 1024 bytes gives a 2048-byte track buffer and reads of up to 102400
			// bytes.
			iOutPutSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			iPlayBufSize = 2 * iOutPutSize;
			iOutPutSize = 100 * iOutPutSize;

			// With a session id, the track is made in that audio session, so effects attached to
			// it apply to this playback.
			if (effectSessionId == -1) {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, iPlayBufSize,
						AudioTrack.MODE_STREAM);
			} else {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, iPlayBufSize,
						AudioTrack.MODE_STREAM, effectSessionId);
			}
			// Playback starts before any write; in streaming mode bytes play as they are written.
			audioTrack.play(); // 播放
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "Audio decoder thread error. playId: " + playId);
		}
		return false;
	}

	/**
	 * The same runnable is submitted on each start; every run captures a fresh id.
	 */
	private Thread mThread = new Thread(new Runnable() {
		public void run() {
			threadRun();
		}
	});

	private void threadRun() {
		Log.d(TAG, "Audio decoder thread start. playId: " + playId);
		// Captured before the track is made, so a start during init already marks this loop as
		// stale.
		int id = threadId;
		threadStarting = false;
		// If the track cannot be made, the loop ends without playing; threadStarting is already
		// cleared, so a later start can submit again.
		if (!initAudioTrack()) {
			return;
		}
		// This loop's own track: a newer loop started meanwhile replaces the field with its own.
		AudioTrack audioTrack = this.audioTrack;

		byte[] pReadBuf = new byte[iOutPutSize];
		// Twice the read size, leaving room for decoded output up to double the input length.
		byte[] pWriteBuf = new byte[2*iOutPutSize];
		while (id == threadId) {
			if (!decoderRunning) {
				break;
			}
			int iAudioLength = dataPool.getBytes(pReadBuf, iOutPutSize);
			
			try {
				iAudioLength = G711.decode(pReadBuf, 0, iAudioLength,
						pWriteBuf);
				// write may take fewer bytes than offered, so writing goes on from writeSum until
				// the whole decoded chunk is written.
				for (int writeSum = 0; writeSum < iAudioLength;) {
					writeSum += audioTrack.write(pWriteBuf, writeSum,
							iAudioLength - writeSum);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Blocks after each chunk until new data arrives or start or stop is called; a stop or
			// start made while the chunk was played is seen here, as its notify is gone.
			synchronized (lock) {
				try {
					if (id == threadId && decoderRunning) {
						lock.wait();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Stops and releases only this loop's track; the field may already refer to a newer loop's
		// track.
		audioTrack.stop();
		audioTrack.release();
		Log.d(TAG, "Audio decoder thread stop. playId: " + playId);
	}
}
