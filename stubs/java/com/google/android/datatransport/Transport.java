// Stand-in for the transport library's Transport (sends events of one payload type).
package com.google.android.datatransport;

public interface Transport<T> {
    void send(Event<T> event);
}
