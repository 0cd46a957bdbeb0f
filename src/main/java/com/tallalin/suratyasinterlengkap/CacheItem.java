/*
 * Holds the mutable state of one cached file. The fields are package-private, so AudioCacheMap
 * sets them directly while other code reads them through the getters.
 */
package com.tallalin.suratyasinterlengkap;

/**
 * One cached file: its download progress, status, local file path and playable flag
 */
public class CacheItem {

    /**
     * The steps of a cached file's life
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    int progress;
    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    boolean playable;

    /**
     * @return a new item with no status, path or progress, not playable
     */
    public static CacheItem empty() {
        // A new instance on each call, so callers can never alter a shared default.
        return new CacheItem();
    }

    public int getProgress() {
        return this.progress;
    }

    public CacheStatus getStatus() {
        return this.status;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public boolean isPlayable() {
        return this.playable;
    }
}
