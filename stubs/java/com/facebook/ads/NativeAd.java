// Stand-in for the Facebook Audience Network SDK: a native ad with blank content; loads answer through the listener, no ad service is reached.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {

    public enum MediaCacheFlag { ALL }

    public static class Image {
    }

    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {}

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(MediaCacheFlag flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (TextUtils.isEmpty(placementId))
                    listener.onError(NativeAd.this, new AdError());
                else
                    listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public Image getAdIcon() { return new Image(); }

    public String getAdTitle() { return ""; }

    public String getAdSubtitle() { return ""; }

    public String getAdSocialContext() { return ""; }

    public String getAdBody() { return ""; }

    public String getAdCallToAction() { return ""; }

    /**
     * Ignored here, as is downloadAndDisplayImage, so registered views get no ad click handling
     * and image views stay blank.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {}

    public void destroy() { listener = null; }
}
