package com.tallalin.suratyasinterlengkap;

/**
 * Notified of every status change in a {@link CacheStore}
 */
public interface CacheListener {

    /**
     * Called after the status of the file specified by fromUri has been set
     *
     * @param fromUri the file's URI
     * @param newStatus the new status
     */
    void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus);
}
