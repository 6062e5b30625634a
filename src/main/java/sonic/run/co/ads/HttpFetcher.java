/*
 * Performs a blocking HTTP GET with OkHttp and returns the response body as a string, or null on
 * any failure. fetch builds the request, adding a User-Agent header only when one is given.
 * execute runs it on a client built for that call, with 10-second connect and write timeouts and a
 * 30-second read timeout.
 */
package sonic.run.co.ads;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.StrictMode;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Fetches a URL and returns the response body as text.
 */
public class HttpFetcher {

    /**
     * A non-2xx status, an I/O failure and a malformed URL all give null, so callers cannot tell
     * these cases apart.
     */
    public static String fetch(String url, String userAgent) {
        String fetched = null;

        try {
            Response response = execute(userAgent == null ?
                    new Request.Builder().url(url).build() :
                    new Request.Builder().url(url).header("User-Agent", userAgent).build());

            // success?
            if (response != null && response.isSuccessful()) {
                // read body
                fetched = response.body().string();
            }
        } catch (Exception ignore) { }

        return fetched;
    }

    private static Response execute(Request req) {
        // allow network calls on UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The previous policy is not restored, so StrictMode stays fully permissive on the calling
        // thread after this returns.
        StrictMode.setThreadPolicy(policy);

        OkHttpClient client = new OkHttpClient.Builder()
                // delegate to the platform's default hostname verification
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(hostname, session);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Response response = null;
        try {
            response = client.newCall(req).execute();
        } catch (IOException ignore) { }

        return response;
    }
}
