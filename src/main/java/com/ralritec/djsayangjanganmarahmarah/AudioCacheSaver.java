package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file of the app's files, in the foreground,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralritec.djsayangjanganmarahmarah.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.";

    /**
     * Held while a cache file is written, here and in AudioCacheUpdater, each on its own worker.
     */
    static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache file is being written.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service is in the foreground during the write. stopForeground(true) removes the
        // notification before the answer is sent.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // With no map registered under the name, the answer is ERROR and the file is not touched.
        if (map != null) {
            synchronized (FILE_LOCK) {
                // MODE_PRIVATE replaces the file's earlier content.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
