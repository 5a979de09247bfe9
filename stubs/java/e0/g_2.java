// Stand-in for the transport library's transport factory: a transport for a name, payload type,
// encoding and transformer.
package e0;

public interface g_2 {
    <T> f_2<T> a(String name, Class<T> payloadType, b_2 encoding, e_2<T, byte[]> transformer);
}
