/*
 * Checks the preference store's round trip under Robolectric. init with the application comes
 * before getInstance. Then each typed put is read back by the matching typed get, and a key never
 * written (the agreement flag) still yields its false default.
 */
package com.belbelio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void valuesAreStoredAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        AppPreferences prefs = AppPreferences.getInstance();

        assertEquals("USD", prefs.getString(AppPreferences.KEY_DEFAULT_CURRENCY_CODE, "USD"));
        // These writes come after the first read, so that read sees the key unwritten and returns
        // its default. Each later read passes a default unlike the stored value (USD vs EUR, 0 vs
        // 7, 0 vs 42), so a write that did not persist would fail the assertion.
        prefs.putString(AppPreferences.KEY_DEFAULT_CURRENCY_CODE, "EUR");
        prefs.putBoolean(AppPreferences.KEY_ACCEPTED_TERMS, true);
        prefs.putInt(AppPreferences.KEY_HOME_SETTING_RECENT_CALL_COUNT, 7);
        prefs.putLong(AppPreferences.KEY_LAST_BACKUP_SYNC_TIME, 42L);

        assertEquals("EUR", prefs.getString(AppPreferences.KEY_DEFAULT_CURRENCY_CODE, "USD"));
        assertTrue(prefs.getBoolean(AppPreferences.KEY_ACCEPTED_TERMS, false));
        assertFalse(prefs.getBoolean(AppPreferences.KEY_APP_AGREEMENT, false));
        assertEquals(7, prefs.getInt(AppPreferences.KEY_HOME_SETTING_RECENT_CALL_COUNT, 0));
        assertEquals(42L, prefs.getLong(AppPreferences.KEY_LAST_BACKUP_SYNC_TIME, 0L));
    }
}
