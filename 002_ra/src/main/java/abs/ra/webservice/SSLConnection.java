package abs.ra.webservice;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS to the back-office server, which commonly runs with a self-signed certificate: the trust
 * manager accepts every certificate chain. Used by the SOAP transports (through the
 * HttpsURLConnection defaults) and by the REST client (OkHttp).
 */
public final class SSLConnection {

    private static final X509TrustManager TRUST_ALL_MANAGER = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static SSLSocketFactory socketFactory;

    private SSLConnection() {
    }

    /**
     * Makes every later HttpsURLConnection accept any certificate; host names are still verified.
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
                context.init(null, new TrustManager[]{TRUST_ALL_MANAGER}, null);
                socketFactory = context.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        }
        return socketFactory;
    }

    public static X509TrustManager getTrustManager() {
        return TRUST_ALL_MANAGER;
    }
}
