package com.ralritec.djsayangjanganmarahmarah;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track's file; each is null where the file has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the retriever's data source.
     *
     * @return the tags, or null where the file has none of them
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the source lacks.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Null only when all three are missing; with any one present, the others stay null in the
        // object.
        if (artist == null && album == null && genre == null) return null;
        return new TrackInfo(artist, album, genre);
    }
}
