package com.netease.leihuo.tracker.collector;

import com.netease.leihuo.tracker.meta.ImageCache;
import com.netease.leihuo.tracker.repository.ImageCacheRepository;
import com.netease.leihuo.tracker.repository.RepositoryManager;

/**
 * Downloaded images, as ImageLoadTask records them in the ImageCache table.
 */
public final class ImageCacheService {

    /**
     * The stored path of the image of that url, or null.
     */
    public static String getLocalImagePath(String url) {
        ImageCacheRepository repository = RepositoryManager.getInstance().getRepository(ImageCacheRepository.class);
        if (repository == null || repository.dbHelper == null) {
            return null;
        }
        ImageCache imageCache = repository.dbHelper.queryObject("select * from `ImageCache` where `url`=?", new String[]{url}, ImageCache.class);
        return imageCache == null ? null : imageCache.getPath();
    }
}
