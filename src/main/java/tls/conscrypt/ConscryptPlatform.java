/*
 * Routes TLS through the Conscrypt library when it is present and usable; create returns null
 * otherwise, so callers must fall back to another platform. Once chosen, it builds SSL contexts
 * from a fresh Conscrypt provider and sets SNI, session tickets and ALPN on Conscrypt sockets
 * itself, while handing any other socket to the base class.
 */
package tls.conscrypt;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tls.Protocol;

import org.conscrypt.Conscrypt;

public class ConscryptPlatform extends Platform {
    private ConscryptPlatform() {
    }

    public static ConscryptPlatform create() {
        try {
            // Loading the class by name first means a missing library ends here as
            // ClassNotFoundException instead of failing at the first Conscrypt call.
            Class.forName("org.conscrypt.Conscrypt");
            if (!Conscrypt.isAvailable()) {
                return null;
            }
            return new ConscryptPlatform();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Provider newProvider() {
        // Each call builds a new provider that also supplies its own trust manager.
        return Conscrypt.newProviderBuilder().provideTrustManager().build();
    }

    @Override
    public void configureSocketFactory(SSLSocketFactory socketFactory) {
        if (Conscrypt.isConscrypt(socketFactory)) {
            Conscrypt.setUseEngineSocket(socketFactory, true);
        }
    }

    @Override
    public void configureTlsExtensions(
            SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        if (Conscrypt.isConscrypt(sslSocket)) {
            // Session tickets and SNI are enabled only when a hostname is known; ALPN names are
            // set either way.
            if (hostname != null) {
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, hostname);
            }
            Conscrypt.setApplicationProtocols(sslSocket,
                    Platform.alpnProtocolNames(protocols).toArray(new String[0]));
        } else {
            super.configureTlsExtensions(sslSocket, hostname, protocols);
        }
    }

    @Override
    public SSLContext newSslContext() {
        try {
            // Tries TLSv1.3 first and falls back to generic TLS; if both fail, the thrown
            // exception carries the first failure as its cause.
            return SSLContext.getInstance("TLSv1.3", newProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", newProvider());
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    @Override
    public @Nullable String selectedProtocol(SSLSocket socket) {
        if (Conscrypt.isConscrypt(socket)) {
            // Returns the ALPN protocol agreed during the handshake, which may be null.
            return Conscrypt.getApplicationProtocol(socket);
        } else {
            return super.selectedProtocol(socket);
        }
    }
}
