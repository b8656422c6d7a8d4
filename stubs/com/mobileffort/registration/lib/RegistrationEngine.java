// Stand-in for the maker's registration library, which can't be had here: it stands for a
// licence server and always refuses. Called members only.
package com.mobileffort.registration.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Answers every registration query with a refusal. The single-shot lock, which the app sets once
 * it has sent its one unregistered message, is kept in the app's private preferences.
 */
public class RegistrationEngine {

    private static final String PREFERENCES_FILE = "registration.prefs";
    private static final String SINGLE_SHOT_KEY = "single_shot_locked";

    private final SharedPreferences preferences;

    public RegistrationEngine(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public RegistrationStatus getRegistrationStatus() {
        return new RegistrationStatus();
    }

    public boolean isSingleShotLocked() {
        return preferences.getBoolean(SINGLE_SHOT_KEY, false);
    }

    public void lockSingleShot() {
        preferences.edit().putBoolean(SINGLE_SHOT_KEY, true).apply();
    }
}
