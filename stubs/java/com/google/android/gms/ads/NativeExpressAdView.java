// Stand-in for the AdMob SDK: a plain native express view; loads answer through the listener, no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
