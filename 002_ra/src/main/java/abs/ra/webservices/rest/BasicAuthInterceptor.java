package abs.ra.webservices.rest;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds an HTTP Basic Authorization header, built from the given user and password, to every
 * request of the client. RetrofitClient passes the AES encrypted user name and password.
 */
public class BasicAuthInterceptor implements Interceptor {

    private final String credentials;

    /**
     * A null user or password (nobody logged in) is sent as an empty string.
     */
    public BasicAuthInterceptor(String user, String password) {
        this.credentials = Credentials.basic(user != null ? user : "", password != null ? password : "");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request authenticatedRequest = request.newBuilder()
                .header("Authorization", credentials)
                .build();
        return chain.proceed(authenticatedRequest);
    }
}
