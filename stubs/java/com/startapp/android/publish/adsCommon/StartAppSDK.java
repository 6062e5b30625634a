// Stand-in for the StartApp SDK: init keeps the app id; StartApp loads succeed only when it is non-empty.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static String appId;

    public static void init(Context context, String id, boolean returnAds) { appId = id; }
}
