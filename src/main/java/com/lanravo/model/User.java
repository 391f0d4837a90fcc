/*
 * Immutable snapshot of the stored FTUE flag, built by LanravoUserPreferences.
 */
package com.lanravo.model;

public class User {

    private final boolean mHasSeenFTUE;

    public User(boolean hasSeenFTUE) {
        mHasSeenFTUE = hasSeenFTUE;
    }

    public boolean hasSeenFTUE() {
        return mHasSeenFTUE;
    }
}
