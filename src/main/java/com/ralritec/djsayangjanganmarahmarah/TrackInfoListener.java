package com.ralritec.djsayangjanganmarahmarah;

/**
 * Takes the tags read from a track's file.
 */
public interface TrackInfoListener {
    /**
     * @param trackInfo the tags, or null where the file has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
