package com.sydarex.service;

import android.text.format.Formatter;
import android.util.Log;

import com.common.ThreadPoolManager;
import com.sydarex.BaseApplication;
import com.sydarex.cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton for camera thumbnails and message pictures, kept as files in one cache
 * directory. Thumbnails are "<devChnId>.jpg": the saved last frame of a played camera, or the
 * picture behind the URL from CloudServer get_Snapshot. Message pictures are downloaded from the
 * message's picArray URLs. Downloads run on the ThreadPoolManager pool and listeners are told on
 * that thread.
 */
public class CameraPicturesService {
	private static final String TAG = "CameraPicturesService";
	/**
	 * Guards only the creation of the singleton. Instance state is guarded by the instance itself,
	 * and each listener list by that list.
	 */
	private static final Object lock = new Object();
	private static CameraPicturesService instance = null;

	/**
	 * Only the first pictures of a message are kept; the message screen has three slots.
	 */
	private static final int MAX_MESSAGE_PICTURES = 3;

	public interface CameraSnapshotCallback {
		public void cameraSnapshotUrlReady(String devChnId, String url);
	}

	public interface MessagePictureCallback {
		public void messagePictureReady(String url, String localUrl);
	}

	private final String cacheDir;
	// devChnId to thumbnail path, "" when there is none. A key is fetched from the server once.
	private final Map<String, String> snapshots = new HashMap<String, String>();
	// Message picture paths whose download is running.
	private final Set<String> downloading = new HashSet<String>();
	/**
	 * Read and cleared under the instance lock in getSnapshot, so one setForceFetch(true) empties
	 * the map at most once.
	 */
	private boolean forceFetch = false;
	/**
	 * Listeners are always called on a copy of their list, so a listener may add or remove itself
	 * while it is being told.
	 */
	private final LinkedList<CameraSnapshotCallback> snapshotCallbackList = new LinkedList<CameraSnapshotCallback>();
	private final LinkedList<MessagePictureCallback> pictureCallbackList = new LinkedList<MessagePictureCallback>();

	public static CameraPicturesService getInstance() {
		synchronized (lock) {
			if (instance == null)
				instance = new CameraPicturesService();
			return instance;
		}
	}

	private CameraPicturesService() {
		// The directory is not created here. getCacheDir creates it, and download calls
		// getCacheDir before writing.
		cacheDir = BaseApplication.getInstance().getCacheDir().getPath() + "/pictures";
	}

	public void addCameraSnapshotCallback(CameraSnapshotCallback callback) {
		synchronized (snapshotCallbackList) {
			snapshotCallbackList.add(callback);
		}
	}

	public void removeCameraSnapshotCallback(CameraSnapshotCallback callback) {
		synchronized (snapshotCallbackList) {
			snapshotCallbackList.remove(callback);
		}
	}

	public void addMessagePictureCallback(MessagePictureCallback callback) {
		synchronized (pictureCallbackList) {
			pictureCallbackList.add(callback);
		}
	}

	public void removeMessagePictureCallback(MessagePictureCallback callback) {
		synchronized (pictureCallbackList) {
			pictureCallbackList.remove(callback);
		}
	}

	/**
	 * Directory of all cached pictures; created if missing.
	 */
	public String getCacheDir() {
		new File(cacheDir).mkdirs();
		return cacheDir;
	}

	/**
	 * Local thumbnail path for a camera, or "" when there is none yet. Never null. The first
	 * lookup of a camera returns the file left by an earlier run, if any, and asks the server for
	 * a fresh snapshot; cameraSnapshotUrlReady follows when it is stored.
	 */
	public String getSnapshot(String devChnId) {
		String path;
		synchronized (this) {
			if (forceFetch) {
				snapshots.clear();
				forceFetch = false;
			}
			path = snapshots.get(devChnId);
			if (path != null) {
				return path;
			}
			File file = new File(cacheDir, devChnId + ".jpg");
			path = file.exists() ? file.getPath() : "";
			// "" is stored too, so a camera without a file is asked from the server once, not on
			// every lookup.
			snapshots.put(devChnId, path);
		}
		// Runs outside the lock. Lookups that find the key return above, so only a first lookup
		// fetches, or the first lookup after the map is cleared.
		fetchSnapshot(devChnId);
		return path;
	}

	/**
	 * Stores the thumbnail path of a camera, "" to forget it, and tells the listeners.
	 */
	public void setSnapshot(String devChnId, String filePath) {
		synchronized (this) {
			snapshots.put(devChnId, filePath);
		}
		List<CameraSnapshotCallback> callbacks;
		synchronized (snapshotCallbackList) {
			callbacks = new ArrayList<CameraSnapshotCallback>(snapshotCallbackList);
		}
		for (CameraSnapshotCallback callback : callbacks) {
			callback.cameraSnapshotUrlReady(devChnId, filePath);
		}
	}

