/*
 * Sets up the shared Universal Image Loader singleton once, when the application process starts,
 * so later ImageLoader.getInstance() display calls use these defaults. onCreate passes the
 * application context to initImageLoader, which builds the per-image display options first and
 * then the loader configuration that carries them as its defaults.
 */
package sonic.run.co;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AppData extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // Images show a placeholder while loading and an error drawable on failure. They decode as
        // RGB_565, which uses two bytes per pixel against four for ARGB_8888, scale to the exact
        // view size, are cached on disk and fade in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true).cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Each disk cache file is named by the MD5 hash of its image URI, only one size of each
        // image is kept in memory, and LIFO serves the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(options)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
