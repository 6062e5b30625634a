/*
 * Holds process-wide static ad state: three network flags, one loaded native ad object per network
 * and a download link URL. FragmentImage writes all of it through the setters just before it
 * starts DialogActivity. The values stay until they are overwritten or cleared, and access is not
 * synchronised.
 */
package sonic.run.co.ads;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

/**
 * Shared holder for ad state passed on to DialogActivity.
 */
public class AdState {

    private static boolean admobEnabled;
    private static boolean facebookEnabled;
    private static boolean startAppEnabled;

    private static NativeExpressAdView admobAd;
    private static NativeAd facebookAd;
    private static StartAppNativeAd startAppAd;

    private static String dlinkUrl;

    public static void setAdmobEnabled(boolean val) { admobEnabled = val; }
    public static void setFacebookEnabled(boolean val) { facebookEnabled = val; }
    public static void setStartAppEnabled(boolean val) { startAppEnabled = val; }

    public static void setAdmobAd(NativeExpressAdView ad) { admobAd = ad; }
    public static void setFacebookAd(NativeAd ad) { facebookAd = ad; }
    public static void setStartAppAd(StartAppNativeAd ad) { startAppAd = ad; }
    public static void setDlinkUrl(String url) { dlinkUrl = url; }

    public static boolean isAdmobEnabled() { return admobEnabled; }
    public static boolean isFacebookEnabled() { return facebookEnabled; }
    public static boolean isStartAppEnabled() { return startAppEnabled; }

    public static NativeExpressAdView getAdmobAd() { return admobAd; }
    public static NativeAd getFacebookAd() { return facebookAd; }
    public static StartAppNativeAd getStartAppAd() { return startAppAd; }
    public static String getDlinkUrl() { return dlinkUrl; }

    /**
     * Calls destroy on the AdMob and Facebook ads before dropping them, while the StartApp ad is
     * only set to null. The enabled flags and dlinkUrl are not touched, so later readers still see
     * the last values.
     */
    public static void clearAds() {
        if (admobAd != null) {
            admobAd.destroy();
            admobAd = null;
        }
        if (facebookAd != null) {
            facebookAd.destroy();
            facebookAd = null;
        }
        if (startAppAd != null) {
            startAppAd = null;
        }
    }
}
