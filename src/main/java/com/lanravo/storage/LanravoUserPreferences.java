/*
 * Keeps the FTUE flag in its own private SharedPreferences file, apart from LanravoPreferences,
 * and hands it out as a User snapshot; instance follows the same one-per-application-context rule.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.model.User;

/**
 * What is stored of the user.
 */
public class LanravoUserPreferences {

    private static final String PREFERENCES_NAME = "lanravo_user_preferences";
    private static final String SEEN_FTUE = "seen_ftue";

    private static LanravoUserPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private LanravoUserPreferences(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One per process, that is one per application context.
     */
    public static synchronized LanravoUserPreferences instance(Context context) {
        // Rebuilt when a different application context is passed, so the instance never keeps a
        // stale context.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new LanravoUserPreferences(appContext);
        }
        return sInstance;
    }

    public User getUser() {
        // A new User per call, false until setSeenFTUE stores the flag; it does not follow later
        // writes.
        return new User(mPreferences.getBoolean(SEEN_FTUE, false));
    }

    public void setSeenFTUE(boolean hasSeenFTUE) {
        mPreferences.edit().putBoolean(SEEN_FTUE, hasSeenFTUE).apply();
    }
}
