// Stand-in for xUtils' BitmapUtils: shows picture files in ImageViews, decoded once and kept in a
// memory cache; c(), a(), b() renew the cache and the views after a file is rewritten in place.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * The file each view was last given by display.
     */
    private final Map<ImageView, String> shownPaths = new WeakHashMap<ImageView, String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public BitmapUtils(Context context) {
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public void configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    /**
     * Sets the picture file (any format BitmapFactory reads, extension or not) on the view, from
     * the memory cache when it holds it.
     */
    public void display(ImageView imageView, String filePath) {
        synchronized (shownPaths) {
            shownPaths.put(imageView, filePath);
        }
        Bitmap bitmap = null;
        if (filePath != null) {
            bitmap = memoryCache.get(filePath);
            if (bitmap == null) {
                bitmap = load(filePath);
            }
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Empties the memory cache.
     */
    public void c() {
        memoryCache.evictAll();
    }

    /**
     * Decodes again into the memory cache every file a view shows; files gone leave the cache.
     */
    public void a() {
        for (String path : shownPaths().values()) {
            if (path != null && load(path) == null) {
                memoryCache.remove(path);
            }
        }
    }

    /**
     * Puts the cached pictures back on the views still showing them, on the main thread.
     */
    public void b() {
        final Map<ImageView, String> views = shownPaths();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<ImageView, String> entry : views.entrySet()) {
                    String path = entry.getValue();
                    if (path != null && path.equals(shownPaths().get(entry.getKey()))) {
                        entry.getKey().setImageBitmap(memoryCache.get(path));
                    }
                }
            }
        });
    }

    private Map<ImageView, String> shownPaths() {
        synchronized (shownPaths) {
            return new HashMap<ImageView, String>(shownPaths);
        }
    }

    private Bitmap load(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapConfig;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null) {
            memoryCache.put(filePath, bitmap);
        }
        return bitmap;
    }
}
