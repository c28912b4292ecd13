/*
 * Tries the GPS provider and then the network provider, skipping any provider the system does not
 * list, and keeps whichever last known fix is newer. A SecurityException from any provider call
 * gives up on both and returns null.
 */
package com.miterio.idexpert_h.model.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.logging.AppLogger;

/**
 * The newest last known location of the GPS and network providers; null when there is none or
 * location is not permitted.
 */
public class LocationUtils {

    public static Location location(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        Location best = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                // The comparison is strictly greater, so on equal timestamps the GPS fix, checked
                // first, is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 2, "location: not permitted");
            return null;
        }
        return best;
    }
}
