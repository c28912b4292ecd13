package com.miterio.idexpert_h.model.util.Log;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import app.logging.AppLogger;

/**
 * Zips the log database and hands the zip to the system share sheet.
 */
public class LogUploader {

    private static final String AUTHORITY = "com.miterio.idexpert_h.fileprovider";

    private final Activity activity;

    public LogUploader(Activity activity) {
        this.activity = activity;
    }

    public void upload() {
        // zipLogFiles logs under UPLOAD itself when there is nothing to zip.
        File zip = AppLogger.getInstance().zipLogFiles();
        if (zip == null) {
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, zip);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.UPLOAD, e);
        }
    }
}
