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

    public interface DismissListener {
        void onDismissed();
    }

    public interface AdEventListener2 {
        void onBannerShown();
        void onInterstitialShown();
        void onNativeShown();
    }

    public interface LoadListener {
        void onLoaded();
        void onFailed();
    }

    public interface AdStateListener {
        void onAdsChanged(boolean admobEnabled, boolean facebookEnabled, boolean startAppEnabled,
                NativeExpressAdView admobAd, NativeAd facebookAd, StartAppNativeAd startAppAd);
    }
}
