package com.cydemex.sounds_muzik.justinbieber;

/**
 * Access to an audio file cache, as a bound client sees it.
 */
public interface CacheManager {

    // Start downloading the file at this URI into the cache
    boolean download(String uri);

    // Return the cache entry for this key
    CacheItem getItem(String key);

}
