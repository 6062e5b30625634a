/*
 * Shows a remotely fetched list of slides as pages in a ViewPager, with one web view per page, and
 * routes link clicks and downloads to an in-app browser and an ad dialog. onViewCreated starts
 * SlideLoadTask, which reads a JSON "slide" array off the main thread, adds one inflated page view
 * per slide and installs PageAdapter. The adapter calls loadPage as each page is instantiated;
 * loadPage either reuses HTML cached under the slide title or starts a PageLoadTask. The shared
 * loading flag makes the reload and search buttons ignore presses while a fetch runs. Pause and
 * resume reach only the web view of the current page, and a download stores its link before asking
 * the host activity for an ad, which returns through onAdsChanged.
 */
package sonic.run.co.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.NativeExpressAdView;
import com.hkm.ezwebview.Util.Fx9C;
import com.hkm.ezwebview.webviewclients.HClient;
import com.hkm.ezwebview.webviewleakfix.NonLeakingWebView;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import sonic.run.co.DialogActivity;
import sonic.run.co.R;
import sonic.run.co.ads.AdCallbacks;
import sonic.run.co.ads.AdState;
import sonic.run.co.ads.ApiClient;
import sonic.run.co.ads.HttpFetcher;
import sonic.run.co.ads.RemoteConfig;
import sonic.run.util.ProductSlide;

/**
 * Host-facing fragment. The host forwards orientation changes and finished ad loads through the
 * two implemented callbacks, and it must itself implement the page-change and download-ad
 * interfaces cast in onAttach.
 */
