/*
 * Drives the player screen Audioplayer_1606349919_98f775e4c9 end to end under Robolectric:
 * listing, playing, downloading, track info and the column grid. Host binds AudioCacheService
 * before the activity is set up, then hands on every started service's intent and drains the main
 * looper until nothing is left. Tests act by clicking rows, then read AudioService's shadowed
 * MediaPlayer, the shown dialogs and toasts, and files in the app's files directory. A local HTTP
 * server stands in for the network in the download test. The manager's static playlist and the
 * registered cache outlive a test, so tearDown resets them.
 */
package com.ralritec.djsayangjanganmarahmarah;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Host with its own
     * running services and start ids.
     */
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Set by launch; tests that read rows or dialogs must call launch first.
     */
    private Audioplayer_1606349919_98f775e4c9 screen;
    /**
     * Rows are read as the RecyclerView's laid-out children by index, so only rows that were laid
     * out can be checked.
     */
    private RecyclerView list;

    @After
    public void tearDown() {
        // Only the download test creates a server; stop(0) closes it at once so its port is
        // released.
        if (server != null) server.stop(0);
        // The current playlist and the cache registered under the screen's cache file are static
        // and would otherwise carry into the next test's launch.
        Audioplayer_1606349919_98f775e4c9_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audioplayer_1606349919_98f775e4c9.CACHE_FILENAME, null);
    }

    /** Starts the screen; given tracks are first saved as the playlist that it loads. */
    private void launch(AudioItem... tracks) throws IOException {
        // With no tracks nothing is saved, and the screen falls back on its own resource tracks,
        // as the first test shows.
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_1606349919_98f775e4c9.PLAYLIST_FILENAME);
        }
        // The binder must be registered before setup, because setup runs the activity's lifecycle,
        // where the screen can bind to the cache.
        host.bindCache();
        screen = Robolectric.buildActivity(Audioplayer_1606349919_98f775e4c9.class).setup().get();
        // Delivers the intents the screen started while it was created, such as the playlist load,
        // and drains the main looper so the list is filled before it is read.
        host.run();
        list = screen.findViewById(R.id.playlist);
    }

    /**
     * The result has one entry per laid-out row, in row order, holding the text of the given view
     * in that row.
     */
    private String[] texts(int viewId) {
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) row(i).findViewById(viewId)).getText().toString();
        }
        return texts;
    }

    private View row(int row) {
        return list.getChildAt(row);
    }

    /**
     * ShadowMediaPlayer needs media info registered for a data source before it is played; here
     * 1000 ms long with no preparation delay. After the click, host.run hands the play intent to
     * AudioService, whose player must then hold the source and be STARTED.
     */
    private void assertPlays(int row, String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(row).performClick();
        host.run();
        ShadowMediaPlayer player = shadowOf(host.service(AudioService.class).player);
        assertEquals(DataSource.toDataSource(source), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** Asks for a row's track info, waits until it has been read and returns the info dialog's text, if any. */
    private CharSequence trackInfo(int row) throws InterruptedException {
        // The reading dialog (id 3) has to be showing right after the click, before the host runs
        // anything.
        row(row).findViewById(R.id.track_info).performClick();
        Dialog reading = shadowOf(screen).getDialogById(3);
        assertTrue(reading.isShowing());
        // The tags are read off the main thread, so the host is run until the reading dialog has
        // gone, for at most ten seconds.
        host.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        // Null when no info dialog (id 2) was shown; the unreadable-file test expects a toast
        // instead.
        return info == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private String infoText(String title, String artist, String album, String genre, String description) {
        // Builds the expected text through the same string resource the screen formats, so the
        // test does not hard-code its layout.
        return screen.getString(R.string.track_info_text, title, artist, album, genre, description);
    }

    /** Writes a cache file that lists the given URLs as downloaded, each to a file of its own. */
    private String[] downloaded(String... urls) throws IOException {
        StringBuilder lines = new StringBuilder();
        String[] paths = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            paths[i] = new File(host.app.getFilesDir(), "track" + i + ".mp3").getPath();
            Files.write(new File(paths[i]).toPath(), new byte[] {1, 2, 3});
            lines.append(urls[i]).append("\tDOWNLOADED\t100\ttrue\t").append(paths[i]).append('\n');
        }
        Files.write(host.app.getFileStreamPath(Audioplayer_1606349919_98f775e4c9.CACHE_FILENAME).toPath(),
                lines.toString().getBytes("UTF-8"));
        return paths;
    }

    @Test
    public void listsTheAppsOwnTracksAndSavesThemForTheNextStart() throws IOException {
        // No playlist has been saved, so the screen lists the titles and descriptions from the
        // app's resource arrays.
        launch();
        String[] titles = screen.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, texts(R.id.track_title));
        assertArrayEquals(screen.getResources().getStringArray(R.array.playlist_descriptions), texts(R.id.track_description));

        // Clearing the static playlist makes the second launch read the file saved by the first;
        // FRESH status shows it loaded from there.
        Audioplayer_1606349919_98f775e4c9_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(LoadStatus.FRESH, Audioplayer_1606349919_98f775e4c9_PlaylistManager.readStatus(host.app));
        assertArrayEquals(titles, texts(R.id.track_title));
    }

    @Test
    public void playsTheTappedTracksUrlThenTheNextTrack() throws IOException {
        launch();
        String[] files = screen.getResources().getStringArray(R.array.playlist_files);
        assertPlays(1, files[1]);
        // Media info for the next file must exist before the first track ends, or the player could
        // not take it up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Advancing the main looper by one second lets the 1000 ms track complete, so the service
        // moves on to the track after row 1, files[2].
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource(files[2]), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void showsWhatThePlaylistKnowsOfATrackNotDownloaded() throws Exception {
        launch();
        // A track that is not downloaded shows the playlist's title and description, with artist,
        // album and genre left empty.
        assertEquals(infoText("DJ Sayang Jangan Marah Marah Slow", "", "", "", "Slow bass"), trackInfo(1).toString());
    }

    @Test
    public void downloadsTheChosenTrackThenPlaysItOfflineAndReadsItsTagsFromTheCachedFile() throws Exception {
        byte[] audio = "ID3 not really an mp3".getBytes("UTF-8");
        // Binding to port 0 takes a free port, which is read back below to build the URL; the
        // backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Passing the body length sends a fixed Content-Length, so the whole body is
            // downloaded and then compared byte for byte.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        launch(new AudioItem(url, "Served", "From the test's server", "audio/mpeg"));

        row(0).findViewById(R.id.track_download).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download runs on another thread, so the host is run until the cache reports the file
        // as downloaded.
        host.runUntil(() -> cache.hasDownloadedFile(url));
        String path = cache.getPath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));

        // With no active network, the track can only play if the screen uses the cached file; the
        // player's source must be that path, not the URL.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertPlays(0, path);

        // The tags are registered for the cached file's path, so the info dialog shows them only
        // if the tags are read from that file.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ralritec");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "DJ Remix");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Dance");
        assertEquals(infoText("Served", "Ralritec", "DJ Remix", "Dance", "From the test's server"), trackInfo(0).toString());
    }

    @Test
    public void aTrackThatCannotBeLoadedShowsWhyAndIsNotPlayed() throws IOException {
        // The first track has an empty file, the second a URL that can only be played over a
        // network.
        launch(new AudioItem("", "No file", "", ""), new AudioItem("http://127.0.0.1/offline.mp3", "Offline", "", ""));

        row(0).performClick();
        assertEquals(screen.getString(R.string.track_has_no_file, "No file"), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(1).performClick();
        assertEquals(screen.getString(R.string.no_network, "Offline"), ShadowToast.getTextOfLatestToast());
        // Exactly two toasts: one per click, and nothing else was shown.
        assertEquals(2, ShadowToast.shownToastCount());
        // No service was started by either click, so neither track was handed to the player.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void infoOfADownloadedFileWithoutTagsOrThatCannotBeRead() throws Exception {
        // Both URLs are listed as already downloaded, each with a three-byte file of its own.
        String[] paths = downloaded("http://127.0.0.1/plain.mp3", "http://127.0.0.1/broken.mp3");
        launch(new AudioItem("http://127.0.0.1/plain.mp3", "Plain", "No tags", ""),
                new AudioItem("http://127.0.0.1/broken.mp3", "Broken", "Unreadable", ""));

        // The retriever is made to throw for the second file's path, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(paths[1]), new IllegalArgumentException());
        // A failed read shows a toast and no info dialog, so trackInfo answers null.
        assertNull(trackInfo(1));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A readable file with no tags leaves artist, album and genre empty.
        assertEquals(infoText("Plain", "", "", "", "No tags"), trackInfo(0).toString());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenColumnsStayNearTheScreenWidthOverTheColumnCount() {
        // A bare Activity hosts the RecyclerView, so only ColumnGridLayoutManager's sizing is
        // checked.
        Activity activity = Robolectric.setupActivity(Activity.class);
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // The view is twice the screen width and asks for 2 columns. The manager ends with 4, each
        // 2w/4 = w/2 wide, so columns are sized from the screen width w over the column count, not
        // from the view's width.
        frame.addView(view, new FrameLayout.LayoutParams(2 * screenWidth, 100));
        // Lets the layout pass run so the span count is worked out before it is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
