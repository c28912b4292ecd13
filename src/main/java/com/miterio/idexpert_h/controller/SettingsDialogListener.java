/*
 * Handles the buttons of the dialog shown after notification permission is denied. The positive
 * button opens this app's notification settings and leaves the screen open, while any other button
 * marks the screen read and finishes it. The dialog is dismissed either way.
 */
package com.miterio.idexpert_h.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class SettingsDialogListener implements DialogInterface.OnClickListener {

    final PermissionActivity permissionActivity;

    SettingsDialogListener(PermissionActivity permissionActivity) {

        this.permissionActivity = permissionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            permissionActivity.startActivity(
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, permissionActivity.getPackageName()));
        } else {
            permissionActivity.markReadDoneAndFinish();
        }
        dialog.dismiss();
    }
}
