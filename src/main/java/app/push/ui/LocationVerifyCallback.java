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

/**
 * Receives the range-check result. Each result moves to the UI thread and acts only while the
 * shared state is NORMAL.
 */
class LocationVerifyCallback implements GeofencingLocationUpdater {
    final GeofenceRangeCheck outer;

    LocationVerifyCallback(GeofenceRangeCheck outerInstance) {
        this.outer = outerInstance;
    }

    /**
     * Inside the range, the location and mark name are copied into the verification. The ready
     * callback, which starts verification, runs even when no verification is held.
     */
    @Override
    public void onVerifySuccess(Location location) {
        Activity activity = this.outer.activity;
        PushSIFragment.LocationReadyCallback callback = this.outer.callback;
        activity.runOnUiThread(() -> {
            synchronized (PushVerification.state) {
                if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    this.outer.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifySuccess");
                    if (this.outer.fragment.pushVerification != null) {
                        this.outer.fragment.pushVerification.setLoaction(this.outer.fragment.geofencing.bean.getLocation().getLatitude(), this.outer.fragment.geofencing.bean.getLocation().getLongitude());
                        this.outer.fragment.pushVerification.setMarkName(this.outer.fragment.geofencing.bean.getMarkName());
                    }
                    callback.onLocationReady();
                } else {
                    this.outer.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifySuccess - PushVerification.state is Timeout");
                }

            }
        });
    }

    /**
     * Outside the range, the push is cancelled with the measured location and the user is told. OK
     * resets the verification.
     */
    @Override
    public void onVerifyFail(Location location) {
        outer.activity.runOnUiThread(() -> {
            synchronized (PushVerification.state) {
                if (PushVerification.state == PushVerification.STATE.NORMAL) {
                    outer.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifyFail");
                    if (outer.fragment.pushVerification != null) {
                        outer.fragment.pushVerification.setLoaction(outer.fragment.geofencing.bean.getLocation().getLatitude(), outer.fragment.geofencing.bean.getLocation().getLongitude());
                        String statusMessage = outer.fragment.getString(R.string.location_out_of_range);
                        outer.fragment.pushVerification.cancel(outer.fragment.geofencing.bean.getLocation()).log(statusMessage, getClass());
                        outer.fragment.dismissNotification();
                    }
                    outer.fragment.commonUI.showAlertDialog(outer.fragment.getString(R.string.location_out_of_range), (dialog, i) -> {
                        resetOnCancelDialog(dialog, i);
                    });
                } else {
                    outer.fragment.logInfo(AppLogger.LogCategory.GEOFENCING, "getLocation: onVerifyFail - PushVerification.state is Timeout");
                }

            }
        });
    }

    private void resetOnCancelDialog(DialogInterface dialog, int i) {
        if (outer.fragment.pushVerification != null) {
            outer.fragment.pushVerification.reset();
        }
        dialog.dismiss();
    }

    @Override
    public void onFail(int i) {
        outer.activity.runOnUiThread(() -> onLocationFail(i));
    }

    /**
     * If reading the location fails, the GET_ERROR code goes in both coordinates. The error text
     * ends with "(i)", for example "(3)" when i is 3.
     */
    private void onLocationFail(int i) {
        synchronized (PushVerification.state) {
            outer.fragment.logInfo(AppLogger.LogCategory.PUSH, "getLocation: checkRange - onFail");
            if (PushVerification.state == PushVerification.STATE.NORMAL) {
                int code = Geofencing.cancelState.GET_ERROR.getValue();
                if (outer.fragment.pushVerification != null) {
                    outer.fragment.pushVerification.setLoaction(code, code);
                    Location location = new Location("fail");
                    location.setLatitude(code);
                    location.setLongitude(code);
                    outer.fragment.geofencing.bean.setLocation(location);
                    String statusMessage = "(" + code + ")" + outer.fragment.getString(R.string.location_failed) + "(" + i + ")";
                    outer.fragment.pushVerification.cancel(outer.fragment.geofencing.bean.getLocation()).log(statusMessage, getClass());
                    outer.fragment.dismissNotification();
                }

                String errorMessage = outer.fragment.getString(R.string.location_failed) + "(" + i + ")";
                outer.fragment.commonUI.showAlertDialog(errorMessage, (dialog, j) -> {
                    resetOnFailDialog(dialog, j);
                });
            } else {
                outer.fragment.logInfo(AppLogger.LogCategory.PUSH, "getLocation: onFail - PushVerification.state is Timeout");
            }

        }
    }

    private void resetOnFailDialog(DialogInterface dialog, int i) {
        if (outer.fragment.pushVerification != null) {
            outer.fragment.pushVerification.reset();
        }
        dialog.dismiss();
    }

    @Override
    public void onLoading(Boolean b) {
        outer.activity.runOnUiThread(() -> {
            showLoadingState(b);
        });
    }

    /**
     * true hides and disables both buttons. false only hides the spinner, and the buttons stay
     * hidden until showVerifyUi or reset lays them out again.
     */
    private void showLoadingState(Boolean b) {
        if (b) {
            outer.fragment.confirmButton.setVisibility(View.INVISIBLE);
            outer.fragment.confirmButton.setEnabled(false);
            outer.fragment.cancelButton.setVisibility(View.INVISIBLE);
            outer.fragment.cancelButton.setEnabled(false);

            outer.fragment.progressView.showLoading(Boolean.TRUE);
        } else {
            outer.fragment.progressView.showLoading(Boolean.FALSE);
        }
    }
}
