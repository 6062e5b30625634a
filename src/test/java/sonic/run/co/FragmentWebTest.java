/*
 * Robolectric tests of web mode, where each slide is an HTML page fetched from the AppRun rule's
 * server and shown with loadDataWithBaseURL, one WebView per pager page. They cover the spinner,
 * reshowing pages from the cache and on refresh, where links and store URLs go, wrap-around at the
 * end pages, and title counting towards InterstitialAd.shown. They also cover download hand-off
 * and the banner and refresh button across rotation and recreation. web waits until a page is laid
 * out and filled; swipe drives the pager with touch events.
 */
package sonic.run.co;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import sonic.run.co.ads.AdState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sonic.run.co.FragmentImageTest.fab;

@RunWith(RobolectricTestRunner.class)
public class FragmentWebTest {
    @Rule
    public final AppRun app = new AppRun();

    @Before
    public void setUp() throws Exception {
        // Each page's HTML names its own path, so the text a WebView shows tells which fetch
        // filled it.
        for (String page : new String[]{"/p1.html", "/p2.html", "/p3.html"}) {
            app.docs.put(page, "<p>" + page + "</p>");
        }
    }

    /** The web view of a built page, once its HTML is shown. */
    private static WebView web(ViewPager pager, int page) throws Exception {
        // A one-element array lets the polling lambda hand the found view out, since a lambda can
        // only capture effectively final locals.
        WebView[] web = new WebView[1];
        assertTrue("page " + page + " is not shown", AppRun.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ViewGroup child = (ViewGroup) pager.getChildAt(i);
                // Before layout the width is 0, so a child's left of 0 would match any page. The
                // width check waits for layout.
                if (pager.getWidth() > 0 && child.getLeft() == page * pager.getWidth()) {
                    web[0] = (WebView) child.getChildAt(0);
                    // A null last load means loadDataWithBaseURL has not been called yet, so
                    // polling goes on.
                    return shadowOf(web[0]).getLastLoadDataWithBaseURL() != null;
                }
            }
            return false;
        }));
        return web[0];
    }

    /** A horizontal swipe on the pager; a positive dx drags towards the previous page. */
    private static void swipe(ViewPager pager, int dx) {
        long t = SystemClock.uptimeMillis();
        // The drag is centred on the pager. With width 480 and dx 300 the finger goes down at 90,
        // moves through 240 and lifts at 390, a rightward drag. A negative dx mirrors it.
        float y = pager.getHeight() / 2f, x = pager.getWidth() / 2f - dx / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
        // idleFor(1000) lets the pager's settling scroll finish before the caller reads the
        // current item.
        AppRun.idleFor(1000);
    }

    @Test
    public void webModeShowsCachesAndReloadsPagesHandlesLinksAndWraps() throws Exception {
        app.config(2, "/p1.html", "/p2.html", "/p3.html");
        MainActivity main = AppRun.startApp().get();
        ViewPager pager = main.findViewById(R.id.vPager);
        assertEquals(3, pager.getAdapter().getCount());
        WebView first = web(pager, 0);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(first).getLastLoadDataWithBaseURL();
        assertEquals("<p>/p1.html</p>", shown.data);
        assertEquals("<p>/p2.html</p>", shadowOf(web(pager, 1)).getLastLoadDataWithBaseURL().data);
        // The spinner is the second child of the page's container and stays visible until the
        // page's client reports it finished.
        View spinner = ((ViewGroup) first.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's WebView does not finish a load by itself, so onPageFinished is called by
        // hand.
        shadowOf(first).getWebViewClient().onPageFinished(first, null);
        AppRun.idleFor(1000);
        assertEquals(View.GONE, spinner.getVisibility());

        // config twice (splash, slide list), then one fetch per page; page 0 is rebuilt from the cache
        pager.setCurrentItem(2, false);
        web(pager, 2);
        pager.setCurrentItem(0, false);
        AppRun.settle();
        // Returning to page 0 calls loadDataWithBaseURL again on the same WebView object, so the
        // shadow holds a new record with the same HTML.
        ShadowWebView.LoadDataWithBaseURL rebuilt = shadowOf(first).getLastLoadDataWithBaseURL();
        assertNotSame(shown, rebuilt);
        assertEquals("<p>/p1.html</p>", rebuilt.data);
        // Button 0 reloads the page and leaves yet another record. The count 5 is 2 config fetches
        // plus 3 page fetches, so neither the return to page 0 nor this refresh asked the server
        // again.
        fab(main, 0).performClick();
        AppRun.settle();
        assertNotSame(rebuilt, shadowOf(first).getLastLoadDataWithBaseURL());
        assertEquals(5, app.server.getRequestCount());

        fab(main, 1).performClick();
        assertEquals(app.base + "/img/p1.html", shadowOf(AppRun.inAppPage()).getLastLoadedUrl());
        WebViewClient links = shadowOf(first).getWebViewClient();
        // true means the app handled the URL and the WebView does not navigate. An http link opens
        // in the in-app page.
        assertTrue(links.shouldOverrideUrlLoading(first, "http://example.com/x"));
        assertEquals("http://example.com/x", shadowOf(AppRun.inAppPage()).getLastLoadedUrl());
        assertTrue(links.shouldOverrideUrlLoading(first, "market://details?id=x"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x", store.getDataString());
        // with no app for it, the store's web page opens in the app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(links.shouldOverrideUrlLoading(first, "market://details?id=x"));
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(AppRun.inAppPage()).getLastLoadedUrl());

        // From page 0, a drag towards the previous page wraps to the last page, 2.
        swipe(pager, 300);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aFailedSlideListSaysSoAndReloadFetchesItAgain() throws Exception {
        app.config(2, "/p1.html", "/p2.html");
        MainActivity main = app.startAppFailingTheSlideList().get();
        TextView text = main.findViewById(R.id.txtLoad);
        assertTrue(AppRun.waitFor(() -> text.getText().toString().startsWith(main.getString(R.string.time_out))));
        // The config is served again before button 0 is tapped, so the refetch of the slide list
        // succeeds and an adapter appears.
        app.config(2, "/p1.html", "/p2.html");
        fab(main, 0).performClick();
        ViewPager pager = main.findViewById(R.id.vPager);
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null));
        web(pager, 0);

        int children = FragmentImageTest.menuChildren(main);
        // The rebuild replaces the pager, so the new one is looked up. It still has 2 pages, page
        // 0 is shown again, and the menu keeps its child count.
        FragmentImageTest.rebuildView(main, "web_fragment");
        ViewPager rebuilt = main.findViewById(R.id.vPager);
        assertEquals(2, rebuilt.getAdapter().getCount());
        web(rebuilt, 0);
        assertEquals(children, FragmentImageTest.menuChildren(main));
    }

    @Test
    public void endPagesWrapOnlyOnASwipePastThem() throws Exception {
        app.config(2, "/p1.html", "/p2.html", "/p3.html");
        ViewPager pager = AppRun.startApp().get().findViewById(R.id.vPager);
        // Two drags towards the next page go from 0 to 1 to 2; only a third, past the last page,
        // wraps to 0.
        swipe(pager, -300);
        swipe(pager, -300);
        assertEquals(2, pager.getCurrentItem());
        swipe(pager, -300);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void inAppPageCountsNewTitlesTowardsAnInterstitialAndADownloadOpensTheDialog() throws Exception {
        app.serve(app.config(2, "/p1.html").put("admInterstitialEnabled", true)
                .put("admInterstitialId", "x").put("intersThreshold", 2).put("nativePopCount", 0));
        MainActivity main = AppRun.startApp().get();
        web(main.findViewById(R.id.vPager), 0);
        fab(main, 1).performClick();
        WebView page = AppRun.inAppPage();
        assertEquals(app.base + "/img/p1.html", shadowOf(page).getLastLoadedUrl());
        // The in-app page's title is the first child of its container and starts as the app name.
        TextView title = (TextView) ((ViewGroup) page.getParent()).getChildAt(0);
        assertEquals(main.getString(R.string.app_name), title.getText().toString());

        assertEquals(0, InterstitialAd.shown);
        WebChromeClient titles = shadowOf(page).getWebChromeClient();
        titles.onReceivedTitle(page, "Other");
        assertEquals(1, InterstitialAd.shown);
        AppRun.idle();
        // the same title again (in any case) does not count
        titles.onReceivedTitle(page, "OTHER");
        // With intersThreshold 2, "Third" is new and counts but shows nothing; "Fourth" brings
        // shown to 2.
        titles.onReceivedTitle(page, "Third");
        assertEquals(1, InterstitialAd.shown);
        titles.onReceivedTitle(page, "Fourth");
        assertEquals(2, InterstitialAd.shown);

        // A download in the in-app page also opens DialogActivity, but AdState keeps the plain URL
        // with no dl# prefix, unlike the last-slide #dlink action.
        shadowOf(page).getDownloadListener().onDownloadStart(app.base + "/f.txt", "ua", "", "text/plain", 3);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(app.base + "/f.txt", AdState.getDlinkUrl());
    }

    @Test
    public void landscapeHidesTheBannerSlotAndRefreshAndPortraitShowsThem() throws Exception {
        app.serve(app.config(2, "/p1.html").put("admBannerEnabled", true)
                .put("admBannerPosition", 1).put("admBannerId", "x"));
        ActivityController<MainActivity> controller = AppRun.startApp();
        MainActivity main = controller.get();
        web(main.findViewById(R.id.vPager), 0);
        ViewGroup ads = main.findViewById(R.id.ads);
        assertEquals(1, ads.getChildCount());
        assertEquals(View.VISIBLE, ads.getVisibility());

        // The change is made on a copy, so the resources' own Configuration object is left alone;
        // configurationChange then hands the copy to the activity.
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, fab(main, 0).getVisibility());

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.VISIBLE, fab(main, 0).getVisibility());

        // a restored activity finds its fragment by tag and still hands rotations on
        controller.recreate();
        // controller.get() now returns the recreated activity, so views are looked up on it again.
        web(controller.get().findViewById(R.id.vPager), 0);
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(View.GONE, fab(controller.get(), 0).getVisibility());
    }

    @Test
    public void beforeASlideListBackDoesNothingAndRotationOnlyMovesTheBanners() throws Exception {
        app.config(1);
        // With no slide paths, back pressed before any slide list exists opens no dialog.
        AppRun.startApp().get().onBackPressed();
        AppRun.idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A web config with no pages but a banner: rotation still toggles the banner slot.
        app.serve(app.config(2).put("admBannerEnabled", true)
                .put("admBannerPosition", 1).put("admBannerId", "x"));
        ActivityController<MainActivity> controller = AppRun.startApp();
        ViewGroup ads = controller.get().findViewById(R.id.ads);
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(View.GONE, ads.getVisibility());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, ads.getVisibility());
    }
}
