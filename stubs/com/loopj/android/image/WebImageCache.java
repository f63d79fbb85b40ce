package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for loopj's web image cache (the library is not served): a small two-level cache of
 * downloaded images, in memory and as PNG files in the app's cache folder, keyed by URL.
 */
public class WebImageCache {

    private static final String DISK_CACHE_PATH = "/web_image_cache/";

    private final ConcurrentHashMap<String, Bitmap> mMemoryCache = new ConcurrentHashMap<>();
    private final File mDiskCacheDir;

    public WebImageCache(Context context) {
        mDiskCacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath() + DISK_CACHE_PATH);
        // noinspection ResultOfMethodCallIgnored
        mDiskCacheDir.mkdirs();
    }

    public Bitmap get(String url) {
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap == null) {
            final File file = fileFor(url);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    mMemoryCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void put(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(url));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
            // The memory copy still serves this process.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Empties both levels. */
    public void clear() {
        mMemoryCache.clear();
        final File[] files = mDiskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    private File fileFor(String url) {
        return new File(mDiskCacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".png");
    }
}
