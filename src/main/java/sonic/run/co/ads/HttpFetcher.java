package sonic.run.co.ads;

import a.aa;
import a.v;
import a.y;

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
     * Returns null on any failure: when execute yields no response, when the status check fails,
     * or when any exception is thrown while building the request or reading the body. A null
     * userAgent leaves the User-Agent header unset.
     */
    public static String fetch(String url, String userAgent) {
        String fetched = null;

        try {
            aa response = execute(userAgent == null ?
                    new y.a_2().a(url).a() :
                    new y.a_2().a(url).a("User-Agent", userAgent).a());

            // success?
            if (response != null && response.c()) {
                // read body
                fetched = response.f().d();
            }
        } catch (Exception ignore) { }

        return fetched;
    }

    private static aa execute(y req) {
        // allow network calls on UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy applies to the calling thread and stays in effect after this method returns,
        // so later work on that thread is unchecked too.
        StrictMode.setThreadPolicy(policy);

        v client = new v.a_2()
                // delegate to the platform's default hostname verification
                .a(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(hostname, session);
                    }
                })
                .a(10, TimeUnit.SECONDS)
                .c(10, TimeUnit.SECONDS)
                .b(30, TimeUnit.SECONDS)
                .a();

        aa response = null;
        try {
            // An IOException yields null instead of propagating, and fetch handles that the same
            // way as a failed response.
            response = client.a(req).a();
        } catch (IOException ignore) { }

        return response;
    }
}
