// Stand-in for the AdMob SDK: an ad size the stand-in views ignore; g is the smart banner.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize g = new AdSize(-1, -2);

    public AdSize(int width, int height) {}
}
