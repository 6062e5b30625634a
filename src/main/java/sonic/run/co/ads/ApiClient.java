package sonic.run.co.ads;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sonic.run.util.ProductSlide;

/**
 * Reads the config server's JSON documents and the slide list they carry.
 */
public class ApiClient {

    /**
     * Returns null when the fetch fails or the body is not a JSON object.
     */
    public static JSONObject fetchJson(String url, String packageName, String appKey) {
        String body = HttpFetcher.fetch(Uri.parse(url).buildUpon()
                .appendQueryParameter("package", packageName)
                .appendQueryParameter("key", appKey)
                .build().toString(), null);
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<ProductSlide> parseSlides(JSONArray slideArray) throws JSONException {
        List<ProductSlide> slides = new ArrayList<>();
        for (int i = 0; i < slideArray.length(); i++) {
            JSONObject item = slideArray.getJSONObject(i);
            ProductSlide slide = new ProductSlide();
            slide.setTitle(item.optString("title"));
            slide.setDescription(item.optString("description"));
            slide.setImageUrl(item.optString("imageUrl"));
            slide.setEnabled(item.optBoolean("enabled", true));
            slides.add(slide);
        }
        return slides;
    }
}
