package com.miterio.idexpert_h.model.util.Geofencing.callback;

/**
 * Answer to a request for GPS and location permission.
 */
public interface GeofencingPermissionResponse {
    void onSuccess();

    void onReject();
}
