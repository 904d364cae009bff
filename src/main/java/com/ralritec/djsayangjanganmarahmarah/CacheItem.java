package com.ralritec.djsayangjanganmarahmarah;

/**
 * What the audio cache knows of one track: its download status and progress, and the path of its file.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * A fresh item is READY, progress 0, path "" and not complete. An empty path counts as no
     * file.
     */
    public Status status = Status.READY;
    public int progress;
    public String path = "";
    /**
     * True once the file at path has been downloaded whole.
     */
    public boolean complete;

    /**
     * An item of a track that the cache doesn't track.
     */
    public static CacheItem empty() {
        // A new object each call, so changing it affects nothing else.
        return new CacheItem();
    }
}
