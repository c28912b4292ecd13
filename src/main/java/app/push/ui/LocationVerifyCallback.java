/*
 * Receives the outcome of the geofence range check started by GeofenceRangeCheck and applies it to
 * the owning PushSIFragment. Every result is moved to the UI thread with runOnUiThread, because it
 * touches views and dialogs. Inside the range, the bean's position and mark name are copied into
 * the verification, and the LocationReadyCallback continues the flow. Outside the range or on a
 * location error, the push is cancelled, notifications are cleared and an alert is shown whose
 * button resets the verification. Range results that arrive after PushVerification.state has left
 * NORMAL are only logged.
 */
package app.push.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import app.logging.AppLogger;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_h.model.util.push.PushVerification;

class LocationVerifyCallback implements GeofencingLocationUpdater {
    final GeofenceRangeCheck rangeCheck;

    LocationVerifyCallback(GeofenceRangeCheck rangeCheck) {
        this.rangeCheck = rangeCheck;
    }

    @Override
    public void onVerifySuccess(Location location) {
        Activity activity = this.rangeCheck.activity;
        PushSIFragment.LocationReadyCallback callback = this.rangeCheck.callback;
        // The callback runs inside this block, so the step it starts also runs on the UI thread.
        activity.runOnUiThread(() -> {
            synchronized (PushVerification.state) {
                if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    this.rangeCheck.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifySuccess");
                    if (this.rangeCheck.fragment.pushVerification != null) {
                        // Coordinates are read from the geofencing bean, not from the location
                        // parameter.
                        this.rangeCheck.fragment.pushVerification.setLocation(this.rangeCheck.fragment.geofencing.bean.getLocation().getLatitude(), this.rangeCheck.fragment.geofencing.bean.getLocation().getLongitude());
                        this.rangeCheck.fragment.pushVerification.setMarkName(this.rangeCheck.fragment.geofencing.bean.getMarkName());
                    }
                    // Called whether or not pushVerification is null, as long as the state is
                    // NORMAL.
                    callback.onLocationReady();
                } else {
                    this.rangeCheck.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifySuccess - PushVerification.state is Timeout");
                }

            }
        });
    }

    @Override
    public void onVerifyFail(Location location) {
        rangeCheck.activity.runOnUiThread(() -> {
            synchronized (PushVerification.state) {
                if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    rangeCheck.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifyFail");
                    if (rangeCheck.fragment.pushVerification != null) {
                        rangeCheck.fragment.pushVerification.setLocation(rangeCheck.fragment.geofencing.bean.getLocation().getLatitude(), rangeCheck.fragment.geofencing.bean.getLocation().getLongitude());
                        String statusMessage = rangeCheck.fragment.getString(R.string.location_out_of_range);
                        // cancel receives the bean's location, so the reply carries the
                        // out-of-range position.
                        rangeCheck.fragment.pushVerification.cancel(rangeCheck.fragment.geofencing.bean.getLocation()).log(statusMessage, getClass());
                        rangeCheck.fragment.dismissNotification();
                    }
                    // The alert appears even when pushVerification is null; its button then only
                    // closes the dialog.
                    rangeCheck.fragment.commonUI.showAlertDialog(rangeCheck.fragment.getString(R.string.location_out_of_range), (dialog, which) -> {
                        resetOnCancelDialog(dialog, which);
                    });
                } else {
                    rangeCheck.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifyFail - PushVerification.state is Timeout");
                }

            }
        });
    }

    /**
     * Button handler for the out-of-range alert: resets the verification if one exists, then
     * closes the dialog. The which argument is not used.
     */
    private void resetOnCancelDialog(DialogInterface dialog, int which) {
        if (rangeCheck.fragment.pushVerification != null) {
            rangeCheck.fragment.pushVerification.reset();
        }
        dialog.dismiss();
    }

    @Override
    public void onFail(int errorCode) {
        // errorCode is passed through unchanged into the logged text and the dialog text.
        rangeCheck.activity.runOnUiThread(() -> onLocationFail(errorCode));
    }

    /**
     * If reading the location fails, the GET_ERROR code goes in both coordinates. The error text
     * ends with "(errorCode)", for example "(3)" when errorCode is 3.
     */
    private void onLocationFail(int errorCode) {
        synchronized (PushVerification.state) {
            // Unlike the other paths, this log line is written before the state check, so it also
            // appears after a timeout.
            rangeCheck.fragment.logInfo(AppLogger.LogCategory.PUSH, "getLocation: checkRange - onFail");
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
                int code = Geofencing.cancelState.GET_ERROR.getValue();
                if (rangeCheck.fragment.pushVerification != null) {
                    rangeCheck.fragment.pushVerification.setLocation(code, code);
                    Location location = new Location("fail");
                    location.setLatitude(code);
                    location.setLongitude(code);
                    rangeCheck.fragment.geofencing.bean.setLocation(location);
                    // The logged text carries the GET_ERROR value in front and errorCode at the
                    // end. The dialog text below carries only errorCode.
                    String statusMessage = "(" + code + ")" + rangeCheck.fragment.getString(R.string.location_failed) + "(" + errorCode + ")";
                    rangeCheck.fragment.pushVerification.cancel(rangeCheck.fragment.geofencing.bean.getLocation()).log(statusMessage, getClass());
                    rangeCheck.fragment.dismissNotification();
                }

                String errorMessage = rangeCheck.fragment.getString(R.string.location_failed) + "(" + errorCode + ")";
                rangeCheck.fragment.commonUI.showAlertDialog(errorMessage, (dialog, which) -> {
                    resetOnFailDialog(dialog, which);
                });
            } else {
                rangeCheck.fragment.logInfo(AppLogger.LogCategory.PUSH, "getLocation: onFail - PushVerification.state is Timeout");
            }

        }
    }

    private void resetOnFailDialog(DialogInterface dialog, int which) {
        if (rangeCheck.fragment.pushVerification != null) {
            rangeCheck.fragment.pushVerification.reset();
        }
        dialog.dismiss();
    }

    @Override
    public void onLoading(Boolean isLoading) {
        rangeCheck.activity.runOnUiThread(() -> {
            showLoadingState(isLoading);
        });
    }

    /**
     * Starting to load hides and disables both buttons. Ending only hides the progress indicator
     * and leaves the buttons hidden and disabled, for later UI code to restore.
     */
    private void showLoadingState(Boolean isLoading) {
        if (isLoading) {
            rangeCheck.fragment.confirmButton.setVisibility(View.INVISIBLE);
            rangeCheck.fragment.confirmButton.setEnabled(false);
            rangeCheck.fragment.cancelButton.setVisibility(View.INVISIBLE);
            rangeCheck.fragment.cancelButton.setEnabled(false);

            rangeCheck.fragment.progressView.showLoading(Boolean.TRUE);
        } else {
            rangeCheck.fragment.progressView.showLoading(Boolean.FALSE);
        }
    }
}
