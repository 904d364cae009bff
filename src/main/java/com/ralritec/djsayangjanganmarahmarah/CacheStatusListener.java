package com.ralritec.djsayangjanganmarahmarah;

/**
 * Takes the progress and status of the audio cache's items.
 */
public interface CacheStatusListener {
    /**
     * Keys are the tracks' URLs, as in AudioCacheMap.
     */
    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setComplete(String key, boolean complete);
}
