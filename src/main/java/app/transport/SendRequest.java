package app.transport;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.auto.value.AutoValue;

/**
 * Bundles one event with its context, name, transformer and encoding for handoff to a Scheduler.
 */
@AutoValue
abstract class SendRequest {

    public static Builder builder() {
        return new AutoValue_SendRequest.Builder();
    }

    public abstract TransportContext getTransportContext();

    public abstract String getTransportName();

    abstract Event<?> getEvent();

    abstract Transformer<?, byte[]> getTransformer();

    public abstract Encoding getEncoding();

    /**
     * The transformer runs on every call, not once. The raw cast is needed because the two
     * wildcard types cannot be matched statically.
     */
    public byte[] encode() {
        return (byte[]) ((Transformer) getTransformer()).apply(getEvent().getPayload());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setTransportContext(TransportContext context);

        public abstract Builder setTransportName(String name);

        abstract Builder setEvent(Event<?> event);

        abstract Builder setTransformer(Transformer<?, byte[]> transformer);

        abstract Builder setEncoding(Encoding encoding);

        public abstract SendRequest build();
    }
}
