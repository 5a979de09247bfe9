/*
 * Writes errors to the Android log under the ErrorLogger tag, as "where: message".
 */
package app.geo;

import android.util.Log;

public class ErrorLogger {

    public static void log(String where, String message) {
        Log.e("ErrorLogger", where + ": " + message);
    }
}
