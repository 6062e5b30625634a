/*
 * Groups five callback interfaces that pass intents, page changes, orientation changes,
 * per-network download-ad load requests and the current native-ad choice between the app's
 * components.
 */
package sonic.run.co.ads;

import android.content.Context;
import android.content.Intent;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

/**
 * The listener interfaces that join the activities, fragments and receivers.
 */
public class AdCallbacks {

    public interface IntentListener {
        void onIntent(Context context, Intent intent);
    }

    public interface PageChangeListener {
        void onPageChanged();
    }

    public interface DownloadAdLoader {
        void loadAdMobDownloadAd();
        void loadFbDownloadAd();
        void loadStartAppDownloadAd();
    }

    public interface OrientationListener {
        void onPortrait();
        void onLandscape();
    }

    /**
     * Delivers all three enable flags and all three native ads in one call, so a receiver gets the
     * whole set together and not one network at a time.
     */
    public interface AdStateListener {
        void onAdsChanged(boolean admobEnabled, boolean facebookEnabled, boolean startAppEnabled,
                NativeExpressAdView admobAd, NativeAd facebookAd, StartAppNativeAd startAppAd);
    }
}
