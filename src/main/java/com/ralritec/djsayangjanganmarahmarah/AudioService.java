/*
 * A started, unbound service that owns one MediaPlayer from onCreate to onDestroy. A PLAY intent
 * resets the player, sets the loaded track's source and prepares it asynchronously, and onPrepared
 * then starts playback. On completion the service looks up the finished track by URL in the static
 * playlist, or in the manager's current one. It loads the following track through TrackLoader and
 * plays it. It stops itself when there is no next track, when loading fails, or when setting the
 * source throws.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks that the player screen hands it with MediaPlayer and, when a track ends,
 * goes on with the next track of the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String ACTION_PLAY = "com.ralritec.djsayangjanganmarahmarah.AudioService.action.PLAY";
    private static final String EXTRA_ITEM = "com.ralritec.djsayangjanganmarahmarah.extra.ITEM";
    private static final String EXTRA_TRACK = "com.ralritec.djsayangjanganmarahmarah.extra.TRACK";

    // the playlist whose tracks follow each other; null: the playlist manager's current one
    private static volatile Playlist playlist;

    /**
     * Reused across tracks through reset rather than recreated.
     */
    MediaPlayer player;
    /**
     * The track being played; on completion it is matched to the playlist by its file URL.
     */
    private AudioItem playing;

    /**
     * This and onPlaylistExpanded both replace the playlist used for advancing; whichever ran last
     * wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * @param expanded the playlist with its expanded tracks
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, AudioItem item, LoadedTrack loadedTrack) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_ITEM, item);
        intent.putExtra(EXTRA_TRACK, loadedTrack);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions and null intents are ignored.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play((AudioItem) intent.getSerializableExtra(EXTRA_ITEM), (LoadedTrack) intent.getSerializableExtra(EXTRA_TRACK));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    private void play(AudioItem item, LoadedTrack loadedTrack) {
        playing = item;
        // reset returns the player to idle from any state, so a new source can be set even during
        // playback.
        player.reset();
        try {
            player.setDataSource(loadedTrack.source);
            // Returns at once; playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The static playlist takes precedence; the manager is asked only when it is null.
        Playlist current = playlist != null ? playlist : Audioplayer_1606349919_98f775e4c9_PlaylistManager.getCurrentPlaylist();
        List<AudioItem> tracks = current != null ? current.tracks : null;
        // Stops one short of the end, since the last track has no successor. For example, with 3
        // tracks i runs 0 and 1. If the finished track is last or absent, the loop ends and the
        // service stops.
        for (int i = 0; tracks != null && i + 1 < tracks.size(); i++) {
            // The first track with the same URL is matched, so a URL listed twice always continues
            // after its first occurrence.
            if (tracks.get(i).file.equals(playing.file)) {
                final AudioItem next = tracks.get(i + 1);
                // The load may finish later; the return below keeps the service running until the
                // listener either plays or stops it.
                new TrackLoader(this, Audioplayer_1606349919_98f775e4c9.CACHE_FILENAME).load(next, new TrackLoader.Listener() {
                    @Override
                    public void onLoaded(LoadedTrack loadedTrack) {
                        play(next, loadedTrack);
                    }

                    @Override
                    public void onError(String message, int code) {
                        stopSelf();
                    }
                });
                return;
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources together with the service.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
