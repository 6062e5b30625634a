/*
 * Launch screen that records the screen's short and long sides in RemoteConfig, shows the optional
 * splash background and logo, then fetches the remote config when a network is available. A
 * successful fetch sets up the interstitials the config asks for and starts a thread that waits up
 * to a set time, ending early once the splash interstitial loads or fails, then finishes the
 * activity. onDestroy then opens MainActivity and may show the splash interstitial, but only after
 * a successful fetch. A failed fetch is retried once, after which an error dialog ends the
 * activity.
 */
package sonic.run.co;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import sonic.run.co.ads.AdManager;
import sonic.run.co.ads.RemoteConfig;
import sonic.run.util.NetworkUtil;

public class SplashActivity extends Activity implements RemoteConfig.ConfigListener {
   /**
    * Time budget for the splash thread: onConfigResult sets it, and the thread shortens it once
    * the splash ad has loaded.
    */
   private int waitMillis = 0;

   /**
    * Counts fetch attempts, which allows exactly one retry after a failed fetch.
    */
   private int retryCount = 0;
   /**
    * True only after a successful config fetch; onDestroy opens the main screen only then.
    */
   private boolean connected;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_splash);

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int width = metrics.widthPixels;
      int height = metrics.heightPixels;
      // Whatever the orientation, the shorter side goes to setScreenShortSide and the longer to
      // setScreenLongSide; other screens size their views from the shorter one.
      if (width > height) {
         RemoteConfig.setScreenShortSide(height);
         RemoteConfig.setScreenLongSide(width);
      } else {
         RemoteConfig.setScreenShortSide(width);
         RemoteConfig.setScreenLongSide(height);
      }


      if (getResources().getBoolean(R.bool.splash_image))
         findViewById(R.id.parent).setBackgroundResource(R.drawable.splash);


      ImageView logo = (ImageView) findViewById(R.id.logo);
      if (getResources().getBoolean(R.bool.splash_logo)) {
         logo.setBackgroundResource(R.drawable.logo);
         // The logo side is one third of the short side, e.g. 1080/2 - 1080/6 = 540 - 180 = 360
         // px.
         logo.getLayoutParams().width = RemoteConfig.getScreenShortSide() / 2 - RemoteConfig.getScreenShortSide() / 6;
         logo.getLayoutParams().height = RemoteConfig.getScreenShortSide() / 2 - RemoteConfig.getScreenShortSide() / 6;
      } else
         logo.setVisibility(View.GONE);


      connected = false;
      retryCount = 0;
      checkInternet();
   }


   @Override
   public void onDestroy() {
      // Opening the next screen and the interstitial here ties them to the splash finishing. A
      // splash count of 1 selects Google and 2 selects Facebook, and an ad that failed to load is
      // skipped.
      if (connected) {
         startActivity(new Intent(this, MainActivity.class));
         if (!AdManager.isGoogleFailed() && RemoteConfig.getSplashIntersCount() == 1)
            AdManager.showGoogleAd();
         else if (!AdManager.isFbFailed() && RemoteConfig.getSplashIntersCount() == 2)
            AdManager.showFbInterstitial();
      }
      super.onDestroy();
   }


   /**
    * Counts as the first fetch attempt. With no network, the error dialog ends the activity
    * instead.
    */
   private void checkInternet() {
      boolean networkAvailable = NetworkUtil.isNetworkAvailable(this);
      if (networkAvailable) {
         retryCount += 1;
         RemoteConfig.fetchConfig(this);
      } else
         showErrorDialog(getResources().getString(R.string.no_internet_connection) + "\nCheck your internet connection", true);
   }

   /**
    * Not cancelable, so only OK dismisses it. With exit true, OK also ends the activity, removing
    * its task from recents on Lollipop and later.
    */
   public void showErrorDialog(String msg, final boolean exit) {
      AlertDialog alert = new AlertDialog.Builder(this).create();
      alert.setMessage(msg);
      alert.setCancelable(false);
      alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (exit)
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                  finishAndRemoveTask();
               else
                  finish();

         }
      });
      alert.show();
   }

   @Override
   public void onConfigResult(boolean success, String msg) {

      if (success) {
         connected = true;
         // The Google interstitial is set up if splash or exit use code 1 or AdMob interstitials
         // are enabled, and the Facebook one likewise for code 2; only the splash ad is loaded
         // here.
         if (RemoteConfig.getSplashIntersCount() == 1 || RemoteConfig.isAdmInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 1)
            AdManager.setupGoogleAd(this);
         if (RemoteConfig.getSplashIntersCount() == 2 || RemoteConfig.isFbInterstitialEnabled() || RemoteConfig.getExitIntersCount() == 2)
            AdManager.setupFbInterstitial(this);

         if (RemoteConfig.getSplashIntersCount() == 1)
            AdManager.loadGoogleAd();
         else if (RemoteConfig.getSplashIntersCount() == 2)
            AdManager.loadFbAd();

         // The wait is 1500 ms for code 3, 10000 ms while waiting on a Google or Facebook splash
         // ad, and 2000 ms otherwise.
         if (RemoteConfig.getSplashIntersCount() == 3)
            waitMillis = 1500;
         else if (RemoteConfig.getSplashIntersCount() == 1 || RemoteConfig.getSplashIntersCount() == 2)
            waitMillis = 10000;
         else
            waitMillis = 2000;

         Thread splashTread = new Thread() {
            @Override
            public void run() {
               try {
                  int waited = 0;
                  // Polls every 100 ms. Once the splash ad has loaded, waitMillis drops below the
                  // time already waited, e.g. loaded at 700 ms sets it to 600, which ends the
                  // loop; a failed load sets waited to the limit and ends it too.
                  while (waited < waitMillis) {
                     sleep(100);
                     waited += 100;
                     if ((RemoteConfig.getSplashIntersCount() == 1 && AdManager.isGoogleLoaded())
                             || (RemoteConfig.getSplashIntersCount() == 2 && AdManager.isFbLoaded()))
                        waitMillis = waited - 100;

                     if ((AdManager.isGoogleFailed() && RemoteConfig.getSplashIntersCount() == 1)
                             || (AdManager.isFbFailed() && RemoteConfig.getSplashIntersCount() == 2))
                        waited = waitMillis;
                  }
               } catch (InterruptedException ie) {
                  // do nothing
               } finally {
                  // Runs whether the wait ends normally or by interruption, which leads to
                  // onDestroy and the next screen.
                  finish();
               }
            }
         };
         splashTread.start();
      } else {
         connected = false;
         // The first failure retries the fetch once; a second failure shows the message and ends
         // the activity.
         if (retryCount == 1) {
            retryCount++;
            RemoteConfig.fetchConfig(this);
         } else
            showErrorDialog(msg + "\nCheck your internet connection", true);
      }
   }
}