public class FragmentWeb extends Fragment implements
        AdCallbacks.OrientationListener, AdCallbacks.AdStateListener {
    /**
     * Fetched slide list. Index i describes page i of the pager.
     */
    private List<ProductSlide> slides;
    /**
     * One inflated page layout per slide, in slide order, so it is indexed exactly like slides.
     */
    private List<View> pageViews;
    private CircleIndicator indicator;
    private ViewPager viewPager;
    private Activity activity;
    /**
     * True while a slide or page fetch runs. It is set in onCreateView, fetchSlides and loadPage,
     * and cleared on a slide error, a cache hit or the end of a page fetch.
     */
    boolean loading;
    private boolean showIndicator;
    private FloatingActionMenu menu;
    private FloatingActionButton refresh;
    /**
     * In-memory page cache keyed by slide title. It is emptied only when the view is recreated.
     */
    private List<CachedPage> cachedPageInfoList;
    private TextView loadingText;
    private String waitText;
    private AdCallbacks.PageChangeListener pageChangeListener;
    private AdCallbacks.DownloadAdLoader downloadAdLoader;
    /**
     * Link of the last download started in the in-app browser. It is passed to AdState once the ad
     * step ends.
     */
    String linkUrl;
    /**
     * Counts idle scroll states at either end of the pager. It drives the wraparound in
     * onPageScrollStateChanged.
     */
    int leftSwipe = 1;
    /**
     * Set by onPause and cleared by onResume. getPageType reads it before jumping back to the
     * first page.
     */
    private boolean paused;
    int previousPage = 0;
    int currentPage = 0;
    /**
     * Last title reported by the in-app browser. It starts empty, so the first non-empty title
     * counts as a change.
     */
    String title = "";

    @Override
    public void onResume() {
        super.onResume();
        // Only the current page's web view is resumed here. The other pages' web views were paused
        // when the user left them.
        if (pageViews.size() > 0) {
            View vv = pageViews.get(currentPage);
            if (vv instanceof RelativeLayout) {
                RelativeLayout rl_vp = (RelativeLayout) vv;
                int numChildren = rl_vp.getChildCount();
                for (int m = 0; m < numChildren; ++m) {
                    View v = rl_vp.getChildAt(m);
                    if (v instanceof NonLeakingWebView) {
                        ((NonLeakingWebView) v).onResume();
                    }
                }
            }
        }
        paused = false;
    }

    @Override
    public void onPause() {
        // Set before the loop so getPageType stops jumping pages as soon as pausing starts.
        paused = true;
        if (pageViews.size() > 0) {
            View vv = pageViews.get(currentPage);
            if (vv instanceof RelativeLayout) {
                RelativeLayout rl_vp = (RelativeLayout) vv;
                int numChildren = rl_vp.getChildCount();
                for (int m = 0; m < numChildren; ++m) {
                    View v = rl_vp.getChildAt(m);
                    if (v instanceof NonLeakingWebView) {
                        ((NonLeakingWebView) v).onPause();
                    }
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (slides != null && slides.size() > 0) {
            slides.clear();
        }
        // Each page's web views are first pointed at about:blank and then destroyed, and both
        // lists are emptied afterwards.
        if (pageViews.size() > 0) {
            for (int k = 0; k < pageViews.size(); k++) {
                View vv = pageViews.get(k);
                if (vv instanceof RelativeLayout) {
                    RelativeLayout rl_vp = (RelativeLayout) vv;
                    int numChildren = rl_vp.getChildCount();
                    for (int m = 0; m < numChildren; ++m) {
                        View v = rl_vp.getChildAt(m);
                        if (v instanceof NonLeakingWebView) {
                            ((NonLeakingWebView) v).loadUrl("about:blank");
                            ((NonLeakingWebView) v).destroy();
                        }
                    }
                }
            }
            pageViews.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is expected to implement both interfaces. If the first cast fails
            // both listeners stay null; if only the second fails, downloadAdLoader stays null. The
            // exception is swallowed either way.
            pageChangeListener = (AdCallbacks.PageChangeListener) context;
            downloadAdLoader = (AdCallbacks.DownloadAdLoader) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and used by every later view, task and dialog step in place of
        // getActivity().
        activity = getActivity();
        showIndicator = getResources().getBoolean(R.bool.indicator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // Set from the start so the buttons ignore presses until the first slide request ends.
        loading = true;

        menu = (FloatingActionMenu) v.findViewById(R.id.menuOption);
        menu.setAnimated(true);
        menu.setClosedOnTouchOutside(true);
        menu.getMenuIconView().setImageResource(R.drawable.ic_fab_menu);
        menu.setMenuButtonColorNormal(ContextCompat.getColor(activity, R.color.fab));

        loadingText = (TextView) v.findViewById(R.id.txtLoad);
        waitText = activity.getResources().getString(R.string.wait);

        if (showIndicator) {
            indicator = (CircleIndicator)
                    v.findViewById(R.id.indicator);
            indicator.configureIndicator(-1, -1, -1, 0, 0, R.drawable.indicator, R.drawable.indicator);
        }

        viewPager = (ViewPager) v.findViewById(R.id.vPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The old index is saved before the update so the page being left can be paused.
                // For example, moving from page 2 to 3 pauses page 2's web view and resumes page
                // 3's.
                previousPage = currentPage;
                currentPage = position;
                menu.close(true);
                if (previousPage != currentPage) {
                    // The host is notified only when the index really changes.
                    pageChangeListener.onPageChanged();

                    if (pageViews.size() > 0) {
                        View vv_old = pageViews.get(previousPage);
                        if (vv_old instanceof RelativeLayout) {
                            RelativeLayout rl_vp_old = (RelativeLayout) vv_old;
                            int numChildren_old = rl_vp_old.getChildCount();
                            for (int i = 0; i < numChildren_old; ++i) {
                                View v_old = rl_vp_old.getChildAt(i);
                                if (v_old instanceof NonLeakingWebView) {
                                    ((NonLeakingWebView) v_old).onPause();
                                }
                            }
                        }

                        View vv = pageViews.get(currentPage);
                        if (vv instanceof RelativeLayout) {
                            RelativeLayout rl_vp = (RelativeLayout) vv;
                            int numChildren_new = rl_vp.getChildCount();
                            for (int j = 0; j < numChildren_new; ++j) {
                                View v_new = rl_vp.getChildAt(j);
                                if (v_new instanceof NonLeakingWebView) {
                                    ((NonLeakingWebView) v_new).onResume();
                                }
                            }
                        }

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Each idle state at the first or last page adds one to leftSwipe, and each idle
                // state on any other page resets it to 0. Arriving at an end from inside therefore
                // leaves it at 1, and the next idle there, from a drag that does not leave the
                // page, reaches 2 and jumps without animation to the other end. It starts at 1 and
                // goes back to 1 after a jump, so the first idle at an end after creation or after
                // a jump already wraps.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (currentPage == slides.size() - 1
                            || currentPage == 0) {
                        leftSwipe = leftSwipe + 1;
                        if (leftSwipe >= 2) {
                            viewPager.setCurrentItem(
                                    currentPage == 0 ?
                                            slides.size() - 1 :
                                            0, false);
                            leftSwipe = 1;
                        }
                    } else {
                        leftSwipe = 0;
                    }
                }
            }
        });

        // Both lists are recreated with each new view, whose menu has no reload button yet. Pages
        // are added only once the slide list arrives.
        pageViews = new ArrayList<>();
        cachedPageInfoList = new ArrayList<>();
        refresh = null;
        return v;
    }

    /**
     * Adds a mini button to the menu. A null search makes it the reload button; any other value
     * makes it the search button, which opens the current slide's image URL in the in-app browser
     * when that URL starts with "http". Both buttons do nothing while loading is true.
     */
    private void setupFab(FloatingActionButton button, final String search, int resource) {
        button.setImageResource(resource);
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setColorNormal(ContextCompat.getColor(activity, R.color.fab));
        menu.addMenuButton(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                if (!loading) {
                    if (search == null) {
                        if (slides != null && slides.size() > 0) {
                            // With slides present, reload means loading the current page again. A
                            // page whose title is cached is shown from the cache without a network
                            // fetch.
                            loadPage(currentPage);
                        } else {
                            // With no slides yet, the whole slide request is sent again with the
                            // same arguments as onViewCreated.
                            new SlideLoadTask(activity, activity.getPackageName(),
                                    RemoteConfig.getSlideUrl()).execute
                                    (new String[]{RemoteConfig.buildConfigUrl(activity)});
                        }
                    } else {
                        String url = slides.get(currentPage).getImageUrl();
                        if (url.startsWith("http")) {
                            openWebPage(url);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // slides is a field, so the list is fetched only the first time; a recreated view builds
        // its pages and buttons from the list it has.
        if (slides == null) {
            new SlideLoadTask(activity, activity.getPackageName(),
                    RemoteConfig.getSlideUrl()).execute(new String[]{RemoteConfig.buildConfigUrl(activity)});
        } else {
            // Called directly on the main thread, not through execute, so error stays null and the
            // success branch rebuilds the pages. Because onCreateView reset refresh to null, the
            // reload button is also created again.
            new SlideLoadTask(activity, activity.getPackageName(),
                    RemoteConfig.getSlideUrl()).onSlidesLoaded(slides);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflated with no parent; instantiatePage adds the layout to the pager's container when the
     * page is shown.
     */
    private void addPageView() {
        RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater()
                .inflate(R.layout.vp_web, null);
        pageViews.add(rl);
    }

    @Override
    public void onPortrait() {
        // refresh is created once the first slide list request ends; before that there is none to show.
        if (refresh != null) refresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLandscape() {
        // Hidden in landscape and shown again by onPortrait.
        if (refresh != null) refresh.setVisibility(View.GONE);
    }

    /**
     * Raw AsyncTask. execute receives a String[], which arrives as the Object[] params, so the
     * cast in doInBackground holds.
     */
    private class SlideLoadTask extends AsyncTask {

        private final WeakReference<Activity> activityRef;
        /**
         * The package name and appKey are forwarded unchanged to ApiClient.fetchJson together with
         * the request URL in params[0].
         */
        private String packageName;
        private String appKey;
        Throwable error;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSlides((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSlidesLoaded((List) result);
        }

        public SlideLoadTask(Activity activity, String packageName, String appKey) {
            this.activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
            this.appKey = appKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. It returns null for an empty "slide" array or any exception,
         * which it keeps in error, and in each case no pages are built.
         */
        protected List<ProductSlide> fetchSlides(String... params) {
            // Set on the worker thread so the buttons stay blocked until onSlidesLoaded clears it
            // on an error.
            loading = true;
            List<ProductSlide> result = null;
            try {
                JSONObject jsonObject = ApiClient.fetchJson(
                        params[0], packageName, appKey);
                if (jsonObject != null) {
                    // getJSONArray throws when "slide" is missing or not an array. The catch below
                    // keeps that exception in error.
                    JSONArray jsonArray = jsonObject.getJSONArray("slide");
                    if (jsonArray.length() > 0) {
                        result = ApiClient.parseSlides(jsonArray);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex;
            }
            return result;
        }

        protected void onSlidesLoaded(List<ProductSlide> result) {
            super.onPostExecute(result);

            // Returns before any view is touched when the activity is finishing.
            if (activityRef == null || activityRef.get().isFinishing()) {
                return;
            }

            // Created once per view, after the first slide request ends, and kept on every branch
            // so the user can retry.
            if (refresh == null) {
                refresh = new FloatingActionButton(activity);
                setupFab(refresh, null, R.drawable.ic_refresh);
            }
            // An IOException gets the time-out text and any other error gets the generic text.
            // Both branches clear loading so the reload button works again.
            if (error != null && error instanceof IOException) {
                loading = false;
                String message = getResources().getString(R.string.time_out);
                loadingText.setText(message + "\nPress reload button to try again");
                showToast(message);
            } else if (error != null) {
                loading = false;
                String message = getResources().getString(R.string.error_occured);
                loadingText.setText(message + "\nPress reload button to try again");
                showToast(message);
            } else {
                // On this branch loading is not cleared here. It is cleared later, when a page
                // fetch ends or a cached page is shown.
                loadingText.setText("");
                slides = result;
                // One page view is added per slide, in order, so a slide's index is also its page
                // index. The search button is created only on this path.
                if (slides != null && slides.size() > 0) {
                    for (int i = 0; i < slides.size(); i++) {
                        addPageView();
                    }
                    FloatingActionButton searchB = new FloatingActionButton(activity);
                    setupFab(searchB, "search", R.drawable.ic_search);
                    // Setting the adapter makes the pager instantiate its first pages, and each
                    // instantiation calls loadPage.
                    PageAdapter pageAdapter = new PageAdapter();
                    viewPager.setAdapter(pageAdapter);
                    if (showIndicator) {
                        indicator.setViewPager(viewPager);
                    }
                }
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the page's web view, progress bar and text view among the direct children of its
     * layout; if a type appears twice, the last match is kept. It then shows cached HTML or starts
     * a fetch.
     */
    private void loadPage(int position) {
        loading = true;
        RelativeLayout rl_vp = null; // whole vp layout
        NonLeakingWebView webview = null;
        CircleProgressBar cpb = null;
        TextView textView = null;

        View vv = pageViews.get(position);
        if (vv instanceof RelativeLayout) { // always true
            rl_vp = (RelativeLayout) vv;
            int numChildren = rl_vp.getChildCount();
            for (int i = 0; i < numChildren; ++i) {
                View v = rl_vp.getChildAt(i);
                if (v instanceof NonLeakingWebView) {
                    webview = (NonLeakingWebView) v;
                } else if (v instanceof CircleProgressBar) {
                    cpb = (CircleProgressBar) v;
                } else if (v instanceof TextView) {
                    textView = (TextView) v;
                }
            }
        }
        // The page is loaded only when all three children are found.
        if (webview != null && cpb != null && textView != null) {
            textView.setText(waitText);
            String title = slides.get(position).getTitle();
            // The cache key is the slide title. For example, a second visit to a page whose title
            // was fetched before reuses the stored HTML.
            CacheLookup result = lookupCachedPage(title);
            if (result.isFound()) {
                loadUrlInto(result.getContent(), rl_vp, webview,
                        slides.get(position).getEnabled(), cpb);
                loading = false;
            } else {
                // The task gets this page's own views, so the result lands in that page even if
                // the user has moved to another one.
                new PageLoadTask(activity, rl_vp, webview,
                        slides.get(position).getEnabled(),
                        cpb, textView).execute(new String[]{title});
            }
        }
    }

    /**
     * Fetches one page's HTML by slide title and loads it into the views it was created with. The
     * pager may instantiate neighbouring pages too, so several tasks can run at once, and the
     * single loading flag is cleared by whichever one ends first.
     */
    private class PageLoadTask extends AsyncTask {

        private final WeakReference<Activity> activityRef;
        private RelativeLayout rl_vp;
        private NonLeakingWebView webView;
        private boolean hasVideo;
        private CircleProgressBar circleProgressBar;
        private TextView txt;
        private String title;
        Throwable error;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPageLoaded((String) result);
        }

        public PageLoadTask(Activity activity, RelativeLayout view,
                            NonLeakingWebView wv, boolean hasVideo,
                            CircleProgressBar cpb, TextView tv) {
            this.activityRef = new WeakReference<>(activity);
            this.rl_vp = view;
            this.webView = wv;
            this.hasVideo = hasVideo;
            this.circleProgressBar = cpb;
            this.txt = tv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Writes to the shared text view of the fragment layout, not to the page's own text
            // view.
            loadingText.setText(waitText);
        }

        /**
         * The title is used as the fetch key. A failed fetch is kept in error and returns null, and
         * then nothing is cached or loaded.
         */
        protected String fetchPage(String... params) {
            String result = null;
            try {
                title = params[0];
                result = HttpFetcher.fetch(title, null);
                if (result == null) {
                    // A null response is turned into an IOException, so it gets the time-out text
                    // rather than the generic one.
                    throw new IOException("No response from " + title);
                }
            } catch (Exception ex) {
                error = ex;
            }
            return result;
        }

        protected void onPageLoaded(String result) {
            super.onPostExecute(result);

            // Error text goes to the page's own text view, so each failed page shows its own retry
            // hint.
            if (activityRef != null && !activityRef.get().isFinishing()) {
                if (error != null && error instanceof IOException) {
                    String message = activity.getResources().getString(R.string.time_out);
                    txt.setText(message + "\nPress reload button to try again");
                } else if (error != null) {
                    String message = activity.getResources().getString(R.string.error_occured);
                    txt.setText(message + "\nPress reload button to try again");
                } else {
                    // Only non-null content is cached.
                    if (result != null) {
                        // Stored under the title, so lookupCachedPage matches it on the next visit
                        // or reload.
                        cachedPageInfoList.add(new CachedPage(title, result));
                        loadUrlInto(result, rl_vp, webView, hasVideo, circleProgressBar);
                    }
                }
            }
            // Cleared even when the activity is finishing, so the flag does not stay set.
            loading = false;
        }
    }

    /**
     * Hands the HTML, the page views, a link handler and an end action to
     * Fx9C.setup_content_block_wb. Any exception from that call is printed and otherwise ignored.
     */
    private void loadUrlInto(String html,
                             RelativeLayout view,
                             NonLeakingWebView wv,
                             boolean hasVideo, CircleProgressBar cpb) {
        try {
            Fx9C.setup_content_block_wb(
                    this,
                    view, wv, html, hasVideo,
                    new HClient.Callback() {
                        @Override
                        public void retrieveCookie(String data) {

                        }

                        @Override
                        public boolean overridedefaultlogic(String url, Activity activity) {
                            // Returning true marks the URL as handled here; returning false leaves
                            // it unhandled.
                            boolean b = true;
                            // Plain http and https links, except store web links, open in the
                            // in-app browser.
                            if (url.startsWith("http") && !url.startsWith("https://play.google")) {
                                openWebPage(url);
                            } else if (url.startsWith("market://")
                                    || url.startsWith("https://play.google")) {
                                // With no app for the store link, its web page opens in the app.
                                try {
                                    FragmentWeb.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url)));
                                } catch (Exception ex) {
                                    openWebPage(url.replace("market://", "https://play.google.com/store/apps/"));
                                }
                            } else {
                                b = false;
                            }
                            return b;
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // Fades the progress bar out, then sets it to GONE so it no longer
                            // takes space in the page layout.
                            ViewCompat.animate(cpb).alpha(0.0f)
                                    .withEndAction(new Runnable() {
                                               @Override
                                               public void run() {
                                                   cpb.setVisibility(View.GONE);
                                               }
                                           }
                                    );
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pages come straight from pageViews, and each page view is itself the page object.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return instantiatePage(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached. It stays in pageViews so the page can be added again
            // later.
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            // Equals the slide count, because onSlidesLoaded adds one view per slide.
            return pageViews.size();
        }

        public View instantiatePage(ViewGroup container, int position) {
            // Each instantiation loads content again. A page that the pager destroyed and
            // recreates is shown from the cache if its title was fetched before.
            loadPage(position);
            View v = pageViews.get(position);
            container.addView(v);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, matching instantiatePage, which returns the view itself.
            return view == object;
        }
    }

    /**
     * One cached page. The field named url holds the slide title that was used as the fetch key.
     */
    private class CachedPage {
        private String url;
        private String content;

        private CachedPage(String url, String content) {
            this.url = url;
            this.content = content;
        }

        private String getUrl() {
            return url;
        }

        private String getContent() {
            return content;
        }
    }

    /**
     * Linear scan that returns the first entry whose key equals the title ignoring case; for
     * example, "Shoes" matches a key "SHOES". Only non-null content is ever stored, so found
     * implies non-null content.
     */
    private CacheLookup lookupCachedPage(String title) {
        boolean found = false;
        String content = null;
        if (cachedPageInfoList.size() > 0) {
            for (int i = 0; i < cachedPageInfoList.size(); i++) {
                if (cachedPageInfoList.get(i).getUrl().equalsIgnoreCase(title)) {
                    found = true;
                    content = cachedPageInfoList.get(i).getContent();
                    break;
                }
            }
        }
        return new CacheLookup(found, content);
    }

    /**
     * Pairs the found flag with the content, so a miss is told apart from a hit without a null
     * check.
     */
    private final class CacheLookup {
        private final boolean found;
        private final String content;

        public CacheLookup(boolean found, String content) {
            this.found = found;
            this.content = content;
        }

        public boolean isFound() {
            return found;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * Opens the URL in the in-app browser with refresh and find menu items and without share,
     * open-with or copy-link items. Downloads and title changes are reported back through the
     * listener.
     */
    private void openWebPage(final String url) {
        new FinestWebView.Builder(activity)
                .titleDefault(activity.getResources().getString(R.string.app_name))
                .h(true)
                .a(false)
                .b(false)
                .showMenuRefresh(true)
                .stringResRefresh(R.string.Refresh)
                .showMenuFind(true)
                .stringResFind(R.string.Find)
                .showMenuShareVia(false)
                .showMenuOpenWith(false)
                .showMenuCopyLink(false)
                .setWebViewListener(new WebViewListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition,
                                  String mimeType, long contentLength) {
                        linkUrl = url;
                        // The remote count picks what follows a download: 1 calls loadAdMobDownloadAd, 2
                        // loadFbDownloadAd, 3 loadStartAppDownloadAd, and any other value opens the
                        // dialog without ads. linkUrl is stored first so the later step can pass
                        // it on.
                        if (RemoteConfig.getNativePopCount() == 1) {
                            downloadAdLoader.loadAdMobDownloadAd();
                        } else if (RemoteConfig.getNativePopCount() == 2) {
                            downloadAdLoader.loadFbDownloadAd();
                        } else if (RemoteConfig.getNativePopCount() == 3) {
                            downloadAdLoader.loadStartAppDownloadAd();
                        } else {
                            openDialogWithoutAds();
                        }
                    }
                    @Override
                    public void onReceivedTitle(String title) {
                        super.onReceivedTitle(title);
                        // Compared ignoring case with the last stored title, so only a real change
                        // notifies the host.
                        if (!FragmentWeb.this.title.equalsIgnoreCase(title)) {
                            FragmentWeb.this.title = title;
                            pageChangeListener.onPageChanged();
                        }
                    }
                })
                .show(url);
    }

    @Override
    public void onAdsChanged(final boolean isAdmobEnabled, final boolean isFacebookEnabled,
                             final boolean isStartAppEnabled,
                             NativeExpressAdView admobNativeAd,
                             NativeAd facebookNativeAd,
                             StartAppNativeAd startAppNativeAd) {
        // Called by the host when its download ad step ends. The flags and ad objects go to
        // AdState together with linkUrl, stored earlier in onDownloadStart, before DialogActivity
        // starts.
        AdState.setAdmobEnabled(isAdmobEnabled);
        AdState.setFacebookEnabled(isFacebookEnabled);
        AdState.setStartAppEnabled(isStartAppEnabled);
        AdState.setAdmobAd(admobNativeAd);
        AdState.setFacebookAd(facebookNativeAd);
        AdState.setStartAppAd(startAppNativeAd);
        AdState.setDlinkUrl(linkUrl);
        startActivity(new Intent(activity, DialogActivity.class));
    }

    private void openDialogWithoutAds() {
        // All three flags are set to false. The ad objects already in AdState are left as they
        // were.
        AdState.setAdmobEnabled(false);
        AdState.setFacebookEnabled(false);
        AdState.setStartAppEnabled(false);
        AdState.setDlinkUrl(linkUrl);
        startActivity(new Intent(activity, DialogActivity.class));
    }

    /**
     * Returns 0 when no pages exist, 1 on the first page and 2 on any page strictly between the
     * ends. On the last page it returns 0 and, unless paused, moves to the first page without
     * animation. For example, with 4 slides, item 0 gives 1, items 1 and 2 give 2, and item 3
     * gives 0 and jumps to item 0. With a single slide the first branch matches, so it returns 1.
     */
    public int getPageType() {
        int result = 0;
        if (slides != null && slides.size() > 0 && pageViews.size() > 0
                && viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                result = 1; // start page
            } else if (viewPager.getCurrentItem() > 0
                    && viewPager.getCurrentItem() < slides.size() - 1) {
                result = 2; // middle pages
            } else if (viewPager.getCurrentItem() == slides.size() - 1 && !paused) {
                viewPager.setCurrentItem(0, false);
            }
        }
        return result;
    }
}
