/*
 * Hosts the push tab and handles the app's deep links. onResume registers a receiver for push
 * broadcasts from this app and sets IN_APP to true; onPause unregisters it and sets the flag to
 * false, so pushes reach this screen only while it is resumed. A link comes in through onCreate or
 * onNewIntent. A push link is stored in the static pushFirstGeneration, and a QR link is passed to
 * PushSecondGeneration, whose callbacks switch to the UI thread to show a loading dialog, an alert
 * or PushVerifyActivity. A location permission request keeps a single pending response, which
 * onRequestPermissionsResult answers.
 */
package com.miterio.idexpert_h.controller;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.logging.AppLogger;
import app.logging.CameraEvent;
import app.push.ui.PushSIFragment;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.Extends.BaseActivity;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.data.Profile;
import com.miterio.idexpert_h.model.manager.ProfileManager;
import com.miterio.idexpert_h.model.manager.PushManager;
import com.miterio.idexpert_h.model.util.Geofencing.callback.GeofencingPermissionResponse;
import com.miterio.idexpert_h.model.util.LocationManager.LocationManager;
import com.miterio.idexpert_h.model.util.PushVerify.PushFirstGeneration;
import com.miterio.idexpert_h.model.util.PushVerify.PushSecondGeneration;
import com.miterio.idexpert_h.model.util.SendDataTask;
import com.miterio.idexpert_h.model.view.CommonUI.CommonUI;

import java.util.HashMap;

/**
 * The launcher: the push tab (PushSIFragment) above a bottom navigation whose icon tells whether
 * a request is pending. It also opens the app's links: a first-generation push link is kept for
 * PushSIActivity's redirect, and a QR link is verified and shown on PushVerifyActivity.
 */
public class MainActivity extends BaseActivity {

    /**
     * The first-generation link that opened the app, read after a push is confirmed.
     */
    public static PushFirstGeneration pushFirstGeneration;

    private CommonUI commonUI;
    /**
     * At most one loading dialog exists; showQRLoading dismisses the previous one before it shows
     * another.
     */
    private Dialog loadingDialog;
    /**
     * Set only while the system permission dialog is open, and cleared when it is answered, so
     * each response is called once.
     */
    private GeofencingPermissionResponse permissionResponse;

    /**
     * A push caught while this screen is showing: a fresh fragment picks it up, unless the tab
     * already shows a push (the fragment takes the queued one when that ends).
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean showing = PushManager.getInstance(MainActivity.this).getPush() != null;
            AppLogger.getInstance().log(AppLogger.LogCategory.PUSH, 1, "MainActivity: push broadcast, showing a push: " + showing);
            if (!showing) {
                showPushFragment();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        commonUI = new CommonUI(this);
        ProfileManager.getInstance().setPreferences(this);
        findViewById(R.id.main_nav_push).setOnClickListener(v -> showPushFragment());
        // After a recreation the fragment manager restores the fragment itself, so adding one here
        // would replace the restored fragment with a fresh one.
        if (savedInstanceState == null) {
            showPushFragment();
        }
        handleLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest link instead of the launch
        // intent.
        setIntent(intent);
        handleLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(Constants.IN_APP, true).apply();
        // The receiver only takes broadcasts sent by this app. This registration must stay paired
        // with the unregister in onPause, because unregistering a receiver that is not registered
        // throws.
        ContextCompat.registerReceiver(this, pushReceiver, new IntentFilter(Constants.BROADCAST_PUSH), ContextCompat.RECEIVER_NOT_EXPORTED);
        updateNavigation();
        // PermissionActivity opens on every resume until READ_DONE_PERMISSION is set to true.
        if (!preferences.getBoolean(Constants.READ_DONE_PERMISSION, false)) {
            startActivity(new Intent(this, PermissionActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(pushReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Constants.IN_APP, false).apply();
    }

    private void showPushFragment() {
        // commitNow throws once the state is saved, so the call is skipped rather than failing
        // after onSaveInstanceState.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // Each call creates a fresh PushSIFragment, which is how a new push is picked up;
        // commitNow applies the change before returning.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new PushSIFragment())
                .commitNow();
        updateNavigation();
    }

    /**
     * The push tab's icon: orange while a request is pending, grey otherwise.
     */
    public void updateBottomNavigationIcon() {
        boolean pending = PushManager.getInstance(this).getPush() != null;
        ImageView icon = findViewById(R.id.main_nav_push_icon);
        icon.setImageResource(pending ? R.drawable.views_nav_push_pending : R.drawable.views_nav_push);
    }

    /**
     * Marks the push tab, the only one, as selected and refreshes its icon.
     */
    public void updateNavigation() {
        findViewById(R.id.main_nav_push).setSelected(true);
        updateBottomNavigationIcon();
    }

