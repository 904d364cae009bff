package com.ralritec.djsayangjanganmarahmarah;

import android.content.Context;

import java.io.File;

/**
 * Loads a playlist's track for playing: from its file in the audio cache where it has been downloaded,
 * else from its URL where there is a network.
 */
public class TrackLoader {
    public interface Listener {
        void onLoaded(LoadedTrack loadedTrack);

        void onError(String message, int code);
    }

    /**
     * Codes given to Listener.onError; PlayTrackListener keeps the message only for these two.
     */
    static final int ERROR_NO_FILE = -1;
    static final int ERROR_NO_NETWORK = -3;

    private final Context context;
    private final String cacheFileName;

    /**
     * @param cacheFileName the name of the audio cache file that lists the downloaded tracks
     */
    public TrackLoader(Context context, String cacheFileName) {
        this.context = context;
        this.cacheFileName = cacheFileName;
    }

    /**
     * The path of the track's downloaded file, or null where it has none.
     */
    public String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
        // An index entry is not enough: the file must still exist, else the track falls back to
        // its URL.
        if (cache != null && cache.hasDownloadedFile(item.file) && new File(cache.getPath(item.file)).exists()) {
            return cache.getPath(item.file);
        }
        return null;
    }

    /**
     * Calls the listener exactly once, before returning, on the caller's thread.
     */
    public void load(AudioItem item, Listener listener) {
        if (item.file == null || item.file.length() == 0) {
            listener.onError(context.getString(R.string.track_has_no_file, item.title), ERROR_NO_FILE);
            return;
        }
        String path = cachedPath(item);
        // A cached file is used even when a network is available.
        if (path != null) {
            listener.onLoaded(new LoadedTrack(path));
        } else if (ConnectivityHelper.isAvailable(context)) {
            listener.onLoaded(new LoadedTrack(item.file));
        } else {
            listener.onError(context.getString(R.string.no_network, item.title), ERROR_NO_NETWORK);
        }
    }
}
