/*
 * Reports whether the active network is both connected and Wi-Fi; when there is no active network,
 * it counts as not connected.
 */
package com.talrivio.synchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}
