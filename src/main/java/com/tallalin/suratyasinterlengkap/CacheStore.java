/*
 * Declares the cache operations keyed by remote URI string: setters for each part of an item,
 * lookups by URI, and helpers that derive local paths from the cache directory. In AudioCacheMap,
 * only status changes made through setStatus or setStatusProgress notify the listener given to
 * setListener.
 */
package com.tallalin.suratyasinterlengkap;

/**
 * A cache mapping remote file URIs to the {@link CacheItem}s of their local copies
 */
public interface CacheStore {

    CacheItem getItem(String fromUri);

    /**
     * @return the local path to the audio cache
     */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setStatusProgress(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    void setPlayable(String fromUri, boolean isPlayable);

    boolean containsItem(String fromUri);

    /**
     * @param fromUri the file's URI
     * @return true if the item holds a playable local file
     */
    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * @param fromUri the file's URI
     * @return a path in the cache directory, named after the URI's file
     */
    String createFilePath(String fromUri);
}
