// Stand-in for the analytics tracker (screen views and hits sent to an analytics service): there is
// no such service here, so it only logs what the screens report.
package analytics;

import android.util.Log;

import java.util.Map;

public class Analytics2 {
    private String screenName = "";

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", "screen " + screenName + " " + hit);
    }
}
