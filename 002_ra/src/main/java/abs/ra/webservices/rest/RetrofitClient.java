/*
 * Builds the Retrofit client for the REST service. Each call creates a new OkHttpClient and
 * Retrofit from the current server URL and credentials, so changed settings apply to the next
 * request. getApiRestService uses the stored encrypted username and password, while testConnection
 * builds its client without reading them. Responses are parsed by a lenient Gson converter.
 */
package abs.ra.webservices.rest;

import abs.ra.RouteAssistantApp;
import abs.ra.webservice.SSLConnection;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final int WS_CONNECT_TIMEOUT = 5;
    private static final int WS_WRITE_TIMEOUT = 5;
    private static final int WS_READ_TIMEOUT = 10000;


    private RetrofitClient() {
    }

    private static OkHttpClient getOkHttpClient(boolean useAuth) {
        // Connect and write timeouts are 5 seconds each, and the read timeout value is also
        // applied in seconds. With useAuth false, the interceptor gets empty strings instead of
        // the stored values. TLS uses the socket factory and trust manager from SSLConnection
        // together with the platform's default hostname verifier.
        return new OkHttpClient.Builder()
                .connectTimeout(WS_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WS_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(WS_READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(useAuth ? new BasicAuthInterceptor(RouteAssistantApp.getAES256EncryptedUsername(), RouteAssistantApp.getAES256EncryptedPassword()) : new BasicAuthInterceptor("", ""))
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .sslSocketFactory(SSLConnection.getSocketFactory(),SSLConnection.getTrustManager())
                .build();
    }

    private static Retrofit getRetrofitBuilder(boolean useAuth) {
        return new Retrofit.Builder()
                .baseUrl(RouteAssistantApp.getServerURL())
                .client(getOkHttpClient(useAuth))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
    }

    public static ApiRestService getApiRestService() {
        return getRetrofitBuilder(true).create(ApiRestService.class);
    }

    public static Call<String> testConnection() {
        return getRetrofitBuilder(false).create(ApiRestService.class).testConnection(RouteAssistantApp.getWSPath());
    }
}
