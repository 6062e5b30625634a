/*
 * A broadcast receiver that passes each intent with an action on to a callback. It tracks whether
 * it is registered, so a repeated unregister returns false instead of calling unregisterReceiver
 * again.
 */
package sonic.run.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import sonic.run.co.ads.AdCallbacks;

public class MyReceiver extends BroadcastReceiver {
    public boolean registered = false;
    private AdCallbacks.IntentListener callback;

    public Intent register(Context context, IntentFilter filter) {
        registered = true;
        return context.registerReceiver(this, filter);
    }

    public boolean unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
            return true;
        } else {
            return false;
        }
    }

    public void setCallback(AdCallbacks.IntentListener callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // setCallback must be called before the first broadcast arrives, because a null
            // callback throws here.
            callback.onIntent(context, intent);
        }
    }
}
