// Stand-in for the Facebook Audience Network SDK: loads answer through the listener and show() only counts and dismisses; no ad service is reached.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {

    public static int shown;

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener l) { listener = l; }

    public boolean isAdLoaded() { return loaded; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(placementId);
                if (listener == null)
                    return;
                if (loaded)
                    listener.onAdLoaded(InterstitialAd.this);
                else
                    listener.onError(InterstitialAd.this, new AdError());
            }
        });
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        shown++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                // Display and dismissal come back to back on one posted task with nothing shown.
                // The SDK reports dismissal only when the user closes the ad.
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
