/*
 * Talks to the config server and turns its answers into objects. fetchJson adds the package name
 * and key as query parameters to the given address, fetches it through HttpFetcher and parses the
 * body as one JSON object. parseSlides maps each element of a JSON array onto a ProductSlide.
 */
package sonic.run.co.ads;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sonic.run.util.ProductSlide;

/**
 * Reads the config server's JSON documents and the slide list they carry.
 */
public class ApiClient {

    /**
     * Throws IOException when the fetch fails and JSONException when the body is not a JSON object.
     */
    public static JSONObject fetchJson(String url, String packageName, String appKey) throws IOException, JSONException {
        String body = HttpFetcher.fetch(Uri.parse(url).buildUpon()
                .appendQueryParameter("package", packageName)
                .appendQueryParameter("key", appKey)
                .build().toString(), null);
        // A null body is reported as an IOException, so callers handle a missing answer and a
        // failed fetch the same way.
        if (body == null) {
            throw new IOException("No response from " + url);
        }
        return new JSONObject(body);
    }

    public static List<ProductSlide> parseSlides(JSONArray slideArray) throws JSONException {
        List<ProductSlide> slides = new ArrayList<>();
        // An empty array gives an empty list, and an element that is not an object makes
        // getJSONObject throw JSONException.
        for (int i = 0; i < slideArray.length(); i++) {
            JSONObject item = slideArray.getJSONObject(i);
            ProductSlide slide = new ProductSlide();
            // Missing text fields become empty strings through optString.
            slide.setTitle(item.optString("title"));
            slide.setDescription(item.optString("description"));
            slide.setImageUrl(item.optString("imageUrl"));
            // A slide without an enabled key counts as enabled.
            slide.setEnabled(item.optBoolean("enabled", true));
            slides.add(slide);
        }
        return slides;
    }
}
