/*
 * Shows one pending push sign-in request and drives it to a confirm or cancel reply. onCreate gets
 * a PushVerification from PushManager and registers this activity as its holder. When the push
 * carries geofences, it checks GPS permission, then location permission, then the device's range.
 * After that, startVerification chooses PIN entry, fingerprint or direct preparation. Confirm and
 * cancel go out through PushVerification, and its results return as replySuccess, replyError,
 * replyFailed or timeout, which save the record, show the status and then close the screen.
 * Geofence and permission callbacks lock and check the static PushVerification.state, so they do
 * nothing once a timeout has been set.
 */
package com.miterio.idexpert_h.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.Extends.BaseActivity;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.data.PushData;
import com.miterio.idexpert_h.model.fido.FidoError;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.manager.RecordManager;
import com.miterio.idexpert_h.model.manager.SettingManager;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_h.model.util.Biometric.BiometricControlHolder;
import com.miterio.idexpert_h.model.util.CommonUtils;
import com.miterio.idexpert_h.model.util.Geofencing.Geofencing;
import com.miterio.idexpert_h.model.util.Geofencing.GeofencingGsonFormat;
import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingLocationUpdater;
import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_h.model.util.LocationManager.LocationManager;
import com.miterio.idexpert_h.model.util.Log.LogUploader;
import com.miterio.idexpert_h.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_h.model.util.SendDataTask;
import com.miterio.idexpert_h.model.util.push.PushVerification;
import com.miterio.idexpert_h.model.util.push.PushVerifyError;
import com.miterio.idexpert_h.model.view.CommonUI.CommonUI;
import com.miterio.idexpert_h.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_h.model.view.PushProgressView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.logging.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plays three roles at once: holder for PushVerification progress, reply and FIDO callbacks; click
 * listener for its own buttons; and default holder for the BiometricControl built in
 * showBiometric.
 */
public class PushSIActivity extends BaseActivity implements PushVerification.PushVerificationHolder, View.OnClickListener, BiometricControlHolder {
    ImageButton confirmButton;
    ImageButton cancelButton;
    PushProgressView progressView;
    CommonUI commonUi;
    PushVerification pushVerification;
    Geofencing geofencing;
    private BiometricControl biometricControl;
    private TextView titleView;
    private Dialog pinDialog;
    /**
     * Holds this activity so anonymous listeners and dialog callbacks can pass it to toasts and
     * permission requests without writing PushSIActivity.this.
     */
    private Activity hostActivity;
    /**
     * Counts the PIN retries still allowed after a wrong entry. It starts at 2, so the third wrong
     * entry cancels the push (see handlePinRetry).
     */
    private int remainingPinTries = 2;
    /**
     * True between onResume and onPause. update and showBiometric read it so that verification and
     * the FIDO prompt only start while the screen is in the foreground.
     */
    private boolean resumed = false;
    /**
     * Set once verification has begun, whether from startVerification, update or showPinDialog.
     * This keeps the progress ticks in update from starting it a second time.
     */
    private boolean verificationStarted = false;
    private SettingManager settingManager;
    private ProfileManager profileManager;
    private PushManager pushManager;
    private RecordManager recordManager;
    private Profile profile;
    /**
     * Counts failed code or fingerprint checks for this push. countFailedAttempt cancels once it
     * reaches 3, and a successful geofence range check resets it to 0.
     */
    int failedAttemptCount = 0;
    /**
     * Continuation run once the geofence gate has passed, or at once when the push has no
     * geofences.
     */
    interface Callback{
        void onReady();
    }
    /**
     * Remembers the continuation from the last checkGeofence call, so onRequestPermissionsResult
     * can rerun the whole geofence check after the user grants location permission.
     */
    private Callback locationCallback;
    /**
     * Stored by checkGpsPermission so that checkLocationPermission and the permission result
     * callback can report success or rejection to the same listener.
     */
    private GeofencingPermissionResponse permissionResponse;

