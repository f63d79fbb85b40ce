package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * The process-wide image loader (memory and disk cache) for remote question and avatar images.
 */
public class ImageCacheHelper {

    public static synchronized void initCache(@NonNull Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) return;
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        loader.init(config);
    }

    /**
     * The loader, set up first if needed.
     */
    public static ImageLoader getImageLoader(@NonNull Context context) {
        initCache(context);
        return ImageLoader.getInstance();
    }

    /**
     * Drops the image from the memory and disk caches, so the next load fetches it again.
     */
    public static void removeImageFromCache(String uri, @NonNull Context context) {
        ImageLoader loader = getImageLoader(context);
        MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
        DiskCache diskCache = loader.getDiskCache();
        if (diskCache != null) {
            DiskCacheUtils.removeFromCache(uri, diskCache);
        }
    }
}