	/**
	 * true makes the next lookup forget every known thumbnail, so each camera is fetched again.
	 */
	public void setForceFetch(boolean forceFetch) {
		synchronized (this) {
			this.forceFetch = forceFetch;
		}
	}

	private void fetchSnapshot(final String devChnId) {
		CloudServer.getInstance().getCameraSnapshot(devChnId, new CloudServer.CameraSnapshotCallback() {
			@Override
			public void cameraSnapshotUrlReady(String url, boolean responseEmpty) {
				// With no response the stored path stays, and the key stays known. No retry
				// follows until forceFetch or cleanCachePictures clears the map.
				if (responseEmpty) {
					return;
				}
				// The same name getSnapshot checks for, so a later run finds this file on disk.
				String path = cacheDir + "/" + devChnId + ".jpg";
				// When the download fails, neither the map nor any listener hears of it.
				if (download(url.trim(), path)) {
					setSnapshot(devChnId, path);
				}
			}
		});
	}

	/**
	 * Local paths of a message's pictures, at most three, in picArray order. An entry is "" until
	 * its file is downloaded; the download is started here and messagePictureReady follows. Null
	 * when the message has no pictures.
	 */
	public String[] getMessagePictureList(String msgId, String[] picArray) {
		if (picArray == null) {
			return null;
		}
		// For example, 5 URLs give 3 slots and 2 give 2. An empty array gives an empty list, not
		// null.
		String[] list = new String[Math.min(picArray.length, MAX_MESSAGE_PICTURES)];
		for (int i = 0; i < list.length; i++) {
			// Named from msgId and slot, so a message's pictures are found again without their
			// URLs.
			File file = new File(cacheDir, "msg_" + msgId + "_" + i + ".jpg");
			if (file.exists()) {
				list[i] = file.getPath();
			} else {
				list[i] = "";
				// Each call starts a download for every missing file. Repeats for the same path
				// are dropped in fetchMessagePicture.
				fetchMessagePicture(picArray[i], file.getPath());
			}
		}
		return list;
	}

	private void fetchMessagePicture(final String url, final String path) {
		synchronized (this) {
			// false means a download of this path is already running. That one tells the
			// listeners, so this request is dropped.
			if (!downloading.add(path)) {
				return;
			}
		}
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				boolean done = download(url, path);
				synchronized (CameraPicturesService.this) {
					// Removed before listeners are told, and also on failure, so a later
					// getMessagePictureList can try again.
					downloading.remove(path);
				}
				if (!done) {
					return;
				}
				List<MessagePictureCallback> callbacks;
				synchronized (pictureCallbackList) {
					callbacks = new ArrayList<MessagePictureCallback>(pictureCallbackList);
				}
				for (MessagePictureCallback callback : callbacks) {
					callback.messagePictureReady(url, path);
				}
			}
		});
	}

	/**
	 * Human-readable size of all cached pictures, e.g. "1.20 MB".
	 */
	public String getTotalCacheSize() {
		long size = 0;
		// null when the directory does not exist yet, which gives a size of 0.
		File[] files = new File(cacheDir).listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		return Formatter.formatFileSize(BaseApplication.getInstance(), size);
	}

	/**
	 * Deletes every cached picture and forgets the thumbnails, so cameras are fetched again.
	 */
	public void cleanCachePictures() {
		File[] files = new File(cacheDir).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		synchronized (this) {
			// Each camera's next getSnapshot then looks at the now empty directory and fetches
			// again.
			snapshots.clear();
		}
	}

	/**
	 * Saves the body of url into path through a temporary file, so readers never see a partial
	 * picture. Runs on the calling pool thread.
	 */
	private boolean download(String url, String path) {
		InputStream in = null;
		OutputStream out = null;
		File tmp = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			// Connect timeout of 3 s. The 10 s read timeout applies to each blocking read, not to
			// the whole download.
			conn.setConnectTimeout(3 * 1000);
			conn.setReadTimeout(10 * 1000);
			in = conn.getInputStream();
			// The temporary file is in the target's directory, so renameTo only renames it within
			// one file system.
			tmp = File.createTempFile("download", ".tmp", new File(getCacheDir()));
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closed before the rename so all bytes are written. It is set to null so finally does
			// not close it again.
			out.close();
			out = null;
			// The result is the rename's. After a successful rename tmp no longer exists, so the
			// delete in finally does nothing.
			return tmp.renameTo(new File(path));
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + url, e);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tmp != null) {
				// Removes the partial or unrenamed file on every failure path.
				tmp.delete();
			}
		}
	}
}