    /**
     * Location switched on and permitted: onSuccess at once. Location off: onReject. Permission
     * missing: it is asked for and onRequestPermissionsResult answers.
     */
    public void requestGpsPermission(GeofencingPermissionResponse response) {
        // The location switch is checked before the permission, so with location off the response
        // is rejected even if the permission is granted.
        if (!LocationManager.checkPermission_GPS(this)) {
            AppLogger.getInstance().log(AppLogger.LogCategory.PERMISSION, 1, "requestGpsPermission: GPS off");
            response.onReject();
        } else if (LocationManager.checkPermission_Location(this)) {
            response.onSuccess();
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.PERMISSION, 1, "requestGpsPermission: asking");
            // Only one pending response is kept; a later request replaces it.
            permissionResponse = response;
            LocationManager.getPermission_Location(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or arriving with no pending response, are ignored.
        if (requestCode != LocationManager.REQUEST_LOCATION || permissionResponse == null) {
            return;
        }
        GeofencingPermissionResponse response = permissionResponse;
        // The field is cleared before the callback runs, so the callback can call
        // requestGpsPermission again.
        permissionResponse = null;
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        AppLogger.getInstance().log(AppLogger.LogCategory.PERMISSION, 1, "onRequestPermissionsResult: " + granted);
        if (granted) {
            response.onSuccess();
        } else {
            response.onReject();
        }
    }

    /**
     * idexpert://push?redirectUrl=..&data=..&queryParam=.. and idexpert://qrcode?pg=..&qrId=..
     */
    private void handleLink(Intent intent) {
        // Only VIEW intents that carry a URI are links; a normal launch passes through unchanged.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        AppLogger.getInstance().log(AppLogger.LogCategory.LINK, 1, "link: " + uri.getHost());
        if ("push".equals(uri.getHost())) {
            // A missing query parameter is stored as null.
            pushFirstGeneration = new PushFirstGeneration(uri.getQueryParameter("redirectUrl"),
                    uri.getQueryParameter("data"), uri.getQueryParameter("queryParam"));
        } else if ("qrcode".equals(uri.getHost())) {
            // The whole URI is passed on; analyzeQRCode extracts pg and qrId from it.
            verifyQRCode(uri.toString());
        }
    }

    private void verifyQRCode(String url) {
        CameraEvent.QR_TYPE.log(url, getClass());
        PushSecondGeneration pushSecondGeneration = new PushSecondGeneration(this, new PushSecondGeneration.PushSecondGenerationInterface() {
            @Override
            public void PSG_Loading(Boolean loading, int title, int message) {
                // These callbacks may run off the main thread, so each one moves its UI work onto
                // it.
                runOnUiThread(() -> showQRLoading(loading, title, message));
            }

            @Override
            public void PSG_onSuccess() {
                runOnUiThread(() -> startActivity(new Intent(MainActivity.this, PushVerifyActivity.class)));
            }

            @Override
            public void PSG_onFailure(int code, String message) {
                runOnUiThread(() -> {
                    // For example, code 404 gives the prefix, then "404", then the suffix;
                    // CONNECTION_FAILED replaces this with the locked-out text.
                    String text = getString(R.string.push_failure_prefix) + code + getString(R.string.push_failure_suffix);
                    if (code == SendDataTask.CONNECTION_FAILED) {
                        text = getString(R.string.push_failure_locked);
                    }
                    commonUI.showAlertDialog(text, (dialog, which) -> dialog.dismiss());
                });
            }

            @Override
            public void PSG_Alert(String title, String message) {
                runOnUiThread(() -> commonUI.showAlertDialog(message, (dialog, which) -> dialog.dismiss()));
            }
        });
        HashMap<String, String> qrData = pushSecondGeneration.analyzeQRCode(url);
        // A null result means the link could not be read; no request is sent.
        if (qrData == null) {
            return;
        }
        Profile profile = ProfileManager.getInstance().getSelectProfile();
        // A null profile also takes the non-FIDO branch, which then receives null.
        if (profile != null && profile.isFidoToken()) {
            pushSecondGeneration.get_qrCode_verify_data_fido(qrData.get("qrId"), profile, qrData.get("pg"));
        } else {
            pushSecondGeneration.get_qrCode_verify_data(qrData.get("qrId"), profile, qrData.get("pg"));
        }
    }

    private void showQRLoading(boolean loading, int title, int message) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // A finishing activity gets no new dialog; an existing one is still dismissed above.
        if (loading && !isFinishing()) {
            loadingDialog = commonUI.showLoading(title, message);
            loadingDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is dismissed so that it does not outlive the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
