// Stand-in for EzWebView's loader: shows HTML in a web view, hands links to a callback, signals the load.
package com.hkm.ezwebview.a;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hkm.ezwebview.webviewleakfix.NonLeakingWebView;

public class a_2 {

    public static void a(Fragment fragment, RelativeLayout frame, NonLeakingWebView view, String html,
                         boolean flag, com.hkm.ezwebview.b.c.a_2 callback, Runnable onLoaded) {
        a(fragment.getActivity(), frame, view, html, flag, callback, onLoaded);
    }

    // flag (the callers' progress-bar switch) is accepted but changes nothing in this stand-in.
    public static void a(final Activity activity, RelativeLayout frame, NonLeakingWebView view, String html,
                         boolean flag, final com.hkm.ezwebview.b.c.a_2 callback, final Runnable onLoaded) {
        view.setWebViewClient(new WebViewClient() {
            private boolean done;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return callback.a(url, activity);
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
