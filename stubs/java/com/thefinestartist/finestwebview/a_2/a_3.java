// Stand-in for FinestWebView's builder: b(url) shows the page in a full-screen dialog with a title and refresh.
package com.thefinestartist.finestwebview.a_2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.thefinestartist.finestwebview.c.b_2;

public class a_3 {
    private final Activity activity;
    private String title;
    private int refresh;
    private b_2 listener = new b_2();

    public a_3(Activity activity) {
        this.activity = activity;
    }

    public a_3 a(String title) {
        this.title = title;
        return this;
    }

    public a_3 a(int refreshRes) {
        refresh = refreshRes;
        return this;
    }

    public a_3 b(int findRes) {
        return this;
    }

    public a_3 a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    // The boolean options are accepted and ignored.
    public a_3 a(boolean on) {
        return this;
    }

    public a_3 b(boolean on) {
        return this;
    }

    public a_3 c(boolean on) {
        return this;
    }

    public a_3 d(boolean on) {
        return this;
    }

    public a_3 e(boolean on) {
        return this;
    }

    public a_3 f(boolean on) {
        return this;
    }

    public a_3 g(boolean on) {
        return this;
    }

    public a_3 h(boolean on) {
        return this;
    }

    // Content: a vertical LinearLayout holding the title TextView, the refresh Button and the WebView.
    public void b(String url) {
        final WebView web = new WebView(activity);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                listener.c(t);
            }
        });
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String u, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                listener.a(u, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        Button reload = new Button(activity);
        if (refresh != 0) {
            reload.setText(refresh);
        }
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                web.reload();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(reload);
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.show();
        web.loadUrl(url);
    }
}
