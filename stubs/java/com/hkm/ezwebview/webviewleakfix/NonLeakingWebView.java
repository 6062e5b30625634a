// Stand-in for EzWebView's NonLeakingWebView: a plain WebView usable in XML layouts.
package com.hkm.ezwebview.webviewleakfix;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NonLeakingWebView extends WebView {

    public NonLeakingWebView(Context context) {
        super(context);
    }

    public NonLeakingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
