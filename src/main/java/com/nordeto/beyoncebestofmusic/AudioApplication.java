/*
 * Stores the application context in a static field during Application.onCreate; getContext returns
 * null before that has run.
 */
package com.nordeto.beyoncebestofmusic;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for NetworkUtils and AudioCacheMap, whose callers pass none.
 */
public class AudioApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
