/*
 * Runs on the UI thread and starts a PaymentStatusTask for the order id held by its
 * DelayedStatusCheck.
 */
package com.quanenor.tma.ui.activity;

class StatusCheckRunnable implements Runnable 
{
    final DelayedStatusCheck check;
    
    StatusCheckRunnable(DelayedStatusCheck check)
    {
        this.check = check;
    }
    
    public void run()
    {
        check.activity.new PaymentStatusTask(check.orderId).execute();
    }
}
