package sonic.run.co.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sonic.run.co.R;
import sonic.run.util.AesDecryptor;

/**
 * The app's remote config: one JSON object fetched from the config server, whose keys are named
 * after the getters below, plus the screen sides and the interstitial counter.
 */
public class RemoteConfig {

    public interface ConfigListener {
        void onConfigResult(boolean success, String msg);
    }

    /**
     * Starts empty, so every getter answers its default (0, false, "", or "X" for packName) until
     * a fetch succeeds.
     */
    private static JSONObject config = new JSONObject();
    private static int screenShortSide;
    private static int screenLongSide;
    private static int intersCount;
    private static final Random random = new Random();

    public static String buildConfigUrl(Context context) {
        return context.getString(R.string.config_url);
    }

    /**
     * Fetches the config off the main thread and answers on it. The listener is the screen that
     * asks, so it also gives the context for the address.
     */
    public static void fetchConfig(final ConfigListener listener) {
        // The listener must be a Context, such as an Activity. Anything else throws
        // ClassCastException here, on the caller's thread, before any fetch.
        final String url = buildConfigUrl((Context) listener);
        // Made here so the answer comes back on the main thread whatever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = HttpFetcher.fetch(url, null);
                JSONObject fetched = null;
                // Any exception counts as a failed fetch, including a body that is missing or not
                // a JSON object.
                try {
                    fetched = new JSONObject(body);
                } catch (Exception ignore) { }
                final boolean success = fetched != null;
                if (success) {
                    // Replaced whole and only on success, so a failed fetch keeps the config
                    // already held.
                    config = fetched;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The message is empty on success.
                        listener.onConfigResult(success, success ? "" : "Could not load the configuration");
                    }
                });
            }
        }).start();
    }

    // the shorter screen side
    public static void setScreenShortSide(int side) { screenShortSide = side; }
    public static int getScreenShortSide() { return screenShortSide; }
    // the longer screen side
    public static void setScreenLongSide(int side) { screenLongSide = side; }

    public static int getMode() { return config.optInt("mode"); }
    public static int getSplashIntersCount() { return config.optInt("splashIntersCount"); }
    public static int getExitIntersCount() { return config.optInt("exitIntersCount"); }
    public static int getNativeExitCount() { return config.optInt("nativeExitCount"); }
    public static int getNativePopCount() { return config.optInt("nativePopCount"); }
    public static boolean isAdmBannerEnabled() { return config.optBoolean("admBannerEnabled"); }
    public static int getAdmBannerPosition() { return config.optInt("admBannerPosition"); }
    public static String getAdmBannerId() { return config.optString("admBannerId"); }
    public static boolean isStappBannerEnabled() { return config.optBoolean("stappBannerEnabled"); }
    public static int getStappBannerPosition() { return config.optInt("stappBannerPosition"); }
    public static boolean isFbBannerEnabled() { return config.optBoolean("fbBannerEnabled"); }
    public static int getFbBannerPosition() { return config.optInt("fbBannerPosition"); }
    public static String getFbBannerId() { return config.optString("fbBannerId"); }
    public static boolean isAdmInterstitialEnabled() { return config.optBoolean("admInterstitialEnabled"); }
    public static String getAdmInterstitialId() { return config.optString("admInterstitialId"); }
    public static boolean isFbInterstitialEnabled() { return config.optBoolean("fbInterstitialEnabled"); }
    public static String getFbInterstitialId() { return config.optString("fbInterstitialId"); }
    public static boolean isStappInterstitialEnabled() { return config.optBoolean("stappInterstitialEnabled"); }
    public static boolean isConfigChanged() { return config.optBoolean("configChanged"); }
    public static String getStappId() { return config.optString("stappId"); }
    public static String getAdmNativeExitId() { return config.optString("admNativeExitId"); }
    public static String getFbNativeExitId() { return config.optString("fbNativeExitId"); }
    public static String getSlideUrl() { return config.optString("slideUrl"); }
    /**
     * Unlike the other strings this defaults to "X", the same value decryptPrivacyPolicy gives on
     * failure.
     */
    public static String getPackName() { return config.optString("packName", "X"); }
    public static boolean isRandomInters() { return config.optBoolean("randomInters"); }

    public static void resetIntersThreshold() {
        intersCount = 0;
    }

    public static void countIntersImpression() {
        intersCount++;
    }

    /**
     * True once the counted page or title changes reach the config's intersThreshold; the count
     * then starts again. Without a threshold it never gets ready.
     */
    public static boolean consumeIntersReady() {
        // With intersThreshold 2, counts 0 and 1 answer false, and 2 answers true and resets to 0.
        // A threshold of 0 or less makes every call ready.
        if (intersCount < config.optInt("intersThreshold", Integer.MAX_VALUE)) {
            return false;
        }
        intersCount = 0;
        return true;
    }

    /**
     * One of the enabled interstitial networks at random: 1 Google, 2 Facebook, 3 StartApp; 0
     * when none is enabled.
     */
    public static int pickAdNetwork() {
        List<Integer> networks = new ArrayList<>();
        if (isAdmInterstitialEnabled()) networks.add(1);
        if (isFbInterstitialEnabled()) networks.add(2);
        if (isStappInterstitialEnabled()) networks.add(3);
        // With Facebook and StartApp enabled the list is [2, 3], and each comes back with equal
        // odds.
        return networks.isEmpty() ? 0 : networks.get(random.nextInt(networks.size()));
    }

    // both ends included
    public static int randomBetween(int min, int max) {
        // randomBetween(3, 5) is 3 + nextInt(3), so 3, 4 or 5. Equal min and max give min, and max
        // below min makes nextInt throw IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The config's privacyPolicy value is the policy page's address, encrypted with the package
     * name as key; "X" when there is none or it does not decrypt.
     */
    public static String decryptPrivacyPolicy(String packageName) {
        try {
            // getString throws on a missing key, so an absent value ends in the same "X" as a
            // failed decryption.
            return new AesDecryptor().decryptBase64(config.getString("privacyPolicy"), packageName);
        } catch (Exception e) {
            return "X";
        }
    }

    public static String getFileNameFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
