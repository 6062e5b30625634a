// Stand-in for the AdMob SDK: an ad size the stand-in views ignore.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {}
}
