/*
 * Robolectric tests that start the app through its splash screen against a served config and check
 * how MainActivity fills the banner slots, shows interstitials and opens the exit dialog. Each
 * test passes config keys and values to start, which restarts the app when called again in the
 * same test and clears the process-wide ad state in between. Interstitial shows are read from
 * static counters on the ad classes, which AppRun resets. Page changes go through the view pager
 * and back presses through onBackPressed, and the main looper is run after each.
 */
package sonic.run.co;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public final AppRun app = new AppRun();
    /**
     * Controller from the latest start, kept so a second start in the same test can tear the first
     * one down.
     */
    private ActivityController<MainActivity> last;

    /** Starts the app in image mode on three slides, the config carrying these keys and values. */
    private MainActivity start(Object... keysAndValues) throws Exception {
        if (last != null) {
            // an earlier start in the same test
            last.pause().stop().destroy();
            // Releasing the ads and zeroing the counters keeps shows from the first start out of
            // the second start's assertions.
            AppRun.resetAds();
        }
        // Mode 1 with three slides; the count of 3 is what the wait below looks for.
        JSONObject config = app.config(1, "/a.png", "/b.png", "/c.png");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Served again because config() served the object as a string before these keys were
        // added.
        app.serve(config);
        last = AppRun.startApp();
        MainActivity main = last.get();
        // Passes once the pager's adapter holds all three slides, which shows the slide list has
        // loaded.
        assertTrue(AppRun.waitFor(() -> pager(main).getAdapter().getCount() == 3));
        return main;
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.vPager);
    }

    private static void turnTo(MainActivity main, int page) {
        // The false argument turns the page without smooth scrolling, so the change lands before
        // the looper is idled.
        pager(main).setCurrentItem(page, false);
        AppRun.idle();
    }

    private static Dialog back(MainActivity main) {
        main.onBackPressed();
        AppRun.idle();
        // Returns the latest dialog shown in the process, or null if none has been shown yet.
        return ShadowDialog.getLatestDialog();
    }

    private static ViewGroup slot(MainActivity main, int id) {
        return main.findViewById(id);
    }

    private static int googleShown() {
        // Static count of shows kept on the interstitial class used under test.
        return com.google.android.gms.ads.InterstitialAd.shown;
    }

    private static int fbShown() {
        return com.facebook.ads.InterstitialAd.shown;
    }

    @Test
    public void bannersFillTheSlotsTheirPositionsName() throws Exception {
        // Facebook also asks for the top, but StartApp comes first there
        MainActivity main = start("admBannerEnabled", true, "admBannerPosition", 1, "admBannerId", "b",
                "stappBannerEnabled", true, "stappBannerPosition", 4, "configChanged", true, "stappId", "s",
                "fbBannerEnabled", true, "fbBannerPosition", 6, "fbBannerId", "f");
        // With these values the AdMob banner lands in the bottom slot and the StartApp banner in
        // the top one, which must also be visible.
        ViewGroup bottom = slot(main, R.id.ads), top = slot(main, R.id.adsTop);
        assertEquals(1, bottom.getChildCount());
        assertTrue(bottom.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(1, top.getChildCount());
        assertTrue(top.getChildAt(0) instanceof Banner);
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void facebookFillsEitherSlotAndAFailedLoadLeavesItsSlotHidden() throws Exception {
        MainActivity main = start("fbBannerEnabled", true, "fbBannerPosition", 5, "fbBannerId", "f",
                "admBannerEnabled", true, "admBannerPosition", 2);
        assertTrue(slot(main, R.id.ads).getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(View.VISIBLE, slot(main, R.id.ads).getVisibility());
        // AdMob asks for a slot here without an id, and the top slot stays empty.
        assertEquals(0, slot(main, R.id.adsTop).getChildCount());

        // StartApp without its SDK set up, Facebook without an id
        main = start("stappBannerEnabled", true, "stappBannerPosition", 3,
                "fbBannerEnabled", true, "fbBannerPosition", 6);
        // Both slots end hidden when each banner that asks for them fails to load.
        assertEquals(View.GONE, slot(main, R.id.ads).getVisibility());
        assertEquals(View.GONE, slot(main, R.id.adsTop).getVisibility());
    }

    @Test
    public void interstitialsShowAfterTheSplashEveryNPagesAndOnExit() throws Exception {
        MainActivity main = start("splashIntersCount", 1, "admInterstitialEnabled", true, "admInterstitialId", "i",
                "fbInterstitialEnabled", true, "fbInterstitialId", "f", "intersThreshold", 2, "exitIntersCount", 2);
        // A splashIntersCount of 1 shows the AdMob interstitial once as the splash ends.
        assertEquals(1, googleShown());
        // the start counted once, so the first page change reaches 2; AdMob comes before Facebook
        turnTo(main, 1);
        assertEquals(2, googleShown());
        // Turning back counts 1 against the threshold of 2, since the count restarted after the
        // last show, so nothing is shown.
        turnTo(main, 0);
        assertEquals(2, googleShown());
        assertEquals(0, fbShown());

        // Back on the first page opens the exit dialog, and exitIntersCount 2 shows the Facebook
        // interstitial with it.
        assertTrue(back(main).isShowing());
        assertEquals(1, fbShown());
    }

    @Test
    public void splashCount2ShowsFacebookAnd3KeepsStartAppsSplash() throws Exception {
        // A count of 2 shows Facebook without fbInterstitialEnabled being set, and switches
        // StartApp's own splash off.
        start("splashIntersCount", 2, "fbInterstitialId", "f", "configChanged", true, "stappId", "s");
        assertEquals(1, fbShown());
        assertEquals(0, googleShown());
        assertTrue(StartAppAd.splashDisabled);

        // A count of 3 shows neither interstitial and leaves StartApp's splash on.
        start("splashIntersCount", 3, "configChanged", true, "stappId", "s");
        assertEquals(0, fbShown() + googleShown());
        assertFalse(StartAppAd.splashDisabled);
    }

    @Test
    public void pageInterstitialsTakeTheFirstEnabledNetworkOrRandomlyTheOnlyOne() throws Exception {
        MainActivity main = start("fbInterstitialEnabled", true, "fbInterstitialId", "f",
                "stappInterstitialEnabled", true, "configChanged", true, "stappId", "s", "intersThreshold", 1);
        // With Facebook and StartApp both enabled and no randomInters, a threshold of 1 shows
        // Facebook on the first change.
        turnTo(main, 1);
        assertEquals(1, fbShown());
        assertEquals(0, StartAppAd.shown);

        // With randomInters on and only StartApp enabled, the random pick has one choice, so the
        // outcome is fixed.
        main = start("randomInters", true, "stappInterstitialEnabled", true, "configChanged", true,
                "stappId", "s", "intersThreshold", 1);
        turnTo(main, 1);
        assertEquals(1, StartAppAd.shown);
        assertEquals(0, fbShown() + googleShown());
    }

    @Test
    public void backOnTheFirstPageOpensTheExitDialogWithAnAdMobAdAndYesCloses() throws Exception {
        // A nativeExitCount of 1 puts an AdMob native ad into the exit dialog's nat slot.
        MainActivity main = start("nativeExitCount", 1, "admNativeExitId", "n");
        Dialog dialog = back(main);
        assertTrue(dialog.isShowing());
        ViewGroup nat = dialog.findViewById(R.id.nat);
        assertTrue(nat.getChildAt(0) instanceof NativeExpressAdView);
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(main.isFinishing());

        // a count that names no network gives the plain dialog
        main = start("nativeExitCount", 4);
        back(main).findViewById(R.id.yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void facebookAndStartAppExitAdsTakeTheirLayoutsWithTheirExitInterstitials() throws Exception {
        // A count of 2 gives the Facebook layout and hides the single yes button in favour of yes1
        // and yes2, while exitIntersCount 1 shows AdMob with the dialog.
        MainActivity main = start("nativeExitCount", 2, "fbNativeExitId", "n",
                "exitIntersCount", 1, "admInterstitialId", "i");
        Dialog dialog = back(main);
        assertNotNull(dialog.findViewById(R.id.nat).findViewById(R.id.fbNatLay));
        assertEquals(View.GONE, dialog.findViewById(R.id.yes).getVisibility());
        assertEquals(1, googleShown());
        Button yes1 = dialog.findViewById(R.id.yes1), yes2 = dialog.findViewById(R.id.yes2);
        ("Exit".contentEquals(yes1.getText()) ? yes1 : yes2).performClick();
        assertTrue(main.isFinishing());

        // A count of 3 gives a plain LinearLayout for StartApp without the Facebook layout, and
        // exitIntersCount 3 shows StartApp's interstitial.
        main = start("nativeExitCount", 3, "configChanged", true, "stappId", "s", "exitIntersCount", 3);
        ViewGroup nat = back(main).findViewById(R.id.nat);
        assertTrue(nat.getChildAt(0) instanceof LinearLayout);
        assertNull(nat.findViewById(R.id.fbNatLay));
        assertEquals(1, StartAppAd.shown);
    }

    @Test
    public void onAMiddlePageBackTwiceWithin1500msGivesAPlainDialogWhenTheAdFails() throws Exception {
        MainActivity main = start("nativeExitCount", 2);
        turnTo(main, 1);
        // Off the first page, a single back press opens no dialog.
        assertNull(back(main));
        // Waiting 1600 ms lets the first press expire, so the next press again opens nothing.
        AppRun.idleFor(1600);
        assertNull(back(main));

        // A second press within 1500 ms opens the dialog; with no native id the ad fails and its
        // slot is hidden.
        Dialog dialog = back(main);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.nat).getVisibility());
        dialog.findViewById(R.id.yes).performClick();
        assertTrue(main.isFinishing());
    }
}
