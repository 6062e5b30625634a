/*
 * Tests the privacy-policy flow, where privacyPolicy holds a value made by AppRun.encrypt. A URL
 * that decrypts brings a first dialog, one fetch, then a second dialog with the page until it is
 * accepted. After that, later starts neither fetch nor show it. A value that does not decrypt, or
 * "X", shows nothing, and a failed fetch is not remembered. policyFetches counts fetches from the
 * server's recorded requests.
 */
package sonic.run.co;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private static final String PAGE = "<html><body>Our policy</body></html>";
    @Rule
    public final AppRun app = new AppRun();

    @Before
    public void setUp() throws Exception {
        app.docs.put("/policy.html", PAGE);
    }

    /** Starts the app with the given privacyPolicy value. */
    private void start(String policy) throws Exception {
        app.serve(app.config(1, "/a.png").put("privacyPolicy", policy));
        AppRun.startApp();
    }

    /** Drains the requests made so far; how many asked for the policy page. */
    private int policyFetches() throws Exception {
        int count = 0;
        // takeRequest with a zero timeout returns null once none is queued, ending the loop. Each
        // taken request is removed, so a later call counts only newer ones.
        for (RecordedRequest r; (r = app.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            count += "/policy.html".equals(r.getPath()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void showsTheFetchedPolicyUntilAcceptedAndRemembersIt() throws Exception {
        start(AppRun.encrypt(app.base + "/policy.html"));
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first dialog shown is dismissed before the page's dialog stays up.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        WebView page = dialog.findViewById(R.id.privpol);
        assertEquals(PAGE, shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(1, policyFetches());

        dialog.findViewById(R.id.btnAccept).performClick();
        assertFalse(dialog.isShowing());
        // The second start finds acceptance kept: no policy request since the earlier drain and no
        // dialog beyond the two already shown.
        AppRun.startApp();
        assertEquals(0, policyFetches());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPolicyThatDoesNotDecryptOrSaysXShowsNothing() throws Exception {
        start("X");
        start(AppRun.encrypt("x"));
        assertEquals(0, policyFetches());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aFailedFetchClosesTheWaitDialogAndIsNotRemembered() throws Exception {
        // /missing.html has no entry in docs, so its fetch fails.
        start(AppRun.encrypt(app.base + "/missing.html"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        AppRun.startApp();
        // The next start shows the first dialog again, bringing the total to 2, so the failure was
        // not stored as acceptance.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2));
    }
}
