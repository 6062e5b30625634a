// Stand-in for FinestWebView's listener: page title received and download started, empty by default.
package com.thefinestartist.finestwebview.c;

public class b_2 {

    public void c(String title) {
    }

    public void a(String url, String userAgent, String contentDisposition, String mimeType,
                  long contentLength) {
    }
}
