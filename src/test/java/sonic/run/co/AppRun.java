package sonic.run.co;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sonic.run.co.ads.AdManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule and helpers: the config server as a MockWebServer at the address the app's setting
 * names, and the app started from its launcher screen as a device starts it.
 */
public class AppRun extends ExternalResource {
    /** Path to body (a String or bytes); any other path answers 404. */
    public final Map<String, Object> docs = new HashMap<>();
    public final MockWebServer server = new MockWebServer();
    public String base;

    @Override
    protected void before() throws IOException {
        // Static ad state can outlive a test, so each one starts from a cleared state.
        resetAds();
        Uri configUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_url));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the path picks the document, so the package and key query parameters never
                // change the answer.
                Object body = docs.get(request.getRequestUrl().encodedPath());
                if (body instanceof byte[]) {
                    return new MockResponse().setBody(new Buffer().write((byte[]) body));
                }
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody((String) body);
            }
        });
        // Bound to config_url's own host and port, so the app's requests land here unchanged.
        server.start(InetAddress.getByName(configUrl.getHost()), configUrl.getPort());
        base = "http://" + configUrl.getHost() + ":" + configUrl.getPort();
        // An empty object by default, so a test that serves nothing still gets a config with every
        // getter at its default.
        docs.put(configUrl.getPath(), "{}");
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // A server that will not stop fails the test instead of going unnoticed.
            throw new AssertionError(e);
        }
    }

    /** Clears what an earlier start left in the process-wide ad state. */
    public static void resetAds() {
        AdManager.release();
        com.google.android.gms.ads.InterstitialAd.shown = 0;
        com.facebook.ads.InterstitialAd.shown = 0;
        StartAppAd.shown = 0;
        StartAppAd.splashDisabled = false;
        StartAppSDK.appId = null;
    }

    /** A config with no ads and the given mode and slides; tests add what they need. */
    public JSONObject config(int mode, String... slideTitles) throws Exception {
        JSONArray slides = new JSONArray();
        for (String title : slideTitles) {
            // Every field is an absolute URL on this server: title "/a.png" gives base + "/a.png",
            // base + "/desc/a.png" and base + "/img/a.png".
            slides.put(new JSONObject().put("title", base + title)
                    .put("description", base + "/desc" + title).put("imageUrl", base + "/img" + title));
        }
        JSONObject config = new JSONObject().put("mode", mode).put("slideUrl", "demo").put("slide", slides);
        // Served at once. A caller that adds keys afterwards has to serve again.
        serve(config);
        return config;
    }

    public void serve(JSONObject config) {
        docs.put(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_url)).getPath(),
                config.toString());
    }

    /** Encrypts as the config server does a policy address: the package name is key and IV. */
    public static String encrypt(String text) throws Exception {
        // "sonic.run.co" is 12 bytes, so copyOf pads it with four zero bytes to the 16 an AES-128
        // key needs. The same bytes serve as IV.
        byte[] key = Arrays.copyOf("sonic.run.co".getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /** The web view of the in-app web page last opened. */
    public static WebView inAppPage() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // This depends on the page layout: the web view is the third child of the dialog content's
        // first child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, in real time, until the condition holds or ten seconds pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms sleep give the ten seconds, plus the time the looper takes.
        for (int i = 0; i < 500; i++) {
            // Posted work runs before each check, so a callback that sets the condition is seen in
            // the same round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper for half a second of real time, for background work to come back. */
    public static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 500;
        // The result is ignored, since the clock condition always comes true after about half a
        // second.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** From the splash screen to the MainActivity it opens. */
    public static ActivityController<MainActivity> startApp() throws Exception {
        return openMain(launch());
    }

    /** As startApp, but the config server stops answering once the splash screen has the config. */
    public ActivityController<MainActivity> startAppFailingTheSlideList() throws Exception {
        ActivityController<SplashActivity> splash = launch();
        waitFor(() -> splash.get().isFinishing());
        // With the path gone, the dispatcher answers 404 to every later config request.
        docs.remove(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_url)).getPath());
        return openMain(splash);
    }

    public static ActivityController<SplashActivity> launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    public static ActivityController<MainActivity> openMain(ActivityController<SplashActivity> splash) throws Exception {
        // Fails here, rather than later on a missing start intent.
        if (!waitFor(() -> splash.get().isFinishing())) {
            throw new AssertionError("the splash screen did not finish");
        }
        // Torn down before MainActivity is built, in the order a device finishes one screen and
        // starts the next.
        splash.pause().stop().destroy();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Gives MainActivity's background fetches time to answer on the main looper.
        settle();
        return main;
    }
}
