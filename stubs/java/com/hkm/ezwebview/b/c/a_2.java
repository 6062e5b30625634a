// Stand-in for EzWebView's link callback: a(url, activity) returns true when it handled the link.
package com.hkm.ezwebview.b.c;

import android.app.Activity;

public interface a_2 {

    void a(String data);

    boolean a(String url, Activity activity);
}
