package abs.ra.webservice;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS to the back-office server: the server's certificate chain is checked against the
 * platform's trusted certificate authorities. Used by the SOAP transports (through the
 * HttpsURLConnection defaults) and by the REST client (OkHttp).
 */
public final class SSLConnection {

    private static X509TrustManager trustManager;

    private static SSLSocketFactory socketFactory;

    private SSLConnection() {
    }

    /**
     * Makes every later HttpsURLConnection use {@link #getSocketFactory()}; host names are still
     * verified.
     */
    public static void allowAllSSL() {
        HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory());
    }

    /**
     * A TLS socket factory whose connections trust the chain of {@link #getTrustManager()}.
     */
    public static synchronized SSLSocketFactory getSocketFactory() {
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{getTrustManager()}, null);
                socketFactory = context.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        }
        return socketFactory;
    }

    /**
     * The platform's default trust manager.
     */
    public static synchronized X509TrustManager getTrustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        }
        return trustManager;
    }
}
