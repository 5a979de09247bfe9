package app.transport;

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

    abstract e0.c_2<?> getEvent();

    abstract e0.e_2<?, byte[]> getTransformer();

    public abstract e0.b_2 getEncoding();

    /**
     * The transformer runs on every call, not once. The raw cast is needed because the two
     * wildcard types cannot be matched statically.
     */
    public byte[] encode() {
        return (byte[]) ((e0.e_2) getTransformer()).apply(getEvent().b());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setTransportContext(TransportContext context);

        public abstract Builder setTransportName(String name);

        abstract Builder setEvent(e0.c_2<?> event);

        abstract Builder setTransformer(e0.e_2<?, byte[]> transformer);

        abstract Builder setEncoding(e0.b_2 encoding);

        public abstract SendRequest build();
    }
}
