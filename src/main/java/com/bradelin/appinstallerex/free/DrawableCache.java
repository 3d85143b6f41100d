/*
 * Process-wide LRU cache of drawables keyed by icon path, created lazily through double-checked
 * locking on a volatile instance. The budget is an eighth of the heap limit, counted in kilobytes.
 */
package com.bradelin.appinstallerex.free;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableCache {

    private static volatile DrawableCache instance;
    private androidx.collection.LruCache<String,Drawable> cache;

    public static DrawableCache getInstance() {
        if (instance == null) {
            synchronized(DrawableCache.class) {
                if (instance == null) {
                    instance = new DrawableCache();
                }
            }
        }
        return instance;
    }

    private DrawableCache() {
        // e.g. a 256 MB heap limit is 262144 KB, giving a cache of 32768 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memClass / 8;
        cache = new androidx.collection.LruCache<String,Drawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, Drawable value) {
                // Bitmap drawables weigh their pixel bytes in KB, so one under 1 KB counts as 0;
                // other drawables fall back to LruCache's default weight of 1.
                if (value instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)value).getBitmap();
                    if (bitmap == null) {
                        return 0;
                    }
                    return bitmap.getByteCount() / 1024;
                }
                return super.sizeOf(key, value);
            }
        };
    }

    public Drawable getCached(String iconPath) {
        // Null keys are turned away here because LruCache throws on a null key.
        if (iconPath == null) {
            return null;
        }
        return cache.get(iconPath);
    }

    public void putCached(String iconPath, Drawable drawable) {
        if (iconPath == null || drawable == null) {
            return;
        }
        cache.put(iconPath, drawable);
    }
}
