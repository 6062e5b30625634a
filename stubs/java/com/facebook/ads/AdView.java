// Stand-in for the Facebook Audience Network SDK: a plain banner view; loads answer through the listener, no ad service is reached.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (TextUtils.isEmpty(placementId))
                    listener.onError(AdView.this, new AdError());
                else
                    listener.onAdLoaded(AdView.this);
            }
        });
    }

    public void destroy() { listener = null; }
}
