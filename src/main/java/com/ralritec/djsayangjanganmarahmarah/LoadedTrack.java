package com.ralritec.djsayangjanganmarahmarah;

import java.io.Serializable;

/**
 * A track ready for AudioService to play: its cached file where there is one, else its URL.
 */
public class LoadedTrack implements Serializable {
    /**
     * Either a local file path or a URL, held as one string.
     */
    public final String source;

    public LoadedTrack(String source) {
        this.source = source;
    }
}
