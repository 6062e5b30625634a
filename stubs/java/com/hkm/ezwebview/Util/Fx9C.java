// Stand-in for EzWebView's Fx9C: shows HTML in a web view, hands links to a callback, signals the load.
package com.hkm.ezwebview.Util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hkm.ezwebview.webviewclients.HClient;
import com.hkm.ezwebview.webviewleakfix.NonLeakingWebView;

public class Fx9C {

    public static void setup_content_block_wb(Fragment fragment, RelativeLayout frame, NonLeakingWebView view,
                                              String html, boolean hasVideo, HClient.Callback callback,
                                              Runnable onLoaded) {
        setup_content_block_wb(fragment.getActivity(), frame, view, html, hasVideo, callback, onLoaded);
    }

    // hasVideo is accepted but changes nothing in this stand-in.
    public static void setup_content_block_wb(final Activity activity, RelativeLayout frame, NonLeakingWebView view,
                                              String html, boolean hasVideo, final HClient.Callback callback,
                                              final Runnable onLoaded) {
        view.setWebViewClient(new WebViewClient() {
            private boolean done;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return callback.overridedefaultlogic(url, activity);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                if (!done) {
                    done = true;
                    onLoaded.run();
                }
            }
        });
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
