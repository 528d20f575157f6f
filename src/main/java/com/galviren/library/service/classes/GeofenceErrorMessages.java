package com.galviren.library.service.classes;

import android.content.Context;

import com.beldero.beldero1.R;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Turns a geofencing status code into a readable text for the log.
 */
public class GeofenceErrorMessages {

	private GeofenceErrorMessages() {
	}

	public static String getErrorString(Context context, int errorCode) {
		if (errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
			return context.getString(R.string.geofence_not_available);
		} else if (errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES) {
			return context.getString(R.string.geofence_too_many_geofences);
		} else if (errorCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS) {
			return context.getString(R.string.geofence_too_many_pending_intents);
		}
		return context.getString(R.string.unknown_geofence_error);
	}
}
