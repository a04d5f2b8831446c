/*
 * Lazily creates one shared instance under a static lock. The instance holds the system
 * connectivity service, fetched through the application object, so BaseApplication.onCreate must
 * have run before the first getInstance call. getNetWorkType maps the active network to one of
 * three connection kinds.
 */
package com.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydarex.BaseApplication;

/**
 * Reports the type of the active network connection.
 */
public class NetworkManager {
	private static final Object lock = new Object();
	private static NetworkManager instance = null;

	private ConnectivityManager connectivityManager;

	public enum NET_CONNECTING_TYPE {
		MOBILE_CONNECTIVITY,
		WIFI_CONNECTIVITY,
		NONE_CONNECTIVITY
	}

	private NetworkManager() {
		connectivityManager = (ConnectivityManager)BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static NetworkManager getInstance() {
		synchronized(lock) {
			// Checking and creating inside the lock means concurrent first callers all get the
			// same object.
			if(instance == null) {
				instance = new NetworkManager();
			}
			return instance;
		}
	}

	/**
	 * Any connected network other than mobile data (Wi-Fi, Ethernet) counts as WIFI_CONNECTIVITY.
	 */
	public NET_CONNECTING_TYPE getNetWorkType() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, reports NONE.
		if(info == null || !info.isConnected()) {
			return NET_CONNECTING_TYPE.NONE_CONNECTIVITY;
		}
		if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NET_CONNECTING_TYPE.MOBILE_CONNECTIVITY;
		}
		return NET_CONNECTING_TYPE.WIFI_CONNECTIVITY;
	}
}
