// Stand-in for the StartApp SDK: a load answers through its listener with one blank ad; no ad service is reached.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

/**
 * A load fails on a null or empty app id, and otherwise leaves exactly one blank ad, ignoring the
 * preferences.
 */
public class StartAppNativeAd implements Ad {

    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    public StartAppNativeAd(Context context) {}

    public ArrayList<NativeAdDetails> getNativeAds() { return ads; }

    public void loadAd(NativeAdPreferences prefs, final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(StartAppSDK.appId)) {
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                } else {
                    ads.clear();
                    ads.add(new NativeAdDetails());
                    listener.onReceiveAd(StartAppNativeAd.this);
                }
            }
        });
    }
}
