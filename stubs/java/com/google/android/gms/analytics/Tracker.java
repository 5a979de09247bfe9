// Stand-in for Play services' analytics Tracker (screen views and hits sent to an analytics
// service): there is no such service here, so it only logs what the screens report.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName = "";

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", "screen " + screenName + " " + hit);
    }
}
