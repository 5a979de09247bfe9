/*
 * Builds and caches one TLS context for cloud requests. Its trust accepts a server chain when
 * either the CAs shipped as app assets or the platform's system store accept it. On first call,
 * getContext combines two trust managers: one over a keystore filled from the asset paths, and one
 * over the default store. The asset check runs first. Creation failures, including a missing
 * asset, are rethrown unchecked through sneakyThrow.
 */
package app.network;

import android.util.Log;

import com.quanenor.tma.application.App;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslContextFactory {
    /**
     * Created on the first getContext call and reused afterwards. If creation throws, this field
     * stays null and the next call retries.
     */
    private static SSLContext cloudContext;

    /**
     * Every path is loaded, in order, under aliases "ca0", "ca1" and so on. Each asset must exist,
     * or the whole context fails to build.
     */
    private static final String[] caAssetPaths = {
            "cert/ca-sectigo-tiskelcloud.crt",
            "cert/ca-nazwapl-quanenor.crt"
    };

    private static SSLContext createCloudContext() {
        try {
            // Create combined trust manager that checks both system and asset certificates
            X509TrustManager combinedTrustManager = createCombinedTrustManager();

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{combinedTrustManager}, null);

            return context;
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    private static X509TrustManager createCombinedTrustManager() {
        X509TrustManager systemTrustManager = createSystemTrustManager();
        X509TrustManager assetTrustManager = createAssetTrustManager();

        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                try {
                    // For client auth, delegate to system trust manager
                    systemTrustManager.checkClientTrusted(chain, authType);
                } catch (Throwable $ex) {
                    throw sneakyThrow($ex);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                try {
                    // Try asset certificates first, then fall back to system
                    try {
                        // Only a CertificateException from the asset check triggers the fallback.
                        // If the system check also fails, the system's exception is the one
                        // rethrown.
                        assetTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        // Fall back to system trust manager
                        systemTrustManager.checkServerTrusted(chain, authType);
                    }
                } catch (Throwable $ex) {
                    throw sneakyThrow($ex);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Only the system issuers are listed; the asset CAs are honoured in
                // checkServerTrusted but do not appear here.
                return systemTrustManager.getAcceptedIssuers();
            }
        };
    }

    private static X509TrustManager createAssetTrustManager() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls initialises an empty keystore, which setCertificateEntry
            // requires.
            keyStore.load(null, null);

            // Load all asset certificates
            for (int i = 0; i < caAssetPaths.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = App.getInstance().getAssets().open(caAssetPaths[i]);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    Log.i("SSLContextFactory", "ca" + i + "=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    // Closing in finally releases the asset stream even when parsing fails; the
                    // parse error still propagates.
                    caInput.close();
                }
                keyStore.setCertificateEntry("ca" + i, ca);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
        return null;
    }

    private static X509TrustManager createSystemTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
        return null;
    }

    public static SSLContext getContext() {
        if (cloudContext == null) {
            cloudContext = createCloudContext();
        }
        return cloudContext;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        // Callers write "throw sneakyThrow(x)" so the compiler treats the call as never returning.
        throw (T) thrown;
    }
}
