/*
 * Routes log calls with a one-letter level to the matching android.util.Log method, with or
 * without a throwable.
 */
package com.lanravo.util;

import android.util.Log;

/**
 * Writes to android.util.Log by level letter: "v", "d", "i", "w" or "e".
 */
public class ContraUtils {

    public static void log(String tag, String level, String message) {
        // Passes null as the throwable, so only the message is logged.
        log(tag, level, null, message);
    }

    public static void log(String tag, String level, Throwable throwable, String message) {

        // A letter outside the five writes nothing, since there is no default branch.
        switch (level) {
            case "v":
                Log.v(tag, message, throwable);
                break;
            case "d":
                Log.d(tag, message, throwable);
                break;
            case "i":
                Log.i(tag, message, throwable);
                break;
            case "w":
                Log.w(tag, message, throwable);
                break;
            case "e":
                Log.e(tag, message, throwable);
                break;
        }

    }
}
