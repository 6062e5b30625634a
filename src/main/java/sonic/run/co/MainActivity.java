/*
 * Shows one content fragment, chosen by RemoteConfig mode, with banner ads in a top and a bottom
 * slot, interstitials between pages and on exit, and a privacy policy prompt on launch. onCreate
 * sets up the window, the StartApp SDK, the fragment, both banner slots, the interstitial preloads
 * and the counters, then creates the wait dialog before anything can show it. Back presses start a
 * native ad load, and that ad ends up in the exit dialog. The fragment's download requests run the
 * same loads but hand the ad to nativeAdHandler instead. The two flags downloadRequested and
 * awaitingAd, shared between the load entry points and the ad listeners, decide where each result
 * goes.
 */
package sonic.run.co;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.hkm.ezwebview.Util.Fx9C;
import com.hkm.ezwebview.webviewclients.HClient;
import com.hkm.ezwebview.webviewleakfix.NonLeakingWebView;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

import sonic.run.co.ads.AdCallbacks;
import sonic.run.co.ads.AdManager;
import sonic.run.co.ads.RemoteConfig;
import sonic.run.co.ads.HttpFetcher;
import sonic.run.co.fragment.FragmentImage;
import sonic.run.co.fragment.FragmentWeb;

/**
 * Hosts one content fragment (web in mode 2, image in mode 1), the top and bottom banner slots,
 * and the exit flow. onPageChanged counts toward the page-change interstitial. The
 * load*DownloadAd callbacks load a fresh native ad and hand it back through nativeAdHandler
 * instead of opening the exit dialog.
 */
public class MainActivity extends AppCompatActivity implements AdCallbacks.PageChangeListener, AdCallbacks.DownloadAdLoader {

    /**
     * True only in the 1500 ms after a first back press on page type 2. A second press inside that
     * window opens the exit flow.
     */
    private boolean backPressedOnce;
    /**
     * Set by showFragment or by the restore path in onCreate, and read by onSaveInstanceState to
     * pick the tag it stores.
     */
    private Fragment currentFragment;
    /**
     * Only the fragment for the active mode is assigned. onBackPressed reads the matching field to
     * get the page type.
     */
    private FragmentWeb webFragment;
    private FragmentImage imageFragment;
    /**
     * onCreate assigns both listeners to the content fragment, whether it builds a new one or finds
     * the existing one by tag.
     */
    public AdCallbacks.OrientationListener orientationListener;
    /**
     * Receives onAdsChanged with three network flags and the matching ad object, or all false and
     * nulls when a download load fails.
     */
    public AdCallbacks.AdStateListener nativeAdHandler;
    /**
     * These three native ad holders are replaced on each load and released by releaseExitAds when
     * the exit dialog is dismissed.
     */
    private NativeExpressAdView nativeExpressAd;
    private NativeAd fbNativeAd;
    private StartAppNativeAd startAppNativeAd;
    /**
     * downloadRequested selects where a native load result goes: true sends it to nativeAdHandler,
     * false opens the exit dialog. awaitingAd lets only the first callback of a load act, whether
     * success or failure.
     */
    boolean downloadRequested, awaitingAd;
    /**
     * Built by createWaitDialog late in onCreate. It cannot be cancelled, so it stays up until an
     * ad callback or the policy task dismisses it.
     */
    private Dialog waitDialog;
    /**
     * Only constructed when RemoteConfig.isConfigChanged() is true. The StartApp lifecycle calls
     * in onPause and onResume sit behind the same check.
     */
    private StartAppAd startAppAd;
    private com.facebook.ads.AdView bottomFbBanner, topFbBanner;
    private AdView bottomAdMobBanner, topAdMobBanner;
    /**
     * Each slot container is only looked up when some network is configured for that slot, so it
     * stays null otherwise. This is why onConfigurationChanged checks for null.
     */
    private FrameLayout bottomAdsContainer, topAdsContainer;
    /**
     * Each flag is true until that slot's first successful load. Later callbacks from refreshing
     * banners are then ignored, which adds the AdMob view only once. A failure hides the slot only
     * while its flag is still true.
     */
    private boolean topAdPending, bottomAdPending;
    /**
     * Both param sets centre the banner horizontally and pin it to the parent's top or bottom
     * edge.
     */
    private RelativeLayout.LayoutParams topAdsParams, bottomAdsParams;
    /**
     * Only assigned when a privacy policy string is present. The accept button in showPolicyDialog
     * writes through it.
     */
    private SharedPreferences prefs;

