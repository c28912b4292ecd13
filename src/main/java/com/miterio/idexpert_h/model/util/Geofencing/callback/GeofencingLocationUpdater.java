package com.miterio.idexpert_h.model.util.Geofencing.callback;

import android.location.Location;

/**
 * Result of Geofencing.checkRange. onLoading(true) comes first and onLoading(false) last.
 */
public interface GeofencingLocationUpdater {
    void onLoading(Boolean loading);

    void onVerifySuccess(Location location);

    void onVerifyFail(Location location);

    void onFail(int code);
}
