/*
 * Loads, expands and saves a playlist on an IntentService worker thread. It reports each outcome
 * through an app-local broadcast and writes each status change to SharedPreferences. Callers start
 * it with intents from the static factories, and onHandleIntent dispatches on the action:
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistStore, and expansion drives a
 * Playlist.PlaylistExpander. The static currentPlaylist is shared across the app: a successful
 * load or expansion replaces it, and the expand and save actions read it, so something must set it
 * before either has work to do. A cancel arrives on the main thread through onStartCommand and
 * sets volatile flags that the worker checks after each step, while readStatus and the isX helpers
 * let other components read the last persisted status.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606349919_98f775e4c9_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ralritec.djsayangjanganmarahmarah.Audioplayer_1606349919_98f775e4c9.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ralritec.djsayangjanganmarahmarah.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; the cast on the first operand keeps the whole product
     * in long arithmetic.
     */
    private static final long _1_DAY_IN_MILLISECS = (long)1000 * 60 * 60 * 24;
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAgeMillis > 0.
     */
    private static final long MIN_MAX_AGE_MILLISECS = 0;
    /**
     * Only takes effect when a load intent has no max-age extra; createLoadIntent always puts
     * MIN_MAX_AGE_MILLISECS, so its loads are never judged stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = _1_DAY_IN_MILLISECS;

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Strips the trailing '.' from ACTION_PREFIX to form the preferences file name.
     */
    private static final String SHARED_PREFERENCE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREFERENCE_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each short-lived service instance and is what getCurrentPlaylist and
     * setCurrentPlaylist read and write.
     */
    private static Playlist currentPlaylist; // Audioplayer_1606349919_98f775e4c9_PlaylistManager will hold the current playlist for the application

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and they carry status and cancel signals between
     * the two.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate before any intent is handled; every broadcast below goes through it and so
     * stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 means a file found on disk is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606349919_98f775e4c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MIN_MAX_AGE_MILLISECS);
        return intent;
    }

    // expands the current playlist from the four arrays, then saves it to filename
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1606349919_98f775e4c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // Makes a successful expansion get written to filename, except when filename is the empty
        // string (see saveAfterExpanding).
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    public Audioplayer_1606349919_98f775e4c9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1606349919_98f775e4c9_PlaylistManager.class.getSimpleName());
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is handled here on the main thread, because IntentService queues intents and a
     * cancel would otherwise wait behind the job it is meant to stop. Marking the store CANCELLED
     * and calling cancel on the expander lets running work see the signal, and stopSelf ends the
     * service. The intent still goes to super, so it is queued and later ignored by
     * onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags,  int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // a save in progress is left to finish
        if (status != LoadStatus.SAVING)
        {
            if (playlistStore != null) {
                // Only a store that is still loading or saving is marked CANCELLED; a finished one
                // keeps its state.
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        // a running expansion is always cancelled
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch first sets and persists
     * a status, and the status name is what error and not-loaded broadcasts carry in EXTRA_STATUS.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped if any cancel signal was raised meanwhile. The expander check can
                    // also see an expander left by an earlier expand in the same service instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander
                                    .isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The broadcast
                        // carries whatever status loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell the cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1606349919_98f775e4c9_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion works on the shared current playlist. If no load or setCurrentPlaylist
                // has set it, the else branch reports ERROR_EXPANDING without a playlist id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept in a local so that error broadcasts sent after expansion can
                    // still name the source playlist.
                    String playlistId = playlist.id;
                    // the settings passed along with the action
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips expansion; expandedPlaylist
                    // stays null and the error is broadcast here.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each expand and kept in the field so that
                            // onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            // Each id, which defaults to 0 when its extra is absent, must name a
                            // string array resource, because getStringArray throws
                            // Resources.NotFoundException otherwise.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the expansion settings of the current playlist
                            playlistExpander.allowMobileData = playlist.allowMobileData;
                            playlistExpander.allowLowBandwidth = playlist.allowLowBandwidth;
                            playlistExpander.useCredentials = playlist.useCredentials;
                            playlistExpander.deltaTrackCount = playlist.deltaTrackCount;

                            // The expansion runs on this worker thread, and its result is turned
                            // into a Playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService hears of the expansion before the broadcast.
                        // broadcastPlaylistExpanded then replaces currentPlaylist, so a later save
                        // with no new load writes the expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; savePlaylist reports ERROR_SAVING if that
                // playlist is null or the filename is null or empty.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing - cancellation already handled in onStartCommand()
            }
        }
    }

    /**
     * A fresh store is made on each call and kept in the field so a cancel can reach it. now is
     * taken before load, so the age is measured from when loading began. Example: with
     * maxAgeMillis 86,400,000 and a file modified 90,000,000 ms before now, the age exceeds the
     * limit and the status becomes STALE. A negative age, meaning a modification time after now,
     * is also STALE. Only the FRESH path returns a playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistStore();
        try {
            long now = System.currentTimeMillis();
            playlistStore.load(this, playlistFileName);
            if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                long ageMillis = now - playlistStore.lastModified;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    result = playlistStore.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // tell AudioService that a new playlist has been loaded
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (playlistStore.hasError()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * SAVING is set again here because the expand path arrives with status EXPANDED, and onDestroy
     * reads SAVING to let a save finish. The store field is replaced by one that wraps the
     * playlist being saved.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
        if (playlistToSave == null || filenameToSaveTo == null || "".equals(filenameToSaveTo)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filenameToSaveTo, null);
        } else {
            setStatus(LoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlistToSave);
            try {
                playlistStore.save(this, filenameToSaveTo);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filenameToSaveTo);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filenameToSaveTo, null);
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the shared current one. A null playlist
     * sends nothing and leaves currentPlaylist as it was.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audioplayer_1606349919_98f775e4c9_PlaylistManager.ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist; // the loaded playlist becomes the current playlist
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1606349919_98f775e4c9_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist; // overwrite the original unexpanded playlist in Audioplayer_1606349919_98f775e4c9_PlaylistManager
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Either argument may be null and is then left out of the intent. The status extra always
     * holds the current status name, so receivers learn the cause from it.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // saves State to SharedPreferences
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(SHARED_PREFERENCE_STATUS_KEY, status);
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that follows. The
     * callers shown all run on the worker thread.
     */
    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(key, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string must be a LoadStatus name,
     * which setStatus always writes, because valueOf throws for any other string.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREFERENCE_STATUS_KEY)) {
                result = LoadStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    // returns true if the last persisted LoadStatus is EXPANDING
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.EXPANDING;
    }

    // returns true if the last persisted LoadStatus is LOADING or EXPANDING
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    // returns true if the last persisted LoadStatus is SAVING or EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later expand and save actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
