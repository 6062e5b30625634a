// Stand-in for the StartApp SDK: a native ad with blank content; clicks and impressions are accepted and ignored.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public class NativeAdDetails {

    public Bitmap getImageBitmap() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }

    public String getTitle() { return ""; }

    public String getDescription() { return ""; }

    public void sendClick(Context context) {}

    public void sendImpression(Context context) {}
}
