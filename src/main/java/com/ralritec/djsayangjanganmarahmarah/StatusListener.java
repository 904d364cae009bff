package com.ralritec.djsayangjanganmarahmarah;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    /**
     * Called with the item's key and the status it has just taken.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
