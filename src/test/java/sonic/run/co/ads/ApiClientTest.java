/*
 * Tests the ads package's network helpers against the local server in the AppRun rule: the query
 * parameters and failures of fetchJson, the User-Agent header of HttpFetcher, and how parseSlides
 * maps fields. Each test puts a response body into app.docs under a path and calls the helper with
 * app.base plus that path. It then reads the request the server recorded through app.server.
 */
package sonic.run.co.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import sonic.run.co.AppRun;
import sonic.run.util.ProductSlide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final AppRun app = new AppRun();

    @Test
    public void fetchJsonAsksWithPackageAndKeyAndThrowsOnFailure() throws Exception {
        // The body under /text is not JSON, so fetching it fails in parsing rather than in
        // transport.
        app.docs.put("/doc", "{\"mode\": 2}");
        app.docs.put("/text", "not json");
        assertEquals(2, ApiClient.fetchJson(app.base + "/doc", "sonic.run.co", "key 1").getInt("mode"));
        // takeRequest gives back recorded requests in arrival order, so this one is the /doc fetch
        // above.
        RecordedRequest request = app.server.takeRequest();
        assertEquals("sonic.run.co", request.getRequestUrl().queryParameter("package"));
        // The space in "key 1" checks that the key survives URL encoding; queryParameter decodes
        // it again.
        assertEquals("key 1", request.getRequestUrl().queryParameter("key"));
        assertThrows(JSONException.class, () -> ApiClient.fetchJson(app.base + "/text", "sonic.run.co", "key"));
        // Nothing was put under /none, so the fetch fails and fetchJson must report that as an
        // IOException.
        assertThrows(IOException.class, () -> ApiClient.fetchJson(app.base + "/none", "sonic.run.co", "key"));
    }

    @Test
    public void theUserAgentIsSentWhenGiven() throws Exception {
        app.docs.put("/page", "page");
        assertEquals("page", HttpFetcher.fetch(app.base + "/page", "Agent/1"));
        assertEquals("Agent/1", app.server.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void slidesKeepTheirFieldsAndAreEnabledUnlessSaidOtherwise() throws Exception {
        List<ProductSlide> slides = ApiClient.parseSlides(new JSONArray()
                .put(new JSONObject().put("title", "t").put("description", "d").put("imageUrl", "i"))
                .put(new JSONObject().put("title", "u").put("enabled", false)));
        assertEquals(2, slides.size());
        assertEquals("t", slides.get(0).getTitle());
        assertEquals("d", slides.get(0).getDescription());
        assertEquals("i", slides.get(0).getImageUrl());
        assertTrue(slides.get(0).getEnabled());
        assertFalse(slides.get(1).getEnabled());
    }
}
