package com.prinolix.suaraburung.cendrawasih;

/**
 * The audio cache: per remote URI, its status, downloaded flag, file path and download priority.
 */
public interface AudioCacheStore {

    CacheItem getCacheItem(String key);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setPriority(String key, int priority);

    /**
     * Sets the priority, then the status.
     */
    void setStatusWithPriority(String key, int priority, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);

    /**
     * Tells whether the key has an entry at all, which is not the same as being downloaded.
     */
    boolean contains(String key);

    /**
     * @return true when the item has been downloaded.
     */
    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    /**
     * The last part of the item's file path.
     */
    String getFileName(String key);

    /**
     * @return A new path in the cache folder for the item's file.
     */
    String generateFilePath(String key);
}
