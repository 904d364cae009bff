/*
 * Immutable data for one track; it is Serializable so it can travel as an Intent extra, as
 * AudioService.createPlayIntent sends it.
 */
package com.ralritec.djsayangjanganmarahmarah;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    /**
     * The track's URL.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
