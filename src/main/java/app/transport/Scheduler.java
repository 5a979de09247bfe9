package app.transport;

import com.google.android.datatransport.TransportScheduleCallback;

/**
 * Takes a SendRequest and reports the outcome to the callback.
 */
interface Scheduler {
    void send(SendRequest request, TransportScheduleCallback callback);
}
