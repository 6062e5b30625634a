/*
 * Robolectric tests for the download dialog and DownloadService. The dialog takes its link from
 * AdState, asks for storage permission, starts the service with the address and follows
 * ACTION_UPDATE broadcasts. The service tests drive a shadow DownloadManager request by hand and
 * watch the broadcasts the service sends. Every test begins with all three ad networks switched
 * off in AdState. The first test reaches the dialog from a slide tap in the full app, and the
 * others open it directly with a bare intent.
 */
package sonic.run.co;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import sonic.run.co.ads.AdState;
import sonic.run.util.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Permission the load button asks for, granted or refused per test.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    @Rule
    public final AppRun app = new AppRun();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Switched off so a directly opened dialog shows no native ad; the full-app test still
        // gets an AdMob ad once the app's start has run.
        AdState.setFacebookEnabled(false);
        AdState.setAdmobEnabled(false);
        AdState.setStartAppEnabled(false);
    }

    /** The dialog on the given link (as the app stores it) without the app's start. */
    private ActivityController<DialogActivity> open(String link, boolean granted) {
        // Granting before setup means the load button starts the service without asking.
        if (granted) {
            shadowOf(context).grantPermissions(STORAGE);
        }
        // The link goes in through AdState because the dialog is built from a bare intent with no
        // extras.
        AdState.setDlinkUrl(link);
        return Robolectric.buildActivity(DialogActivity.class, new Intent(context, DialogActivity.class)).setup();
    }

    private DialogActivity dialog(String link, boolean granted) {
        return open(link, granted).get();
    }

    /**
     * Plays the service's side: an ACTION_UPDATE broadcast with request id, state name and
     * percent, then an idle looper so the dialog's receiver has handled it before the caller
     * checks.
     */
    private static void update(long reqid, String state, int percent) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadService.ACTION_UPDATE)
                .putExtra("reqid", reqid).putExtra("state", state).putExtra("percent", percent));
        AppRun.idle();
    }

    private static String text(DialogActivity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(DialogActivity dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void loadAsksForStorageThenDownloadsTheLinkAndShowsProgressToSuccess() throws Exception {
        // The address between the two # marks of packName is what the service is later asked to
        // fetch, here base plus /f.txt; nativePopCount 1 with an AdMob id gives the dialog an
        // AdMob native ad.
        app.serve(app.config(1, "/a.png", "/c.png").put("packName", "dl#" + app.base + "/f.txt#dlink")
                .put("nativePopCount", 1).put("admNativeExitId", "native"));
        ViewPager pager = AppRun.startApp().get().findViewById(R.id.vPager);
        pager.setCurrentItem(1, false);
        // Tapping the second slide's image starts the dialog as a new activity, which is built
        // from the recorded intent.
        FragmentImageTest.image(pager, 1).performClick();
        AppRun.settle();
        Intent started = shadowOf(context).getNextStartedActivity();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        assertTrue(((ViewGroup) dialog.findViewById(R.id.nat)).getChildAt(0) instanceof NativeExpressAdView);

        dialog.findViewById(R.id.btnLoad).performClick();
        // The dialog asks with request code 312, which the result call below must repeat.
        assertEquals(312, shadowOf(dialog).getLastRequestedPermission().requestCode);
        shadowOf(context).grantPermissions(STORAGE);
        // The answer is delivered by hand after the grant, as the system would deliver it after
        // its prompt.
        dialog.onRequestPermissionsResult(312, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, service.getAction());
        assertEquals(app.base + "/f.txt", service.getStringExtra("url"));

        update(5, DownloadService.STATUS_RUNNING_NAME, 40);
        // Forty percent must show on both the progress bar and the label.
        assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.mypb)).getProgress());
        assertEquals("Downloading 40%", text(dialog, R.id.tv));
        update(5, DownloadService.STATUS_SUCCESSFUL_NAME, 100);
        assertEquals("Downloadd Success", text(dialog, R.id.tv));
        // Success shows the second button row together with the open button.
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btnLay2));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btnOpen));
    }

    @Test
    public void aFailureLeavesCloseButNotOpen() {
        DialogActivity dialog = dialog("dl#" + app.base + "/f.txt", true);
        dialog.findViewById(R.id.btnLoad).performClick();
        update(5, DownloadService.STATUS_FAILED_NAME, 0);
        assertEquals("Downloadd Failed", text(dialog, R.id.tv));
        // A failure hides the first button row and keeps the second, without the open button.
        assertEquals(View.GONE, visibility(dialog, R.id.btnLay1));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btnLay2));
        assertEquals(View.GONE, visibility(dialog, R.id.btnOpen));
    }

    @Test
    public void cancelStopsARunningDownloadAndBeforeAnyUpdateJustCloses() {
        DialogActivity idle = dialog(app.base + "/f.txt", true);
        idle.findViewById(R.id.btnLoad).performClick();
        // Drains the start intent so that only a later stop could show up as the next started
        // service.
        shadowOf(context).getNextStartedService();
        idle.findViewById(R.id.btnCancel).performClick();
        assertTrue(idle.isFinishing());
        // Cancelling before any update just finishes the dialog and starts no stop.
        assertEquals(null, shadowOf(context).getNextStartedService());

        DialogActivity running = dialog(app.base + "/f.txt", true);
        running.findViewById(R.id.btnLoad).performClick();
        shadowOf(context).getNextStartedService();
        update(9, DownloadService.STATUS_RUNNING_NAME, 10);
        // Once an update has named request 9, cancel sends ACTION_STOP for that id, and the dialog
        // stays open with its second row.
        running.findViewById(R.id.btnCancel).performClick();
        Intent stop = shadowOf(context).getNextStartedService();
        assertEquals(DownloadService.ACTION_STOP, stop.getAction());
        assertEquals(9, stop.getLongExtra("reqid", 0));
        assertFalse(running.isFinishing());
        assertEquals(View.VISIBLE, visibility(running, R.id.btnLay2));
    }

    @Test
    public void aDeniedPermissionClosesTheDialog() {
        DialogActivity dialog = dialog("dl#" + app.base + "/f.txt", false);
        dialog.findViewById(R.id.btnLoad).performClick();
        // Not granted, so load asks, and the denial finishes the dialog without starting the
        // service.
        dialog.onRequestPermissionsResult(312, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialog.isFinishing());
        assertEquals(null, shadowOf(context).getNextStartedService());
    }

    /** Broadcasts so far, as the service sent them from its monitor thread. */
    private List<Intent> broadcasts() {
        // A copy is taken on each call, so sizes and indices read from it stay fixed while more
        // broadcasts arrive.
        return new ArrayList<>(shadowOf(context).getBroadcastIntents());
    }

    private boolean broadcast(String state, int percent) throws Exception {
        // Polls for up to ten seconds for a broadcast with this state and percent; an intent
        // without percent reads as -1 and never matches.
        return AppRun.waitFor(() -> broadcasts().stream().anyMatch(i -> state.equals(i.getStringExtra("state"))
                && i.getIntExtra("percent", -1) == percent));
    }

    /** The service started with the dialog's intent, and its request's shadow. */
    private ShadowDownloadManager.ShadowRequest download(ServiceController<DownloadService> service, String url) throws Exception {
        ActivityController<DialogActivity> dialog = open(url, true);
        dialog.get().findViewById(R.id.btnLoad).performClick();
        // The dialog is torn down after load so that only the service's own broadcasts follow.
        dialog.pause().stop().destroy();
        // Counted before the start, so the first broadcast after it carries the id of the request
        // just enqueued.
        int before = broadcasts().size();
        // The recorded start intent is handed to the test's own service controller to run the
        // command.
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> broadcasts().size() > before));
        long reqid = broadcasts().get(before).getLongExtra("reqid", 0);
        // The request's shadow lets the test set size, bytes and status as DownloadManager would.
        return Shadow.extract(shadowOf(context.getSystemService(DownloadManager.class)).getRequest(reqid));
    }

    @Test
    public void enqueuesIntoDownloadsAndBroadcastsProgressUntilSuccess() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        ShadowDownloadManager.ShadowRequest request = download(service, "dl#" + app.base + "/files/f.txt");
        // The address is passed on without the link prefix, and the file keeps its last path
        // segment under Download.
        assertEquals(Uri.parse(app.base + "/files/f.txt"), request.getUri());
        assertTrue(request.getDestination().getPath().endsWith("/Download/f.txt"));

        request.setTotalSize(3);
        request.setBytesSoFar(2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Two of three bytes, about 66.7 percent, is broadcast as 67, so the percent is not
        // truncated.
        assertTrue(broadcast(DownloadService.STATUS_RUNNING_NAME, 67));
        request.setBytesSoFar(3);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(broadcast(DownloadService.STATUS_SUCCESSFUL_NAME, 100));
        // After success no further broadcast comes within half a second, so monitoring has ended.
        int count = broadcasts().size();
        Thread.sleep(500);
        assertEquals(count, broadcasts().size());
    }

    @Test
    public void aFailureEndsTheBroadcastsAndAStopRemovesTheRequest() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        ShadowDownloadManager.ShadowRequest failing = download(service, app.base + "/a.txt");
        failing.setTotalSize(4);
        failing.setBytesSoFar(2);
        failing.setStatus(DownloadManager.STATUS_FAILED);
        // A failed status is broadcast with percent 0 even at two of four bytes.
        assertTrue(broadcast(DownloadService.STATUS_FAILED_NAME, 0));

        ShadowDownloadManager.ShadowRequest stopped = download(service, app.base + "/b.txt");
        stopped.setStatus(DownloadManager.STATUS_RUNNING);
        service.withIntent(new Intent(DownloadService.ACTION_STOP).putExtra("reqid", stopped.getId())).startCommand(0, 2);
        // ACTION_STOP with the request id removes the request from DownloadManager at once.
        assertEquals(null, shadowOf(context.getSystemService(DownloadManager.class)).getRequest(stopped.getId()));
        int count = broadcasts().size();
        Thread.sleep(500);
        // One more broadcast is allowed after the stop, but no steady stream within half a second.
        assertTrue(broadcasts().size() <= count + 1);
    }
}
