/*
 * Answers whether the device has a connected active network through the application context's
 * connectivity service; a missing service or no active network counts as offline.
 */
package com.nordeto.beyoncebestofmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager == null ? null : manager.getActiveNetworkInfo());
		return info != null && info.isConnected();
	}
}
