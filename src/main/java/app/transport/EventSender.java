package app.transport;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

/**
 * Turns events of type T into SendRequests that carry a fixed context, name, encoding and
 * transformer.
 */
final class EventSender<T> implements Transport<T> {
    private final TransportContext transportContext;
    private final String transportName;
    private final Encoding encoding;
    private final Transformer<T, byte[]> transformer;
    private final Scheduler scheduler;

    EventSender(
            TransportContext context,
            String name,
            Encoding encoding,
            Transformer<T, byte[]> transformer,
            Scheduler scheduler) {
        this.transportContext = context;
        this.transportName = name;
        this.encoding = encoding;
        this.transformer = transformer;
        this.scheduler = scheduler;
    }

    @Override
    public void send(Event<T> event) {
        // Fire-and-forget: any error passed to the callback is discarded.
        schedule(event, exception -> ignoreError(exception));
    }

    /**
     * Encoding is deferred. The request holds the event and transformer, and bytes are produced
     * only when the scheduler builds the stored event.
     */
    public void schedule(Event<T> event, TransportScheduleCallback callback) {
        scheduler.send(
                SendRequest.builder()
                        .setTransportContext(transportContext)
                        .setEvent(event)
                        .setTransportName(transportName)
                        .setTransformer(transformer)
                        .setEncoding(encoding)
                        .build(),
                callback);
    }

    private static void ignoreError(Exception ex){

    }
}
