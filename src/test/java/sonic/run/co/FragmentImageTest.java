/*
 * Robolectric tests of the slide screen when the config lists images: each slide becomes a pager
 * page with an indicator dot, a path the server cannot give ends on ic_error, and a tap moves to
 * the next slide. Each test writes a config through the AppRun rule, starts the app, then polls
 * with AppRun.waitFor because image loads finish after startup. FragmentWebTest also calls the
 * static helpers image, fab, menuChildren and rebuildView, and finds pages and menu buttons the
 * same way.
 */
package sonic.run.co;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import sonic.run.co.ads.AdState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentImageTest {
    @Rule
    public final AppRun app = new AppRun();

    @Before
    public void setUp() throws Exception {
        // The served images are real PNG bytes read from the app's own drawables, so they decode.
        // No entry is put for /missing.png, and the first test expects that slide to end on
        // ic_error.
        app.docs.put("/a.png", Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
        app.docs.put("/c.png", Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png")));
    }

    /**
     * Matches a page by its left edge rather than by child index, because the pager's child order
     * need not follow page order. With a 480-pixel-wide pager, page 1 is the child whose left is
     * 480. A page the pager has not built fails the test.
     */
    static ImageView image(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) pager.getChildAt(i);
            if (child.getLeft() == page * pager.getWidth()) {
                return (ImageView) child.getChildAt(0);
            }
        }
        throw new AssertionError("page " + page + " is not built");
    }

    @Test
    public void showsEachSlideImageAndATapGoesOn() throws Exception {
        app.config(1, "/a.png", "/missing.png", "/c.png");
        MainActivity main = AppRun.startApp().get();
        ViewPager pager = main.findViewById(R.id.vPager);
        // Three pages and three dots: the slide whose image is missing still gets both.
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup indicator = main.findViewById(R.id.indicator);
        assertEquals(3, indicator.getChildCount());
        ImageView first = image(pager, 0);
        // The wait ends once the drawable is no longer ic_empty. -1 from getCreatedFromResId then
        // shows the drawable came from decoded bytes, not from a resource.
        assertTrue(AppRun.waitFor(() -> shadowOf(first.getDrawable()).getCreatedFromResId() != R.drawable.ic_empty));
        assertEquals(-1, shadowOf(first.getDrawable()).getCreatedFromResId());
        ImageView second = image(pager, 1);
        assertTrue(AppRun.waitFor(() -> shadowOf(second.getDrawable()).getCreatedFromResId() == R.drawable.ic_error));

        // idle runs the work the click posted, so the current item is already 1 when checked.
        first.performClick();
        AppRun.idle();
        assertEquals(1, pager.getCurrentItem());
        // The dots fade, so their alpha is polled. waitFor's result is not checked here; the
        // assert below fails if dot 1 never becomes brighter than dot 0.
        AppRun.waitFor(() -> indicator.getChildAt(1).getAlpha() > indicator.getChildAt(0).getAlpha());
        assertTrue(indicator.getChildAt(1).getAlpha() > indicator.getChildAt(0).getAlpha());
    }

    /** The buttons the fragment adds to the menu come first: 0 play or refresh, 1 search. */
    static FloatingActionButton fab(MainActivity main, int index) {
        return (FloatingActionButton) ((ViewGroup) main.findViewById(R.id.menuOption)).getChildAt(index);
    }

    static int menuChildren(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.menuOption)).getChildCount();
    }

    /** Detaches and attaches the content fragment, which builds its view anew with the same fields. */
    static void rebuildView(MainActivity main, String tag) {
        // Uses the framework FragmentManager, not the support one. commitNow runs each transaction
        // at once, so the detach drops the view and the attach builds it again before the caller's
        // checks.
        android.app.FragmentManager fragments = main.getFragmentManager();
        android.app.Fragment fragment = fragments.findFragmentByTag(tag);
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void aRebuiltViewGetsItsPagesAndButtonsBack() throws Exception {
        app.config(1, "/a.png", "/c.png");
        MainActivity main = AppRun.startApp().get();
        // The count is taken before the rebuild. An equal count afterwards shows the buttons came
        // back without being added a second time.
        int children = menuChildren(main);
        rebuildView(main, "image_fragment");
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getAdapter().getCount());
        assertEquals(children, menuChildren(main));
    }

    @Test
    public void aFailedSlideListIsToldAndTheMenuStillOpens() throws Exception {
        app.config(1, "/a.png");
        // The slide list fetch fails here. It is reported with the time_out toast, and
        // idleFor(1000) lets posted work run before isOpened is read.
        MainActivity main = app.startAppFailingTheSlideList().get();
        assertTrue(AppRun.waitFor(() -> main.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast())));
        FloatingActionMenu menu = main.findViewById(R.id.menuOption);
        menu.open(false);
        AppRun.idleFor(1000);
        assertTrue(menu.isOpened());
    }

    @Test
    public void playShowsOnlyForALinkAndSearchOpensTheInAppPage() throws Exception {
        // config returns the JSON object. Giving slide 1 a description of "no link" and calling
        // serve again makes the app receive the edited list.
        JSONObject config = app.config(1, "/a.png", "/c.png");
        config.getJSONArray("slide").getJSONObject(1).put("description", "no link");
        app.serve(config);
        MainActivity main = AppRun.startApp().get();
        FloatingActionMenu menu = main.findViewById(R.id.menuOption);
        ViewPager pager = main.findViewById(R.id.vPager);
        AppRun.waitFor(() -> shadowOf(image(pager, 0).getDrawable()).getCreatedFromResId() == -1);
        menu.open(false);
        AppRun.idleFor(1000);
        // Slide 0 keeps its config description and shows button 0. Slide 1, with "no link", hides
        // it, as checked after moving there.
        assertEquals(View.VISIBLE, fab(main, 0).getVisibility());
        fab(main, 1).performClick();
        // Search opens the in-app WebView at the slide's path with /img in front: /a.png becomes
        // base + /img/a.png.
        assertEquals(app.base + "/img/a.png", shadowOf(AppRun.inAppPage()).getLastLoadedUrl());

        pager.setCurrentItem(1, false);
        menu.open(false);
        AppRun.idleFor(1000);
        assertEquals(View.GONE, fab(main, 0).getVisibility());
    }

    /** Taps the image of the second and last slide. */
    private ViewPager tapLastSlide(String packName) throws Exception {
        // Each call starts the app afresh with packName set; that value decides what a tap on the
        // last slide does.
        app.serve(app.config(1, "/a.png", "/c.png").put("packName", packName));
        ViewPager pager = AppRun.startApp().get().findViewById(R.id.vPager);
        pager.setCurrentItem(1, false);
        image(pager, 1).performClick();
        AppRun.idle();
        return pager;
    }

    @Test
    public void onTheLastSlideThePackNameActionRuns() throws Exception {
        // A plain value such as x makes the tap wrap back to slide 0.
        assertEquals(0, tapLastSlide("x").getCurrentItem());

        // A #web suffix is cut off, and the rest opens in the in-app page.
        tapLastSlide(app.base + "/w.html#web");
        assertEquals(app.base + "/w.html", shadowOf(AppRun.inAppPage()).getLastLoadedUrl());

        tapLastSlide("com.example.app#pack");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.app", store.getDataString());

        // #dlink starts DialogActivity, and AdState keeps the value with only that suffix removed,
        // so the dl# prefix stays.
        tapLastSlide("dl#" + app.base + "/f.txt#dlink");
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("dl#" + app.base + "/f.txt", AdState.getDlinkUrl());
    }
}
