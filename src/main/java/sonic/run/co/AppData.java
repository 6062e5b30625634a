package sonic.run.co;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.b.a.a.a.b.c;
import com.b.a.b.a.d;
import com.b.a.b.a.g;
import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;

public class AppData extends Application {
    /**
     * Application.onCreate runs once per process before any activity starts, so initImageLoader
     * completes before any screen is shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        c_2 options = new c_2.a_2()
                .a(R.drawable.ic_empty)
                .b(R.drawable.ic_error)
                .a(Bitmap.Config.RGB_565)
                .a(d.EXACTLY)
                .a(true).c(true)
                .a(new b_2(300))
                .a();
        e_2 config = new e_2.a_2(context)
                .a(3)
                .a()
                .a(new c())
                .a(options)
                .a(g.LIFO)
                .b();
        d_2.a().a(config);
    }
}
