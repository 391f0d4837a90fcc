/*
 * Immutable key and value of one setting, as LanravoPreferences.updateSettings stores them.
 */
package com.lanravo.model;

public class SettingCell {

    private final String mKey;
    private final String mValue;

    public SettingCell(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