    /**
     * The AdMob banners are paused before super.onPause. The StartApp ad follows the same config
     * gate used when it was created.
     */
    @Override
    protected void onPause() {

        if (bottomAdMobBanner != null)
            bottomAdMobBanner.pause();
        if (topAdMobBanner != null)
            topAdMobBanner.pause();

        super.onPause();
        if (RemoteConfig.isConfigChanged())
            if (startAppAd != null)
                startAppAd.onPause();
    }

    /**
     * super.onResume runs first, and then any banners that exist resume.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (RemoteConfig.isConfigChanged())
            if (startAppAd != null)
                startAppAd.onResume();

        if (bottomAdMobBanner != null)
            bottomAdMobBanner.resume();
        if (topAdMobBanner != null)
            topAdMobBanner.resume();

    }

    /**
     * Both AdMob banners and both Facebook banners are destroyed, and the Facebook fields are
     * cleared. AdManager.release then runs before super.onDestroy.
     */
    @Override
    public void onDestroy() {

        if (bottomAdMobBanner != null)
            bottomAdMobBanner.destroy();
        if (topAdMobBanner != null)
            topAdMobBanner.destroy();

        if (bottomFbBanner != null) {
            bottomFbBanner.destroy();
            bottomFbBanner = null;
        }

        if (topFbBanner != null) {
            topFbBanner.destroy();
            topFbBanner = null;
        }

        AdManager.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // make app full screen and translucent (if android 4.4+)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init load of splash ad
        if (RemoteConfig.isConfigChanged()) {
            startAppAd = new StartAppAd(this);
            StartAppSDK.init(this, RemoteConfig.getStappId(), true);
            // The StartApp splash stays enabled only when the splash interstitial code is 3. Any
            // other value disables it.
            if (RemoteConfig.getSplashIntersCount() != 3)
                StartAppAd.disableSplash();
        }

        // sort content mode
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Mode 2 shows the web fragment. After recreation, the existing fragment is found by tag
        // and reused instead of adding a second one. In either branch the listeners are set before
        // the fragment is shown.
        if (RemoteConfig.getMode() == 2) {
            if (savedInstanceState != null && fragmentManager.findFragmentByTag("web_fragment") != null) {
                webFragment = (FragmentWeb) fragmentManager.findFragmentByTag("web_fragment");
                currentFragment = webFragment;
                setOrientationListener(webFragment);
                setNativeAdHandler(webFragment);
            } else {
                webFragment = new FragmentWeb();
                setOrientationListener(webFragment);
                setNativeAdHandler(webFragment);
                showFragment(webFragment, "web_fragment");
            }
        } else if (RemoteConfig.getMode() == 1) {
            // Image mode locks the orientation to portrait. onConfigurationChanged only reacts in
            // mode 2.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (savedInstanceState != null && fragmentManager.findFragmentByTag("image_fragment") != null) {
                imageFragment = (FragmentImage) fragmentManager.findFragmentByTag("image_fragment");
                currentFragment = imageFragment;
                setOrientationListener(imageFragment);
                setNativeAdHandler(imageFragment);
            } else {
                imageFragment = new FragmentImage();
                setOrientationListener(imageFragment);
                setNativeAdHandler(imageFragment);
                showFragment(imageFragment, "image_fragment");
            }
        }

        // init load bottom ads
        if (RemoteConfig.isConfigChanged())
            startAppAd = new StartAppAd(this);
        // The bottom slot takes the first match among AdMob position 1, StartApp position 3 and
        // Facebook position 5. With AdMob enabled at position 2, for example, none match and
        // bottomAdsContainer stays null.
        bottomAdPending = true;
        bottomAdsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomAdsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomAdsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (RemoteConfig.isAdmBannerEnabled() && RemoteConfig.getAdmBannerPosition() == 1){
            bottomAdsContainer = (FrameLayout) findViewById(R.id.ads);
            loadBottomAdMobBanner();
        } else if (RemoteConfig.isStappBannerEnabled() && RemoteConfig.getStappBannerPosition() == 3) {
            bottomAdsContainer = (FrameLayout) findViewById(R.id.ads);
            loadBottomStartAppBanner();
        } else if (RemoteConfig.isFbBannerEnabled() && RemoteConfig.getFbBannerPosition() == 5) {
            bottomAdsContainer = (FrameLayout) findViewById(R.id.ads);
            loadBottomFbBanner();
        }

