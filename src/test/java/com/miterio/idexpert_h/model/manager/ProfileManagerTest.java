/*
 * Checks ProfileManager's singleton list of profiles keyed by serial number. setPreferences binds
 * the context before any lookup. updateProfile adds an unknown sn and replaces a known one.
 * getSelectProfile falls back to the first profile when nothing is selected, and follows the
 * choice Profile.setSelected writes to the default preferences.
 */
package com.miterio.idexpert_h.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.miterio.idexpert_h.model.data.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static Profile profile(String sn, String account) {
        Profile profile = new Profile();
        profile.setSn(sn);
        profile.setAccount(account);
        return profile;
    }

    @Test
    public void updateInsertsNewSnAndReplacesKnownOne() {
        ProfileManager manager = ProfileManager.getInstance();
        manager.setPreferences(context);
        // With no profiles stored there is nothing to select.
        assertNull(manager.getSelectProfile());

        manager.updateProfile(profile("SN0001", "alice"));
        manager.updateProfile(profile("SN0002", "bob"));
        assertEquals("alice", manager.getSelectProfile().getAccount()); // nothing selected: the first

        Profile bob = manager.getProfile("SN0002");
        bob.setSandEnablePush(true);
        // Updating an existing sn replaces its entry, so the count stays at two.
        manager.updateProfile(bob);
        // The selection goes to the same default preferences the manager reads, so bob becomes the
        // selected profile.
        bob.setSelected(prefs);

        assertEquals(2, manager.getProfileListSize());
        assertTrue(manager.getSelectProfile().isSandEnablePush());
        // Here SN0002 gives the short sn 0002.
        assertEquals("0002", manager.getSelectProfile().getShortSn());
        assertNull(manager.getProfile("SN0003"));
    }
}
