/*
 * Drives RemoteConfig through its static API. Each test serves a config JSON through the AppRun
 * rule, calls fetchConfig with a listener that is also a Context, and blocks until the listener
 * answers. It then checks the state the fetch leaves behind: the mode, the interstitial counter,
 * the ad network choice and the decrypted policy address. RemoteConfig is static, so each
 * successful load replaces what an earlier one set, while a failed load leaves it in place.
 */
package sonic.run.co.ads;

import android.content.ContextWrapper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import sonic.run.co.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Rule
    public final AppRun app = new AppRun();
    /**
     * Reset to null before each fetch, so the wait in load can tell a new answer from the previous
     * one.
     */
    private Boolean result;

    /** The splash screen's way: the listener is the screen, which is a context. */
    private class Screen extends ContextWrapper implements RemoteConfig.ConfigListener {
        Screen() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onConfigResult(boolean success, String msg) {
            result = success;
        }
    }

    /**
     * For null, clears every served document so the fetch has nothing to find. It returns the
     * success flag the listener got.
     */
    private boolean load(JSONObject config) throws Exception {
        if (config != null) {
            app.serve(config);
        } else {
            app.docs.clear();
        }
        result = null;
        RemoteConfig.fetchConfig(new Screen());
        AppRun.waitFor(() -> result != null);
        return result;
    }

    @Test
    public void aFailedFetchAnswersFalseAndKeepsTheLastConfig() throws Exception {
        assertTrue(load(new JSONObject().put("mode", 2)));
        // With nothing served the fetch fails and the listener gets false. The mode 2 from the
        // load before must survive.
        assertFalse(load(null));
        assertEquals(2, RemoteConfig.getMode());
    }

    @Test
    public void anInterstitialIsReadyEveryNthCountThenCountingStartsAgain() throws Exception {
        // With threshold 2, one count is not ready and the second makes an interstitial ready.
        // Consuming it starts the count again, so an immediate second consume answers false.
        load(new JSONObject().put("intersThreshold", 2));
        RemoteConfig.resetIntersThreshold();
        RemoteConfig.countIntersImpression();
        assertFalse(RemoteConfig.consumeIntersReady());
        RemoteConfig.countIntersImpression();
        assertTrue(RemoteConfig.consumeIntersReady());
        assertFalse(RemoteConfig.consumeIntersReady());

        // A config without intersThreshold must not make an interstitial ready, even after ten
        // counts.
        load(new JSONObject());
        for (int i = 0; i < 10; i++) {
            RemoteConfig.countIntersImpression();
        }
        assertFalse(RemoteConfig.consumeIntersReady());
    }

    @Test
    public void theRandomNetworkIsAnEnabledOne() throws Exception {
        load(new JSONObject().put("fbInterstitialEnabled", true).put("stappInterstitialEnabled", true));
        Set<Integer> picked = new HashSet<>();
        Set<Integer> between = new HashSet<>();
        // 200 draws must reach both 2 and 3 and nothing else. randomBetween(1, 2) must reach both
        // ends, so its upper bound is inclusive.
        for (int i = 0; i < 200; i++) {
            picked.add(RemoteConfig.pickAdNetwork());
            between.add(RemoteConfig.randomBetween(1, 2));
        }
        assertEquals(Set.of(2, 3), picked);
        assertEquals(Set.of(1, 2), between);

        // With neither network flag set, pickAdNetwork answers 0.
        load(new JSONObject());
        assertEquals(0, RemoteConfig.pickAdNetwork());
    }

    @Test
    public void thePolicyAddressDecryptsWithThePackageNameOnly() throws Exception {
        load(new JSONObject().put("privacyPolicy", AppRun.encrypt("http://localhost/policy.html")));
        assertEquals("http://localhost/policy.html", RemoteConfig.decryptPrivacyPolicy("sonic.run.co"));
        // A wrong package name and, below, a config without privacyPolicy both give "X" instead of
        // the address.
        assertEquals("X", RemoteConfig.decryptPrivacyPolicy("another.package"));
        load(new JSONObject());
        assertEquals("X", RemoteConfig.decryptPrivacyPolicy("sonic.run.co"));
    }

    @Test
    public void theFileNameIsTheLinksLastPathSegment() {
        // The query string is dropped, so only the last path segment, file.apk, counts as the
        // name.
        assertEquals("file.apk", RemoteConfig.getFileNameFromUrl("http://localhost/dir/file.apk?x=1"));
    }
}
