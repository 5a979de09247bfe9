package app.transport;

import java.util.Set;

/**
 * Makes transports for one destination; each sends through the runtime in the encoding asked for,
 * which must be one the destination accepts.
 */
final class TransportFactoryImpl implements e0.g_2 {
    private final Set<e0.b_2> supportedEncodings;
    private final TransportContext transportContext;
    private final TransportRuntime runtime;

    TransportFactoryImpl(Set<e0.b_2> supportedEncodings, TransportContext transportContext, TransportRuntime runtime) {
        this.supportedEncodings = supportedEncodings;
        this.transportContext = transportContext;
        this.runtime = runtime;
    }

    @Override
    public <T> e0.f_2<T> a(String name, Class<T> payloadType, e0.b_2 encoding, e0.e_2<T, byte[]> transformer) {
        if (!supportedEncodings.contains(encoding)) {
            throw new IllegalArgumentException(
                    String.format("%s is not supported by this factory. Supported encodings are: %s.", encoding, supportedEncodings));
        }
        return new EventSender<>(transportContext, name, encoding, transformer, runtime);
    }
}
