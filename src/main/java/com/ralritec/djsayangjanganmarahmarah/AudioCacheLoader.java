/*
 * Loads a saved cache file on a worker thread and reports the outcome by local broadcast. Each
 * request names a file of the app's private storage. Its lines are parsed into a new AudioCacheMap
 * sized by AudioCacheService.defaultCacheSize(), which is handed to
 * AudioCacheService.registerCache under that same name. The reply's action is the broadcast prefix
 * plus the result word, and it carries the file name and the merge-and-delete flag.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralritec.djsayangjanganmarahmarah.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralritec.djsayangjanganmarahmarah.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            // A new map each time, with no delete listener. Because an exception skips past
            // registerCache, only a fully parsed map is ever registered.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, defaulting to false when the request lacked it; this
        // service never acts on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
