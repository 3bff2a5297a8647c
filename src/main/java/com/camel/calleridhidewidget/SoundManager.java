package com.camel.calleridhidewidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the saved sound flag; the widgets play their click sound while it is true.
 */
public class SoundManager {
    /**
     * Same file as SessionManager, so both flags are stored together.
     */
    private static final String PREF_NAME = "CallerIdHideWidget";
    private static final String KEY_MUTE = "isMute";
    private SharedPreferences pref;

    public SoundManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isSoundOn() {
        // Unset reads as true, so sound plays until false is saved under this key.
        return pref.getBoolean(KEY_MUTE, true);
    }
}
