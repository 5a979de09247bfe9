/*
 * Home screen whose buttons lead to new orders, current orders, history, profile and calling, with
 * the layout chosen by hotel mode. A HandlerThread runs network work: on each resume every known
 * order gets a GetOrderDataRunnable that adds or updates it on the UI thread. When the server
 * reports status 2, it posts a RemoveOrderRunnable that drops the order from App's map after a
 * successful request. Fetch errors with status code 2 are retried on the worker after 5 seconds.
 * The worker starts in onCreate and quits in onDestroy, and the OrderServerClient listener methods
 * turn an actualization request into a dialog.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import api.HttpApiConnection;

import app.api.ApiResponse;

import app.dialog.CallDialog;
import app.dialog.PinDialog;

import app.model.LongPair;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import app.net.OrderServerClient;

import protocol.OrderDataReply;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

public class MainActivity extends Activity implements OrderServerClient.Listener{
    private Tracker screenTracker;

    /**
     * The handler posts to the worker's looper, keeping the order requests off the UI thread.
     */
    private HandlerThread workerThread = null;
    private Handler handler = null;

    private void startWorkerThread() {
        workerThread = new HandlerThread("MainActivity", Thread.MAX_PRIORITY);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * quit drops messages still queued, including delayed retries.
     */
    private void stopWorkerThread() {
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        workerThread = null;
    }

    /**
     * Carries the order pair so the replies can update App's order map under the same key; the
     * corporate address is looked up from the pair's second value.
     */
    class GetOrderDataRunnable extends app.order.GetOrderDataRunnable {
        public GetOrderDataRunnable(LongPair orderPair) {
            super(orderPair.first, MainActivity.this, App.getInstance().getCorporateAddress(orderPair.second));
            order = orderPair;
        }

        /**
         * Status 1 adds or updates the order; status 2 posts a removal back to the worker
         * thread. The App order map changes only on the UI thread.
         */
        @Override
        public void onSuccess(OrderDataReply result) {
            Log.d("GetOrderDataRunnable", "GetOrderDataReplay orderId=" + order.first + " m_status=" + result.id);
            this.result = result;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Statuses other than 1 and 2 leave the order untouched.
                    if (result.id == 1) {
                        App.getInstance().addOrder(order, result.order);
                    }
                    if (result.id == 2) {
                        Log.d("GetOrderDataRunnable", "Remove order from http server orderId=" + order.first);
                        // Removal goes back to the worker because it makes a network call; the map
                        // itself changes later on the UI thread.
                        handler.post(new RemoveOrderRunnable(order));
                    }
                }
            });
        }

        @Override
        public void onError(int statusCode) {
            // Only code 2 is retried, with a new runnable each time, so retries continue every 5
            // seconds while that code returns or until the worker quits.
            if (statusCode == 2) {
                Log.e("GetOrderDataRunnable", "Failed to get order data for orderId=" + order.first + ". Try again!");
                handler.postDelayed( new GetOrderDataRunnable(order), 5000 );
            }
        }

        LongPair order;
        OrderDataReply result;
    }

    /**
     * Asks the server to remove the order with action 2; the local map entry is kept when the
     * reply is null or unsuccessful.
     */
    class RemoveOrderRunnable implements Runnable {
        public RemoveOrderRunnable(LongPair order) {
            this.order = order;
        }

        public void run() {
            HttpApiConnection connection = new HttpApiConnection(App.getInstance().getCredentials(), App.getInstance().getApiUrl());
            ApiResponse response = connection.addOrRemoveOrder(order, 2, null, null, null, null);

            if ((response != null) && response.isSucceeded()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        App.getInstance().getOrders().remove(order);
                    }
                });
            }
        }

        LongPair order;
    }

    private void updateOrders() {
        // Map changes from the runnables are posted to the UI thread, so none can happen while
        // this loop runs there.
        for (LongPair order : App.getInstance().getOrders().keySet()) {
            Log.d("MainActivity", "Update orderId=" + order.first);
            handler.post( new GetOrderDataRunnable(order) );
        }
    }

    /**
     * The right corporate PIN opens HotelAddressActivity; any other input shows a toast.
     */
    public void showPinDialog() {
        PinDialog dialog = new PinDialog(this);
        dialog.setListener(new PinDialog.PinListener() {
            @Override
            public void onPinEntered(String pin) {
                if(pin.equals(App.getInstance().getCorporatePin())) {
                    startActivity(new Intent(MainActivity.this, HotelAddressActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    App.getInstance().showToast(R.string.incorrect_pin);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActualizationRequired() {
        // runOnUiThread makes sure the dialog is shown on the UI thread whatever thread delivers
        // the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(MainActivity.this);
            }
        });
    }

    @Override
    public void onNoActualizationRequired() { }

    /**
     * Hotel mode decides which new-order button is shown, whether history and call are offered,
     * and whether the profile sits behind a PIN. The worker thread starts before any order work is
     * posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set screen orientation
        if (App.getInstance().isScreenOrientationSensor())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if(App.getInstance().hasHotelMode()) {
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().addFlags(flags);
        }

        screenTracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_main);

        // Start worker thread
        startWorkerThread();

        // Create new order button
        Button newOrderBtn = (Button) findViewById(R.id.new_order_btn);
        Button newOrderHotelBtn = (Button) findViewById(R.id.new_order_hotel_btn);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewOrderActivity.class);
                // In hotel mode a known hotel address is passed as the pickup address.
                if(App.getInstance().hasHotelMode() && App.getInstance().getHotelAddress() != null) {
                    intent.putExtra("address_from", App.getInstance().getHotelAddress());
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        if (App.getInstance().hasHotelMode()) {
            newOrderHotelBtn.setOnClickListener(clickListener);
            newOrderHotelBtn.setVisibility(View.VISIBLE);
            newOrderBtn.setVisibility(View.GONE);
        } else {
            newOrderBtn.setOnClickListener(clickListener);
            newOrderBtn.setVisibility(View.VISIBLE);
            newOrderHotelBtn.setVisibility(View.GONE);
        }

        // Create current orders button
        Button currentOrdersBtn = (Button) findViewById(R.id.current_orders_btn);
        currentOrdersBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CurrentOrdersActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        // Create history orders button
        Button historyOrdersBtn = (Button) findViewById(R.id.history_orders_btn);
        // History is offered only when enabled and outside hotel mode.
        if (App.getInstance().isHistoryOrdersEnabled() && !App.getInstance().hasHotelMode()) {
            historyOrdersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, HistoryOrdersListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        } else {
            historyOrdersBtn.setVisibility(View.GONE);
        }

        // Create my profile button
        Button myProfileBtn = (Button) findViewById(R.id.my_profile_btn);
        View myProfileContainer = findViewById(R.id.my_profile_container);
        // Hotel mode swaps the profile button for a container that asks for the PIN first.
        if(App.getInstance().hasHotelMode()) {
            myProfileBtn.setVisibility(View.GONE);
            myProfileContainer.setVisibility(View.VISIBLE);
            myProfileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog();
                }
            });
        } else {
            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileContainer.setVisibility(View.GONE);
            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, MyProfileActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        }

        // Create call button
        Button callBtn = (Button) findViewById(R.id.call_btn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With several corporates the user picks from a dialog; with one or none, the
                // corporate phone number is dialled directly, or a toast shows if it is empty.
                if (App.getInstance().getCorporates().size() > 1) {
                    CallDialog callDialog = new CallDialog(MainActivity.this);
                    callDialog.show();
                } else {
                    String phone = App.getInstance().getCorporatePhone();
                    if (phone == null || phone.isEmpty()) {
                        App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                    } else {
                        App.getInstance().dialPhone(phone);
                    }
                }
            }
        });
        if (App.getInstance().hasHotelMode()) {
            callBtn.setVisibility(View.GONE);
        }

        App.getInstance().startBackgroundSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWorkerThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenTracker.setScreenName("MainActivity");
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());

        App.getInstance().restartIfNoSession();

        updateOrders();
    }
}
