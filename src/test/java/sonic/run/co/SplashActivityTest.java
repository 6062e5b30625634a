/*
 * Tests SplashActivity: it sizes its logo from the screen's shorter side, fetches /config.json and
 * opens MainActivity with the image fragment. Without a network it shows an error dialog and makes
 * no request. A failed fetch is tried twice before the same kind of dialog, and either dialog's
 * button finishes the activity.
 */
package sonic.run.co;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sonic.run.co.ads.RemoteConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final AppRun app = new AppRun();

    @Test
    public void showsLogoFetchesConfigAndOpensMainActivity() throws Exception {
        app.config(1, "/a.png");
        ActivityController<SplashActivity> splash = AppRun.launch();
        View logo = splash.get().findViewById(R.id.logo);
        int shortSide = Math.min(logo.getRootView().getWidth(), logo.getRootView().getHeight());
        assertEquals(shortSide, RemoteConfig.getScreenShortSide());
        // The width is half the short side minus a sixth, in integer division: a short side of 480
        // gives 240 - 80 = 160.
        assertEquals(shortSide / 2 - shortSide / 6, logo.getLayoutParams().width);
        assertEquals(R.drawable.logo, shadowOf(logo.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.splash,
                shadowOf(splash.get().findViewById(R.id.parent).getBackground()).getCreatedFromResId());

        ActivityController<MainActivity> main = AppRun.openMain(splash);
        // takeRequest waits for the first recorded request, which must be the config fetch.
        assertEquals("/config.json", app.server.takeRequest().getPath());
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("image_fragment"));
    }

    @Test
    public void withoutNetworkTheErrorDialogClosesTheApp() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the splash screen sees being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = AppRun.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No internet connection"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(splash.get().isFinishing());
        assertEquals(0, app.server.getRequestCount());
    }

    @Test
    public void aFailedFetchIsRetriedOnceThenTheErrorDialogClosesTheApp() throws Exception {
        // Clearing docs leaves the server nothing to give, so the config fetch fails.
        app.docs.clear();
        ActivityController<SplashActivity> splash = AppRun.launch();
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Two requests: the first attempt and its single retry.
        assertEquals(2, app.server.getRequestCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(splash.get().isFinishing());
        // The splash is run through to destroy, and still no activity was started, so MainActivity
        // never opens after the failure.
        splash.pause().stop().destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
