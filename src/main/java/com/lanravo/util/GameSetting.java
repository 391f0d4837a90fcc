/*
 * Fixed set of setting names, each mapping to the string key that LanravoPreferences prefixes when
 * storing and reading it.
 */
package com.lanravo.util;

/**
 * The settings that LanravoPreferences reads, each under its key in the stored settings.
 */
public enum GameSetting {
    GAME_ID("game_id"),
    GAME_URL("game_url"),
    VIRTUAL_CURRENCY_ONLY("virtual_currency_only"),
    EXIT_ALLOWED("exit_allowed");

    private final String mKey;

    GameSetting(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
