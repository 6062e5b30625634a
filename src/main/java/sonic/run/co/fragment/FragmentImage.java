/*
 * Shows a pager of product slides listed by a remote config, each page an image loaded by
 * Universal Image Loader, with a floating menu that opens the current slide's link in an in-app
 * browser. onViewCreated starts ProductLoadTask, whose onSlidesLoaded builds one page view per
 * slide, the play and search buttons and the adapter, and setupPage then loads each page's image.
 * The static loading flag is set while a page image loads and cleared by the image listener or a
 * failed load, and button taps are ignored while it is set. Tapping past the last slide acts on
 * the remote pack name, which can lead to DialogActivity through AdState, a web page or a store
 * listing.
 */
package sonic.run.co.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.ads.NativeAd;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.NativeExpressAdView;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import sonic.run.co.DialogActivity;
import sonic.run.co.R;
import sonic.run.co.ads.AdCallbacks;
import sonic.run.co.ads.AdState;
import sonic.run.co.ads.ApiClient;
import sonic.run.co.ads.RemoteConfig;
import sonic.run.util.FixedDurationScroller;
import sonic.run.util.PageTransformer;
import sonic.run.util.ProductSlide;

/**
 * Product slide image fragment.
 * Displays a ViewPager with product slides, FloatingActionButtons,
 * CircleIndicator, remote image loading and ad callbacks.
 */
