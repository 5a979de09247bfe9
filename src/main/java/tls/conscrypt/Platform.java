package tls.conscrypt;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tls.Protocol;

/**
 * TLS set-up with the platform's default provider; subclasses such as ConscryptPlatform use their
 * own provider's extensions.
 */
public class Platform {

    public void configureSocketFactory(SSLSocketFactory socketFactory) {
    }

    /**
     * The default provider gets no SNI, session tickets or ALPN here.
     */
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
    }

    public SSLContext newSslContext() {
        try {
            return SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No TLS provider", e);
        }
    }

    public @Nullable String selectedProtocol(SSLSocket socket) {
        return null;
    }

    public static List<String> alpnProtocolNames(List<Protocol> protocols) {
        List<String> names = new ArrayList<>(protocols.size());
        for (Protocol protocol : protocols) {
            names.add(protocol.toString());
        }
        return names;
    }
}
