/*
 * Handles the result of the GPS permission request that PushSIFragment.checkLocation makes when a
 * push carries geofences. If permission is granted, it asks the fragment's Geofencing to check the
 * current position against those geofences. It passes a LocationVerifyCallback that reads this
 * object's fields to finish the flow. If permission is refused, the pending push is cancelled,
 * with the NO_PERMISSION value standing in for both coordinates.
 */
package app.push.ui;

import android.location.Location;

import app.logging.AppLogger;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.MainActivity;
import com.miterio.idexpert_h.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_h.model.util.push.PushVerification;

import java.util.ArrayList;

class GeofenceRangeCheck implements GeofencingPermissionResponse {
    final PushSIFragment fragment;
    /**
     * Raw list of the push's geofences, passed unchanged to checkRange.
     */
    final ArrayList geoFences;
    final MainActivity activity;
    final PushSIFragment.LocationReadyCallback callback;

    GeofenceRangeCheck(PushSIFragment pushSIFragment, ArrayList geoFences, MainActivity activity, PushSIFragment.LocationReadyCallback callback) {
        this.fragment = pushSIFragment;
        this.geoFences = geoFences;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        this.fragment.logInfo(AppLogger.LogCategory.PERMISSION, "getLocation: GPS_Permission - onSuccess");
        // LocationVerifyCallback keeps this object so it can reach the fragment, the activity and
        // the LocationReadyCallback given to checkLocation.
        this.fragment.geofencing.checkRange(this.geoFences, new LocationVerifyCallback(this));
    }

    @Override
    public void onReject() {
        synchronized (PushVerification.state) {
            // A refusal is acted on only while the shared state is NORMAL. Once timeout has set
            // TIMEOUT, a late refusal is only logged, so an expired push is not cancelled a second
            // time.
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
                fragment.logInfo(AppLogger.LogCategory.PERMISSION, "getLocation: checkRange - onReject");
                if (fragment.pushVerification != null) {
                    // The same NO_PERMISSION value goes into latitude and longitude, both in the
                    // verification and in the bean's Location. The cancel below therefore reports
                    // that value instead of a real position.
                    int code = Geofencing.cancelState.NO_PERMISSION.getValue();
                    fragment.pushVerification.setLocation(code, code);
                    Location location = new Location("permission");
                    location.setLatitude(code);
                    location.setLongitude(code);
                    fragment.geofencing.bean.setLocation(location);
                    // The logged text is "(" plus the code plus ")" followed by the
                    // location_failed string.
                    String statusMessage = "(" + code + ")" + fragment.getString(R.string.location_failed);
                    fragment.pushVerification.cancel(fragment.geofencing.bean.getLocation()).log(statusMessage, getClass());
                    fragment.dismissNotification();
                }
            } else {
                fragment.logInfo(AppLogger.LogCategory.PERMISSION, "getLocation: onReject - PushVerification.state is Timeout");
            }
        }
    }
}
