/*
 * Shows a consent screen for the notification permission. The agree button requests
 * POST_NOTIFICATIONS, and the exit button sends the user to the home screen. A grant marks the
 * screen as read and finishes it. A denial shows a dialog handled by SettingsDialogListener, which
 * either opens the app's notification settings or, when declined, also marks the screen read and
 * finishes it.
 */
package com.miterio.idexpert_h.controller;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert_h.R;
import com.miterio.idexpert_h.controller.Extends.BaseActivity;
import com.miterio.idexpert_h.model.data.Constants;
import com.miterio.idexpert_h.model.view.CommonUI.CommonUI;

import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {
    private Button agreeButton, exitButton;
    private SharedPreferences preferences;
    private CommonUI commonUI;
    /**
     * Registered as a field initializer because the launcher must be registered before the
     * activity is started; the callback receives the grant result.
     */
    private final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));

    @Override
    public void onBackPressed() {
        // Back is ignored on this screen
    }

    /**
     * Sets the flag and the result code only the first time. When the flag is already true, the
     * activity finishes without setting a result, so the caller gets the default result.
     */
    final void markReadDoneAndFinish() {
        if (!preferences.getBoolean("READ_DONE_PERMISSION", false)) {
            preferences.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
            setResult(Constants.RESULT_CHECKED_ACTIVITY);
        }
        finish();
    }

    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            markReadDoneAndFinish();
        } else {
            commonUI.showAlertDialogNoTitle(R.string.p2,
                    R.string.s1, R.string.S1,
                    new SettingsDialogListener(this));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.p) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else if (view.getId() == R.id.o) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is not finished, so it is still showing when the user comes back to the
            // app.
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b);
        commonUI = new CommonUI(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        agreeButton = findViewById(R.id.p);
        exitButton = findViewById(R.id.o);
        agreeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }
}
