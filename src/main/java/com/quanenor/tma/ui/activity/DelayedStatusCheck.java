/*
 * TimerTask that the poll timer fires once per scheduled check; it hands its order id to the UI
 * thread as a StatusCheckRunnable, since the timer runs on its own thread.
 */
package com.quanenor.tma.ui.activity;

import java.util.TimerTask;

class DelayedStatusCheck extends TimerTask 
{
    final PaymentActivity activity;
    final long orderId;
    
    DelayedStatusCheck(PaymentActivity activity, long orderId)
    {
        super();
        this.activity = activity;
        this.orderId = orderId;
    }
    
    public void run() 
    {
        activity.runOnUiThread(new StatusCheckRunnable(this));
    }
}
