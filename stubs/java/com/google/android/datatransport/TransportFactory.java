// Stand-in for the transport library's TransportFactory: a transport for a name, payload type,
// encoding and transformer.
package com.google.android.datatransport;

public interface TransportFactory {
    <T> Transport<T> getTransport(String name, Class<T> payloadType, Encoding payloadEncoding,
            Transformer<T, byte[]> payloadTransformer);
}
