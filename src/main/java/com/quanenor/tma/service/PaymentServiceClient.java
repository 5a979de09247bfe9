/*
 * Binds to PaymentService with auto-create and notifies a listener on connection; binding is what
 * starts that service's polling. bindService and unbindService are meant as a pair, and the bound
 * flag records whether the system accepted the bind.
 */
package com.quanenor.tma.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class PaymentServiceClient {
    private String tag = "PaymentServiceClient";
    private Context context = null;
    private PaymentService paymentService = null;
    private boolean bound = false;

    public interface PaymentClientListener {
        public void onConnected();
    }

    private PaymentClientListener listener = null;

    public PaymentServiceClient(Context context, PaymentClientListener listener, String classTag) {
        this.context = context;
        this.tag = classTag;
        this.listener = listener;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because PaymentService returns its LocalBinder from onBind,
            // which requires the service to be in this process.
            PaymentService.LocalBinder binder = (PaymentService.LocalBinder) service;
            paymentService = binder.getService();
            Log.d(tag, "onServiceConnected()");

            if(listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the reference; bound stays true, so unbindService still releases the
            // binding.
            paymentService = null;
            Log.d(tag, "onServiceDisconnected()");
        }
    };

    public void bindService() {
        Log.d(tag, "bindService()");
        Intent intent = new Intent(context, PaymentService.class);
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
        paymentService = null;
    }
}
