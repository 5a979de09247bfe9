// Stand-in for the transport library's event store: keeps in memory every event it is given, per
// context, and reports success to the callback. Nothing is uploaded.
package p0;

import app.transport.EventInternal;
import app.transport.TransportContext;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class d_2 implements n0.e_2, Closeable {
    private final Map<TransportContext, List<EventInternal>> events = new HashMap<>();

    @Override
    public synchronized void a(TransportContext context, EventInternal event, e0.h_2 callback) {
        List<EventInternal> list = events.get(context);
        if (list == null) {
            list = new ArrayList<>();
            events.put(context, list);
        }
        list.add(event);
        callback.a(null);
    }

    public synchronized List<EventInternal> b(TransportContext context) {
        List<EventInternal> list = events.get(context);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void close() {
    }
}
