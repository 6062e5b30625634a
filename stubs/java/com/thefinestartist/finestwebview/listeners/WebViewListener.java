// Stand-in for FinestWebView's listener: page title received and download started, empty by default.
package com.thefinestartist.finestwebview.listeners;

public abstract class WebViewListener {

    public void onReceivedTitle(String title) {
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                long contentLength) {
    }
}
