/*
 * Marks one track as downloaded in a named cache and writes the whole cache back to its file, then
 * reports the outcome by local broadcast. It uses the map registered with AudioCacheService under
 * the file name; otherwise it builds an unregistered map from the file, starting empty if the file
 * is missing. The whole read-modify-write runs under AudioCacheSaver.FILE_LOCK, so it never
 * interleaves with the saver's write. The service stays in the foreground for the duration, under
 * the saver's notification id.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file that it was started for, in the foreground,
 * and answers SAVED or ERROR with the download's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralritec.djsayangjanganmarahmarah.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralritec.djsayangjanganmarahmarah.extra.KEY";
    private static final String EXTRA_PATH = "com.ralritec.djsayangjanganmarahmarah.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            synchronized (AudioCacheSaver.FILE_LOCK) {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                // A map built here is never registered, so the change reaches only the file.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        map.read(in);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                // The path is set first, then the complete flag, then the status. setStatus is the
                // only one of these that notifies a status listener, so the listener fires once
                // the path and flag are already in place.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // MODE_PRIVATE truncates, so the file is rewritten with the whole map, not
                // appended to.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the reply carries the key, path and cache file
        // name it was given.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
