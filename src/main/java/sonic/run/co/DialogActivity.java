/*
 * Shows a modal download dialog that fetches the link held by AdState through DownloadService,
 * reports progress, and hosts one native ad chosen by RemoteConfig.getNativePopCount(). The load
 * button checks storage permission, and startDownload then registers a MyReceiver and sends
 * ACTION_START to the service. Updates reach onIntent, the callback given to that receiver, as a
 * request id, a state and a percent, which drive the bar, the text and the button rows. The cancel
 * button sends ACTION_STOP with the stored request id. Once the filter exists, the receiver is
 * registered and unregistered in step with onResume and onPause, and onDestroy also clears the ads
 * held by AdState.
 */
package sonic.run.co;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;

import java.util.ArrayList;
import java.util.List;

import sonic.run.co.ads.AdCallbacks;
import sonic.run.co.ads.AdState;
import sonic.run.co.ads.RemoteConfig;
import sonic.run.util.DownloadService;
import sonic.run.util.MyReceiver;

public class DialogActivity extends AppCompatActivity implements AdCallbacks.IntentListener {

    private ProgressBar progressBar;
    private TextView statusText;
    private Button cancelButton, closeButton, openButton, loadButton;
    private LinearLayout buttonsLayout1, buttonsLayout2;

    /**
     * Null until the first download starts; the lifecycle methods treat it as the sign that the
     * receiver should be registered at all.
     */
    private IntentFilter filter;
    /**
     * Created in onCreate with this activity as its callback. Every register and unregister call
     * first checks its registered flag, so neither happens twice.
     */
    MyReceiver receiver;
    /**
     * Request id reported in onIntent; zero means no download is known yet, so cancel just closes
     * the dialog.
     */
    private long requestId = 0;
    /**
     * Set to the pending status when a download starts, then replaced by the state extra of each
     * update.
     */
    private String state;


    /**
     * Back is swallowed and outside touches are ignored (onCreate), so the dialog is left only
     * through its buttons or finish().
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Re-registers after a pause, but only once a download has created the filter; before that the
     * receiver has never been registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (filter != null) {
            if (!receiver.registered) {
                receiver.register(this, filter);
            }
        }
    }

    /**
     * Unregistering before super.onPause stops updates from reaching the views while the activity
     * is in the background.
     */
    @Override
    protected void onPause() {
        if (filter != null) {
            if (receiver.registered) {
                receiver.unregister(this);
            }
        }
        super.onPause();
    }


    /**
     * Unregisters in case onPause has not already done so, then clears the ads held by AdState.
     */
    @Override
    protected void onDestroy() {
        if (filter != null) {
            if (receiver.registered) {
                receiver.unregister(this);
            }
        }

        AdState.clearAds();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_load);
        setFinishOnTouchOutside(false);

        // The receiver exists from the start so the lifecycle methods can read its registered
        // flag, but it is registered only when a download starts.
        receiver = new MyReceiver();
        receiver.setCallback(this);

        //initiate views
        progressBar = (ProgressBar) findViewById(R.id.mypb);
        statusText = (TextView) findViewById(R.id.tv);
        buttonsLayout1 = (LinearLayout) findViewById(R.id.btnLay1);
        buttonsLayout2 = (LinearLayout) findViewById(R.id.btnLay2);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        closeButton = (Button) findViewById(R.id.btnClose);
        openButton = (Button) findViewById(R.id.btnOpen);
        loadButton = (Button) findViewById(R.id.btnLoad);


