package com.prinolix.suaraburung.cendrawasih;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this only on a real change of status, with the item's key as uri.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
