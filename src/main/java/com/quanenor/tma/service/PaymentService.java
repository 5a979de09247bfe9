/*
 * While bound, this service polls the server for an active payment every 5 seconds on its own
 * background HandlerThread and opens PaymentActivity when a new one appears. onCreate creates the
 * thread and handler, onBind starts polling, and onDestroy stops polling and quits the thread, so
 * the handler exists before any poll is posted. The last handled order time is kept in App, which
 * is how a payment already opened is not reopened.
 */
package com.quanenor.tma.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import app.api.ActivePaymentResponse;
import app.model.Order;

import com.quanenor.tma.application.App;
import com.quanenor.tma.ui.activity.PaymentActivity;

import api.HttpApiConnection;

public class PaymentService extends Service {
    private String tag = "PaymentService";
    private final int intervalMs = 5000;
    private final IBinder binder = new LocalBinder();
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    public class LocalBinder extends Binder {
        PaymentService getService() {
            return PaymentService.this;
        }
    }
    
    private void startTaskThread() {
        Log.d(tag, "createTaskThread");
        
        // Polling runs on this thread, so the blocking HTTP call in pollRunnable stays off the
        // main thread.
        handlerThread = new HandlerThread(tag, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
    
    private void stopTaskThread() {
        Log.d(tag, "destroyTaskThread");
        
        if(handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        handlerThread = null;
    }
    
    /**
     * Each run schedules the next one itself. A response with status -1 and an order whose
     * orderTime differs from the stored one records that time and opens the activity without
     * scheduling again, so polling then stops. Every other outcome, including a null response,
     * posts the next run after 5 seconds.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(tag, "run");
            
            // While card payment is disabled or no card is saved, polling keeps going without calling
            // the server.
            if(!App.getInstance().isPaymentMethodCardEnabled() || App.getInstance().getCardsCount() == 0) {
                Log.d(tag, "Sipped! card payment disabled.");
                handler.postDelayed(this, intervalMs);
                return;
            }

            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            ActivePaymentResponse response = connection.getActivePayment();
            if(response != null && response.status == -1 && response.order != null) {
                // A payment already handled (same order time) is not opened again; polling goes on.
                if(App.getInstance().getLastUpdateTime() == response.order.orderTime) {
                    handler.postDelayed(this, intervalMs);
                    return;
                }

                App.getInstance().setLastUpdateTime(response.order.orderTime);
                openPaymentActivity(response.order);
            } else {
                handler.postDelayed(this, intervalMs);
            }
        }
    };

    public void startPolling() {
        Log.d(tag, "start");

        // The first poll is also delayed by the interval rather than run at once.
        handler.postDelayed(pollRunnable, intervalMs);
    }

    public void openPaymentActivity(Order payment) {
        Log.d(tag, "startPaymentActivity");

        Intent intent = new Intent(this, PaymentActivity.class);
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("payment", payment);
        startActivity(intent);
    }

    public void stopPolling() {
        Log.d(tag, "stop");

        if(handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(tag, "onBind");

        startPolling();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate");
        
        startTaskThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");

        // Pending polls are removed before the thread's looper is quit.
        stopPolling();
        stopTaskThread();
    }

}
