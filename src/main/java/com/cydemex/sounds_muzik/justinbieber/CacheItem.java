package com.cydemex.sounds_muzik.justinbieber;

/**
 * One entry of the audio cache: the source URL that is its key, the path of its local file,
 * its status, its priority and whether its file has been downloaded.
 */
public class CacheItem {

    /** States of a cache entry */
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // Source URL of the item
    public final String key;
    // Absolute path of the local file, empty until one is assigned
    public String path = "";
    // Current status
    public ItemStatus status = ItemStatus.READY;
    // Higher priorities are kept longer when the cache is full
    public int priority;
    // Set when the file has been downloaded
    public boolean flag;

    CacheItem(String key) {
        this.key = key;
    }

    // The item returned where there is no item
    public static CacheItem emptyItem() {
        return new CacheItem("");
    }

}
