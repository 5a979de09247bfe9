// Stand-in for the transport runtime's Scheduler: takes an event for its context.
package com.google.android.datatransport.runtime.scheduling;

import app.transport.EventInternal;
import app.transport.TransportContext;

import com.google.android.datatransport.TransportScheduleCallback;

public interface Scheduler {
    void schedule(TransportContext transportContext, EventInternal event, TransportScheduleCallback callback);
}
