package com.miterio.idexpert_h.model.util.Geofencing;

/**
 * Gson form of a push's "geoFence" entries.
 */
public class GeofencingGsonFormat {

    /**
     * One allowed area: a circle of radius metres around latitude/longitude.
     */
    public static class GeoFence {
        private double latitude;
        private double longitude;
        private double radius;
        private String markName;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }

        public String getMarkName() {
            return markName;
        }
    }
}
