/*
 * Binds to GpsService with auto-create and tells a listener once the connection is up; binding is
 * what starts location updates in that service. bindService and unbindService are meant to be
 * paired, and the bound flag records whether the system accepted the bind.
 */
package com.quanenor.tma.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class GpsServiceClient {
    private String tag = "GpsServiceClient";
    private Context context = null;
    private GpsService gpsService = null;
    private boolean bound = false;

    public interface GpsClientListener {
        public void onConnected();
    }
    
    private GpsClientListener listener = null;
    
    public GpsServiceClient(Context context, GpsClientListener listener, String classTag) {
        this.context = context;
        this.tag = classTag;
        this.listener = listener;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because GpsService returns its LocalBinder from onBind, which
            // requires the service to run in this process.
            GpsService.LocalBinder binder = (GpsService.LocalBinder) service;
            gpsService = binder.getService();
            Log.d(tag, "onServiceConnected()");

            if(listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the reference; bound stays true, so unbindService still releases the
            // binding.
            gpsService = null;
            Log.d(tag, "onServiceDisconnected()");
        }
    };

    public void bindService() {
        Log.d(tag, "bindService()");
        Intent intent = new Intent(context, GpsService.class);
        // False means the system refused the bind, so unbindService later skips the unbind call.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        Log.d(tag, "unbindService()");
        // A bind still pending when this runs is released too.
        if (bound) {
            context.unbindService(connection);
        }
        bound = false;
        gpsService = null;
    }
}
