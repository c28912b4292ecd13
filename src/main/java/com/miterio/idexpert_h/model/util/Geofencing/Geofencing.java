package com.miterio.idexpert_h.model.util.Geofencing;

import android.content.Context;
import android.location.Location;

import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_h.model.util.LocationManager.LocationManager;
import com.miterio.idexpert_h.model.util.LocationUtils;

import app.logging.AppLogger;

import java.util.ArrayList;

/**
 * Checks whether the phone is inside one of a push's geofences. The location measured, and the
 * mark name of the fence it falls in, are kept in bean for the reply.
 */
public class Geofencing {

    /**
     * Codes sent as latitude and longitude when no real location can be given.
     */
    public enum cancelState {
        NO_PERMISSION(-1),
        GET_ERROR(-2),
        NO_LOCATION(-3);

        private final int value;

        cancelState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class Bean {
        private Location location;
        private String markName;

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public String getMarkName() {
            return markName;
        }
    }

    public final Bean bean = new Bean();
    private final Context context;

    public Geofencing(Context context) {
        this.context = context;
    }

    /**
     * Reads the last known location and reports whether it lies within any fence's radius; no
     * location gives onFail(NO_LOCATION), a missing permission onFail(NO_PERMISSION).
     */
    public void checkRange(ArrayList<GeofencingGsonFormat.GeoFence> geoFences, GeofencingLocationUpdater updater) {
        updater.onLoading(true);
        if (!LocationManager.checkPermission_Location(context)) {
            AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 2, "checkRange: no permission");
            updater.onFail(cancelState.NO_PERMISSION.getValue());
            updater.onLoading(false);
            return;
        }
        Location location = LocationUtils.location(context);
        if (location == null) {
            AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 2, "checkRange: no location");
            updater.onFail(cancelState.NO_LOCATION.getValue());
            updater.onLoading(false);
            return;
        }
        bean.setLocation(location);
        bean.markName = null;
        for (GeofencingGsonFormat.GeoFence fence : geoFences) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.getLatitude(), fence.getLongitude(), distance);
            if (distance[0] <= fence.getRadius()) {
                bean.markName = fence.getMarkName();
                AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 1, "checkRange: inside " + fence.getMarkName());
                updater.onVerifySuccess(location);
                updater.onLoading(false);
                return;
            }
        }
        AppLogger.getInstance().log(AppLogger.LogCategory.GEOFENCING, 1, "checkRange: outside every fence");
        updater.onVerifyFail(location);
        updater.onLoading(false);
    }
}
