/*
 * Tells whether there is an active network that reports itself connected; having no active network
 * counts as offline.
 */
package com.vallenor.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceUtil {

	public static boolean isOnline(Context context) {
		final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
