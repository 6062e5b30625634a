// Stand-in for the AdMob SDK: a plain view; loads answer through the listener, no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {

    private String adUnitId;
    private AdListener listener;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) { adUnitId = id; }

    public void setAdSize(AdSize size) {}

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                // Only an empty unit ID fails here. The SDK also requires an ad size before
                // loadAd.
                if (TextUtils.isEmpty(adUnitId))
                    listener.onAdFailedToLoad(3);
                else
                    listener.onAdLoaded();
            }
        });
    }

    public void destroy() { listener = null; }
}
