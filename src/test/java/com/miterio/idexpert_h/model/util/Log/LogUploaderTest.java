package com.miterio.idexpert_h.model.util.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.logging.AppLogger;
import app.logging.AppLoggerTest;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Before
    public void setUp() throws Exception {
        AppLoggerTest.newProcess();
    }

    @Test
    public void uploadSharesZipThroughFileProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLogger.getInstance().log(AppLogger.LogCategory.UPLOAD, 1, "share");

        new LogUploader(activity).upload();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File zip = new File(activity.getFilesDir(), "logs/IDExpert_all_log.zip");
        assertEquals(FileProvider.getUriForFile(activity, "com.miterio.idexpert_h.fileprovider", zip),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }
}
