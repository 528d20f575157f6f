/*
 * Reports network state through ConnectivityManager. ConnectionState.isOnline checks the active
 * network, using the context from AppGlobal. networkConnectionType inspects the mobile and Wi-Fi
 * networks of a manager passed in by the caller and picks one of two types.
 */
package com.galviren.library.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galviren.library.domain.AppGlobal;

public class Connection {

	public static class ConnectionState {
		public static boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) AppGlobal.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // A null active network counts as offline; a network that is still connecting counts
		    // as online.
		    return netInfo != null && netInfo.isConnectedOrConnecting();
		}
	}

    public enum ConnectivityType {
        MOBILE,
        WIFI
    }

    private static final String TAG = "Connectivity";


    /**
     * Starts from MOBILE and checks mobile before Wi-Fi, so a connected Wi-Fi wins. Both connected
     * gives WIFI, only mobile connected gives MOBILE, and neither connected also gives MOBILE.
     */
    public static ConnectivityType networkConnectionType(ConnectivityManager connectivityManager){

        ConnectivityType result = ConnectivityType.MOBILE;

        Log.d(TAG, "Checking for Mobile Internet Network");

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isAvailable() && mobile.isConnected()){
            Log.i(TAG, "Found Mobile Internet Network");
            result = ConnectivityType.MOBILE;
        } else {
            Log.e(TAG, "Mobile Internet Network not Found");
        }

        Log.d(TAG, "Checking for WI-FI Network");

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isAvailable() && wifi.isConnected()){
            Log.i(TAG, "Found WI-FI Network");
            result = ConnectivityType.WIFI;
        } else {
            Log.e(TAG, "WI-FI Network not Found");
        }

        return result;
    }
}