        // init load top ads
        topAdPending = true;
        // The top slot mirrors the bottom one but uses positions 2, 4 and 6 and the adsTop
        // container.
        topAdsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topAdsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        topAdsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (RemoteConfig.isAdmBannerEnabled() && RemoteConfig.getAdmBannerPosition() == 2){
            topAdsContainer = (FrameLayout) findViewById(R.id.adsTop);
            loadTopAdMobBanner();
        } else if (RemoteConfig.isStappBannerEnabled() && RemoteConfig.getStappBannerPosition() == 4) {
            topAdsContainer = (FrameLayout) findViewById(R.id.adsTop);
            loadTopStartAppBanner();
        } else if (RemoteConfig.isFbBannerEnabled() && RemoteConfig.getFbBannerPosition() == 6) {
            topAdsContainer = (FrameLayout) findViewById(R.id.adsTop);
            loadTopFbBanner();
        }

        // init load inters ad/s for exit
        if (!RemoteConfig.isAdmBannerEnabled() && (RemoteConfig.isAdmInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 1))
            AdManager.loadGoogleAd();
        // An interstitial is preloaded here only when that network's banner is disabled. When the
        // banner is enabled, the banner's first onAdLoaded triggers the same preload.
        if (!RemoteConfig.isFbBannerEnabled() && (RemoteConfig.isFbInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 2))
            AdManager.loadFbAd();

        // init inters counts
        RemoteConfig.resetIntersThreshold();
        // The counter threshold is reset, and launch counts as one impression before any page
        // change.
        RemoteConfig.countIntersImpression();

        // init wait dialog
        createWaitDialog();

