// Stand-in for the transport runtime's EventStore: keeps in memory every event it is given, per
// context, and reports success to the callback; loadBatch gives a context's events. As the
// runtime's Scheduler it takes the events itself. Nothing is uploaded.
package com.google.android.datatransport.runtime.scheduling.persistence;

import app.transport.EventInternal;
import app.transport.TransportContext;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventStore implements Scheduler, Closeable {
    private final Map<TransportContext, List<EventInternal>> events = new HashMap<>();

    @Override
    public synchronized void schedule(TransportContext context, EventInternal event, TransportScheduleCallback callback) {
        List<EventInternal> list = events.get(context);
        if (list == null) {
            list = new ArrayList<>();
            events.put(context, list);
        }
        list.add(event);
        callback.onSchedule(null);
    }

    public synchronized List<EventInternal> loadBatch(TransportContext context) {
        List<EventInternal> list = events.get(context);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void close() {
    }
}
