/*
 * Keeps one AdMob and one Facebook interstitial in static fields for the whole process, and tracks
 * each one's last load outcome in volatile flags. A setup method builds each ad from its id in
 * RemoteConfig. It also attaches a listener that sets the loaded or failed flag and, when the ad
 * is closed or dismissed, asks for the next one. Load calls do nothing until setup has run or
 * after release, because load, show and release each check for a null ad first. Showing clears the
 * loaded flag before the ad appears, so the reload started on close is not skipped as already
 * loaded.
 */
package sonic.run.co.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The AdMob and Facebook interstitials, set up once by SplashActivity and shared by the process.
 * A shown ad is replaced by loading the next one when it closes. Calls for a network that was
 * never set up (or was released) do nothing.
 */
public class AdManager {

    private static InterstitialAd googleAd;
    private static com.facebook.ads.InterstitialAd fbAd;
    // Read by SplashActivity's waiting thread.
    private static volatile boolean googleLoaded, googleFailed, fbLoaded, fbFailed;

    public static void setupGoogleAd(Context context) {
        // Built on the application context rather than the caller's, since the ad lives on in a
        // static field after the calling screen is gone.
        googleAd = new InterstitialAd(context.getApplicationContext());
        googleAd.setAdUnitId(RemoteConfig.getAdmInterstitialId());
        googleAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                googleLoaded = true;
                // Each callback sets one flag and clears the other, so loaded and failed are never
                // true together.
                googleFailed = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                googleLoaded = false;
                googleFailed = true;
            }

            @Override
            public void onAdClosed() {
                loadGoogleAd();
            }
        });
    }

    public static void setupFbInterstitial(Context context) {
        fbAd = new com.facebook.ads.InterstitialAd(context.getApplicationContext(), RemoteConfig.getFbInterstitialId());
        fbAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                fbLoaded = true;
                fbFailed = false;
            }

            @Override
            public void onError(Ad ad, AdError error) {
                fbLoaded = false;
                fbFailed = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                loadFbAd();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
    }

    // A loaded ad is kept rather than requested again.
    public static void loadGoogleAd() {
        if (googleAd == null || googleLoaded)
            return;
        // Clears an old failure before asking again, so a waiting reader sees neither flag until
        // this request answers.
        googleFailed = false;
        googleAd.loadAd(new AdRequest.Builder().build());
    }

    public static void loadFbAd() {
        if (fbAd == null || fbLoaded)
            return;
        fbFailed = false;
        fbAd.loadAd();
    }

    public static void showGoogleAd() {
        // Asks the SDK whether an ad is ready instead of trusting googleLoaded, which can lag
        // behind the SDK.
        if (googleAd == null || !googleAd.isLoaded())
            return;
        // Cleared before show so that onAdClosed's call to loadGoogleAd passes the loaded check
        // and fetches a new ad.
        googleLoaded = false;
        googleAd.show();
    }

    public static void showFbInterstitial() {
        if (fbAd == null || !fbAd.isAdLoaded())
            return;
        fbLoaded = false;
        fbAd.show();
    }

    public static boolean isGoogleLoaded() { return googleLoaded; }
    public static boolean isGoogleFailed() { return googleFailed; }
    public static boolean isFbLoaded() { return fbLoaded; }
    public static boolean isFbFailed() { return fbFailed; }

    /**
     * Detaches Google's listener so a late callback cannot start another load, destroys the
     * Facebook ad, and clears all four flags so a later setup starts from nothing.
     */
    public static void release() {
        if (googleAd != null)
            googleAd.setAdListener(null);
        if (fbAd != null)
            fbAd.destroy();
        googleAd = null;
        fbAd = null;
        googleLoaded = googleFailed = fbLoaded = fbFailed = false;
    }
}
