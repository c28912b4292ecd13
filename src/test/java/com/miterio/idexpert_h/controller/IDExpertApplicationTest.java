/*
 * Robolectric test that runs IDExpertApplication.onCreate twice on the same preferences. The first
 * run starts from a cleared process state. AppLoggerTest.newProcess resets the log singletons,
 * reflection puts AppLogger's static initialized flag back to false, and the preferences hold
 * nothing but a pushRecords list in the old format. The checks then cover the stored defaults, the
 * removal of pushRecords, the generated push id and profile key, and exactly one
 * device-information entry read back through logMessages. The second run shows that both ids are
 * kept and that a pushRecords value written between the runs is left alone.
 */
package com.miterio.idexpert_h.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import app.logging.AppLogger;
import app.logging.AppLoggerTest;

import com.miterio.idexpert_h.Room.Log.Migration.LogMigration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App start: IDExpertApplication.onCreate on a fresh install, then a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class IDExpertApplicationTest {

    /**
     * Returns the message column of every Log row matching an SQL LIKE pattern. The database comes
     * from the LogMigration singleton, and the try-with-resources block closes the cursor when the
     * read ends.
     */
    private List<String> logMessages(String like) {
        List<String> messages = new ArrayList<>();
        try (Cursor cursor = LogMigration.getInstance(IDExpertApplication.appContext).getOpenHelper()
                .getReadableDatabase().query("SELECT message FROM Log WHERE message LIKE ?", new Object[]{like})) {
            while (cursor.moveToNext()) {
                messages.add(cursor.getString(0));
            }
        }
        return messages;
    }

    @Test
    public void freshInstallStartsAndSecondStartKeepsIds() throws Exception {
        IDExpertApplication app = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A fresh process and a fresh install: no log singletons, device info not yet logged, no
        // preferences but a record list in the old format.
        AppLoggerTest.newProcess();
        // The flag is static, so an earlier test in the same JVM may have left it true. Setting it
        // false lets onCreate write the device information again, which the count of 1 below
        // depends on.
        Field logged = AppLogger.class.getDeclaredField("initialized");
        logged.setAccessible(true);
        logged.set(null, false);
        // commit writes synchronously, so onCreate reads these exact values rather than racing an
        // apply.
        prefs.edit().clear().putString("pushRecords", "[{\"pgId\":\"old\"}]").commit();

        app.onCreate();

        // A default of true is passed, so the check passes only if onCreate stored false itself.
        assertFalse(prefs.getBoolean("SCREEN_ORIENTATION", true)); // a phone
        assertTrue(prefs.getBoolean("AUTO_GET_PUSH", false));
        assertFalse(prefs.contains("pushRecords"));
        String pushId = prefs.getString("PREF_PUSH_ID", null);
        assertNotNull(pushId);
        assertNotNull(prefs.getString("ProfileKey", null));
        assertEquals(prefs.getString("ProfileKey", null), IDExpertApplication.getProfileKey());

        // The trailing % matches the whole multi-line body after the header text, so the entry is
        // found however long it is.
        List<String> info = logMessages("[Application] -----Device Information when app stared-----%");
        assertEquals(1, info.size());
        assertTrue(info.get(0), info.get(0).contains("| App Version List  = [2.8.5.260213H(132)]\n"));
        assertTrue(info.get(0), info.get(0).contains("| Enable PIN : false\n"));

        // The second start keeps the push id and profile key, and removes old records no more.
        String profileKey = IDExpertApplication.getProfileKey();
        // Written after the first start, so the second onCreate must leave this value as it is for
        // the last assertion to hold.
        prefs.edit().putString("pushRecords", "[]").commit();
        app.onCreate();

        assertEquals(pushId, prefs.getString("PREF_PUSH_ID", null));
        assertEquals(profileKey, IDExpertApplication.getProfileKey());
        assertEquals("[]", prefs.getString("pushRecords", null));
    }
}
