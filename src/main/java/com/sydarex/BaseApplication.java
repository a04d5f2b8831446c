package com.sydarex;

import android.app.Application;

/**
 * Application object; services reach the application context through getInstance(), which is set
 * in onCreate before any of them is used.
 */
public class BaseApplication extends Application {
	private static BaseApplication instance = null;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line runs, getInstance returns null.
		instance = this;
	}
}
