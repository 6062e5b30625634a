// Stand-in for the StartApp SDK: native ad preferences, accepted and ignored.
package com.startapp.android.publish.ads.nativead;

public class NativeAdPreferences {

    public NativeAdPreferences setAdsNumber(int number) { return this; }

    public NativeAdPreferences setAutoBitmapDownload(boolean auto) { return this; }

    public NativeAdPreferences setPrimaryImageSize(int size) { return this; }
}
