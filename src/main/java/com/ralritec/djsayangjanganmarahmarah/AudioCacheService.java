/*
 * Keeps an in-memory audio cache map for one named cache file, and coordinates the helper services
 * that download entries and load or save cache files. Callers reach the service through the binder
 * or through start actions. The service starts downloads, loads and saves, and the four inner
 * receivers handle the results that come back as local broadcasts. Together they update the shared
 * fields: the live cache, the current, loading and saving file names, the URIs pending download
 * and the active download count. While at least one counted download is running, the service stays
 * in the foreground. When the count drops to zero, it saves the cache if it has changed since the
 * last save and leaves the foreground.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one live AudioCacheMap, held in cache and tied to currentFileName. Status changes on that
 * map are turned into STATUS_CHANGE broadcasts. onCreate must run before anything that broadcasts,
 * because it assigns broadcastManager.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Maps a cache file name to its map and is shared by every instance of the service. It is
     * created lazily by registerCache, so it stays null until the first registration. A map
     * registered here outlives switching away from its file, and switchCache reuses it when its
     * name becomes current again.
     */
    private static Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent, but only when
     * it is not null.
     */
    private StatusListener externalListener;
    /**
     * Time in milliseconds of the last status change, merge or load. changedSinceSave compares it
     * with savedAt.
     */
    private long changedAt;
    /**
     * Time in milliseconds of the last successful save. Cancelled or failed saves leave it
     * unchanged, so the next saveIfChanged tries the save again.
     */
    private long savedAt;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads were started or picked up by this service. The set is reset to null
     * whenever it empties, so every reader must check for null first, as isQueued does.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that the live cache belongs to. An empty string means none has been
     * set yet, and saveIfChanged then starts nothing, because startSaver ignores empty names.
     */
    private String currentFileName = "";
    /**
     * File currently being saved. startSaver refuses a second save of the same name until the
     * saver receiver clears this field on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * File currently being loaded normally. loadFile drops a repeat request for the same name
     * until the loader receiver clears this field.
     */
    private String loadingFileName;
    /**
     * A load that waits for a running save to finish. The saver receiver starts it once the save
     * ends, and loadFile clears it when that name is loaded.
     */
    private String pendingFileName = "";
    /**
     * Counts the downloads that put the service in the foreground. showNotification adds one, and
     * each finished, cancelled or failed download subtracts one. When the count reaches zero, the
     * service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * A single builder is reused so that progress updates replace the same notification instead of
     * stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Default capacity of a cache map.
     */
    static int defaultCacheSize() {
        // 1024 is used as the capacity for every AudioCacheMap that this service creates.
        return 1024;
    }

    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The delete listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The file cache.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * The status listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            //Status just changed.
            changedAt = System.currentTimeMillis();

            //Broadcast intent.
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.STATUS", status.name());
            statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Shows the download notification and keeps the service in the foreground.
     *
     * @param notification the notification
     */
    private void showNotification(Notification notification) {
        // Every call raises the count, even though startForeground with the same id only replaces
        // the shown notification. The count, not the notification, decides when stopForeground
        // runs.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache item.
     *
     * @param filename the filename to assign the cache to
     * @param cache    the cache, or null to unregister
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the name's registration instead of
        // storing null.
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (cache != null)
                caches.put(filename, cache);
            else caches.remove(filename);
        }
    }

    /**
     * Finds a registered cache item by filename.
     *
     * @param filename the filename assigned to the cache
     * @return the cache item, or null
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before any registration, or when the name is not
        // registered.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Records that a cache file couldn't be found.
     *
     * @param context the context
     * @param filename the filename
     */
    private static void markNotFound(Context context, String filename) {
        // Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences.
        // mergeAndDelete reads this flag and skips the load. apply writes the flag asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Gets a notification builder. If one does not exist, a new one is created.
     *
     * @return the builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and posted on the "audio_cache" channel that onCreate creates on Android O
        // and later. The builder's setters return it, so callers can chain setContentText and
        // setProgress before build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Tracks a download so the service won't stop while it's in progress.
     *
     * @param fromUri the url
     */
    private void trackDownload(String fromUri) {
        // Creates the set on first use, because pendingUrls is nulled whenever it empties. Adding
        // a URI that is already present has no effect.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * Saves the current cache to disk.
     *
     * @param filename the filename to save to
     */
    private void saveCurrent(String filename) {
        // Saves whatever map the cache field holds at the moment of the call, under the given
        // name.
        startSaver(filename, cache);
    }

    /**
     * Checks if a specific url is pending download.
     *
     * @param fromUri the url
     * @return true if it is
     */
    final boolean isQueued(String fromUri) {
        // Gives false whenever pendingUrls is null, which is the state after the last pending URI
        // is removed.
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Start the cache loader service.
     *
     * @param filename the filename to open
     */
    final void loadFile(String filename) {
        // Skips null or empty names and a name that is already loading. The loader receiver clears
        // loadingFileName when that load ends, which lets a later request for the same file
        // through.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadCache);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Start the cache saver service. The filename and cache are passed in rather than
     * referencing the properties.
     *
     * @param filename the filename to save to
     * @param cache    the cache to save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // Refuses a name that is already being saved. The map is registered under the name before
        // the saver starts, because only the name is put in the intent.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent saveCache = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache); //Explicitly force this setting to avoid race conditions.
            saveCache.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, saveCache);
        }
    }

    /**
     * Switches caches.
     *
     * @param filename the file name associated with the new cache
     * @param copy     true to merge the current cache into the new associated one; false to discard
     */
    private void switchCache(String filename, boolean copy) {
        // Adopts the registered map for the name when there is one, attaching this service's
        // listeners and, if copy is set, first merging the live entries into it. With no
        // registered map, a new empty map replaces the live one whether or not copy is set, and
        // loadFile fills it from disk in the background.
        AudioCacheMap localCache = AudioCacheService.findCache(filename);
        if (localCache == null) {
            //Not found: create it
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            //Will be loaded in from the file in the background
            loadFile(filename);
        } else {
            //Found
            localCache.deleteListener = deleteListener;
            localCache.statusListener = statusListener;
            // Merging a map into itself is skipped when the registered map is already the live
            // one.
            if (copy && cache != null && localCache != cache) {
                localCache.merge(cache);
            }
            cache = localCache;
        }

        // Set in both branches, so the name is current even while its load is still running.
        currentFileName = filename;
    }

    /**
     * The receiver for downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String activeAudioFile = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this cache file was current. For such
            // a download, every action below is processed even if the live map does not yet track
            // the URI.
            boolean activeCacheTarget = (activeAudioFile != null && activeAudioFile.equals(currentFileName));

            // For URIs of the current file or URIs the live map tracks, records the DOWNLOADING
            // state, adds the URI to pendingUrls and re-broadcasts the event under the AudioCache
            // action with its source and target.
            if ("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only process if this is tracked
                    if (activeCacheTarget || cache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackDownload(fromUri);

                        //Broadcast this.
                        Intent downloading = new Intent();
                        downloading.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            // Plain if, not else-if: a DOWNLOADING intent also reaches this chain but matches none
            // of its actions, so each intent is handled once.
            if ("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only process if this is tracked
                    if (activeCacheTarget || cache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH");

                        final boolean autoplay = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY", false);

                        //Update regardless
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so the bookkeeping below still
                            // runs.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    //Don't let an error here reset everything
                                }
                            }
                        }

                        boolean allowOp = true;

                        // A download that was neither started for the current file nor queued here
                        // was never counted, so it must not lower activeDownloads.
                        if (!activeCacheTarget && !isQueued(fromUri)) {
                            //Not queued here
                            allowOp = false;
                        }

                        // Unlike the CANCELLED and ERROR cases, the URI is removed from
                        // pendingUrls even when it was not counted.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (allowOp) {
                            activeDownloads--;
                            // The count is clamped at zero so that an extra result cannot push it
                            // below zero. The save is started before the foreground state is
                            // dropped, and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is recorded in that file by
                    // AudioCacheUpdater, which receives all original extras plus the file name,
                    // key and path. This runs even when the block above has already updated the
                    // live map. Its outcome comes back through AudioCacheUpdaterReceiver.
                    if (!activeCacheTarget) {
                        //Record the download in the cache file it was started for
                        final String toPath = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH");
                        if (activeAudioFile != null && activeAudioFile.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUDIO_CACHE_FILENAME", activeAudioFile);
                            updaterIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only process if this is tracked
                    if (activeCacheTarget || cache.isTracked(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.ralritec.djsayangjanganmarahmarah.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.ralritec.djsayangjanganmarahmarah.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH");
                        // Shows only the last path segment. For "/x/audio/song.mp3" the last '/'
                        // is at index 8, so the shown name is "song.mp3". A backslash is searched
                        // only when the path has no '/'. A null path shows an empty string.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int fileStart = filename.lastIndexOf('/');
                            if (fileStart < 0) fileStart = filename.lastIndexOf('\\');
                            if (fileStart >= 0) {
                                //+1 to get past '/'
                                filename = filename.substring(fileStart + 1);
                            }
                        }

                        // Both byte counts are cast to int for the progress bar. Missing extras
                        // default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the progress update replaces the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only process if this is tracked
                    if (activeCacheTarget || cache.isTracked(fromUri)) {
                        // The URI is removed from pendingUrls only when the download was counted,
                        // because the removal is inside the allowOp check.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean allowOp = true;

                        if (!activeCacheTarget && !isQueued(fromUri)) {
                            //Not queued here
                            allowOp = false;
                        }

                        if (allowOp) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    //Only process if this is tracked
                    if (activeCacheTarget || cache.isTracked(fromUri)) {
                        // Sets the ERROR status, then broadcasts the downloader's message with the
                        // URI, or a generic error when no message is given.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        boolean allowOp = true;

                        if (!activeCacheTarget && !isQueued(fromUri)) {
                            //Not queued here
                            allowOp = false;
                        }

                        if (allowOp) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The receiver for saves.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    // Only a successful save advances savedAt. After a cancel or error,
                    // changedSinceSave stays true, so a later saveIfChanged repeats the save.
                    savedAt = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);

                    savingFileName = "";

                    //Check for pending load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    //Check for pending load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    //Check for pending load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * The receiver for loads, merges and deletes.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set only by mergeAndDelete. It tells whether this load was a normal load or
                    // a merge of an old file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        //Don't delete the current one: it's being used live
                        if (!filename.equals(currentFileName)) {
                            //Retrieve the cache
                            AudioCacheMap oldCache = findCache(filename);
                            if (oldCache != null) {
                                oldCache.deleteListener = deleteListener;
                                oldCache.statusListener = statusListener;
                                // The old map absorbs the live entries and then becomes the live
                                // map. Re-registering it under currentFileName makes later saves
                                // of the current file write the combined entries.
                                if (oldCache != cache && cache != null) {
                                    oldCache.merge(cache);
                                }
                                cache = oldCache;

                                registerCache(currentFileName, cache);

                                {
                                    // The old cache file sits in the app's private files
                                    // directory. It is deleted asynchronously, and the result is
                                    // broadcast with the file path in both extras.
                                    File preferencesFile = AudioCacheService.this.getFileStreamPath(filename);
                                    String preferencesFilePath = preferencesFile.getAbsolutePath();

                                    if (preferencesFile.exists()) {
                                        FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean result) {
                                                if (result) {
                                                    broadcastDeleted(preferencesFilePath, preferencesFilePath);
                                                } else {
                                                    broadcastErrorMessage(preferencesFilePath,
                                                            getString(R.string.unable_to_delete_file, preferencesFilePath));
                                                }
                                            }

                                        };

                                        FileDeleteTask task = new FileDeleteTask(cb);
                                        task.execute(preferencesFilePath);
                                    }
                                }

                                // Flagging the file as not found and removing its registration
                                // stops later mergeAndDelete calls from loading it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                // Marks the merged cache as changed so that the next saveIfChanged
                                // writes it to disk.
                                changedAt = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load is applied only if its file is still current. Merging with
                        // copy=true keeps the entries added to the live map while the load was
                        // running.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) pendingFileName = "";

                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                        // Also clears the loading state for a load of a file that is no longer
                        // current, so a later request for that name is not dropped as a duplicate.
                        if (filename.equals(loadingFileName)) loadingFileName = "";
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                // Cancellations of merge-and-delete loads are ignored, because those loads never
                // set loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge only sets the not-found flag, with no error broadcast.
                // markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    //Just mark this as not found to avoid slowdowns
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.MERGE_AND_DELETE", false);
                // An error is reported only for the normal load that loadingFileName names.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    //Errors of merge-and-delete loads are ignored
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The receiver for download status updates.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //Don't allow an exception here to halt the process
                            }
                        }
                    }

                    // isQueued guarantees that pendingUrls is not null here. A URI that was not
                    // queued here is still broadcast as downloaded but does not change the count.
                    if (isQueued(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;

                        //Broadcast the state
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update for a URI queued here still ends that
                    // download's count, so the foreground state can be released.
                    if (isQueued(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if changes have been made since the last save.
     *
     * @return true if changes have been made since the last save
     */
    private boolean changedSinceSave() {
        // Strictly greater: a change and a save in the same millisecond count as saved.
        return (changedAt > savedAt);
    }

    /**
     * Saves the currently loaded cache file if any changes have been made.
     */
    private void saveIfChanged() {
        // Always saves under currentFileName. Before any file is current, startSaver ignores the
        // empty name.
        if (changedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager and the static filesDir of AudioCacheMap are set first, because the
        // receiver setup below and every later broadcast depend on them.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.filesDir = getFilesDir();

        //getting the notification manager
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The "audio_cache" id must match the
        // one used by getNotificationBuilder. Low importance and secret lock screen visibility
        // keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(
                    "audio_cache", // id
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Set up the cache
        {
            // The field initializer normally supplies the map, but an EMPTY sentinel or null is
            // replaced so that the status listener is attached to a real map.
            if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
                this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
        }

        //Prepare the file downloader receiver
        if (downloaderReceiver == null) {
            //Set up the download completion handler
            IntentFilter downloadedFilter = new IntentFilter("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }

        //Set up the save completion handler
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            // Starts with no save in progress, so the first startSaver call is not refused.
            savingFileName = "";
        }

        //Set up the load completion handler
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            loadingFileName = "";
        }

        //Set up the download status update completion handler
        if (updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.ralritec.djsayangjanganmarahmarah.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, savedFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no result arrives after
        // destruction. Clearing savingFileName first means that a save still marked as running
        // does not block this last save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save the file one last time
        saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its listeners are
        // detached to stop it calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action string. Every branch either works synchronously or starts
        // another service, and the method then returns START_NOT_STICKY, so the system does not
        // restart the service after killing it.
        final String action = intent.getAction();

        if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.START")) {
            //Nothing to do on start
        }

        else if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.SAVE_CACHE")) {
            //Save the cache to a file
            String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
            // An empty file name falls back to the current file. With ONLY_IF_CHANGED set, the
            // save happens only if there is a status change or load that is newer than the last
            // save.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || changedSinceSave()) saveCurrent(filename);
        }

        else if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.LOAD_CACHE")) {
            //Loads the cache from a file
            String filename = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME");
            // Same fallback to the current file. loadFile still drops the request if the name is
            // empty or already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        }

        else if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.SET_ITEM")) {
            //Not handled here
        } else if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY", false);

            // Read as a Parcelable extra; it is null when the caller sent none.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY_INTENT");

            //startDownload checks whether it's already queued
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ralritec.djsayangjanganmarahmarah.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI");
            // Removes the downloaded file for the URI, if there is one, and resets the entry's
            // state.
            deleteCache(fromUri);
        }

        // The service is not recreated with a null intent if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //Allow onRebind() to be called
        return true;
    }

    /**
     * Sets the progress of an item.
     *
     * @param key      the key
     * @param progress the progress
     */
    public final void setProgress(String key, int progress) {
        // Each cache accessor below does nothing or returns a default once onDestroy has nulled
        // the cache.
        if (cache != null) cache.setProgress(key, progress);
    }

    /**
     * Sets the progress of an item and its status.
     *
     * @param key      the key
     * @param progress the progress
     * @param status   the new status
     */
    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) cache.setProgressStatus(key, progress, status);
    }

    /**
     * Sets the status of an item.
     *
     * @param key    the key
     * @param status the new status
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    /**
     * Sets an item as complete.
     *
     * @param key      the key
     * @param complete true to complete, false to uncomplete
     */
    public final void setComplete(String key, boolean complete) {
        if (cache != null) cache.setComplete(key, complete);
    }

    /**
     * Broadcasts that a file has already been downloaded.
     *
     * @param fromUri the URI of the source file
     * @param toPath  the path to the downloaded file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Reports a request that was satisfied by an existing file, so no FileDownloader result
        // will follow for it.
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Broadcasts a downloaded file.
     *
     * @param fromUri the URI of the source file
     * @param toPath  the path to the downloaded file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled.
     *
     * @param filename the cache file name
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts a deleted file.
     *
     * @param fromUri the URI of the source file
     * @param toPath  the path to the deleted file
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra, not a key, and no message.
        errorIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts an error message.
     *
     * @param fromUri      the affected item
     * @param errorMessage the message
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts that a cache file was loaded.
     *
     * @param filename the cache file name
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ralritec.djsayangjanganmarahmarah.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Starts loading the specified cache file so it gets merged into the current cache and
     * deleted, unless it was marked as not found or is the current file.
     *
     * @param filename the name of the file
     */
    public final void mergeAndDelete(String filename) {
        // Starts a background load flagged MERGE_AND_DELETE. It does not touch loadingFileName, so
        // it can run next to a normal load. The loader receiver then merges the file into the live
        // cache and deletes it.
        if (filename.length() > 0) {
            boolean notFoundCached = false;

            //Check if this has already been marked as not found on disk
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFoundCached = sp.getBoolean("notfound_" + filename, false);
            }

            // Files already flagged as not found and the current file are skipped, so no loader is
            // started for them.
            if (!notFoundCached && !filename.equals(currentFileName)) {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FILENAME", filename);
                loadCache.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.MERGE_AND_DELETE", true);
                startService(loadCache);
            }
        }
    }

    /**
     * Starts downloading a URI to the cache directory.
     *
     * @param fromUri     the URI to download from
     * @param overwrite   true to download even if the file is in the cache; false to keep it if it exists
     * @param autoplay    true to start playing on completion; false to do nothing
     * @param autoplayIntent the PendingIntent to send to execute the action on completion
     * @return true if the task could be started or was not needed; false otherwise
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI that is already pending reports success without starting a second download or
        // raising the download count.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() == 0) return false;

        // The stored path is reused only when the file is still on disk. If it has disappeared,
        // the request falls through to a fresh download.
        if (!overwrite && cache.hasDownloadedFile(fromUri)) {
            //Just mark it as ready if the file is there
            String path = cache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // Without connectivity, the method returns false and leaves the entry's status unchanged.
        if (ConnectivityHelper.isAvailable(this)) {
            //Mark it as queued
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            //Create the directories if necessary.
            new File(cache.getCacheDir()).mkdirs();

            //Set up a path based on the cache directory
            String toPath = cache.createPath(fromUri);

            //Set the cache to reflect the file name
            cache.setPath(fromUri, toPath);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY", autoplay);
            // Records which cache file was current when the download started. Its result can then
            // be routed to that file even after the current file has been switched.
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            //Web pages don't count
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ralritec.djsayangjanganmarahmarah.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // Raises activeDownloads before the downloader starts. Every DOWNLOADED, CANCELLED or
            // ERROR result for this URI then has a matching count to release.
            this.showNotification(this.getNotificationBuilder()
                    .setContentText("")
                    .build());

            this.startService(intent);

            // Added after the service is started. The DOWNLOADING broadcast may also add it, and
            // the set ignores the duplicate.
            trackDownload(fromUri);

            return true;
        }
        return false;
    }

    /**
     * Starts downloading a URI, keeping an existing cached file and without autoplay.
     *
     * @param fromUri the URI to download from
     * @return true if the task could be started or was not needed; false otherwise
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancels a queued or running download.
     *
     * @param fromUri the URI being downloaded
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The FileDownloader answers with a
        // CANCELLED broadcast, which the downloader receiver turns into the CANCELLED status and
        // count update.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ralritec.djsayangjanganmarahmarah.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ralritec.djsayangjanganmarahmarah.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Gets the cache directory.
     *
     * @return the cache directory, or an empty string
     */
    public final String getCacheDirPath() {
        // Returns an empty string once the cache has been released in onDestroy.
        if (cache != null) {
            return cache.getCacheDir();
        }
        return "";
    }

    /**
     * Attempts to delete the specified cached file from disk and mark the item as not downloaded.
     *
     * @param key the key (typically the URI)
     * @return true if the item has a downloaded file; false otherwise
     */
    public final boolean deleteCache(String key) {
        // Returns true whenever the entry has a downloaded file, even though the deletion itself
        // finishes later and can still fail. The failure is reported only through an ERROR
        // broadcast.
        if (cache != null && key != null && key.length() > 0 && cache.hasDownloadedFile(key)) {
            final String fileName = cache.getPath(key);
            if (fileName != null && fileName.length() > 0) {
                File oFile = new File(fileName);
                if (oFile.exists()) {
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean result) {
                            if (result) {
                                // Runs after the asynchronous delete. It uses whatever map the
                                // cache field holds at that moment, which may differ if the
                                // current file has been switched meanwhile.
                                cache.setComplete(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, fileName);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                            }
                        }
                    };

                    FileDeleteTask task = new FileDeleteTask(cb);
                    task.execute(fileName);
                } else {
                    // The file is already gone, so the entry is reset to not complete and READY at
                    // once, with no DELETED broadcast.
                    cache.setComplete(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets the cache item for a key.
     *
     * @param key the key
     * @return the item
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Returns the empty item instead of null when there is no cache.
        return CacheItem.empty();
    }

    /**
     * Without a live cache, no key is tracked.
     */
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    /**
     * Without a live cache, no key has a downloaded file.
     */
    public final boolean hasDownloadedFile(String key) {
        if (cache != null) {
            return cache.hasDownloadedFile(key);
        }
        return false;
    }

    /**
     * Returns an empty path when there is no live cache.
     */
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Returns an empty file name when there is no live cache.
     */
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Makes the specified cache file the current one, saving the previous one first.
     *
     * @param filename the cache file name
     */
    public final void setCurrent(String filename) {

        // For example, with "a" current, setCurrent("b") registers and saves "a" and then switches
        // to "b" without copying. When no file was current yet, the live entries are merged into
        // "b" instead. A repeat call for the current name returns at once.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) return; //Already set
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCurrent(currentFileName);
            }
            // Also reached when the cache has been released, in which case nothing is saved before
            // the switch.
            switchCache(filename, false);
        }
    }
}
