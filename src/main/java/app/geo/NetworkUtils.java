/*
 * Reports whether a mobile or Wi-Fi connection is up or coming up. ensureNetwork additionally
 * shows an HttpErrorHelper error dialog, whose button does nothing, and returns false when no
 * connection is available.
 */
package app.geo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.HttpErrorHelper;

public class NetworkUtils {

    public static boolean ensureNetwork(Activity activity) {
        if (!isNetworkAvailable(activity)) {
            HttpErrorHelper.showError(activity, null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context mContext) {
        if (mContext == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // Only these two transport types are consulted, and a connection still being set up
        // already counts as available.
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobile = (mobileInfo != null) && mobileInfo.isConnectedOrConnecting();
        boolean isWifi = (wifiInfo != null)	&& wifiInfo.isConnectedOrConnecting();

        return isMobile || isWifi;
    }
}
