// Stand-in for the transport library's TransportScheduleCallback; the exception is null on success.
package com.google.android.datatransport;

public interface TransportScheduleCallback {
    void onSchedule(Exception error);
}
