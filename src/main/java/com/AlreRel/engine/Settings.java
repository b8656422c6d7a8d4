package com.AlreRel.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The number of sent messages to keep, in the app's default shared preferences. It is stored as an
 * int under its own key: the settings list keeps its entry index under "HISTORY_SIZE".
 */
public class Settings {

    private static final String HISTORY_SIZE_KEY = "HISTORY_SIZE_VALUE";

    public static final int STORE_ALL = 999;

    // Sizes of the list entries 0 to 3; entry 4 is the custom size.
    private static final int[] ENTRY_SIZES = {0, 10, 50, STORE_ALL};

    public static final int CUSTOM_ENTRY = ENTRY_SIZES.length;

    private final SharedPreferences iPreferences;

    public Settings(Context aContext) {
        iPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    public int getHistorySize() {
        return iPreferences.getInt(HISTORY_SIZE_KEY, STORE_ALL);
    }

    /**
     * With aWriteNow the size is on disk when this returns; otherwise it is written in the
     * background.
     */
    public void setHistorySize(int aHistorySize, boolean aWriteNow) {
        SharedPreferences.Editor editor = iPreferences.edit().putInt(HISTORY_SIZE_KEY, aHistorySize);
        if (aWriteNow)
            editor.commit();
        else
            editor.apply();
    }

    public int mapEntryToHistorySize(int aEntry) {
        return ENTRY_SIZES[aEntry];
    }

    public int mapHistorySizeToEntry(int aHistorySize) {
        for (int entry = 0; entry < ENTRY_SIZES.length; entry++)
            if (ENTRY_SIZES[entry] == aHistorySize)
                return entry;
        return CUSTOM_ENTRY;
    }
}