        // Only the first button row shows at first. The second row replaces it once a download is
        // canceled, succeeds or fails.
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        buttonsLayout1.setVisibility(View.VISIBLE);
        buttonsLayout2.setVisibility(View.GONE);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero id means the service has reported a download, so it is asked to stop
                // that one and the dialog switches to the second button row. With no id yet,
                // cancel simply closes the dialog.
                if (requestId != 0) {
                    Intent intent = new Intent(DialogActivity.this, DownloadService.class);
                    intent.setAction(DownloadService.ACTION_STOP);
                    intent.putExtra("reqid", requestId);
                    startService(intent);
                    statusText.setText("Download Canceled");
                    buttonsLayout1.setVisibility(View.GONE);
                    buttonsLayout2.setVisibility(View.VISIBLE);
                } else
                    finish();
            }
        });

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If permission is missing, a request is shown instead, and
                // onRequestPermissionsResult starts the download once it is granted.
                if (hasStoragePermission())
                    startDownload(AdState.getDlinkUrl());
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system list of downloads; if no activity handles it, a toast appears
                // instead of a crash.
                try {
                    Intent intent = new Intent();
                    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    startActivity(intent);
                } catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException e) {
                    Toast.makeText(DialogActivity.this, "File not found", Toast.LENGTH_LONG).show();
                }
            }
        });


        // getScreenShortSide() holds the shorter screen side set by SplashActivity; the dialog
        // takes three quarters of it, e.g. 1080 - 1080/4 = 810 px.
        if (RemoteConfig.getNativePopCount() == 0)
            findViewById(R.id.loDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 4;

        // With a native ad slot configured, the dialog wraps its content. The branches below may
        // set the width again, and counts other than 1, 2 or 3 keep this wrap width.
        if (RemoteConfig.getNativePopCount() > 0)
            findViewById(R.id.loDialog).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Count 1 places the AdMob view from AdState, 3 builds a StartApp native ad and 2 a
        // Facebook one. When the chosen network is not enabled, the dialog falls back to three
        // quarters of the short side.
        if (RemoteConfig.getNativePopCount() == 1) {
            if (AdState.isAdmobEnabled()) {
                RelativeLayout natLayout = (RelativeLayout) findViewById(R.id.nat);
                // Clearing the holder first leaves the AdMob view as its only child, which is then
                // centred horizontally.
                natLayout.removeAllViews();
                natLayout.addView(AdState.getAdmobAd());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) natLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                natLayout.setLayoutParams(layoutParams);
            } else
                findViewById(R.id.loDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 4;
        } else if (RemoteConfig.getNativePopCount() == 3) {
            if (AdState.isStartAppEnabled()) {
                // The square image side equals the dialog width, three quarters of the short side,
                // e.g. 1080 - 270 = 810 px.
                final int imgDimen = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 4;
                LinearLayout nativeAdView = (LinearLayout) getLayoutInflater().inflate(R.layout.ads_exit_stapp, null);
                ImageView img = (ImageView) nativeAdView.findViewById(R.id.img);
                TextView title = (TextView) nativeAdView.findViewById(R.id.title);
                TextView desc = (TextView) nativeAdView.findViewById(R.id.desc);
                findViewById(R.id.loDialog).getLayoutParams().width = imgDimen;
                img.getLayoutParams().width = imgDimen;
                img.getLayoutParams().height = imgDimen;
                ArrayList<NativeAdDetails> nativeAds = AdState.getStartAppAd().getNativeAds();
                // Only the first StartApp ad is shown. With an empty list the holder stays empty,
                // though the dialog keeps the image width.
                if (nativeAds.size() > 0) {
                    final NativeAdDetails nativeAd = nativeAds.get(0);
                    img.setImageBitmap(nativeAd.getImageBitmap());
                    title.setText(nativeAd.getTitle());
                    desc.setText(nativeAd.getDescription());
                    RelativeLayout holder = (RelativeLayout) findViewById(R.id.nat);
                    holder.addView(nativeAdView);
                    // A click anywhere on the holder is reported through the ad's sendClick.
                    holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nativeAd.sendClick(DialogActivity.this);
                        }
                    });
                }
            } else
                findViewById(R.id.loDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 4;
        } else if (RemoteConfig.getNativePopCount() == 2) {
            if (AdState.isFacebookEnabled()) {
                // Media width is five sixths of the short side, e.g. 1080 - 180 = 900 px, and its
                // height is two thirds of that, 900 - 300 = 600 px.
                final int imgDimen = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 6;
                RelativeLayout nativeAdView = (RelativeLayout) getLayoutInflater().inflate(R.layout.ads_exit_fb, null);
                RelativeLayout fbNatLayout = (RelativeLayout) nativeAdView.findViewById(R.id.fbNatLay);
                final FrameLayout frameLayout = (FrameLayout) nativeAdView.findViewById(R.id.choice);
                final MediaView mv = (MediaView) nativeAdView.findViewById(R.id.img);
                final ImageView icon = (ImageView) nativeAdView.findViewById(R.id.icon);
                final TextView title = (TextView) nativeAdView.findViewById(R.id.title);
                final TextView rate = (TextView) nativeAdView.findViewById(R.id.rate);
                final TextView desc = (TextView) nativeAdView.findViewById(R.id.desc);
                nativeAdView.findViewById(R.id.yes1).setVisibility(View.GONE);
                nativeAdView.findViewById(R.id.yes2).setVisibility(View.GONE);
                mv.getLayoutParams().width = imgDimen;
                mv.getLayoutParams().height = imgDimen - imgDimen / 3;
                AdChoicesView adChoicesView = new AdChoicesView(DialogActivity.this, AdState.getFacebookAd(), true);
                frameLayout.addView(adChoicesView);
                mv.setNativeAd(AdState.getFacebookAd());
                NativeAd.downloadAndDisplayImage(AdState.getFacebookAd().getAdIcon(), icon);
                title.setText(AdState.getFacebookAd().getAdTitle());
                rate.setText(AdState.getFacebookAd().getAdSubtitle());
                rate.setText(AdState.getFacebookAd().getAdSocialContext());
                desc.setText(AdState.getFacebookAd().getAdBody());
                // Only the AdChoices frame, the media view and the icon are registered as
                // clickable inside fbNatLayout; the title and text views are not in the list.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(frameLayout);
                clickableViews.add(mv);
                clickableViews.add(icon);
                AdState.getFacebookAd().registerViewForInteraction(fbNatLayout, clickableViews);
                RelativeLayout holder = (RelativeLayout) findViewById(R.id.nat);
                holder.addView(nativeAdView);
                // The dialog wraps the Facebook layout instead of taking a fixed width.
                findViewById(R.id.loDialog).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // Without a Facebook ad the holder is hidden altogether, while the other fallbacks
                // leave it in place.
                findViewById(R.id.loDialog).getLayoutParams().width = RemoteConfig.getScreenShortSide() - RemoteConfig.getScreenShortSide() / 4;
                ((RelativeLayout) findViewById(R.id.nat)).setVisibility(View.GONE);
            }
        }
    }



    /**
     * Always returns true below Android 6.0, where the permission is granted at install. From 6.0
     * on it returns true only if the permission is already granted; otherwise it starts the
     * runtime request with code 312 and returns false, so the caller waits for
     * onRequestPermissionsResult.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 312);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResults) {
        super.onRequestPermissionsResult(requestCode, permissions, permissionResults);
        // Only answers to the 312 request are handled. An empty result array, as when the request
        // is interrupted, counts as denial and closes the dialog.
        if (312 == requestCode) {
            if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED)
                startDownload(AdState.getDlinkUrl());
            else {
                finish();
                Toast.makeText(this, "Permission is revoked\nTo download file you need to grant this permission", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Switches the dialog to progress mode and asks the service to download url. url must be
     * non-null, since it is lowercased first.
     */
    private void startDownload(String url) {
        // The leading "dl#" marker, in any case, is dropped before the URL is handed to the service.
        if (url.toLowerCase().startsWith("dl#"))
            url = url.substring(3);
        // Stays pending until the first update arrives in onIntent.
        state = DownloadService.STATUS_PENDING_NAME;
        // The receiver is registered before the service starts, so the first updates have
        // somewhere to go.
        registerReceiver();
        loadButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(DownloadService.ACTION_START);
        intent.putExtra("url", url);
        startService(intent);
    }


    /**
     * Builds the filter for the four service actions and registers the receiver with it, on the
     * first call only. Later calls find a non-null filter and do nothing, leaving re-registration
     * to onResume.
     */
    private void registerReceiver() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(DownloadService.ACTION_UPDATE);
            filter.addAction(DownloadService.ACTION_STOP);
            filter.addAction(DownloadService.ACTION_START);
            filter.addAction(DownloadService.ACTION_FINISH);
            if (!receiver.registered)
                receiver.register(this, filter);
        }
    }

    /**
     * Each update first sets the bar and the load text from its percent, e.g. 42 shows the load
     * string followed by 42%. Success or failure then overwrite the text and switch to the second
     * button row, showing the open button only on success; any other state leaves the buttons as
     * they are.
     */
    @Override
    public void onIntent(Context context, Intent intent) {
        // Stored so cancel can name this download; a missing extra gives 0, which makes cancel
        // just close the dialog.
        requestId = intent.getLongExtra("reqid", 0);
        // Every update must carry a state extra, because it is compared with equals below.
        state = intent.getStringExtra("state");
        int p = intent.getIntExtra("percent", 0);
        progressBar.setProgress(p);
        statusText.setText(getResources().getString(R.string.load) + " " + p + "%");
        if (state.equals(DownloadService.STATUS_SUCCESSFUL_NAME)) {
            statusText.setText("Downloadd Success");
            closeButton.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            buttonsLayout1.setVisibility(View.GONE);
            buttonsLayout2.setVisibility(View.VISIBLE);
        } else if (state.equals(DownloadService.STATUS_FAILED_NAME)) {
            statusText.setText("Downloadd Failed");
            buttonsLayout1.setVisibility(View.GONE);
            buttonsLayout2.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);
        }
    }
}
