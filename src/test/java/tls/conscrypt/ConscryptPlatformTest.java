/*
 * Checks that ConscryptPlatform, given a socket from its own SSLContext, sets the TLS server name
 * and the ALPN protocol list, and reads both back through Conscrypt's static accessors.
 */
package tls.conscrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.conscrypt.Conscrypt;
import org.junit.Test;
import tls.Protocol;

public class ConscryptPlatformTest {

    @Test
    public void socketFromItsContextGetsHostnameAndAlpnProtocols() throws Exception {
        ConscryptPlatform platform = ConscryptPlatform.create();
        SSLContext context = platform.newSslContext();
        // An SSLContext must be initialized before getSocketFactory; the nulls select the default
        // key managers, trust managers and randomness.
        context.init(null, null, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();

        platform.configureTlsExtensions(socket, "taxi.example", Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));

        assertEquals("taxi.example", Conscrypt.getHostname(socket));
        assertArrayEquals(new String[] {"h2", "http/1.1"}, Conscrypt.getApplicationProtocols(socket));
    }
}
