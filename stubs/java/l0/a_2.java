// Stand-in for the transport library's logger.
package l0;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    public static void d(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
