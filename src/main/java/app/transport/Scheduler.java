package app.transport;

/**
 * Takes a SendRequest and reports the outcome to the callback.
 */
interface Scheduler {
    void send(SendRequest request, e0.h_2 callback);
}
