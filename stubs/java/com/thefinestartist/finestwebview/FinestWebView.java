// Stand-in for FinestWebView's builder: show(url) shows the page in a full-screen dialog with a title and refresh.
package com.thefinestartist.finestwebview;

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

import com.thefinestartist.finestwebview.listeners.WebViewListener;

/**
 * The builder keeps only the title, the refresh string and the listener. show then builds a
 * full-screen dialog whose WebView reports page titles and downloads to that listener. A refresh
 * string of 0 leaves the button without a label.
 */
public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        private String title;
        private int refresh;
        private WebViewListener listener = new WebViewListener() { };

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder titleDefault(String title) {
            this.title = title;
            return this;
        }

        public Builder stringResRefresh(int refreshRes) {
            refresh = refreshRes;
            return this;
        }

        /**
         * The find string is dropped, because no find control is ever built.
         */
        public Builder stringResFind(int findRes) {
            return this;
        }

        public Builder setWebViewListener(WebViewListener listener) {
            this.listener = listener;
            return this;
        }

        // The boolean options are accepted and ignored; a, b and h keep their short names, as their use
        // does not tell which options they are.
        public Builder a(boolean on) {
            return this;
        }

        public Builder b(boolean on) {
            return this;
        }

        public Builder showMenuRefresh(boolean on) {
            return this;
        }

        public Builder showMenuFind(boolean on) {
            return this;
        }

        public Builder showMenuShareVia(boolean on) {
            return this;
        }

        public Builder showMenuCopyLink(boolean on) {
            return this;
        }

        public Builder showMenuOpenWith(boolean on) {
            return this;
        }

        public Builder h(boolean on) {
            return this;
        }

        // Content: a vertical LinearLayout holding the title TextView, the refresh Button and the WebView.
        public void show(String url) {
            final WebView web = new WebView(activity);
            web.setWebViewClient(new WebViewClient());
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String t) {
                    listener.onReceivedTitle(t);
                }
            });
            web.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String u, String userAgent, String contentDisposition,
                                            String mimeType, long contentLength) {
                    listener.onDownloadStart(u, userAgent, contentDisposition, mimeType, contentLength);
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
}
