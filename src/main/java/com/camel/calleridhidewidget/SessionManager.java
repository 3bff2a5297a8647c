/*
 * Stores one boolean under the isCheck key in a private preferences file whose name SoundManager
 * also uses. Reads default to false when nothing is saved, and writes use apply, which saves
 * asynchronously.
 */
package com.camel.calleridhidewidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the caller ID is hidden, so that it outlives the process.
 */
public class SessionManager {
    private static final String PREF_NAME = "CallerIdHideWidget";
    private static final String KEY_CHECK = "isCheck";
    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCallerIdHidden() {
        return pref.getBoolean(KEY_CHECK, false);
    }

    public void setCallerIdHidden(boolean hidden) {
        pref.edit().putBoolean(KEY_CHECK, hidden).apply();
    }
}
