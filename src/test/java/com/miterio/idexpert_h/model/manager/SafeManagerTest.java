/*
 * Round-trips JSON text through SafeManager.decTransfer, where true seals with the given key
 * string and false opens. The test expects null, not an exception, for a wrong key or for input
 * that is not base64.
 */
package com.miterio.idexpert_h.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeManagerTest {

    /**
     * Built directly on the application's default shared preferences rather than taken from a
     * singleton.
     */
    private final SafeManager safe = new SafeManager(
            PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()));

    @Test
    public void decryptsOnlyWithTheSameKey() {
        String sealed = safe.decTransfer("{\"challenge\":\"c1\"}", "key-1", true);

        assertNotEquals("{\"challenge\":\"c1\"}", sealed);
        assertNotEquals(sealed, safe.decTransfer("{\"challenge\":\"c1\"}", "key-1", true)); // fresh IV
        assertEquals("{\"challenge\":\"c1\"}", safe.decTransfer(sealed, "key-1", false));
        assertNull(safe.decTransfer(sealed, "key-2", false));
        assertNull(safe.decTransfer("not base64 !", "key-1", false));
    }
}
