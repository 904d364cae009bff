/*
 * An Activity that lists the current playlist's tracks in a one-column RecyclerView and lets each
 * row play, inspect or download its track. On create it registers for the playlist manager's local
 * broadcasts, binds to AudioCacheService, and asks the manager to load the playlist file. If
 * nothing loads, it seeds an empty playlist and has the manager expand it from string-array
 * resources; on load or expansion it refreshes the list. Play goes through TrackLoader to
 * AudioService, download through the bound cache service, and track info reads tags on a
 * background thread, shown in managed dialogs.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays the one tapped, and shows or downloads the one chosen.
 */
public class Audioplayer_1606349919_98f775e4c9 extends Activity {
    /**
     * File names in app storage: the playlist file for the manager, and the cache index that
     * TrackLoader and the cache service are pointed at here and in AudioService.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "playlist.cache";
    /**
     * Id of the empty playlist created when no saved one loads.
     */
    private static final String PLAYLIST_ID = "djsayangjanganmarahmarah";
    /**
     * Managed dialog ids, shared by showDialog and onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;

    /**
     * Cleared before each load and checked right after it returns, so only a message set during
     * that call is shown.
     */
    String lastErrorMessage;
    /**
     * Read by composeTrackInfoText, which turns null values into empty text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoAvailable;
    /**
     * The dialog's message. onCreateDialog reads it only when the dialog is built, so a changed
     * text needs removeTrackInfoDialog first.
     */
    private String trackInfoText = "";
    /**
     * The retriever of the info read in progress, kept so releaseMetadataRetriever can free it;
     * the worker thread uses its own final reference.
     */
    private MediaMetadataRetriever metadataRetriever;
    /**
     * Posts results from worker threads back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and after it disconnects; download does nothing during those
     * times.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: a new empty one becomes current, and the manager is asked to fill
            // it from the resource arrays, passed by id.
            if (playlistBroadcast("PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1606349919_98f775e4c9_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(Audioplayer_1606349919_98f775e4c9_PlaylistManager.createExpandIntent(context, PLAYLIST_FILENAME,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED land here. The adapter takes the
                // playlist's own list object, not a copy.
                adapter.tracks = Audioplayer_1606349919_98f775e4c9_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Once bound, the service is pointed at this screen's cache file.
            cacheService.setCurrent(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private static String playlistBroadcast(String name) {
        // For example, PLAYLIST_LOADED becomes the manager's action prefix followed by
        // broadcast.PLAYLIST_LOADED.
        return Audioplayer_1606349919_98f775e4c9_PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView playlistView = findViewById(R.id.playlist);
        playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        playlistView.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(playlistBroadcast("PLAYLIST_LOADED"));
        filter.addAction(playlistBroadcast("PLAYLIST_NOT_LOADED"));
        filter.addAction(playlistBroadcast("PLAYLIST_EXPANDED"));
        // An intent matches only if the filter holds every category it carries, so this is needed
        // for broadcasts that add CATEGORY_DEFAULT, as this app's services do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The connection arrives asynchronously, so cacheService can still be null when the first
        // playlist broadcast comes.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1606349919_98f775e4c9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding from onCreate, and frees any retriever still held.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        releaseMetadataRetriever(this);
        super.onDestroy();
    }

    /**
     * Plays a track: TrackLoader hands it to AudioService, or leaves a message that is shown.
     */
    void play(AudioItem item) {
        // Cleared first so a message from an earlier play is not shown again.
        lastErrorMessage = null;
        new TrackLoader(this, CACHE_FILENAME).load(item, new PlayTrackListener(this, item));
        if (lastErrorMessage != null) {
            Toast.makeText(this, lastErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a track's info: the tags of its downloaded file, else what the playlist knows.
     */
    void showTrackInfo(final AudioItem item) {
        // Shown first. Each path below then delivers its outcome through a single posted runnable.
        showDialog(DIALOG_READING_TRACK_INFO);
        // With no cached path, the playlist entry's own data is shown instead of file tags.
        final String path = new TrackLoader(this, CACHE_FILENAME).cachedPath(item);
        if (path == null) {
            // Posted rather than run directly, so it runs after this method returns, as on the
            // threaded path.
            handler.post(new ShowPlaylistTrackInfo(this, item));
            return;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Kept on the activity so onDestroy can release it.
        metadataRetriever = retriever;
        final TrackInfoListener listener = new ShowTrackInfoListener(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // setDataSource and tag reading block, so they run on this thread rather than
                    // the main thread.
                    retriever.setDataSource(path);
                    final TrackInfo trackInfo = TrackInfo.read(retriever);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    handler.post(new ShowTrackInfoError(Audioplayer_1606349919_98f775e4c9.this));
                }
            }
        }).start();
    }

    /**
     * Downloads a track into the audio cache for offline play.
     */
    void download(AudioItem item) {
        // Does nothing until the cache service is bound.
        if (cacheService != null) {
            cacheService.download(item.file);
        }
    }

    static void startPlaying(Audioplayer_1606349919_98f775e4c9 activity, AudioItem item, LoadedTrack loadedTrack) {
        activity.startService(AudioService.createPlayIntent(activity, item, loadedTrack));
    }

    // composes the text of the track info dialog from the fields
    static void composeTrackInfoText(Audioplayer_1606349919_98f775e4c9 activity) {
        // The string's placeholders receive, in order, the title, artist, album, genre and
        // description.
        activity.trackInfoText = activity.getString(R.string.track_info_text, text(activity.trackInfoTitle),
                text(activity.trackInfoArtist), text(activity.trackInfoAlbum), text(activity.trackInfoGenre),
                text(activity.trackInfoDescription));
    }

    // drops the track info dialog shown before, so that it is built afresh
    static void removeTrackInfoDialog(Audioplayer_1606349919_98f775e4c9 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    // releases the metadata reader
    static void releaseMetadataRetriever(Audioplayer_1606349919_98f775e4c9 activity) {
        if (activity.metadataRetriever != null) {
            try {
                activity.metadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when release fails, so the same retriever is never released twice.
            activity.metadataRetriever = null;
        }
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is built once per id and reused, so its message is fixed at build time
        // until removeDialog drops it.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, since no progress value is known while tags are read.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Starts empty and is replaced by the playlist's list on each load or expand broadcast.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        /**
         * Reassigned on each bind, so the click listeners set once in the constructor act on
         * whichever track the row shows now.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            view.findViewById(R.id.track_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackInfo(item);
                }
            });
            view.findViewById(R.id.track_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(item);
                }
            });
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            description.setText(item.description);
        }
    }
}