public class FragmentImage extends Fragment implements AdCallbacks.AdStateListener,
        AdCallbacks.OrientationListener {

    /**
     * Static, so it is shared by every instance of this fragment. It is set at view creation, in
     * the load task and for each page being set up, and the FAB click handler returns early while
     * it is true.
     */
    static boolean loading;

    private Activity activity;
    private ViewPager viewPager;
    private FloatingActionMenu menu;
    private FloatingActionButton playButton;
    private CircleIndicator indicator;
    private boolean hasIndicator;
    /**
     * Set in onPause and cleared in onResume; getPageType jumps back to page 0 only while this is
     * false.
     */
    private boolean paused;
    /**
     * One inflated vp_image layout per slide, in slide order, so an index here matches the same
     * index in slides and the pager position.
     */
    private List<View> pageViews;
    private List<ProductSlide> slides;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private SimpleImageLoadingListener imageListener;
    private AdCallbacks.PageChangeListener pageChangeListener;
    private AdCallbacks.DownloadAdLoader downloadAdLoader;

    /**
     * Updated in onPageSelected; the menu and the buttons read it to pick the slide whose link
     * they open.
     */
    int currentPage = 0;
    /**
     * Link later stored in AdState for DialogActivity; it comes either from the pack name at the
     * end of the slides or from a download started inside the web view.
     */
    String dlinkUrl;
    String pageTitle = "";
    /**
     * Values returned by getPageType; 0 means neither first nor middle, including before slides
     * have loaded.
     */
    private static final int PAGE_TYPE_FIRST = 1;
    private static final int PAGE_TYPE_MIDDLE = 2;

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    // Image mode locks portrait, so the orientation calls never reach this fragment.
    @Override
    public void onPortrait() { }

    @Override
    public void onLandscape() { }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * Empties both lists when the fragment is destroyed; slides keeps its list reference, so it is
     * empty rather than null afterwards.
     */
    @Override
    public void onDestroy() {
        if (slides != null && slides.size() > 0) {
            slides.clear();
        }
        if (pageViews.size() > 0) {
            pageViews.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the first cast fails, neither listener is assigned. If only the second fails,
        // pageChangeListener is kept and downloadAdLoader stays null.
        try {
            // The host activity is expected to implement both interfaces; page changes and title
            // changes call pageChangeListener, and the end-of-slides and download paths call
            // downloadAdLoader directly.
            pageChangeListener = (AdCallbacks.PageChangeListener) context;
            downloadAdLoader = (AdCallbacks.DownloadAdLoader) context;
        } catch (ClassCastException ex) {
            // caller must implement listeners
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Pages show ic_empty while loading and ic_error on failure. Memory and disk caching let a
        // page that is recreated after destroyItem be served from cache.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error)
                .showImageOnLoading(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener = new ImageListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Set before any slide exists, so FAB taps are ignored until the first image has finished
        // loading or the slide load fails.
        loading = true;

        menu = (FloatingActionMenu) rootView.findViewById(R.id.menuOption);
        menu.setAnimated(true);
        menu.setClosedOnTouchOutside(true);
        menu.getMenuIconView().setImageResource(R.drawable.ic_fab_menu);
        menu.setMenuButtonColorNormal(ContextCompat.getColor(activity, R.color.fab));
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // The play button exists only once slides have loaded.
                if (slides == null || slides.size() <= 0) {
                    return;
                }
                if (opened) {
                    // The slide's description serves as its link: a description starting with
                    // "http" shows the play button, and any other text hides it.
                    String url = slides.get(currentPage).getDescription();
                    if (url.startsWith("http")) {
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        playButton.setVisibility(View.GONE);
                    }
                } else {
                    playButton.setVisibility(View.GONE);
                }
            }
        });

        hasIndicator = getResources().getBoolean(R.bool.indicator);
        // When the indicator resource flag is false, indicator stays null and onSlidesLoaded skips
        // binding it to the pager.
        if (hasIndicator) {
            indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
            indicator.configureIndicator(-1, -1, -1, 0, 0, R.drawable.indicator, R.drawable.indicator);
        }
        if (hasIndicator) {
            indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.vPager);

        PageTransformer.TransformType transformType = null;
        // Matched ignoring case, so "depth" gives DEPTH. Any unknown value is rewritten to "X",
        // which leaves the pager with no custom transformer.
        String anim = getResources().getString(R.string.anim);
        if (anim.equalsIgnoreCase("FLOW")) {
            transformType = PageTransformer.TransformType.FLOW;
        } else if (anim.equalsIgnoreCase("DEPTH")) {
            transformType = PageTransformer.TransformType.DEPTH;
        } else if (anim.equalsIgnoreCase("ZOOM")) {
            transformType = PageTransformer.TransformType.ZOOM;
        } else if (anim.equalsIgnoreCase("SLIDE_OVER")) {
            transformType = PageTransformer.TransformType.SLIDE_OVER;
        } else {
            anim = "X";
        }

        if (!anim.equalsIgnoreCase("X")) {
            viewPager.setPageTransformer(true, new PageTransformer(transformType));
        }

        // Reflection swaps ViewPager's private mScroller for a FixedDurationScroller, so animated
        // page changes take the anim_speed duration. If the field is missing or inaccessible, the
        // error is printed and the default scroller stays.
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(
                    getContext(), new DecelerateInterpolator(),
                    getResources().getInteger(R.integer.anim_speed));
            scrollerField.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Records the page before notifying the host, so any code that reads currentPage
                // during the callback already sees the new index.
                currentPage = position;
                pageChangeListener.onPageChanged();
                menu.close(true);
                // The adapter is set in onSlidesLoaded right after playButton is created, so the
                // button exists whenever a page can be selected.
                playButton.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Created here, after the listeners and before onViewCreated starts loading, so
        // onSlidesLoaded always appends to a fresh list for this view.
        pageViews = new ArrayList<>();
        return rootView;
    }

    /**
     * Configures a FAB button with click action and colors.
     */
    private void setupFab(final FloatingActionButton fab, final String action, int iconRes) {
        fab.setImageResource(iconRes);
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        fab.setColorNormal(ContextCompat.getColor(activity, R.color.fab));
        // Each call appends one button to the menu; onSlidesLoaded adds the play button first and
        // the search button second.
        menu.addMenuButton(fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                // Closes the menu first, so a tap made while an image is still loading shuts the
                // menu but does nothing else.
                if (FragmentImage.loading) {
                    return;
                }
                // A null action marks the play button, which opens the slide's description. Any
                // non-null action opens the slide's imageUrl instead.
                if (action == null) {
                    // play button — open current slide URL
                    if (slides != null && slides.size() > 0) {
                        String description = slides.get(currentPage).getDescription();
                        if (description.startsWith("http")) {
                            openWebView(description);
                        }
                    }
                } else {
                    // Like the description, this is opened only when it starts with "http"; any
                    // other value leaves the tap with no effect.
                    String imageUrl = slides.get(currentPage).getImageUrl();
                    if (imageUrl.startsWith("http")) {
                        openWebView(imageUrl);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Slides are fetched only while slides is null. Once a list has been assigned, a recreated
        // view builds its pages and buttons from it and starts no new task.
        if (slides == null) {
            // load slides from remote config
            ProductLoadTask task = new ProductLoadTask(
                    activity,
                    activity.getPackageName(),
                    RemoteConfig.getSlideUrl());
            // The config URL from RemoteConfig is the single task parameter, which doInBackground
            // reads as params[0].
            task.execute(RemoteConfig.buildConfigUrl(activity));
        } else {
            // Runs the build step at once on the main thread; this task's error is null, so it
            // goes straight to adding one page view per slide to the new pageViews list.
            new ProductLoadTask(activity, activity.getPackageName(), RemoteConfig.getSlideUrl()).onSlidesLoaded(slides);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void addPageView() {
        // Inflated with no parent, so the view joins the pager only when instantiateItem adds it
        // to the container.
        RelativeLayout pageView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.vp_image, null);
        pageViews.add(pageView);
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called from the adapter each time the pager creates a page, so it sets loading again and the
     * buttons wait for this page's image.
     */
    private void setupPage(int position) {
        FragmentImage.loading = true;
        ImageView imageView = null;

        View pageView = pageViews.get(position);
        if (pageView instanceof RelativeLayout) {
            RelativeLayout container = (RelativeLayout) pageView;
            // Keeps the last direct ImageView child of the page layout. If there is none, no tap
            // listener is set, no image loads and loading stays true.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof ImageView) {
                    imageView = (ImageView) child;
                }
            }
        }

        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    advance();
                }
            });
            // The slide's title is passed as the image URI, and each tap on the image calls
            // advance.
            imageLoader.displayImage(slides.get(position).getTitle(), imageView, displayOptions, imageListener);
        }
    }

    /**
     * Before the last page, moves one page forward with animation. On the last page, the remote
     * pack name decides: "X" in any case jumps to page 0. A trailing #dlink, #web or #pack,
     * matched ignoring case, is stripped and the rest is used as a download link, web URL or
     * package name, so "abc#Pack" opens the store page for abc. Any other pack name leaves the
     * pager where it is.
     */
    public void advance() {
        if (slides == null || slides.size() <= 0) {
            return;
        }

        if (viewPager.getCurrentItem() == slides.size() - 1) {
            if (RemoteConfig.getPackName().equalsIgnoreCase("X")) {
                viewPager.setCurrentItem(0, false);
            } else if (RemoteConfig.getPackName().toLowerCase().endsWith("#dlink")) {
                dlinkUrl = RemoteConfig.getPackName().replaceAll("(?i)#dlink$", "");

                // The pop count picks a network: 1 AdMob, 2 Facebook and 3 StartApp through the
                // host's loader. Any other value opens DialogActivity with every network disabled.
                int popCount = RemoteConfig.getNativePopCount();
                if (popCount == 1) {
                    downloadAdLoader.loadAdMobDownloadAd();
                } else if (popCount == 2) {
                    downloadAdLoader.loadFbDownloadAd();
                } else if (popCount == 3) {
                    downloadAdLoader.loadStartAppDownloadAd();
                } else {
                    openDialog();
                }
            } else if (RemoteConfig.getPackName().toLowerCase().endsWith("#web")) {
                String url = RemoteConfig.getPackName().replaceAll("(?i)#web$", "");
                openWebView(url);
            } else if (RemoteConfig.getPackName().toLowerCase().endsWith("#pack")) {
                String pack = RemoteConfig.getPackName().replaceAll("(?i)#pack$", "");
                // The market scheme is tried first; if starting it throws, the Play Store web page
                // for the same package is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pack)));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
                }
            }
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Called through AdStateListener once a download ad is ready. It stores the flags, the ads and
     * the current dlinkUrl in AdState before starting DialogActivity.
     */
    @Override
    public void onAdsChanged(boolean admobEnabled, boolean facebookEnabled,
            boolean startAppEnabled, NativeExpressAdView admobAd,
            NativeAd facebookAd, StartAppNativeAd startAppAd) {
        AdState.setAdmobEnabled(admobEnabled);
        AdState.setFacebookEnabled(facebookEnabled);
        AdState.setStartAppEnabled(startAppEnabled);
        AdState.setAdmobAd(admobAd);
        AdState.setFacebookAd(facebookAd);
        AdState.setStartAppAd(startAppAd);
        AdState.setDlinkUrl(dlinkUrl);
        startActivity(new Intent(activity, DialogActivity.class));
    }

    /**
     * Turns off all three networks but leaves any ad objects already stored in AdState as they
     * are.
     */
    private void openDialog() {
        AdState.setAdmobEnabled(false);
        AdState.setFacebookEnabled(false);
        AdState.setStartAppEnabled(false);
        AdState.setDlinkUrl(dlinkUrl);
        startActivity(new Intent(activity, DialogActivity.class));
    }

    /**
     * With 4 slides, item 0 gives FIRST, items 1 and 2 give MIDDLE, and item 3 gives 0. On item 3
     * it also jumps back to page 0 without animation, but only while the fragment is not paused.
     * With a single slide, page 0 is both first and last and yields FIRST with no jump.
     */
    public int getPageType() {
        int type = 0;
        if (this.slides != null && this.slides.size() > 0 && pageViews.size() > 0 && viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                type = PAGE_TYPE_FIRST;
            } else if (viewPager.getCurrentItem() > 0 && viewPager.getCurrentItem() < this.slides.size() - 1) {
                type = PAGE_TYPE_MIDDLE;
            } else if (viewPager.getCurrentItem() == this.slides.size() - 1 && !paused) {
                viewPager.setCurrentItem(0, false);
            }
            return type;
        } else {
            return type;
        }
    }

    /**
     * Opens the URL in FinestWebView with the app name as default title. Refresh and find are
     * shown in the menu; share, open-with and copy-link are hidden.
     */
    private void openWebView(String url) {
        FinestWebView.Builder builder = new FinestWebView.Builder(activity);
        builder.titleDefault(activity.getResources().getString(R.string.app_name));
        builder.h(true);
        builder.a(false);
        builder.b(false);
        builder.showMenuRefresh(true);
        builder.stringResRefresh(R.string.Refresh);
        builder.showMenuFind(true);
        builder.stringResFind(R.string.Find);
        builder.showMenuShareVia(false);
        builder.showMenuOpenWith(false);
        builder.showMenuCopyLink(false);
        builder.setWebViewListener(new WebViewListener() {
            @Override
            public void onReceivedTitle(String title) {
                super.onReceivedTitle(title);
                // pageTitle starts as "", so the first non-empty title always counts as a page
                // change. After that, only a title that differs, ignoring case, counts.
                if (!pageTitle.equalsIgnoreCase(title)) {
                    pageTitle = title;
                    pageChangeListener.onPageChanged();
                }
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                // The download is not performed here. Its URL becomes dlinkUrl and takes the same
                // pop-count choice as reaching the end of the slides.
                dlinkUrl = url;

                int popCount = RemoteConfig.getNativePopCount();
                if (popCount == 1) {
                    downloadAdLoader.loadAdMobDownloadAd();
                } else if (popCount == 2) {
                    downloadAdLoader.loadFbDownloadAd();
                } else if (popCount == 3) {
                    downloadAdLoader.loadStartAppDownloadAd();
                } else {
                    openDialog();
                }
            }
        });
        builder.show(url);
    }

    /**
     * PagerAdapter for ViewPager.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * The keys returned by instantiateItem are the page views themselves, so identity
         * comparison matches each view to its key.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getCount() {
            // Follows the size of pageViews, which onSlidesLoaded fills before it attaches this
            // adapter.
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        /**
         * Calls setupPage each time, so a page created again after destroyItem reloads its image
         * and sets loading again.
         */
        public View createPageView(ViewGroup container, int position) {
            setupPage(position);
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // Removes the view from the pager but keeps it in pageViews, so the same view is added
            // back when the page is created again.
            View view = pageViews.get(position);
            container.removeView(view);
        }
    }

    /**
     * Async task that loads the slide list from the remote server
     * and builds the ViewPager.
     */
    private class ProductLoadTask extends AsyncTask<String, Void, List<ProductSlide>> {
        /**
         * Holds the activity weakly, so a running task does not keep it in memory; onSlidesLoaded
         * checks it before touching the UI.
         */
        private final WeakReference<Activity> activityRef;
        private String packageName;
        private String appKey;
        /**
         * Set only by doInBackground; a task built just to call onSlidesLoaded directly keeps it
         * null.
         */
        Throwable error;

        public ProductLoadTask(Activity activity, String packageName, String appKey) {
            activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
            this.appKey = appKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ProductSlide> doInBackground(String... params) {
            // Writes the static flag from the background thread before the fetch starts.
            FragmentImage.loading = true;
            List<ProductSlide> result = null;
            try {
                // result stays null when the "slide" array is empty, or when any exception occurs,
                // including a failed fetch or a missing "slide" key. Exceptions are printed and
                // kept in error.
                JSONObject config = ApiClient.fetchJson(params[0], this.packageName, this.appKey);
                if (config != null) {
                    JSONArray slideArray = config.getJSONArray("slide");
                    if (slideArray.length() > 0) {
                        result = ApiClient.parseSlides(slideArray);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<ProductSlide> result) {
            super.onPostExecute(result);
            onSlidesLoaded(result);
        }

        protected void onSlidesLoaded(List<ProductSlide> result) {
            // Stops without a toast or any views when the host activity is finishing.
            if (activityRef == null || activityRef.get().isFinishing()) {
                return;
            }
            // An IOException shows the time-out message and any other error shows a generic one.
            // Both clear loading, so button taps are no longer blocked.
            if (error != null && error instanceof IOException) {
                FragmentImage.loading = false;
                String msg = FragmentImage.this.getResources().getString(R.string.time_out);
                showToast(msg);
            } else if (error != null) {
                FragmentImage.loading = false;
                String msg = FragmentImage.this.getResources().getString(R.string.error_occured);
                showToast(msg);
            } else {
                // Stored even when null or empty. In that case no pages or buttons are built and
                // loading stays set, and a null slides makes the next onViewCreated fetch again.
                slides = result;
                if (slides == null || slides.size() <= 0) {
                    return;
                }
                for (int i = 0; i < slides.size(); i++) {
                    addPageView();
                }

                // A new pair of buttons is created and added to the menu each time this branch
                // runs, and playButton is replaced.
                playButton = new FloatingActionButton(activity);
                FloatingActionButton moreButton = new FloatingActionButton(activity);
                setupFab(playButton, null, R.drawable.ic_play);
                setupFab(moreButton, "search", R.drawable.ic_search);

                ImagePagerAdapter adapter = new ImagePagerAdapter();
                // Attached only after pageViews holds one view per slide, because getCount reads
                // its size.
                viewPager.setAdapter(adapter);
                if (hasIndicator) {
                    indicator.setViewPager(viewPager);
                }
            }
        }
    }

    /**
     * Image loading listener — fades in each image the first time it is displayed.
     */
    private static class ImageListener extends SimpleImageLoadingListener {
        /**
         * Static, so URIs that have already faded in are remembered across fragment instances for
         * the life of the process. The list only grows.
         */
        static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
            // Cleared on every completed load, even when the bitmap is null, which allows button
            // taps again.
            loading = false;
            if (bitmap != null) {
                ImageView imageView = (ImageView) view;
                // The first completion for a URI fades the image in over 500 ms. Later completions
                // for the same URI, such as after the page is recreated, show it without the fade.
                boolean isFirstDisplay = !shownUrls.contains(uri);
                if (isFirstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(uri);
                }
            }
        }
    }
}
