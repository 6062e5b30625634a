// Stand-in for the StartApp SDK: showAd() only counts and disableSplash() only records; no ad service is reached.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public static int shown;
    public static boolean splashDisabled;

    public StartAppAd(Context context) {}

    public static void disableSplash() { splashDisabled = true; }

    public void onPause() {}

    public void onResume() {}

    public void showAd() { shown++; }
}
