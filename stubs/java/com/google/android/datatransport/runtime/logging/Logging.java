// Stand-in for the transport runtime's Logging.
package com.google.android.datatransport.runtime.logging;

import android.util.Log;

public final class Logging {
    private Logging() {
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
