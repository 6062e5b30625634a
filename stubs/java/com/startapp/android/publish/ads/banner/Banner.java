// Stand-in for the StartApp SDK: a plain banner view that answers its listener once set; no ad service is reached.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.startapp.android.publish.adsCommon.StartAppSDK;

public class Banner extends FrameLayout {

    public Banner(Context context) {
        super(context);
    }

    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(StartAppSDK.appId))
                    listener.onFailedToReceiveAd(Banner.this);
                else
                    listener.onReceiveAd(Banner.this);
            }
        });
    }
}
