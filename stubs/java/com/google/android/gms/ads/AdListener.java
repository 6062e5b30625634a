// Stand-in for the AdMob SDK: the ad listener, with empty callbacks to override.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}
}