        // check if privacy policy given, and show
        String pp = RemoteConfig.decryptPrivacyPolicy(getPackageName());
        // A value of "X" means there is no policy. Otherwise the prompt appears on every launch
        // until the accept button stores me_executed as true.
        if (!pp.equalsIgnoreCase("X")) {
            prefs = getSharedPreferences("privpolPREF", MODE_PRIVATE);
            if (!prefs.getBoolean("me_executed", false)) {
                // The wait dialog covers the background fetch. PolicyTask dismisses it whether or
                // not the fetch succeeds.
                waitDialog.show();
                fetchPolicy(pp);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the tag of the fragment on screen. onCreate itself restores by looking the
        // fragment up by tag.
        if (RemoteConfig.getMode() == 2) {
            if (currentFragment instanceof FragmentWeb)
                outState.putString("content", "web_fragment");
        } else if (RemoteConfig.getMode() == 1) {
            if (currentFragment instanceof FragmentImage)
                outState.putString("content", "image_fragment");
        }
        super.onSaveInstanceState(outState);
    }

    // switch between HTML and Image modes
    public void showFragment(Fragment fragment, String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops every back stack entry at once, so only one content fragment stays in the stack
        // before the replace.
        while (fragmentManager.popBackStackImmediate()) {}
        if (fragment != null) {
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.replace(R.id.content_frame, fragment, tag);
            // Only non-web fragments go on the back stack. onBackPressed never calls super, so the
            // back key does not pop this entry.
            if (!(fragment instanceof FragmentWeb))
                t.addToBackStack(tag);
            t.commit();
            // Assigned right after commit, even though the transaction itself runs later.
            currentFragment = fragment;
        }
    }

    // set listeners for aspect ratio for fragments and native ad events
    public void setOrientationListener(AdCallbacks.OrientationListener listener) {
        // Stores the listener that onConfigurationChanged calls in mode 2.
        orientationListener = listener;
    }
    public void setNativeAdHandler(AdCallbacks.AdStateListener cb) {
        // Stores the callback that the download ad loads report their results to.
        nativeAdHandler = cb;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only web mode reacts. Landscape reports onLandscape and hides both banner slots. Portrait
        // reports onPortrait and shows any slot that is GONE. This dereferences orientationListener
        // without a null check.
        if (RemoteConfig.getMode() == 2) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationListener.onLandscape();

                if (bottomAdsContainer != null && bottomAdsContainer.getVisibility() == View.VISIBLE)
                    bottomAdsContainer.setVisibility(View.GONE);
                if (topAdsContainer != null && topAdsContainer.getVisibility() == View.VISIBLE)
                    topAdsContainer.setVisibility(View.GONE);

            } else {
                orientationListener.onPortrait();

                if (bottomAdsContainer != null && bottomAdsContainer.getVisibility() == View.GONE)
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                if (topAdsContainer != null && topAdsContainer.getVisibility() == View.GONE)
                    topAdsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageChanged() {
        // Every page change counts toward the interstitial threshold.
        showInterstitial();
    }

    private void showInterstitial() {

        // The impression is counted before consumeIntersReady decides whether one is due now. In
        // random mode, pickAdNetwork's result 1 means Google, 2 Facebook and 3 StartApp. Otherwise
        // the first enabled network in that same order is used.
        RemoteConfig.countIntersImpression();

        if (RemoteConfig.consumeIntersReady()) {

            if (RemoteConfig.isRandomInters()) {

                int random = RemoteConfig.pickAdNetwork();
                if (random == 1)
                    AdManager.showGoogleAd();
                else if (random == 2)
                    AdManager.showFbInterstitial();
                else if (random == 3)
                    startAppAd.showAd();

            } else  {
                if (RemoteConfig.isAdmInterstitialEnabled())
                    AdManager.showGoogleAd();
                else if (RemoteConfig.isFbInterstitialEnabled())
                    AdManager.showFbInterstitial();
                else if (RemoteConfig.isStappInterstitialEnabled())
                    startAppAd.showAd();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Stays 0 when the mode is neither 1 nor 2, and in that case the switch does nothing. Page
        // type 1 exits on one press. Page type 2 needs two presses. Any other type ignores the
        // back key.
        int pageType = 0;
        
        if (RemoteConfig.getMode() == 2) 
            pageType = webFragment.getPageType();
        else if (RemoteConfig.getMode() == 1) 
            pageType = imageFragment.getPageType();

        switch (pageType) {
            case 1:{
                loadExitAd();
                break;
            }

            case 2:{
                if (backPressedOnce) {
                    loadExitAd();
                } else {
                    backPressedOnce = true;
                    Toast.makeText(MainActivity.this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                    // Clears the flag after 1500 ms. For example, presses at 0 s and 1.0 s open
                    // the exit flow, while presses at 0 s and 2.0 s show the toast twice.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 1500);
                }
                break;
            }
        }

    }

    // load an ad for exit request
    private void loadExitAd() {

        // Both flags are set before any load starts, because the listeners read them.
        // downloadRequested false routes the result to the exit dialog.
        downloadRequested = false;
        awaitingAd = true;

        // Native exit codes other than 1 to 3 open the plain exit dialog without a wait dialog. Code
        // 1 uses AdMob native express, 2 Facebook native and 3 StartApp native.
        if (RemoteConfig.getNativeExitCount() < 1 || RemoteConfig.getNativeExitCount() > 3) {
            // A code such as 0 opens the exit dialog at once without loading a native ad.
            showExitDialog(false, false, false);
        } else {
            // Shown before the load starts. Whichever listener callback comes first dismisses it.
            waitDialog.show();
            if (RemoteConfig.getNativeExitCount() == 1) {
                // The previous reference is dropped and a fresh view is built for each load.
                if (nativeExpressAd != null)
                    nativeExpressAd = null;
                nativeExpressAd = new NativeExpressAdView(this);
                loadAdMobExitAd();
            } else if (RemoteConfig.getNativeExitCount() == 2) {
                if (fbNativeAd != null)
                    fbNativeAd = null;
                fbNativeAd = new NativeAd(this, RemoteConfig.getFbNativeExitId());
                loadFbExitAdView();
            } else if (RemoteConfig.getNativeExitCount() == 3) {
                if (startAppNativeAd != null)
                    startAppNativeAd = null;
                startAppNativeAd = new StartAppNativeAd(this);
                loadStartAppExitAdView();
            }
        }
    }

    /**
     * Same load as the back-press path for AdMob, but downloadRequested is true, so the result goes to
     * nativeAdHandler.onAdsChanged.
     */
    @Override
    public void loadAdMobDownloadAd() {

        if (nativeExpressAd != null)
            nativeExpressAd = null;
        nativeExpressAd = new NativeExpressAdView(this);

        waitDialog.show();
        // The flags are set before the load so that the listener routes the result to
        // nativeAdHandler.
        downloadRequested = true;
        awaitingAd = true;
        loadAdMobExitAd();
    }

    @Override
    public void loadFbDownloadAd() {

        if (fbNativeAd != null)
            fbNativeAd = null;
        fbNativeAd = new NativeAd(this, RemoteConfig.getFbNativeExitId());

        waitDialog.show();
        downloadRequested = true;
        awaitingAd = true;
        loadFbExitAdView();
    }

    @Override
    public void loadStartAppDownloadAd() {

        if (startAppNativeAd != null)
            startAppNativeAd = null;
        startAppNativeAd = new StartAppNativeAd(this);

        waitDialog.show();
        downloadRequested = true;
        awaitingAd = true;
        loadStartAppExitAdView();
    }

    // load ad/s for exit dialog
    private void loadAdMobExitAd() {

        // The request asks for a 280 by 280 native express size. The listener is attached before
        // loadAd.
        com.google.android.gms.ads.AdSize adSize = new com.google.android.gms.ads.AdSize(280, 280);

        nativeExpressAd.setAdSize(adSize);
        nativeExpressAd.setAdUnitId(RemoteConfig.getAdmNativeExitId());
        nativeExpressAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only the first callback of a load acts. It clears the flag, dismisses the wait
                // dialog and routes the result. The flag order is AdMob, Facebook, StartApp,
                // followed by the matching ad objects.
                if (awaitingAd) {
                    awaitingAd = false;
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (downloadRequested)
                        nativeAdHandler.onAdsChanged(true, false, false, nativeExpressAd, null, null);
                    else
                        showExitDialog(true, false, false);
                }
            }
            @Override
            public void onAdFailedToLoad(int i) {
                // A failure routes all-false flags, either to nativeAdHandler or to an exit dialog
                // with no native ad.
                if (awaitingAd) {
                    awaitingAd = false;
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (downloadRequested)
                        nativeAdHandler.onAdsChanged(false, false, false, null, null, null);
                    else
                        showExitDialog(false, false, false);
                }
            }
        });

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        nativeExpressAd.loadAd(adRequestBuilder.build());
    }

    private void loadFbExitAdView() {

        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (awaitingAd) {
                    awaitingAd = false;
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (downloadRequested)
                        nativeAdHandler.onAdsChanged(false, false, false, null, null, null);
                    else
                        showExitDialog(false, false, false);
                }
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // On success the loaded fbNativeAd is passed on, either to nativeAdHandler or to
                // the exit dialog, which reads it again.
                if (awaitingAd) {
                    awaitingAd = false;
                    if (waitDialog.isShowing())
                        waitDialog.dismiss();
                    if (downloadRequested)
                        nativeAdHandler.onAdsChanged(false, true, false, null, fbNativeAd, null);
                    else
                        showExitDialog(false, true, false);
                }
            }
            @Override
            public void onAdClicked(Ad ad) {

            }
        };

        // Registers the fixed device string with AdSettings.addTestDevice before the load.
        if (!"958ad39af2a3412120e235831803b419".equalsIgnoreCase("X"))
            AdSettings.addTestDevice("958ad39af2a3412120e235831803b419");
        fbNativeAd.setAdListener(adListener);
        // Requests the native ad with every media cache flag, so the icon and media are fetched
        // along with it.
        fbNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    private void loadStartAppExitAdView() {

        // Asks for one ad and has its bitmap downloaded automatically, so showExitDialog can call
        // getImageBitmap without another fetch.
        startAppNativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(1)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(2)
                ,
                new AdEventListener() {

                    @Override
                    public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                        if (awaitingAd) {
                            awaitingAd = false;
                            // A received response can still hold no ads. That case is routed like
                            // a failure. Otherwise an impression is sent for the first ad before
                            // it is handed on.
                            ArrayList<NativeAdDetails> ads = startAppNativeAd.getNativeAds();
                            if (waitDialog.isShowing())
                                waitDialog.dismiss();
                            if (ads.size() > 0) {
                                ads.get(0).sendImpression(MainActivity.this);
                                if (downloadRequested)
                                    nativeAdHandler.onAdsChanged(false, false, true, null, null, startAppNativeAd);
                                else
                                    showExitDialog(false, false, true);
                            } else {
                                if (downloadRequested)
                                    nativeAdHandler.onAdsChanged(false, false, false, null, null, null);
                                else
                                    showExitDialog(false, false, false);
                            }
                        }
                    }

                    @Override
                    public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                        if (awaitingAd) {
                            awaitingAd = false;
                            if (waitDialog.isShowing())
                                waitDialog.dismiss();
                            if (downloadRequested)
                                nativeAdHandler.onAdsChanged(false, false, false, null, null, null);
                            else
                                showExitDialog(false, false, false);
                        }
                    }
                });
    }

    private void createWaitDialog() {
        // A non-cancelable dialog with a transparent window background, shared by every load and
        // by the policy fetch.
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * At most one flag is true, the one matching getNativeExitCount. Without a loaded ad, the
     * dialog width is three quarters of getScreenShortSide() in integer maths, e.g. 800 - 800/4 =
     * 600.
     */
    private void showExitDialog(final boolean isAdmobLoaded, boolean isFbLoaded, boolean isStappLoaded) {

        // The exit dialog can be cancelled by back or an outside touch, and every dismissal
        // releases the native ads.
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_exit);

        Button yesButton = (Button) dialog.findViewById(R.id.yes);

        if (RemoteConfig.getNativeExitCount() == 0) {
            // With code 0 the dialog is three quarters of the short screen side. Codes above 0
            // switch to wrap content, and the branches below may narrow it again.
            dialog.findViewById(R.id.mDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/4;
        }

        if (RemoteConfig.getNativeExitCount() > 0) {
            dialog.findViewById(R.id.mDialog).getLayoutParams().width = ActionBar.LayoutParams.WRAP_CONTENT;
        }

        if (RemoteConfig.getNativeExitCount() == 1) {
            if (isAdmobLoaded) {
                // The loaded AdMob view is put into the nat container, which is centred
                // horizontally.
                RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.nat);
                container.addView(nativeExpressAd);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                container.setLayoutParams(params);
            } else {
                dialog.findViewById(R.id.mDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/4;
            }
        } else if (RemoteConfig.getNativeExitCount() == 3) {
            if (isStappLoaded) {

                // The image is a square three quarters of the short side wide. For example, 720 -
                // 720/4 = 540 px for both dialog width and image size.
                int px = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/4;
                LayoutInflater adViewInflater = getLayoutInflater();
                LinearLayout adViewCont = (LinearLayout) adViewInflater.inflate(R.layout.ads_exit_stapp, null);

                final ImageView img = (ImageView) adViewCont.findViewById(R.id.img);
                TextView title = (TextView) adViewCont.findViewById(R.id.title);
                TextView desc = (TextView) adViewCont.findViewById(R.id.desc);

                dialog.findViewById(R.id.mDialog).getLayoutParams().width = px;
                img.getLayoutParams().width = px;
                img.getLayoutParams().height = px;

                // Reads the list again. With no ads, the inflated view is never attached and the
                // nat container stays empty.
                ArrayList<NativeAdDetails> ads = startAppNativeAd.getNativeAds();
                if (ads.size() > 0) {
                    final NativeAdDetails ad = ads.get(0);
                    img.setImageBitmap(ad.getImageBitmap());
                    title.setText(ad.getTitle());
                    desc.setText(ad.getDescription());

                    RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.nat);
                    container.addView(adViewCont);
                    // A tap anywhere on the container sends a click for that StartApp ad.
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ad.sendClick(MainActivity.this);
                        }
                    });
                }

            } else {
                dialog.findViewById(R.id.mDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/4;
            }
        } else if (RemoteConfig.getNativeExitCount() == 2) {

            if (isFbLoaded) {

                // A random 1 or 2 picks which of yes1 and yes2 carries the call to action. The
                // other button becomes Exit.
                int random = RemoteConfig.randomBetween(1, 2);
                // The media width is the short side minus a sixth, and its height is two thirds of
                // that. For example, 720 gives 600 px wide and 600 - 200 = 400 px high.
                int px = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/6;

                LayoutInflater inflater = getLayoutInflater();
                RelativeLayout adViewCont = (RelativeLayout) inflater.inflate(R.layout.ads_exit_fb, null);

                RelativeLayout adView = (RelativeLayout) adViewCont.findViewById(R.id.fbNatLay);
                FrameLayout adChoice = (FrameLayout) adViewCont.findViewById(R.id.choice);
                MediaView mediaView = (MediaView) adViewCont.findViewById(R.id.img);
                ImageView icon = (ImageView) adViewCont.findViewById(R.id.icon);
                TextView title = (TextView) adViewCont.findViewById(R.id.title);
                TextView sub = (TextView) adViewCont.findViewById(R.id.rate);
                TextView desc = (TextView) adViewCont.findViewById(R.id.desc);
                Button yesButton1 = (Button) adViewCont.findViewById(R.id.yes1);
                Button yesButton2 = (Button) adViewCont.findViewById(R.id.yes2);

                mediaView.getLayoutParams().width = px;
                mediaView.getLayoutParams().height = px-px/3;

                AdChoicesView adChoicesView = new AdChoicesView(this, fbNativeAd, true);
                adChoice.addView(adChoicesView);
                mediaView.setNativeAd(fbNativeAd);

                // The icon image is fetched and set into the ImageView asynchronously.
                NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(), icon);

                title.setText(fbNativeAd.getAdTitle());
                sub.setText(fbNativeAd.getAdSubtitle());
                // The social context text replaces the subtitle set on the line above.
                sub.setText(fbNativeAd.getAdSocialContext());
                desc.setText(fbNativeAd.getAdBody());

                // The AdChoices frame, the media, the icon and the call-to-action button are
                // registered as clickable. The Exit button is left out.
                List<View> clickable = new ArrayList<>();
                clickable.add(adChoice);
                clickable.add(mediaView);
                clickable.add(icon);

                // Example: with random 1, yes2 shows the call to action and is clickable, while
                // yes1 reads Exit and closes the app.
                if (random == 1) {
                    yesButton2.setText(fbNativeAd.getAdCallToAction());
                    clickable.add(yesButton2);
                    yesButton1.setText("Exit");
                } else if (random == 2) {
                    yesButton1.setText(fbNativeAd.getAdCallToAction());
                    clickable.add(yesButton1);
                    yesButton2.setText("Exit");
                }

                if (random == 1) {
                    yesButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            exitActivity();
                        }
                    });
                }

                if (random == 2) {
                    yesButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            exitActivity();
                        }
                    });
                }

                // Registers the whole ad layout with the clickable subset, then attaches it to the
                // dialog.
                fbNativeAd.registerViewForInteraction(adView, clickable);
                ((RelativeLayout) dialog.findViewById(R.id.nat)).addView(adViewCont);
                // A dialog showing a Facebook ad wraps its content. For example, on a 720 px short
                // side it fits around the 600 px media.
                dialog.findViewById(R.id.mDialog).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // With no Facebook ad, the width falls back to three quarters and the empty native
                // area is hidden.
                dialog.findViewById(R.id.mDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide()-RemoteConfig.getScreenShortSide()/4;
                ((RelativeLayout) dialog.findViewById(R.id.nat)).setVisibility(View.GONE);
            }
        }

        // When the Facebook ad is shown, the exit action is on yes1 or yes2, so the plain yes
        // button is hidden.
        if (RemoteConfig.getNativeExitCount() == 2 && isFbLoaded) {
            yesButton.setVisibility(View.GONE);
        } else {
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    exitActivity();
                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, by button or by cancel, destroys the native ads and clears them
                // before the next load.
                releaseExitAds();
            }
        });

        dialog.show();

        // The exit interstitial is shown after the dialog is shown. Code 1 means Google, 2
        // Facebook and 3 StartApp.
        if (RemoteConfig.getExitIntersCount() == 1)
            AdManager.showGoogleAd();
        else if (RemoteConfig.getExitIntersCount() == 2)
            AdManager.showFbInterstitial();
        else if (RemoteConfig.getExitIntersCount() == 3)
            startAppAd.showAd();
    }

    /**
     * The AdMob and Facebook ads are destroyed. The StartApp ad has no destroy call here and is
     * only dereferenced.
     */
    private void releaseExitAds() {

        if (nativeExpressAd != null) {
            nativeExpressAd.destroy();
            nativeExpressAd = null;
        }

        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd = null;
        }

        if (startAppNativeAd != null) {
            startAppNativeAd = null;
        }
    }

    private void exitActivity() {
        // From Lollipop on, finishAndRemoveTask also removes the task from recents. Earlier
        // versions only finish.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
            finish();
    }

    // methods for ad/s creation
    private void loadTopAdMobBanner() {

        // The banner is added to the slot only on its first load. That same load also preloads the
        // Google interstitial when one may be needed.
        topAdMobBanner = new AdView(this);
        topAdMobBanner.setAdUnitId(RemoteConfig.getAdmBannerId());
        topAdMobBanner.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        topAdMobBanner.loadAd(adRequestBuilder.build());

        topAdMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (topAdPending) {
                    topAdPending = false;
                    topAdsContainer.addView(topAdMobBanner, topAdsParams);
                    if (RemoteConfig.isAdmInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 1)
                        AdManager.loadGoogleAd();
                }
                super.onAdLoaded();
            }
        });
    }

    private void loadTopStartAppBanner() {

        // The StartApp banner is placed in the slot at once. The listener only toggles visibility
        // and hides the slot if it fails before any success.
        Banner startAppBanner = new Banner(this);
        topAdsContainer.addView(startAppBanner, topAdsParams);

        startAppBanner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                if (topAdPending) {
                    topAdPending = false;
                    topAdsContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (topAdPending)
                    topAdsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
    }

    private void loadTopFbBanner() {

        // Fb Banner
        if (topFbBanner != null) {
            topFbBanner.destroy();
            topFbBanner = null;
        }
        // Tablets, per the is_tablet resource, get the 90 dp high Facebook banner, and other
        // devices the 50 dp one.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        topFbBanner = new com.facebook.ads.AdView(this, RemoteConfig.getFbBannerId(), isTablet ?
                AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        // The banner is added before it loads. An error hides the slot only until the first
        // success.
        topAdsContainer.addView(topFbBanner, topAdsParams);

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (topAdPending)
                    topAdsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (topAdPending) {
                    topAdPending = false;
                    topAdsContainer.setVisibility(View.VISIBLE);
                    // The first top banner load also preloads the Facebook interstitial if either
                    // the page or the exit flow may show one.
                    if (RemoteConfig.isFbInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 2)
                        AdManager.loadFbAd();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        };

        // The same test device registration as the native load, done before this banner loads.
        if (!"958ad39af2a3412120e235831803b419".equalsIgnoreCase("X"))
            AdSettings.addTestDevice("958ad39af2a3412120e235831803b419");
        topFbBanner.setAdListener(adListener);
        topFbBanner.loadAd();
    }

    private void loadBottomAdMobBanner() {

        // Same flow as the top AdMob banner, but for the bottom slot and bottomAdPending.
        bottomAdMobBanner = new AdView(this);
        bottomAdMobBanner.setAdUnitId(RemoteConfig.getAdmBannerId());
        bottomAdMobBanner.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        bottomAdMobBanner.loadAd(adRequestBuilder.build());

        bottomAdMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (bottomAdPending) {
                    bottomAdPending = false;
                    bottomAdsContainer.addView(bottomAdMobBanner, bottomAdsParams);
                    if (RemoteConfig.isAdmInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 1)
                        AdManager.loadGoogleAd();
                }
                super.onAdLoaded();
            }
        });
    }

    private void loadBottomStartAppBanner() {

        // Same flow as the top StartApp banner, but for the bottom container and bottomAdPending.
        Banner startAppBanner = new Banner(this);
        bottomAdsContainer.addView(startAppBanner, bottomAdsParams);

        startAppBanner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                if (bottomAdPending) {
                    bottomAdPending = false;
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (bottomAdPending)
                    bottomAdsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
    }

    private void loadBottomFbBanner() {

        // Fb Banner
        if (bottomFbBanner != null) {
            bottomFbBanner.destroy();
            bottomFbBanner = null;
        }
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // Same sizing and error handling as the top Facebook banner, but on the bottom slot.
        bottomFbBanner = new com.facebook.ads.AdView(this, RemoteConfig.getFbBannerId(), isTablet ?
                AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        bottomAdsContainer.addView(bottomFbBanner, bottomAdsParams);

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (bottomAdPending)
                    bottomAdsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (bottomAdPending) {
                    bottomAdPending = false;
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    if (RemoteConfig.isFbInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 2)
                        AdManager.loadFbAd();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        };

        if (!"958ad39af2a3412120e235831803b419".equalsIgnoreCase("X"))
            AdSettings.addTestDevice("958ad39af2a3412120e235831803b419");
        bottomFbBanner.setAdListener(adListener);
        bottomFbBanner.loadAd();
    }

    // methods for handling privacy policy feature
    private void fetchPolicy(String url) {

        // Runs the fetch off the main thread. The result comes back through onPostExecute on the
        // main thread.
        PolicyTask policyTask = new PolicyTask();
        policyTask.execute(new String[]{url});
    }

    /**
     * A raw AsyncTask, so the parameters and result are cast to String arrays and String by hand.
     */
    private class PolicyTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPolicy((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showPolicy((String) obj);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any exception from HttpFetcher.fetch yields null.
         */
        protected String downloadPolicy(String... para) {
            String result = null;
            try {
                result = HttpFetcher.fetch(para[0], null);
            } catch (Exception ignored) {}
            return result;
        }

        /**
         * The wait dialog is always dismissed. A null result shows nothing and leaves me_executed
         * false, so the next launch tries again.
         */
        protected void showPolicy(String url) {
            super.onPostExecute(url);
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            if (url != null)
                showPolicyDialog(url);
        }

    }

    private void showPolicyDialog(String url) {

        // The policy dialog cannot be cancelled, so only the accept button closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_policy);
        final CircleProgressBar progressBar = (CircleProgressBar) dialog.findViewById(R.id.progressloadingbarpx);

        try {
            // Passes the framer layout, the web view, the fetched string and a callback that lets
            // no URL override the default handling. The last Runnable fades the progress bar to
            // zero alpha and then hides it.
            Fx9C.setup_content_block_wb(this,
                    (RelativeLayout) dialog.findViewById(R.id.privpolFramer),
                    (NonLeakingWebView) dialog.findViewById(R.id.privpol),
                    url,
                    false,
                    new HClient.Callback() {
                        @Override
                        public void retrieveCookie(String s) {
                        }
                        @Override
                        public boolean overridedefaultlogic(String s, Activity activity) {
                            return false;
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            ViewCompat.animate(progressBar)
                                    .alpha(0.0f)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    }
            );
        } catch (Exception e) {
            // A setup failure is only logged, and the dialog still shows with its accept button.
            e.printStackTrace();
        }

        dialog.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Stores me_executed as true, which skips the policy check on later launches.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("me_executed", true);
                editor.apply();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
