// Stand-in for the outside RTMP publisher library; only what IndividualActivity uses.
package com.sydarex.individual;

import android.hardware.Camera;

import com.sydarex.individual.rtmp.RtmpPublisher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the settings it is given and, on startPublish, opens the camera (android.hardware.Camera,
 * previewing) and a plain TCP connection to the RTMP server (no handshake, no media). Events are
 * delivered in order on one worker thread.
 */
public class SrsPublisher {

	private static final int DEFAULT_PORT = 1935;
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private static final int MODE_HD = 1;
	private static final int MODE_SMOOTH = 2;

	private final SrsCameraView cameraView;
	private final ExecutorService worker;

	/**
	 * These settings are only kept: with no encoder here they change nothing, while the library
	 * applies them to the preview and the encoded stream.
	 */
	private boolean hardEncoder;
	private int previewWidth;
	private int previewHeight;
	private int outputWidth;
	private int outputHeight;
	private int videoMode;
	private int previewRotation;
	private int screenOrientation;
	private int cameraId;
	private boolean encoding;
	/** The open camera while publishing, null otherwise. */
	private Camera camera;

	private volatile RtmpPublisher.EventHandler publishHandler;
	/**
	 * Only stored: this stub never raises record or network events, which the library raises as it
	 * records or as the network weakens and recovers.
	 */
	private volatile SrsMp4Muxer.EventHandler recordHandler;
	private volatile SrsEncoder.EventHandler networkHandler;

	/** Socket of the current publish session, null when none; guarded by this. */
	private Socket socket;

	public SrsPublisher(SrsCameraView view) {
		cameraView = view;
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		worker = executor;
	}

	public void swithToHardEncoder() {
		hardEncoder = true;
	}

	public void setPreviewResolution(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	public void setOutputResolution(int width, int height) {
		outputWidth = width;
		outputHeight = height;
	}

	public void setVideoHDMode() {
		videoMode = MODE_HD;
	}

	public void setVideoSmoothMode() {
		videoMode = MODE_SMOOTH;
	}

	public void setPreviewRotation(int degrees) {
		previewRotation = degrees;
	}

	public void setScreenOrientation(int orientation) {
		screenOrientation = orientation;
	}

	public int getCamraId() {
		return cameraId;
	}

	public synchronized void switchCameraFace(int id) {
		cameraId = id;
		if (camera != null) {
			releaseCamera();
			openCamera();
		}
	}

	public void setPublishEventHandler(RtmpPublisher.EventHandler handler) {
		publishHandler = handler;
	}

	public void setRecordEventHandler(SrsMp4Muxer.EventHandler handler) {
		recordHandler = handler;
	}

	public void setNetworkEventHandler(SrsEncoder.EventHandler handler) {
		networkHandler = handler;
	}

	/** Connects to rtmp://host[:port]/app/stream; ignored while a session is already open. */
	public synchronized void startPublish(final String rtmpUrl) {
		if (socket != null) {
			return;
		}
		final Socket s = new Socket();
		socket = s;
		encoding = true;
		openCamera();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				connect(s, rtmpUrl);
			}
		});
	}

	/** Closes the current session, if any, and reports it stopped. */
	public void stopPublish() {
		Socket s;
		synchronized (this) {
			s = socket;
			socket = null;
			encoding = false;
			releaseCamera();
			if (s != null) {
				worker.execute(new Runnable() {
					@Override
					public void run() {
						RtmpPublisher.EventHandler handler = publishHandler;
						if (handler != null) {
							handler.onRtmpStopped("Stopped");
						}
					}
				});
			}
		}
		if (s != null) {
			closeQuietly(s);
		}
	}

	public void startEncode() {
		encoding = true;
	}

	public void stopEncode() {
		encoding = false;
	}

	/** Nothing is ever recorded here, so there is nothing to pause. */
	public void pauseRecord() {
	}

	/** Nothing is ever recorded here, so there is nothing to stop. */
	public void stopRecord() {
	}

	private void connect(Socket s, String rtmpUrl) {
		RtmpPublisher.EventHandler handler = publishHandler;
		if (handler != null) {
			handler.onRtmpConnecting("Connecting to " + rtmpUrl);
		}
		try {
			s.connect(parseAddress(rtmpUrl), CONNECT_TIMEOUT_MS);
		} catch (IOException | IllegalArgumentException e) {
			closeQuietly(s);
			synchronized (this) {
				if (socket != s) {
					// Closed by stopPublish, which reports the stop itself.
					return;
				}
				socket = null;
				encoding = false;
				releaseCamera();
			}
			handler = publishHandler;
			if (handler != null) {
				handler.onRtmpDisconnected("Connection failed: " + e.getMessage());
			}
			return;
		}
		synchronized (this) {
			if (socket != s) {
				return;
			}
			// Reported inside the lock so a concurrent stopPublish queues its event after this one.
			handler = publishHandler;
			if (handler != null) {
				// Nothing follows this event here: no onRtmpVideoStreaming, onRtmpAudioStreaming
				// or onRtmpOutputFps, which the library sends once media flows.
				handler.onRtmpConnected("Connected to " + rtmpUrl);
			}
		}
	}

	private void openCamera() {
		if (cameraId < Camera.getNumberOfCameras()) {
			camera = Camera.open(cameraId);
			camera.startPreview();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Parses rtmp://host[:port]/app/stream into the server address; port 1935 when none. */
	private static InetSocketAddress parseAddress(String url) {
		String prefix = "rtmp://";
		if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length())) {
			throw new IllegalArgumentException("not an rtmp url: " + url);
		}
		String rest = url.substring(prefix.length());
		int slash = rest.indexOf('/');
		if (slash < 0) {
			throw new IllegalArgumentException("no app and stream in " + url);
		}
		String authority = rest.substring(0, slash);
		String path = rest.substring(slash + 1);
		int appEnd = path.indexOf('/');
		if (appEnd <= 0 || appEnd == path.length() - 1) {
			throw new IllegalArgumentException("no app and stream in " + url);
		}

		String host = authority;
		int port = DEFAULT_PORT;
		int colon = authority.lastIndexOf(':');
		if (colon > authority.lastIndexOf(']')) {
			host = authority.substring(0, colon);
			try {
				port = Integer.parseInt(authority.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad port in " + url);
			}
		}
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		if (host.isEmpty()) {
			throw new IllegalArgumentException("no host in " + url);
		}
		// Throws IllegalArgumentException for a port out of range.
		return new InetSocketAddress(host, port);
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
