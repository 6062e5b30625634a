// Stand-in for EzWebView's HClient: only its link callback, whose overridedefaultlogic(url, activity) returns true when it handled the link.
package com.hkm.ezwebview.webviewclients;

import android.app.Activity;

public class HClient {

    public interface Callback {

        void retrieveCookie(String cookie);

        boolean overridedefaultlogic(String url, Activity activity);
    }
}
