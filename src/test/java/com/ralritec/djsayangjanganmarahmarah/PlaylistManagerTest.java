/*
 * Runs the same checks against two playlist-manager IntentServices, reached by reflection through
 * M, whose instances A and B hold each manager's class, action prefix and status reader. Each
 * intent goes to a new service through Host, and a local broadcast receiver records each reply as
 * its name, plus its STATUS extra where there is one. Tests cover expand then save, save then
 * load, errors, the stale check, cancelling a queued operation and the status persisted in shared
 * preferences. setUp clears both managers' static playlists and registers the receiver; tearDown
 * clears them again and unregisters it.
 */
package com.ralritec.djsayangjanganmarahmarah;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callStaticMethod;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for both managers; the action and broadcast names use each
     * manager's own prefix.
     */
    private static final String X = "com.ralritec.djsayangjanganmarahmarah.PlaylistManager.extra.";
    /**
     * Order matters: files, titles, descriptions, track types, the order that expand and rows both
     * use.
     */
    private static final int[] ARRAYS = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types};
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 86400000L;

    // the managers' statics of the same names, called by name
    private static final class M {
        final Class<? extends IntentService> cls;
        /**
         * p is the manager's action prefix: actions are p + "action.NAME", broadcasts p +
         * "broadcast.NAME", and the preferences file is p without its last character.
         */
        final String p, readStatus;

        /**
         * The status reader's name differs per manager: "readStatus" for A, "getStatus" for B.
         */
        M(Class<? extends IntentService> cls, String readStatus) {
            this.cls = cls;
            this.readStatus = readStatus;
            p = callStaticMethod(cls, "getActionPrefix");
        }

        <T> T call(String name, Class<?> type, Object arg) {
            // from() fixes the parameter type, so the static is found by its declared type
            // (ContextWrapper for the status readers) and a null argument still matches.
            return callStaticMethod(cls, name, from(type, arg));
        }
        void set(Playlist playlist) { call("setCurrentPlaylist", Playlist.class, playlist); }
        Playlist get() { return callStaticMethod(cls, "getCurrentPlaylist"); }
        Intent load(String file) {
            return callStaticMethod(cls, "createLoadIntent", from(Context.class, app()), from(String.class, file));
        }

        Intent expand(String file, int[] ids) {
            // For A the manager's own factory builds the intent; for any other manager the same
            // request is built here from extras.
            if (this == A) return Audioplayer_1606349919_98f775e4c9_PlaylistManager.createExpandIntent(app(), file, ids[0], ids[1], ids[2], ids[3]);
            // SAVE_AFTER_EXPANDING makes the expand end with a save, which is why expand answers
            // PLAYLIST_EXPANDED then PLAYLIST_SAVED.
            Intent intent = action(this, "EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            // For example, the files array goes in as X + "FILES_RES_ID".
            for (int i = 0; i < 4; i++) intent.putExtra(X + arrays[i] + "_RES_ID", ids[i]);
            return intent;
        }

        // persisted status, then E/L/S where isExpanding/isLoadingOrExpanding/isSavingOrExpanding hold
        String state() {
            String s = call(readStatus, ContextWrapper.class, app()) + " ";
            // charAt(2) gives 'E', 'L' and 'S' for the three names, so a manager that is expanding
            // reads, for example, "EXPANDING ELS", and a saved one "SAVED ---".
            for (String n : new String[] {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"}) s += (Boolean) call(n, ContextWrapper.class, app()) ? n.charAt(2) : '-';
            return s;
        }
    }

    private static final M A = new M(Audioplayer_1606349919_98f775e4c9_PlaylistManager.class, "readStatus");
    private static final M B = new M(Audioplayer_1596442081_cfaf9c4bfc_PlaylistManager.class, "getStatus");
    private static final M[] MS = {A, B};
    /**
     * Filled by the receiver; send and cancelQueued clear it and return a copy.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Must be set before any intent is delivered, as the receiver strips this manager's broadcast
     * prefix.
     */
    private M cur;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String s = i.getStringExtra(X + "STATUS");
            // For example, p + "broadcast.ERROR" with STATUS ERROR_LOADING is recorded as "ERROR
            // ERROR_LOADING"; with no STATUS only the name is kept.
            got.add(i.getAction().replace(cur.p + "broadcast.", "") + (s != null ? " " + s : ""));
        }
    };

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static Intent action(M m, String name, String file) {
        // An explicit intent for the manager's class, so Host can find the service by its
        // component; a null file is put as a null FILENAME extra.
        return new Intent(m.p + "action." + name, null, app(), m.cls).putExtra(X + "FILENAME", file);
    }

    @Before public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (M m : MS) {
            m.set(null);
            // One filter covers all five replies of both managers, so a single receiver serves
            // every test.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) filter.addAction(m.p + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        for (M m : MS) m.set(null);
    }

    private List<String> send(M m, Intent intent) {
        cur = m;
        got.clear();
        // A new Host creates a new service, so each request starts without state left in the old
        // instance; host.run then drains the main looper, where the local broadcasts are handed
        // out.
        Host host = new Host();
        host.deliver(intent);
        host.run();
        return new ArrayList<>(got);
    }

    // CANCEL is started while the operation waits on the held worker
    private List<String> cancelQueued(M m, Intent operation) {
        cur = m;
        got.clear();
        // The service is driven directly rather than through Host, so its worker looper can be
        // paused.
        ServiceController<?> service = Robolectric.buildService(m.cls).create();
        Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        // Pausing the worker lets both start commands queue before either is handled: the
        // operation as start id 1, CANCEL as start id 2.
        shadowOf(looper).pause();
        service.withIntent(operation).startCommand(0, 1).withIntent(action(m, "CANCEL", null)).startCommand(0, 2);
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        // Destroyed by hand, then the main looper is drained so the queued broadcasts reach the
        // receiver.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(got);
    }

    private static List<String> rows(Playlist p) {
        List<String> rows = new ArrayList<>();
        // One "file|title|description|trackType" string per track, in list order.
        for (AudioItem t : p.tracks) rows.add(String.join("|", t.file, t.title, t.description, t.trackType));
        return rows;
    }

    private static List<String> appRows() {
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++) a[i] = app().getResources().getStringArray(ARRAYS[i]);
        List<String> rows = new ArrayList<>();
        // Row r joins index r of each array; the row count comes from the files array.
        for (int r = 0; r < a[0].length; r++) rows.add(String.join("|", a[0][r], a[1][r], a[2][r], a[3][r]));
        return rows;
    }

    private static String settings(Playlist p) {
        // Every setting in one string, so a single comparison checks the whole round trip.
        return asList(p.id, p.name, p.allowMobileData, p.allowLowBandwidth, p.useCredentials, p.deltaTrackCount, p.author, p.version, p.description, p.created).toString();
    }

    private static Playlist full() {
        // Every setting differs from its default, so a field lost on save or load shows in the
        // comparison.
        Playlist p = new Playlist("id", "DJ");
        p.allowMobileData = p.allowLowBandwidth = p.useCredentials = true;
        p.deltaTrackCount = 3;
        p.created = 42;
        p.author = p.version = p.description = "Ralritec";
        return p;
    }

    private void age(String file, long millis) throws Exception {
        // Overwrites the file's first eight bytes with a long that lies millis in the past; the
        // stale test relies on this being the save time the max-age check reads.
        try (RandomAccessFile f = new RandomAccessFile(new File(app().getFilesDir(), file), "rw")) {
            f.writeLong(System.currentTimeMillis() - millis);
        }
    }

    @Test public void expandThenLoadInANewServiceGivesTheSameTracks() {
        for (M m : MS) {
            // Each manager uses a file named after its class, so the two rounds do not share a
            // file.
            String file = m.cls.getSimpleName();
            m.set(new Playlist("id", "DJ"));
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(m, m.expand(file, ARRAYS)));
            assertEquals(appRows(), rows(m.get()));
            assertEquals("SAVED ---", m.state());
            m.set(null);
            // Loading in a new service after clearing the static must give the same rows and a
            // FRESH status.
            assertEquals(asList("PLAYLIST_LOADED"), send(m, m.load(file)));
            assertEquals(appRows(), rows(m.get()));
            assertEquals("FRESH ---", m.state());
        }
    }

    @Test public void theAudioServiceGoesOnWithTheExpandedTracks() {
        String[] files = app().getResources().getStringArray(R.array.playlist_files);
        // Every resource file needs media info before the player can take it up.
        for (String file : files) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (M m : MS) {
            m.set(new Playlist("id", "DJ"));
            send(m, m.expand("e", ARRAYS));
            AudioItem first = m.get().tracks.get(0);
            // A's current playlist is cleared before the play intent in both rounds; the assertion
            // still expects files[1] once the first track completes.
            A.set(null);
            AudioService audio = (AudioService) new Host().deliver(AudioService.createPlayIntent(app(), first, new LoadedTrack(files[0])));
            // Calling onCompletion directly stands for the first track ending, with no looper time
            // needed.
            audio.onCompletion(audio.player);
            assertEquals(DataSource.toDataSource(files[1]), shadowOf(audio.player).getDataSource());
        }
    }

    @Test public void saveThenLoadGivesTheCurrentPlaylistBack() {
        for (M m : MS) {
            Playlist p = full();
            p.tracks.add(new AudioItem("https://a/b.mp3", "T", "D", "audio/mpeg"));
            m.set(p);
            assertEquals(asList("PLAYLIST_SAVED"), send(m, action(m, "SAVE", "saved")));
            m.set(null);
            assertEquals(asList("PLAYLIST_LOADED"), send(m, m.load("saved")));
            assertEquals(settings(p) + rows(p), settings(m.get()) + rows(m.get()));
        }
    }

    @Test public void loadAnswersNotFoundErrorStaleOrFresh() throws Exception {
        for (M m : MS) {
            // A missing file answers NOT_FOUND; an empty file name answers an ERROR_LOADING error.
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(m, m.load("none")));
            assertEquals(asList("ERROR ERROR_LOADING"), send(m, m.load("")));
            m.set(new Playlist("id", "DJ"));
            send(m, action(m, "SAVE", "old"));
            m.set(null);
            // Saved one day and one minute ago, with a one-day max age: STALE, and the current
            // playlist stays null. One minute under a day loads.
            age("old", DAY + 60000);
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(m, m.load("old").putExtra(X + "MAX_AGE_MILLISECS", DAY)));
            assertEquals(null, m.get());
            age("old", DAY - 60000);
            assertEquals(asList("PLAYLIST_LOADED"), send(m, m.load("old").putExtra(X + "MAX_AGE_MILLISECS", DAY)));
        }
    }

    @Test public void expandOrSaveWithoutPlaylistOrNameAnswersError() {
        for (M m : MS) {
            // With no current playlist both expand and save fail.
            assertEquals(asList("ERROR ERROR_EXPANDING"), send(m, m.expand("f", ARRAYS)));
            assertEquals(asList("ERROR ERROR_SAVING"), send(m, action(m, "SAVE", "f")));
            m.set(new Playlist("id", "DJ"));
            // With a playlist but no file name the expand succeeds and only the save after it
            // fails, so no file "f" is ever written.
            assertEquals(asList("PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), send(m, m.expand(null, ARRAYS)));
            assertEquals(false, new File(app().getFilesDir(), "f").exists());
        }
    }

    @Test public void cancelAnswersCancelledForAQueuedExpandOrLoad() {
        for (M m : MS) {
            Playlist p = new Playlist("id", "DJ");
            m.set(p);
            // The file "c" is saved first, so the load would succeed if it were not cancelled.
            send(m, action(m, "SAVE", "c"));
            // Only the first broadcast is checked for the expand; the current playlist must be the
            // same object afterwards.
            assertEquals("ERROR CANCELLED_EXPANDING", cancelQueued(m, m.expand("c", ARRAYS)).get(0));
            assertSame(p, m.get());
            assertEquals(asList("ERROR CANCELLED_LOADING"), cancelQueued(m, m.load("c")));
            // The cancelled load is persisted as the status, and no flag holds.
            assertEquals("CANCELLED_LOADING ---", m.state());
            assertSame(p, m.get());
        }
    }

    @Test public void persistedStatusAnswersTheReaders() {
        for (M m : MS) {
            // The preferences are named after the action prefix without its last character, and
            // commit writes them before the status is read.
            SharedPreferences preferences = app().getSharedPreferences(m.p.substring(0, m.p.length() - 1), Context.MODE_PRIVATE);
            // Each persisted status sets these flags: EXPANDING all three, LOADING only L, SAVING
            // only S.
            for (String state : new String[] {"EXPANDING ELS", "LOADING -L-", "SAVING --S"}) {
                preferences.edit().putString("STATUS", state.split(" ")[0]).commit();
                assertEquals(state, m.state());
            }
        }
    }
}
