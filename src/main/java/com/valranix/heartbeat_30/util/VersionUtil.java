/*
 * Keeps the chosen edition as a string under "version" in the preference_version file. Each check
 * compares the stored value with one exact string, so an unset or unknown value counts as neither
 * edition. The setters use apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.valranix.heartbeat_30.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The edition chosen on this install ("personal" or "professional"), kept in its own
 * SharedPreferences file so that it survives restarts.
 */
public class VersionUtil {

    private static final String PREFERENCE_VERSION = "preference_version";
    private static final String KEY_VERSION = "version";
    private static final String PERSONAL = "personal";
    private static final String PROFESSIONAL = "professional";

    private final SharedPreferences sharedPref;

    public VersionUtil(Context context) {
        sharedPref = context.getSharedPreferences(PREFERENCE_VERSION, Context.MODE_PRIVATE);
    }

    public boolean isProVersion() {
        // An unset key reads as "", which matches neither edition.
        return sharedPref.getString(KEY_VERSION, "").equals(PROFESSIONAL);
    }

    public boolean isPersonalVersion() {
        return sharedPref.getString(KEY_VERSION, "").equals(PERSONAL);
    }

    public boolean isVersionSet() {
        // False until one of the two setters has run.
        return isProVersion() || isPersonalVersion();
    }

    public void setPersonalVersion() {
        sharedPref.edit().putString(KEY_VERSION, PERSONAL).apply();
    }

    public void setProVersion() {
        sharedPref.edit().putString(KEY_VERSION, PROFESSIONAL).apply();
    }
}
