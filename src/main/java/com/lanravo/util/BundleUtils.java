/*
 * Converts a Bundle into a PersistableBundle value by value, keeping each key and choosing the
 * typed put from the value's runtime class.
 */
package com.lanravo.util;

import android.os.Bundle;
import android.os.PersistableBundle;

public class BundleUtils {

    /**
     * Copies each key and value of the bundle. A PersistableBundle holds only ints, longs,
     * doubles, booleans and Strings here; any other value type throws IllegalArgumentException.
     */
    public static PersistableBundle toPersistable(Bundle bundle) {
        PersistableBundle persistableBundle = new PersistableBundle();
        for (String key : bundle.keySet()) {
            // Bundle.get returns boxed values, so the instanceof checks below pick the type.
            Object value = bundle.get(key);
            if (value instanceof Integer) {
                persistableBundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                persistableBundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                persistableBundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                persistableBundle.putBoolean(key, (Boolean) value);
            } else if (value == null || value instanceof String) {
                persistableBundle.putString(key, (String) value);
            } else {
                // The first unsupported value stops the copy; nothing is returned.
                throw new IllegalArgumentException("Cannot persist " + key + ": " + value.getClass().getName());
            }
        }
        return persistableBundle;
    }
}
