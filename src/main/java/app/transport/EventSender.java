package app.transport;

/**
 * Turns events of type T into SendRequests that carry a fixed context, name, encoding and
 * transformer.
 */
final class EventSender<T> implements e0.f_2<T> {
    private final TransportContext transportContext;
    private final String transportName;
    private final e0.b_2 encoding;
    private final e0.e_2<T, byte[]> transformer;
    private final Scheduler scheduler;

    EventSender(
            TransportContext context,
            String name,
            e0.b_2 encoding,
            e0.e_2<T, byte[]> transformer,
            Scheduler scheduler) {
        this.transportContext = context;
        this.transportName = name;
        this.encoding = encoding;
        this.transformer = transformer;
        this.scheduler = scheduler;
    }

    @Override
    public void a(e0.c_2<T> event) {
        // Fire-and-forget: any error passed to the callback is discarded.
        schedule(event, exception -> ignoreError(exception));
    }

    /**
     * Encoding is deferred. The request holds the event and transformer, and bytes are produced
     * only when the scheduler builds the stored event.
     */
    public void schedule(e0.c_2<T> event, e0.h_2 callback) {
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
