/*
 * Creates typed transports that share one destination context and one runtime. getTransport first
 * checks the requested encoding against the set given at construction, then wraps the name,
 * encoding and payload transformer in an EventSender bound to that context and runtime.
 */
package app.transport;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

import java.util.Set;

/**
 * Makes transports for one destination; each sends through the runtime in the encoding asked for,
 * which must be one the destination accepts.
 */
final class TransportFactoryImpl implements TransportFactory {
    private final Set<Encoding> supportedEncodings;
    private final TransportContext transportContext;
    private final TransportRuntime runtime;

    TransportFactoryImpl(Set<Encoding> supportedEncodings, TransportContext transportContext, TransportRuntime runtime) {
        this.supportedEncodings = supportedEncodings;
        this.transportContext = transportContext;
        this.runtime = runtime;
    }

    @Override
    public <T> Transport<T> getTransport(String name, Class<T> payloadType, Encoding encoding, Transformer<T, byte[]> transformer) {
        // An encoding outside the set is refused when the transport is created, with an
        // IllegalArgumentException that lists the accepted encodings.
        if (!supportedEncodings.contains(encoding)) {
            throw new IllegalArgumentException(
                    String.format("%s is not supported by this factory. Supported encodings are: %s.", encoding, supportedEncodings));
        }
        return new EventSender<>(transportContext, name, encoding, transformer, runtime);
    }
}
