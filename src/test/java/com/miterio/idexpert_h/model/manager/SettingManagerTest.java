/*
 * Checks that SettingManager accepts a PIN only when it matches the hash stored under PIN_HASH in
 * the default shared preferences, and that only a matching PIN sets the verified flag.
 */
package com.miterio.idexpert_h.model.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void pinIsCheckedAgainstItsStoredHash() {
        SettingManager settings = SettingManager.getInstance();
        settings.initPreferences(context);
        // The flag is cleared first, so the false-then-true checks at the end start from a known
        // state.
        settings.setVerified(false);
        assertFalse(settings.hasPIN());
        assertFalse(settings.verifyPIN("1234"));

        // SHA-256 of "1234"
        prefs.edit().putString("PIN_HASH", "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4").commit();
        // The hash was written straight into the preferences with commit, so hasPIN has to read it
        // from there; no setter on SettingManager was called.
        assertTrue(settings.hasPIN());
        assertFalse(settings.verifyPIN("4321"));
        assertFalse(settings.isVerified());
        assertTrue(settings.verifyPIN("1234"));
        assertTrue(settings.isVerified());
    }
}
