/*
 * Runs the whole app once in Robolectric with native graphics. A local HTTP server listens on the
 * port named in config_url, AppRun starts the app and settles queued work, then the visible screen
 * and any dialog still showing are printed as text and the screen is drawn to a PNG. print walks
 * the view tree depth first.
 */
package sonic.run.co;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import configserver.ConfigServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: serves the config-server stand-in (stubs/server) at the
 * app's configured address, starts the app from its launcher screen, lets the splash screen open
 * MainActivity, prints what the screen shows and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Uri.getPort gives -1 when config_url names no explicit port.
        Uri address = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_url));
        HttpServer server = ConfigServer.start(address.getPort());
        try {
            MainActivity main = AppRun.startApp().get();
            AppRun.settle();
            View screen = main.getWindow().getDecorView();
            System.out.println("== MainActivity");
            print(screen);
            // getShownDialogs also keeps dismissed dialogs, so only those still showing are
            // printed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView());
                }
            }
            // createBitmap throws IllegalArgumentException on a zero width or height, so the decor
            // view must already be laid out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and try-with-resources closes the
            // stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopping in finally, with no delay, frees the port even when the run throws.
            server.stop(0);
        }
    }

    private static void print(View view) {
        // A GONE or INVISIBLE view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // Pages are numbered from 1: current item 0 of 3 prints [page 1 of 3].
            System.out.println("[page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + "]");
        } else if (view instanceof WebView) {
            // Expects the WebView to have had HTML loaded through loadDataWithBaseURL.
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
