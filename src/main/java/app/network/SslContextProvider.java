/*
 * Supplies TLS contexts that each trust exactly one CA certificate read from app assets;
 * getContext chooses one by numeric id. Each context is built on first request and cached in a
 * static field, so all instances share them.
 */
package app.network;

import com.quanenor.tma.application.App;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslContextProvider {

    /**
     * Null until loaded. When loading fails the field stays null, so each later request tries to
     * load again.
     */
    protected static SSLContext hereSslContext;
    protected static SSLContext espagoSslContext;
    protected static SSLContext sandboxSslContext;
    protected static SSLContext nazwaSslContext;

    protected SSLContext getEspagoContext() {
        if (espagoSslContext == null) {
            espagoSslContext = loadContext("cert/ca-espago.crt");
        }
        return espagoSslContext;
    }

    protected SSLContext getSandboxContext() {
        if (sandboxSslContext == null) {
            sandboxSslContext = loadContext("cert/ca-espago-sandbox.crt");
        }
        return sandboxSslContext;
    }

    protected SSLContext getHereContext() {
        if (hereSslContext == null) {
            hereSslContext = loadContext("cert/ca-here.crt");
        }
        return hereSslContext;
    }

    /**
     * Ids 1 to 4 map to their cached contexts; 0 and any other id give null. HttpService treats
     * null as a reason not to connect and returns null or 0.
     */
    public SSLContext getContext(int contextId) {
        switch (contextId) {
        case 0:
            return null;
        case 1:
            return getNazwaContext();
        case 2:
            return getEspagoContext();
        case 3:
            return getSandboxContext();
        case 4:
            return getHereContext();
        default:
            return null;
        }
    }

    protected SSLContext getNazwaContext() {
        if (nazwaSslContext == null) {
            nazwaSslContext = loadContext("cert/ca-nazwapl.crt");
        }
        return nazwaSslContext;
    }

    /**
     * Parses one X.509 certificate from the asset path and stores it under alias "ca" in an empty
     * keystore. From that keystore it builds a TLS context that accepts only chains leading to
     * that CA. Any exception, such as a missing asset or a bad certificate, is swallowed and null
     * is returned.
     */
    protected SSLContext loadContext(String path)
    {
        SSLContext retValue = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = App.getInstance().getAssets().open(path);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            retValue = sslContext;
        } catch (Exception e) {
        }
        return retValue;
    }
}
