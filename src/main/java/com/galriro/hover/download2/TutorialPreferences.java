/*
 * Stores per-shot-mode tutorial flags in the app's default SharedPreferences: a skip flag that
 * defaults to false and a first-time flag that defaults to true. Each public method maps a
 * ShotMode to a fixed key through a switch and hands that key to a one-line private helper that
 * reads or writes it. A reader and the writer for the same flag must use identical key strings, so
 * a key changed in one switch must also change in its partner. Modes outside the eight listed fall
 * to the default branch: reads return the flag's default value and writes do nothing.
 */
package com.galriro.hover.download2;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galriro.core.tutorial.ShotMode;

public class TutorialPreferences {

    /**
     * Returns true only after setTutorialSkipped has stored true for this mode; a mode that was
     * never written reads as false.
     */
    public static boolean isTutorialSkipped(Context context, ShotMode shotMode) {
        switch (shotMode) {
            case FirstStep:
                return readBooleanPref(context, "key_tutorial_first_step_skip");
            // The GroupSelfie and Spin360 keys do not follow the enum names (group_photo, spin),
            // and values already stored on devices live under these exact strings.
            case GroupSelfie:
                return readBooleanPref(context, "key_tutorial_group_photo_skip");
            case BirdsEye:
                return readBooleanPref(context, "key_tutorial_birds_eye_skip");
            case Running:
                return readBooleanPref(context, "key_tutorial_running_skip");
            case Cycling:
                return readBooleanPref(context, "key_tutorial_cycling_skip");
            case Orbit:
                return readBooleanPref(context, "key_tutorial_orbit_skip");
            case Spin360:
                return readBooleanPref(context, "key_tutorial_spin_skip");
            case Manual:
                return readBooleanPref(context, "key_tutorial_manual_skip");
            // Any other mode has no skip key, so it is never treated as skipped.
            default:
                return false;
        }
    }

    private static boolean readBooleanPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * A mode reads as first-time until resetTutorialFirst writes false under its key.
     */
    public static boolean isTutorialFirst(Context context, ShotMode shotMode) {
        switch (shotMode) {
            case FirstStep:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_first_step_first");
            case GroupSelfie:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_group_photo_first");
            case BirdsEye:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_birds_eye_first");
            case Running:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_running_first");
            case Cycling:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_cycling_first");
            case Orbit:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_orbit_first");
            case Spin360:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_spin_first");
            case Manual:
                return readBooleanPrefDefaultTrue(context, "key_tutorial_manual_first");
            // Unlisted modes always count as first-time, since no method writes a key for them.
            default:
                return true;
        }
    }

    private static boolean readBooleanPrefDefaultTrue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    /**
     * Unlisted modes fall through the switch without writing anything, so isTutorialSkipped still
     * returns false for them afterwards.
     */
    public static void setTutorialSkipped(Context context, ShotMode shotMode, boolean skipped) {
        switch (shotMode) {
            case FirstStep:
                writeBooleanPref(context, "key_tutorial_first_step_skip", skipped);
                break;
            case GroupSelfie:
                writeBooleanPref(context, "key_tutorial_group_photo_skip", skipped);
                break;
            case BirdsEye:
                writeBooleanPref(context, "key_tutorial_birds_eye_skip", skipped);
                break;
            case Running:
                writeBooleanPref(context, "key_tutorial_running_skip", skipped);
                break;
            case Cycling:
                writeBooleanPref(context, "key_tutorial_cycling_skip", skipped);
                break;
            case Orbit:
                writeBooleanPref(context, "key_tutorial_orbit_skip", skipped);
                break;
            case Spin360:
                writeBooleanPref(context, "key_tutorial_spin_skip", skipped);
                break;
            case Manual:
                writeBooleanPref(context, "key_tutorial_manual_skip", skipped);
                break;
        }
    }

    private static void writeBooleanPref(Context context, String key, boolean skipped) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, skipped).apply();
    }

    /**
     * This stores false under the mode's key rather than removing the key, so isTutorialFirst
     * returns false afterwards instead of going back to its true default.
     */
    public static void resetTutorialFirst(Context context, ShotMode shotMode) {
        switch (shotMode) {
            case FirstStep:
                clearTutorialFirst(context, "key_tutorial_first_step_first");
                break;
            case GroupSelfie:
                clearTutorialFirst(context, "key_tutorial_group_photo_first");
                break;
            case BirdsEye:
                clearTutorialFirst(context, "key_tutorial_birds_eye_first");
                break;
            case Running:
                clearTutorialFirst(context, "key_tutorial_running_first");
                break;
            case Cycling:
                clearTutorialFirst(context, "key_tutorial_cycling_first");
                break;
            case Orbit:
                clearTutorialFirst(context, "key_tutorial_orbit_first");
                break;
            case Spin360:
                clearTutorialFirst(context, "key_tutorial_spin_first");
                break;
            case Manual:
                clearTutorialFirst(context, "key_tutorial_manual_first");
                break;
        }
    }

    private static void clearTutorialFirst(Context context, String key) {
        // Writing false is what ends the first-time state; a removed key would read as true again
        // through readBooleanPrefDefaultTrue.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, false).apply();
    }
}
