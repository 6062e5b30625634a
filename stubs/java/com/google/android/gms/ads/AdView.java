// Stand-in for the AdMob SDK: a plain banner view; loads answer through the listener, no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public void pause() {}

    public void resume() {}
}
