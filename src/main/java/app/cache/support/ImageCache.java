/*
 * Keeps images decoded from the APK in memory, keyed by the exact file name requested.
 * loadDrawable returns a cached Drawable when one exists. Otherwise it reads the bytes through
 * ApkResourceReader, decodes a Bitmap, wraps it in a BitmapDrawable using the application's
 * resources and stores it.
 */
package app.cache.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norridex.dtpk.app.DTPKApp;

import java.util.HashMap;

public class ImageCache {

    /**
     * Entries are never evicted, so they live as long as the singleton; "x" and "x.png" load the
     * same entry but are cached under separate keys.
     */
    private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

    private static volatile ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }

        return instance;
    }

    public final Drawable getDrawable(String fileName) {
        // The 480 is passed along, but loadDrawable never uses its width parameter.
        return loadDrawable(fileName, 480);
    }

    public final Drawable loadDrawable(String fileName, int width) {

        try {
            Drawable drawable = drawableCache.get(fileName);
            if (drawable != null) {
                return drawable;
            } else {
                byte[] data = ApkResourceReader.getInstance().readResource(fileName);

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Logs the decoded width, height and screen density; a null bitmap from an
                // undecodable image throws here.
                LogUtil.log(TAG,  bitmap.getWidth(), bitmap.getHeight(), DTPKApp.instance.getResources().getDisplayMetrics().density);
                drawable = new BitmapDrawable(DTPKApp.instance.getResources(), bitmap);
                drawableCache.put(fileName, drawable);
                return drawable;
            }
        } catch (Throwable e) {

        }
        // A null byte array or a failed decode throws inside the try and ends here. Failures are
        // not cached, so later calls try again.
        return null;
    }

    private static final String TAG = "a";
}
