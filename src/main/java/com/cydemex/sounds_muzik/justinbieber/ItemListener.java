package com.cydemex.sounds_muzik.justinbieber;

/**
 * Listener for status changes of the items in an {@link AudioCacheMap}.
 */
public interface ItemListener {

    // Called whenever the status of the item with this key is set
    void onStatusChanged(String key, CacheItem.ItemStatus status);

}
