package com.miterio.idexpert_h.model.util.LocationManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * GPS switch and location permission: checks, and the ways to ask for them. The permission
 * request answers in onRequestPermissionsResult with REQUEST_LOCATION.
 */
public class LocationManager {
    public static final int REQUEST_LOCATION = 101;

    /**
     * True when location (the GPS provider) is switched on.
     */
    public static boolean checkPermission_GPS(Context context) {
        android.location.LocationManager locationManager = context.getSystemService(android.location.LocationManager.class);
        return locationManager != null && locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the system's location settings.
     */
    public static void getPermission_GPS(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean checkPermission_Location(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getPermission_Location(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }
}
