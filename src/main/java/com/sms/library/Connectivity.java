/*
 * Reports true only when the active network is connected and is mobile, Ethernet or Wi-Fi; any
 * other type, no active network, or an exception while asking gives false.
 */
package com.sms.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	
	public static boolean isConnectedToInternet(Context context) {
		try {

			int[] networkTypes = { ConnectivityManager.TYPE_MOBILE,
					ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI };
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Each pass re-reads the active network and compares its type with one array entry, so
			// the array's order does not change the result.
			for (int networkType : networkTypes) {
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()
						&& networkInfo.getType() == networkType)
					return true;
			}

		} catch (Exception e) {
			return false;
		}
		return false;
	}

}
