/*
 * Shows that Preferences writes to the default SharedPreferences, so a value set through it can be
 * read straight from PreferenceManager. It also shows that a long written with setLong reads back
 * through getLong, with the given default unused.
 */
package com.galriro.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void valuesLandInTheDefaultPreferencesOtherReadersUse() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setBoolean(context, "key_terms_and_policy", true);
        Preferences.setLong(context, "last_upadte_hint_time_new", 42L);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_terms_and_policy", false));
        assertEquals(42L, Preferences.getLong(context, "last_upadte_hint_time_new", 0));
    }
}
