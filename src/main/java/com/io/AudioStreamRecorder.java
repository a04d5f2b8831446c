/*
 * Captures microphone audio at 8000 Hz, mono, 16-bit PCM from the voice-communication source,
 * turning on echo cancellation when the device offers it. start makes the AudioRecord and submits
 * a loop to the shared thread pool. The loop reads a buffer, passes it through G711.encode and
 * hands the output with a level value to the callback, pausing 40 ms per pass. stop only clears
 * recorderRunning; the loop then releases the canceler and recorder and clears threadRunning. The
 * quarterAmplitude helpers divide 16-bit samples by four in place.
 */
package com.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.common.ThreadPoolManager;

import java.nio.ByteOrder;

public class AudioStreamRecorder implements StreamsFactory.Streams {
	private static final String TAG = "AudioStreamRecorder";
	/**
	 * Volatile because the recording loop reads it on a pool thread.
	 */
	private volatile boolean recorderRunning = false;
	private AudioRecord audioRecord = null;
	private int playId = 0;
	/**
	 * True from the moment the loop is submitted until it has released the recorder.
	 */
	private volatile boolean threadRunning = false;
	private int iReadSize = 0;
	private int iOutBufSize = 0;
	StreamsFactory.StreamsCallback callback = null;
	private AcousticEchoCanceler canceler;//回声消除器对象
    private NoiseSuppressor noiseSuppressor;//噪音抑制器对象
    private boolean isCancelerAvailable;//是否支持回声抑制

	@Override
	public void setId(int id) {
		playId = id;

	}

	@Override
	public void start() {		
		// A loop that still runs (also one stopped but not yet ended) goes on with its own
		// recorder, so none is made here to replace it.
		if (threadRunning) {
			recorderRunning = true;
			return;
		}
		try {
			iReadSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			iReadSize = 2 * iReadSize;
			// The encode output buffer is as large as the read buffer.
			iOutBufSize = iReadSize;
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iReadSize);
		}catch(Exception ex){
			ex.printStackTrace();
			Log.d(TAG, "Audio recorder thread error. playId: " + playId);
			return;
		}
		
		isCancelerAvailable = AcousticEchoCanceler.isAvailable();
		if(isCancelerAvailable){
            //开启回声消除
			canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			// create gives null when the effect cannot be made after all; recording goes on without it
			isCancelerAvailable = canceler != null;
		}
		if(isCancelerAvailable){
			if (!canceler.getEnabled())
				canceler.setEnabled(true);
            Log.i("DEBUG"," AEC enabled : "+canceler.getEnabled()+" has control "+canceler.hasControl());
		}
		
        recorderRunning = true;
		if (!threadRunning) {
			threadRunning = true;
			ThreadPoolManager.getInstance().execute(mThread);
		}
	}

	@Override
	public void stop() {
		// The loop sees this on its next pass, after at most one read and one 40 ms pause, and
		// only then releases the recorder.
		recorderRunning = false;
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
		return 0;
	}

	@Override
	public void clearData() {
	}
	
	@Override
	public void clearBuffer(){
	}

	@Override
	public int getSessionId() {
		// -1 before the first start; afterwards the recorder's session id, which a player can use
		// to join effects to it.
		return audioRecord == null ? -1 : audioRecord.getAudioSessionId();
	}

	@Override
	public void setEffectSessionId(int sessionId) {
	}

	private Thread mThread = new Thread(new Runnable() {
		public void run() {
			threadRun();
		}
	});

	private void threadRun() {
		Log.d(TAG, "Audio recorder thread start. playId: " + playId);

		// Sized from the read size start last computed; the loop keeps these buffers for its whole
		// run.
		byte[] pReadBuf = new byte[iReadSize];
		byte[] pOutBuf = new byte[iOutBufSize];
		// Recording begins on the loop's thread, just before the first read.
		audioRecord.startRecording();
		// A one-element array lets encode return the level value alongside its byte count.
		double[] dbValue = new double[1];
		while (!Thread.currentThread().isInterrupted()) {
			if (!recorderRunning) {
				break;
			}

			try {
				int iAudioLength = audioRecord.read(pReadBuf, 0, iReadSize);
				int encodeSum = G711.encode(pReadBuf, 0, iAudioLength, pOutBuf, dbValue);
				// pOutBuf is reused on every pass, so the callback must use or copy the bytes
				// before it returns; empty output is not passed on.
				if(encodeSum>0 && callback != null){
					callback.onSourceStreamReceived(pOutBuf, encodeSum, dbValue[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Spaces reads about 40 ms apart, plus the time each read blocks.
				Thread.sleep(40);
			} catch (Exception e) {
				// sleep clears the interrupt: it is set again so the loop's check ends the thread
				Thread.currentThread().interrupt();
			}

		}
		
		// The canceler exists only when create succeeded, so it is disabled and released only
		// then.
		if(isCancelerAvailable){
			if (canceler.getEnabled()) {
				canceler.setEnabled(false);
			}
			canceler.release();
		}

		audioRecord.stop();
		audioRecord.release();
		// Cleared only after the recorder is released, so a start that sees false builds a new
		// recorder and does not share this one.
		threadRunning = false;
		Log.d(TAG, "Audio recorder thread stop. playId: " + playId);
	}
	
	/**
	 * An arithmetic right shift by two divides each of len samples from off by four, rounding
	 * down: 7 becomes 1 and -5 becomes -2.
	 */
	void quarterAmplitude(short[]  lin, int off, int len) {
	  	int i,j;
	  	for (i = 0; i < len; i++) 
	    {
	  		j = lin[i + off];			
	    	lin[i + off] = (short)(j>>2);
	    }
	}

	/**
	 * Reads each byte pair low byte first, with the high byte keeping its sign, divides by four
	 * and writes the result back in native order through getBytes. Pairs run from off while a
	 * whole pair fits before index len.
	 */
	void quarterAmplitude(byte []lin, int off, int len) {
	  	int i,j;
	  	int k;
		byte[] buf = new byte[2];
		  boolean bigEndian = isBigEndianCPU();

		for (i = off; i < len-1; i+=2) 
	    {
	  		j = lin[i];
	  		k = lin[i+1];
	  		j = j & 0xff;
	  		
	  		// low byte first, high byte keeps its sign
	  		j = j|(k<<8);
	  		
	  		j = j>>2;

	  		getBytes(buf, (short)j, bigEndian);
	    	lin[i] = buf[0]; lin[i+1] = buf[1];
	    }	    
	}
	
	/**
	 * Splits s into buf one byte at a time, low byte first: for 0x1234 and a two-byte buf,
	 * big-endian gives 0x12, 0x34 and little-endian 0x34, 0x12.
	 */
	public  void getBytes(byte[] buf, short s, boolean bigEndian) {

	    if (bigEndian) {
	        for (int i = buf.length - 1; i >= 0; i--) {
	            buf[i] = (byte) (s & 0xff);
	            s >>= 8;
	        }
	    } else {
	        for (int i = 0; i < buf.length; i++) {
	            buf[i] = (byte) (s & 0xff);
	            s >>= 8;
	        }
	    }

	}
	
    /**
     * Reports the byte order of the running platform, which getBytes uses when quarterAmplitude
     * writes samples back.
     */
    public boolean isBigEndianCPU() {
        if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
            return true;
        } else {
            return false;
        }
    }
}