    /**
     * Static, so it is shared by every instance of this screen. It is set true when a geofence or
     * permission failure cancels the push, and while it is true finishUnlessBlocked leaves the
     * screen open. The geofence failure dialogs, the "ignore" choice on the GPS dialog and a
     * denied permission result clear it before finishing.
     */
    static boolean geofenceBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c);
        // Reset in case the activity is recreated, so update may start verification again for the
        // new instance.
        verificationStarted = false;
        commonUi = new CommonUI(this);
        geofencing = new Geofencing(this);
        // Clears any block left by an earlier instance, because the flag is static.
        geofenceBlocked = false;
        hostActivity = this;
        bindViews();
        initManagers();
        // A null result means there is no pending push. Nothing below runs, and onResume then
        // sends the user to MainActivity.
        pushVerification = pushManager.generatePushVerification();
        if (pushVerification != null) {
            pushVerification.setUpdater(this);
            // Fills the title, message and progress maximum before any progress tick arrives. The
            // value 30 becomes the progress view's maximum.
            show(30);
            // When a PIN is set but not yet verified, this skips the early record;
            // prepareVerification adds it after the PIN passes.
            if (settingManager.isVerified())
                saveInitialRecord();

            // Verification starts only after the geofence gate reports ready. When the push has no
            // geofences, that happens synchronously inside this call.
            checkGeofence(PushSIActivity.this::startVerification);
        }
    }

    /**
     * Persists the push's final state. While a PIN exists but is unverified, the push stays in
     * PushManager and is only updated. Otherwise its record is updated, logged under its pgId (or
     * its qrId when pgId is null) and the push is removed from PushManager.
     */
    private void savePushRecord(PushData pushData) {
        if(settingManager.hasPIN() && !settingManager.isVerified())
        {
            pushManager.updatePush(pushData);
        }else {
            String qrID = pushData.getPgId()==null?pushData.getQrId():pushData.getPgId();
            // savePushRecord can run before prepareVerification or saveInitialRecord has set the
            // field, so the singleton is fetched here on demand.
            if (recordManager == null)
                recordManager = RecordManager.getInstance();
            recordManager.updateRecord(pushData).log(qrID, getClass());

            pushManager.removePush(pushData);
        }
    }

    private void bindViews() {
        progressView = findViewById(R.id.Z);
        confirmButton = findViewById(R.id.n);
        cancelButton = findViewById(R.id.i);
        titleView = findViewById(R.id.E0);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Gates verification on the push's geofence list. A null list calls onReady directly.
     * Otherwise the GPS and location permission checks run first, and then Geofencing.checkRange
     * reports loading, success, out-of-range or failure.
     */
    private void checkGeofence(Callback callBack) {
        this.locationCallback = callBack;
        ArrayList<GeofencingGsonFormat.GeoFence> geoFences = pushVerification.getPush().getGeoFence();
        if(geoFences != null){
            logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences != null");
            checkGpsPermission(new GeofencingPermissionResponse() {
                @Override
                public void onSuccess() {
                    logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: GPS_Permission - onSuccess");
                    // checkRange results may arrive off the UI thread, so every branch below
                    // switches to it with runOnUiThread before touching views or dialogs.
                    geofencing.checkRange(geoFences, new GeofencingLocationUpdater() {
                        @Override
                        public void onLoading(Boolean isLoading) {
                            runOnUiThread(() -> {
                                if(isLoading){
                                    // Hides and disables both buttons while the location is being
                                    // fetched, so the user cannot confirm or cancel before the
                                    // range result is known. onVerifySuccess shows them again.
                                    confirmButton.setVisibility(View.INVISIBLE);
                                    confirmButton.setEnabled(false);
                                    cancelButton.setVisibility(View.INVISIBLE);
                                    cancelButton.setEnabled(false);
                                }else{
                                    progressView.showLoading(false);
                                }
                            });
                        }

                        @Override
                        public void onVerifyFail(Location currentLocation) {
                            runOnUiThread(() -> {
                                // Holds the lock on the shared state and acts only while it is
                                // NORMAL. After timeout has switched it to TIMEOUT, a late
                                // location result is just logged.
                                synchronized (PushVerification.state) {
                                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                                        logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifyFail");
                                        geofenceBlocked = true;
                                        if(pushVerification != null){
                                            // Stores the measured coordinates on the verification
                                            // before cancelling, so the cancel reply carries where
                                            // the device actually was.
                                            pushVerification.setLocation(geofencing.bean.getLocation().getLatitude(), geofencing.bean.getLocation().getLongitude());
                                            String errorMessage = getString(R.string.a2);

                                            pushVerification.cancel(geofencing.bean.getLocation()).log(errorMessage, getClass());
                                            cancelNotifications();
                                        }

                                        // The push is already cancelled here. geofenceBlocked
                                        // keeps the screen open until the user dismisses this
                                        // dialog, which clears the flag and finishes.
                                        commonUi.showAlertDialog(getString(R.string.a2), (dialog, which) -> {
                                            geofenceBlocked = false;
                                            dialog.dismiss();
                                            finishUnlessBlocked();
                                        });
                                    } else {
                                        logEvent(AppLogger.LogCategory.PUSH, "getLocation: onVerifyFail - PushVerification.state is Timeout");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onVerifySuccess(Location currentLocation) {
                            runOnUiThread(() -> {
                                synchronized (PushVerification.state) {
                                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                                        logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onVerifySuccess");
                                        // A fresh in-range result clears earlier failed code or
                                        // fingerprint attempts for this push.
                                        failedAttemptCount = 0;
                                        confirmButton.setVisibility(View.VISIBLE);
                                        confirmButton.setEnabled(true);
                                        cancelButton.setVisibility(View.VISIBLE);
                                        cancelButton.setEnabled(true);

                                        if(pushVerification != null){
                                            pushVerification.setLocation(geofencing.bean.getLocation().getLatitude(), geofencing.bean.getLocation().getLongitude());
                                            // The mark name from the matched geofence goes along
                                            // with the coordinates on the verification.
                                            pushVerification.setMarkName(geofencing.bean.getMarkName());

                                        }
                                        // Continues into startVerification, the continuation that
                                        // onCreate passed in.
                                        callBack.onReady();
                                    } else {
                                        logEvent(AppLogger.LogCategory.PUSH, "getLocation: onVerifySuccess - PushVerification.state is Timeout");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(int errorCode) {
                            runOnUiThread(() -> {
                                synchronized (PushVerification.state) {
                                    if (PushVerification.state == PushVerification.STATE.NORMAL) {
                                        logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onFail");
                                        geofenceBlocked = true;
                                        if(pushVerification != null){
                                            // No real position exists here, so the GET_ERROR
                                            // cancel value fills both latitude and longitude. A
                                            // Location with provider "fail" carrying that value
                                            // replaces the bean's location, so every later cancel
                                            // or confirm sends it.
                                            int cancelState = Geofencing.cancelState.GET_ERROR.getValue();
                                            pushVerification.setLocation(cancelState, cancelState);
                                            Location location = new Location("fail");
                                            location.setLatitude(cancelState);
                                            location.setLongitude(cancelState);
                                            geofencing.bean.setLocation(location);
                                            // For an error code of 7 and a cancel value v, this
                                            // reads "(v)" followed by the failure text and "(7)".
                                            String errorMessage =  "(" + cancelState + ")" + getString(R.string.Z1) + "(" + errorCode + ")";

                                            pushVerification.cancel(geofencing.bean.getLocation()).log(errorMessage, getClass());
                                            cancelNotifications();
                                        }

                                        commonUi.showAlertDialog(getString(R.string.Z1) + "(" + errorCode + ")", (dialog, which) -> {
                                            geofenceBlocked = false;
                                            dialog.dismiss();
                                            finishUnlessBlocked();
                                        });
                                    } else {
                                        logEvent(AppLogger.LogCategory.PUSH, "getLocation: onFail - PushVerification.state is Timeout");
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onReject() {
                    synchronized (PushVerification.state) {
                        if (PushVerification.state == PushVerification.STATE.NORMAL) {
                            logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: checkRange - onReject");
                            geofenceBlocked = true;
                            if(pushVerification != null){
                                // Same marking scheme as onFail, but with the NO_PERMISSION value
                                // and provider "permission", so the server sees why no position
                                // was sent.
                                int cancelState = Geofencing.cancelState.NO_PERMISSION.getValue();
                                pushVerification.setLocation(cancelState, cancelState);
                                Location location = new Location("permission");
                                location.setLatitude(cancelState);
                                location.setLongitude(cancelState);
                                geofencing.bean.setLocation(location);
                                String errorMessage =  "(" + cancelState + ")" + getString(R.string.Z1);

                                pushVerification.cancel(geofencing.bean.getLocation()).log(errorMessage, getClass());
                                cancelNotifications();
                            }
                        } else {
                            logEvent(AppLogger.LogCategory.PUSH, "getLocation: onReject - PushVerification.state is Timeout");
                        }
                    }
                }
            });
        }else{
            logEvent(AppLogger.LogCategory.GEOFENCING, "getLocation: geoFences == null");
            callBack.onReady();
        }
    }

    /**
     * Checks GPS first and then location permission. On a GPS refusal the push is cancelled
     * through onReject before the dialog appears. Choosing the positive button asks for GPS and
     * keeps the screen open, because onReject has set geofenceBlocked. Any other button clears the
     * flag and finishes.
     */
    private void checkGpsPermission(GeofencingPermissionResponse geofencingPermissionResponse) {
        logEvent(AppLogger.LogCategory.PERMISSION, "GPS_Permission");
        permissionResponse = geofencingPermissionResponse;
        if (LocationManager.checkPermission_GPS(this)) {
            logEvent(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission granted");
            checkLocationPermission();
        } else {
            logEvent(AppLogger.LogCategory.PERMISSION, "GPS_Permission: GPS permission denied");
            geofencingPermissionResponse.onReject();
            commonUi.showAlertDialog(R.string.l, R.string.k, R.string.M3, R.string.S1, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logEvent(AppLogger.LogCategory.PERMISSION,"GPS_Permission: GPS permission denied - Yes");
                    LocationManager.getPermission_GPS(hostActivity);
                } else{
                    logEvent(AppLogger.LogCategory.PERMISSION,"GPS_Permission: GPS permission denied - Ignore");
                    geofenceBlocked = false;
                    finishUnlessBlocked();
                }
                dialog.dismiss();
            });
        }
    }

    /**
     * Shared logging helper; every message goes to AppLogger at level 1 under the given category.
     */
    public void logEvent(AppLogger.LogCategory category, String message){
        AppLogger.getInstance().log(category,1,message);
    }
    /**
     * When location permission is missing, the dialog's button requests it. The answer arrives in
     * onRequestPermissionsResult under REQUEST_LOCATION, which reruns checkGeofence.
     */
    private void checkLocationPermission() {
        logEvent(AppLogger.LogCategory.PERMISSION, "Location_Permission");
        if (LocationManager.checkPermission_Location(PushSIActivity.this)) {
            logEvent(AppLogger.LogCategory.PERMISSION,"Location_Permission: Location permission granted");
            permissionResponse.onSuccess();
        } else {
            logEvent(AppLogger.LogCategory.PERMISSION,"Location_Permission: Location permission denied");
            commonUi.showAlertDialog(R.string.n, R.string.m, (dialog, which) -> {
                logEvent(AppLogger.LogCategory.PERMISSION,"Location_Permission: Location permission denied - onclick");
                LocationManager.getPermission_Location(hostActivity);
            }, false);
        }
    }

    /**
     * Adds the current push to the record store when the PIN check is already satisfied. This also
     * sets recordManager so handleSuccess can save history later.
     */
    private void saveInitialRecord() {
        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(this);
        PushData pushData = pushVerification.getPush();
        recordManager.addRecord(pushData);
    }

    // Cancels the push after the third failed verification attempt
    private void countFailedAttempt() {
        failedAttemptCount++;
        if (failedAttemptCount >= 3) {
            // Clicking the cancel button goes through onClick, so the cancel only happens if that
            // button is still enabled. Every failure from the third onward triggers the click
            // again.
            cancelButton.callOnClick();
        }
    }

    /**
     * Each manager is a singleton that gets this activity as context or preferences. onCreate
     * calls this before generatePushVerification, so PushManager is initialised first.
     */
    private void initManagers() {
        pushManager = PushManager.getInstance(IDExpertApplication.appContext);
        pushManager.init(this);
        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(this);
        settingManager = SettingManager.getInstance();
        settingManager.initPreferences(this);
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // The finish is posted to the UI thread and runs about one second later, so MainActivity
        // is started before this screen closes.
        finishOnUiThread();
    }

    private void showBiometricLockDialog(int errorCode) {
        // The message is the error code in parentheses followed by the lock text, which is
        // formatted with the platform's OK label. Pressing the button schedules the biometric
        // prompt again, unless the push has already timed out.
        commonUi.showAlertDialog(String.format("(%s) %s", errorCode, getString(R.string.z, getString(android.R.string.ok))), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pushVerification != null) {
                    PushData data = pushVerification.getPush();
                    if (data.isTimeout() == false) {
                        scheduleBiometric();
                    }
                }
            }
        });
    }

    /**
     * The Handler is bound to the calling thread's looper, and showBiometric runs 1000 ms later. A
     * call from a thread without a looper would throw when the Handler is created.
     */
    final void scheduleBiometric(){
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE,1,"[PushSIActivity] useBiometric");
        Handler handler = new Handler();
        handler.postDelayed(this::showBiometric,1000);
    }

    private void finishActivity() {
        finish();
    }

    private void finishDelayed() {
        new Handler().postDelayed(this::finishActivity, 1000);
    }

    /**
     * Marks verification as started, starts the PushVerification with this holder, and then
     * branches. With fingerprint enabled, it checks the fingerprint setup and prepares. With a PIN
     * set but unverified, it asks for the PIN. Otherwise it prepares directly. If
     * verifyFingerPrint throws UnsupportedEncodingException, the error is logged and no branch
     * completes.
     */
    private void startVerification() {
        verificationStarted = true;
        pushVerification.start(this);
        try {
            if (settingManager.isEnableFingerPrint()) {
                settingManager.verifyFingerPrint();
                prepareVerification();
            } else if (settingManager.hasPIN() && !settingManager.isVerified()) {
                showPinDialog();
            } else {
                prepareVerification();
            }
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.DATA, e);
        }
    }

    /**
     * Closes the screen about one second later, but only when no geofence failure dialog is
     * holding it open.
     */
    final void finishUnlessBlocked() {
        if (!geofenceBlocked) {
            finishOnUiThread();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Covers launches with no pending push, and returns after reset() has cleared the
        // verification.
        if (pushVerification == null) {
            goToMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // On versions below Android P, the fingerprint listener is stopped when the screen leaves
        // the foreground. On P and later the prompt is left alone here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && settingManager.isEnableFingerPrint() && biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl.setEnable(false);
        }
        // Once the push is finished and the app is not in in-app mode, the PIN verification is
        // dropped. With a PIN set, the next push then shows the PIN dialog in startVerification or
        // update.
        if(pushVerification == null && settingManager.isVerified() && !settingManager.isInApp())
        {
            settingManager.setVerified(false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled. A grant reruns checkGeofence with the stored
        // continuation, which repeats both permission checks and then the range check.
        switch (requestCode) {
            case LocationManager.REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    synchronized (PushVerification.state) {
                        if (PushVerification.state == PushVerification.STATE.NORMAL) {
                            logEvent(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: granted");
                            checkGeofence(locationCallback);
                        } else {
                            logEvent(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: granted - Timeout");
                        }
                    }
                } else {
                    synchronized (PushVerification.state) {
                        if (PushVerification.state == PushVerification.STATE.NORMAL) {
                            // Reports the refusal so the push is cancelled with the NO_PERMISSION
                            // marker. The screen then closes whatever the state, because the flag
                            // is cleared just below.
                            permissionResponse.onReject();
                        } else {
                            logEvent(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied - PushVerification.state is Timeout");
                        }
                    }
                    logEvent(AppLogger.LogCategory.PERMISSION, "onRequestPermissionsResult: denied");
                    Toast.makeText(hostActivity, getString(R.string.b2), Toast.LENGTH_LONG).show();
                    geofenceBlocked = false;
                    finishUnlessBlocked();
                }
                break;
        }
    }

    /**
     * Runs on the UI thread after a successful reply. It saves the record, shows the status,
     * stores the history when a record manager exists and resets the verification. It then
     * redirects only if MainActivity holds a PushFirstGeneration with both a redirect URL and
     * data. Every other path, including any exception, closes the screen after a delay.
     */
    private void handleSuccess(PushData pushData,JSONObject succResp){
        savePushRecord(pushData);
        showCheckStatus(pushData.getStatus());
        if(recordManager!=null)
        {
            recordManager.saveHistory(succResp);
        }
        pushVerification.reset();

        // Redirect to the requesting page with the signed result
        if(MainActivity.pushFirstGeneration != null)
        {
            PushFirstGeneration firstGeneration = MainActivity.pushFirstGeneration;
            String url_address = firstGeneration.getRedirectUrl();
            String data = firstGeneration.getData();

            if(url_address != null && data != null){
                try{
                    // The stored data is decoded and parsed as JSON, and getString throws if
                    // agentCode is missing. That exception lands in the catch below, which shows a
                    // toast and finishes instead of redirecting.
                    String enc = firstGeneration.decode(data);
                    JSONObject obj = new JSONObject(enc);
                    String agentCode = obj.getString("agentCode");
                    String acct = profileManager.getSelectProfile().getAccount();
                    JSONObject datas = new JSONObject();
                    datas.put("acct", acct);
                    datas.put("agentCode", agentCode);
                    Map<String, String> params = new HashMap<String, String>();
                    String queryParam = firstGeneration.getQueryParam();
                    if(queryParam != null){
                        AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "queryParam:" + queryParam);
                        // Splits the query on "&" and each pair on the first "=" only. For
                        // example, "a=1&b&c=x=y" gives a→"1", b→"" and c→"x=y".
                        String[] querys = queryParam.split("&");
                        for(String query : querys){
                            String[] pair = query.split("=", 2);
                            String value = "";
                            if(pair.length >= 2)
                                value = pair[1];
                            params.put(pair[0], value);
                        }
                        // The signature is computed with the push key of the profile that owns
                        // this push's serial number. It is added only when a query string exists.
                        String sign = pushData.generateSignature(profileManager.getProfile(pushData.getSn()).getPushKey());
                        datas.put("signature", sign);
                    }else{
                        AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "No \"queryParam\" exists.");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("No \"queryParam\" exists."));
                    }
                    String enString = firstGeneration.encode(datas.toString());

                    // The encoded payload is stored under "data", replacing any "data" entry that
                    // came from the query string.
                    params.put("data", enString);

                    CommonUtils.openURL(this,url_address,params);
                    MainActivity.pushFirstGeneration = null; // the link serves the one push it came for
                    // Closes every activity in this task after the URL has been opened.
                    finishAffinity();
                }catch (Exception e){
                    Toast.makeText(hostActivity, e.toString(), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
                    finishOnUiThread();
                }

            }else{
                AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "redirectUrl or data is EMPTY.");
                finishOnUiThread();
            }

        }else{
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "pushFirstGeneration is EMPTY.");
            finishOnUiThread();
        }
    }

    @Override
    public void replySuccess(PushData pushData, JSONObject succResp) {
        runOnUiThread(()->handleSuccess(pushData,succResp));
    }

    @Override
    public void replyError(PushData pushData, PushVerifyError ex) {
        // Saves and resets before the dialog is shown. The status check mark only appears once the
        // user dismisses the dialog.
        savePushRecord(pushData);
        pushVerification.reset();
        commonUi.showAlertDialogNoTitle(R.string.D2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCheckStatus(pushData.getStatus());
                dialog.dismiss();
                finishUnlessBlocked();
            }
        }, false);
    }

    @Override
    public void replyFailed(PushData pushData, int code, String message) {
        savePushRecord(pushData);
        pushVerification.reset();
        // Shows the message that came with the failure reply; the code is not shown in the dialog.
        commonUi.showAlertDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCheckStatus(pushData.getStatus());
                dialog.dismiss();
                finishUnlessBlocked();
            }
        });
    }

    @Override
    public void replyComplete() {
        progressView.showLoading(false);
    }

    @Override
    public void show(long max) {
        titleView.setText(pushVerification.getTitle(this));
        progressView.setTitle(pushVerification.getTitle(this));
        progressView.setMessage(pushVerification.getLocalize(this));
        progressView.setMax(max);
        try {
            if (settingManager.isEnableFingerPrint()) {
                settingManager.verifyFingerPrint();
            }
        } catch (UnsupportedEncodingException e) {
            logEvent(AppLogger.LogCategory.BIOMETRICE,e.toString());
        }
        if(settingManager.hasPIN() == false || (settingManager.hasPIN() && settingManager.isVerified()==true)){
            Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());
            if(profile != null &&
                    (pushVerification.useFido() ||
                            profile.getVerificationState() == 1 ||
                            (profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint())
                    ))
            {
                confirmButton.setImageDrawable(getDrawable(R.drawable.a));
            }

        }

    }

    @Override
    public void update(long progress) {
        progressView.setProgress(progress);
        if (resumed && !verificationStarted) {
            try {
                if (settingManager.isEnableFingerPrint()) {
                    settingManager.verifyFingerPrint();
                    prepareVerification();
                } else if (settingManager.hasPIN() && !settingManager.isVerified()) {
                    showPinDialog();
                } else {
                    prepareVerification();
                }
                verificationStarted = true;
            } catch (UnsupportedEncodingException e) {
                AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
            }
        }
    }

    @Override
    public void timeout(PushData pushData) {
        // Sets the shared state to TIMEOUT while holding its lock, so geofence and permission
        // callbacks that arrive later do nothing. Pressing the dialog button restores NORMAL for
        // the next push and finishes the screen.
        synchronized (PushVerification.state) {
            PushVerification.state = PushVerification.STATE.TIMEOUT;
            if (settingManager.hasPIN() && pinDialog != null) {
                pinDialog.dismiss();
            }
            pushVerification.reset();

            try {
                commonUi.showAlertDialog(R.string.Q2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushVerification.state = PushVerification.STATE.NORMAL;
                        finishOnUiThread();
                        dialog.dismiss();
                    }
                });
            }catch (Exception e){
                AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH,e);
            }
        }
    }

    /**
     * Every normal exit goes through here, so finishing is always posted to the UI thread with a
     * one-second delay.
     */
    public void finishOnUiThread() {
        runOnUiThread(this::finishDelayed);
    }

    @Override
    public void reset() {
        pushManager.clean();
        pushVerification.setUafVerifying(false);
        pushVerification = null;
        cancelNotifications();
    }

    @Override
    public void onClick(View v) {

        // The enabled check ignores repeated taps, and disabling right away blocks another confirm
        // while this one is in progress. The profile is looked up by the push's serial number and
        // the branch depends on its type. FIDO tokens and unprotected profiles go to
        // confirmPush(false). Protection with state 1 asks for a fingerprint, and protection with
        // state 2 asks for a code.
        if (v.getId() == R.id.n) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click confirm push notification.");
            if(!confirmButton.isEnabled())
                return;
            confirmButton.setEnabled(false);
            final Profile selectedProfile = ProfileManager.getInstance().getProfile(pushVerification.getPush().getSn());

            if (selectedProfile == null) {
                showProfileNotFound();
            } else if (selectedProfile.isFidoToken() && SettingManager.getInstance().isEnableFingerPrint()) {
                confirmPush(false);
            } else if (selectedProfile.isFidoToken()) {
                confirmPush(false);
            } else if (selectedProfile.getEnableVerifyProtection() == 1
                    && selectedProfile.getVerificationState() == 1) {
                showFingerprintPrompt();
            } else if (selectedProfile.getEnableVerifyProtection() == 1
                    && selectedProfile.getVerificationState() == 2) {

                String hintStr = getString(R.string.M);
                String inputCodeStr = getString(R.string.C);
                String okStr = getString(R.string.B3);

                commonUi.checkProtection("", hintStr, inputCodeStr, okStr,
                        new CheckVerificationCallback() {

                            @Override
                            public void onFailed(int error, String errorString) {
                                setButtonsEnabled(true);
                                // An error code of 0 only re-enables the buttons, with no alert
                                // and no failed attempt counted.
                                if (error != 0) {
                                    AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("%s(%d)", errorString, error));
                                    commonUi.showAlertDialog(errorString, (dialog, which) -> countFailedAttempt());
                                }
                            }

                            @Override
                            public void onSuccess(String code) {
                                if (selectedProfile != null
                                        && !selectedProfile.getVerificationCode().equals(code)) {
                                    setButtonsEnabled(true);
                                    commonUi.showAlertDialog(getString(R.string.H3),
                                            (dialog, which) -> countFailedAttempt());
                                } else {
                                    confirmPush(true);
                                }
                            }
                        });
            } else {
                confirmPush(false);
            }
        } else if (v.getId() == R.id.i) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "Click cancel push notification.");
            if(!cancelButton.isEnabled())
                return;
            cancelButton.setEnabled(false);
            // Cancels using whatever location the geofence bean holds, either the measured one or
            // a failure marker set above.
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            cancelNotifications();
        } else if (v.getId() == R.id.g) {
            if (biometricControl != null)
                biometricControl.stopFingerprint();
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            cancelNotifications();
        }
    }

    /**
     * Enables both buttons at full opacity and hides the loading indicator, or disables them at
     * half opacity and shows it.
     */
    final void setButtonsEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        if (enabled) {
            confirmButton.setAlpha(1.0f);
            cancelButton.setAlpha(1.0f);
        } else {
            confirmButton.setAlpha(0.5f);
            cancelButton.setAlpha(0.5f);
        }
        progressView.showLoading(!enabled);
    }

    /**
     * Needs the profile field that prepareVerification sets. With true, or when the push uses
     * neither FIDO nor the fingerprint setting, it confirms at once with the profile's push key
     * and the bean location. Otherwise it schedules showBiometric, whose success callbacks send
     * the confirm.
     */
    private void confirmPush(boolean fromFingerprint) {
        if (fromFingerprint) {
            pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            cancelNotifications();
        }else if(!pushVerification.useFido() && !settingManager.isEnableFingerPrint()){
            pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
            cancelNotifications();
        }else{
            scheduleBiometric();
        }
    }

    final void cancelNotifications(){
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // cancelAll removes every notification posted by the app, not only the one for this push.
        notificationManager.cancelAll();
    }

    private void showCheckStatus(String status) {
        // Any exception from the biometric disable is logged, so it cannot stop the status from
        // being shown.
        progressView.showCheck(status);
        try {
            if (!pushVerification.useFido() && settingManager.isEnableFingerPrint() && biometricControl != null) {
                biometricControl.setEnable(false);
            }
        }catch (Exception exception)
        {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, exception);
        }
    }

    private void showTimeWrongAlert() {
        // The biometric control is stopped and dropped, and any open dialog is dismissed, before
        // the alert is shown. The alert's button cancels the push.
        if (biometricControl != null) {
            biometricControl.stopFingerprint();
            biometricControl = null;
        }
        if (commonUi != null) {
            if (commonUi.getDialog() != null)
                commonUi.getDialog().dismiss();
            commonUi.showAlertDialog(getString(R.string.p0), getString(R.string.z0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
                    cancelNotifications();
                }
            }, false);
        }
    }

    /**
     * Stops early if this push was already handled: a stored record whose status is anything other
     * than "timeout" hides the buttons and shows a notice. Otherwise it records the push and
     * fetches timeout history for an earlier record with a different pgId. It then stops on a
     * wrong device time or an unknown profile. Finally it stores the push URL on the profile,
     * turns push on where allowed, and sets the confirm icon.
     */
    private void prepareVerification() {
        int size = profileManager.getProfileListSize();
        AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, String.format("Profile Size: %d", size));

        recordManager = RecordManager.getInstance();
        recordManager.initPreferences(this);
        PushData pushData = pushVerification.getPush();
        PushData record = recordManager.getRecord(pushData);
        if (record != null && !record.getStatus().equals("timeout")) {
            confirmButton.setVisibility(View.INVISIBLE);
            // The buttons stay enabled but are hidden, so nothing on screen can be tapped while
            // the notice is shown.
            confirmButton.setEnabled(true);
            cancelButton.setVisibility(View.INVISIBLE);
            cancelButton.setEnabled(true);
            commonUi.showAlertDialog(R.string.y3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pushVerification.reset();
                    dialog.dismiss();
                    finishUnlessBlocked();
                }
            });
            return;
        } else {
            recordManager.addRecord(pushData);
        }

        PushData lastRecord = recordManager.getLastRecord();

        // Looks up the most recent stored record. Only when its pgId is non-null and differs from
        // this push's does it download that record's timeout history, which the success callback
        // saves.
        if (lastRecord != null && lastRecord.getPgId() != null && !lastRecord.getPgId().equals(pushData.getPgId())) {
            pushManager.downloadTimeoutHistory(lastRecord, profileManager.getProfileList(), new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject response) {
                    recordManager.saveHistory(response);
                }
            });
        }
        if (pushVerification.getPush().isTimeWrong()) {
            showTimeWrongAlert();
            return;
        } else {
            // This field is the profile that confirmPush and the biometric success callbacks use
            // for the push key.
            profile = profileManager.getProfile(pushData.getSn());
            if (profile == null) {
                showProfileNotFound();
                return;
            }
        }

        // The profile is saved with this push's URL before any confirm, and saved a second time
        // when push is switched on.
        profile.setPgUrl(pushData.getUrl());
        profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());

        if (!profile.isEnablePush() && profile.isSandEnablePush()) {
            profile.setEnablePush(true);
            profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
        }

        if(settingManager.hasPIN() == false || (settingManager.hasPIN() && settingManager.isVerified()==true)){
            Profile profile = profileManager.getProfile(pushVerification.getPush().getSn());
            if(profile != null &&
                    (pushVerification.useFido() ||
                            profile.getVerificationState() == 1 ||
                            (profile.getVerificationState() == 0 && settingManager.isEnableFingerPrint())
                    ))
            {
                confirmButton.setImageDrawable(getDrawable(R.drawable.a));
            }
        }
    }

    /**
     * Used when the profile itself requires fingerprint protection, and installs its own holder
     * instead of this activity. A lock or a failed match counts a failed attempt when its alert is
     * dismissed. An error counts at once and shows a toast. Success confirms directly.
     */
    private void showFingerprintPrompt() {
        biometricControl = new BiometricControl(this);
        if (biometricControl.canUseFingerprint()) {
            biometricControl.setBiometricControlHolder(new BiometricControlHolder() {
                @Override
                public void BiometricLock(int code, CharSequence message) {
                    commonUi.showAlertDialog(getString(R.string.H3),
                            (dialog, which) -> countFailedAttempt());
                }

                @Override
                public void BiometricOnAuthenticationError(int code, CharSequence message) {
                    countFailedAttempt();
                    Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void BiometricOnAuthenticationFailed(String errMessage) {
                    commonUi.showAlertDialog(getString(R.string.H3),
                            (dialog, which) -> countFailedAttempt());
                }

                @Override
                public void BiometricOnAuthenticationHelp(int code, CharSequence message) {
                }

                @Override
                public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
                    confirmPush(true);
                }

                @RequiresApi(api = Build.VERSION_CODES.P)
                @Override
                public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
                    confirmPush(true);
                }
            });
            String title = getString(R.string.o1);
            String msg = getString(R.string.b1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricControl.show(this, title, msg);
            } else {
                biometricControl.show(title, msg, true, null);
            }
            biometricControl.setEnable(true);

        } else {
            // When no fingerprint can be used, the dialog offers to open the system security
            // settings.
            commonUi.showAlertDialogWithPositive(R.string.o1, R.string.k2, R.string.s1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            }, true);
        }
    }

    private void showBiometric() {
        // A FIDO push starts fidoConfirm only while resumed and no UAF verification is already
        // running, so the delayed call from scheduleBiometric can fire at most once per
        // verification.
        if (pushVerification.useFido()) {

            if (!pushVerification.isUafVerifying() && resumed) {
                pushVerification.fidoConfirm(hostActivity, profile, geofencing.bean.getLocation()).log(null, getClass());
            }
        } else {
            biometricControl = new BiometricControl(this);
            biometricControl.setBiometricControlHolder(this);
            if (biometricControl.canUseFingerprint() && !pushVerification.isUafVerifying()) {
                String title = pushVerification.getTitle(this);
                String msg = pushVerification.getLocalize(this);
                biometricControl.setEnable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    biometricControl.show(this, title, msg);
                } else {
                    // On versions below Android P, the fingerprint dialog's cancel button
                    // re-enables the confirm and cancel buttons, so the user can choose again.
                    biometricControl.show(title, msg, true, new BiometricControl.AlertCancelEvent() {
                        @Override
                        public void onClicked() {
                            setButtonsEnabled(true);
                        }
                    });
                }

            } else {
                // When no biometric is usable, or a UAF verification is still running, the push is
                // cancelled instead of waiting.
                Toast.makeText(hostActivity, "biometric error", Toast.LENGTH_SHORT).show();
                pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
                cancelNotifications();

            }
        }
    }

    @Override
    public void BiometricLock(int error, CharSequence errorString) {
        runOnUiThread(() -> showBiometricLockDialog(error));
    }

    @Override
    public void BiometricOnAuthenticationError(int errorCode, CharSequence errorString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushSIActivity.BiometricOnAuthenticationError] [%d] %s", errorCode, errorString));
        // Only on Android P and later, and only for codes other than -1 and 5, does an error show
        // a toast and cancel the push. Every other error is only logged.
        if(errorCode != -1 &&
                errorCode != 5 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            Toast.makeText(hostActivity, errorString, Toast.LENGTH_SHORT).show();
            pushVerification.cancel(geofencing.bean.getLocation()).log("Bio cancel", getClass());
            cancelNotifications();
        }
    }

    @Override
    public void BiometricOnAuthenticationFailed(String errString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushSIActivity.BiometricOnAuthenticationFailed] %s", errString));
        // A single failed match only shows a toast. The prompt stays open for another try and no
        // failed attempt is counted.
        Toast.makeText(hostActivity, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationHelp(int helpCode, CharSequence helpString) {
        AppLogger.getInstance().log(AppLogger.LogCategory.BIOMETRICE, 2, String.format("[PushSIActivity.BiometricOnAuthenticationHelp] [%d] %s", helpCode, helpString));
        Toast.makeText(hostActivity, helpString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void BiometricOnAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Stops the listener before confirming, so no further callbacks arrive for this push.
        biometricControl.stopFingerprint();
        pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
        cancelNotifications();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void BiometricOnAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        biometricControl.stopFingerprint();
        pushVerification.confirm(profile.getPushKey(), geofencing.bean.getLocation()).log("confirm", getClass());
        cancelNotifications();
    }

    /**
     * Sets verificationStarted first, so progress ticks do not open a second dialog. A correct PIN
     * continues into prepareVerification, and the negative button cancels the push.
     */
    private void showPinDialog() {
        verificationStarted = true;
        if (pushVerification == null) {
            goToMain();
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.n, null);
        final EditText pinText = layout.findViewById(R.id.y);
        pinDialog = commonUi.createEditDialog(R.string.x2, layout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String pin = pinText.getText().toString().trim();
                        // The PIN is trimmed first. An empty PIN or one shorter than 4 characters
                        // is treated like a wrong PIN and uses up a retry.
                        if (pin.equals("")) {
                            handlePinRetry();
                            return;
                        }
                        if (pin.length() < 4) {
                            handlePinRetry();
                            return;
                        }
                        if (settingManager.verifyPIN(pin)) {
                            prepareVerification();
                        } else {
                            handlePinRetry();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", PushSIActivity.class);
                        cancelNotifications();
                    break;
                }
            }
        });
        pinDialog.show();
    }

    private void handlePinRetry() {
        // With tries at 2, the first wrong PIN shows the count 2 and drops it to 1 when dismissed,
        // and the second shows 1 and drops it to 0. The third wrong entry finds 0 and cancels the
        // push.
        if (remainingPinTries == 0) {
            pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
            cancelNotifications();
        } else {
            String string = getResources().getString(R.string.I3, remainingPinTries);
            commonUi.showAlertDialog(string, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    remainingPinTries--;
                    // The same dialog instance is shown again, so the entered text may still be
                    // there.
                    pinDialog.show();
                }
            });
        }
    }

    @Override
    public void disableView() {
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setEnabled(false);
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setEnabled(false);
    }

    private void showProfileNotFound() {
        // Stops a running fingerprint listener for non-FIDO pushes before the dialog is shown. The
        // dialog's button cancels the push.
        if (!pushVerification.useFido() && settingManager.isEnableFingerPrint() && biometricControl != null) {
            biometricControl.stopFingerprint();
        }
        commonUi.showAlertDialog(R.string.h2, R.string.g2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pushVerification.cancel(geofencing.bean.getLocation()).log("cancel", getClass());
                cancelNotifications();
                dialog.dismiss();
            }
        }, false);
    }

    @Override
    public void fidoCancel() {
        pushVerification.cancel(geofencing.bean.getLocation()).log("fido cancel", getClass());
        cancelNotifications();
    }

    /**
     * FIDO errors can arrive off the UI thread, so the dialog is shown through runOnUiThread.
     */
    @Override
    public void fidoFailed(final FidoError ex, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFidoError(ex, msg);
            }
        });
    }

    private void showFidoError(FidoError error, String msg) {
        String title = error.getErrorInfo().getTitle(PushSIActivity.this, true);
        String errMessage = error.getErrorInfo().getMessage(PushSIActivity.this, msg);
        // The push is cancelled before the error dialog appears. The dialog's button only uploads
        // the logs through LogUploader.
        fidoCancel();
        commonUi.showFidoError(title, errMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogUploader(PushSIActivity.this).upload();
            }
        }, null, null);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a push is pending, so the screen can only be left through confirm,
        // cancel or timeout.
        if (pushVerification == null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and cleared before the window goes away. commonUi is set to null
        // only when a dialog existed.
        if (commonUi != null && commonUi.getDialog() != null) {
            commonUi.getDialog().dismiss();
            commonUi.setDialog(null);
            commonUi = null;
        }
    }
}
