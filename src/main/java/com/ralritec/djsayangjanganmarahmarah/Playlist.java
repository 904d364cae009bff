/*
 * Holds a playlist's settings and tracks, plus two helpers that build or persist one.
 * PlaylistStore writes a playlist to a private app file as a fixed sequence of binary fields and
 * reads the same sequence back. PlaylistExpander builds the track list from parallel string
 * arrays, and toPlaylist copies the result onto a new Playlist that a PlaylistStore can then save.
 * Each helper keeps a volatile state field. A change made on another thread is seen while work is
 * running, and a cancel stops a load or an expansion before the next track.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public boolean allowMobileData;
    public boolean allowLowBandwidth;
    public boolean useCredentials;
    public int deltaTrackCount;
    /**
     * Defaults to empty, so a freshly made playlist writes empty strings; save also maps a null
     * here to "".
     */
    public String author = "";
    public String version = "";
    public String description = "";
    public long created;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Writes a playlist to a file of the app's own and reads it back.
     */
    public static class PlaylistStore {
        /**
         * Load and save move from PENDING to LOADING or SAVING and then to FINISHED or ERROR;
         * CANCELLED only arrives by assignment from outside.
         */
        public enum PlaylistStoreState { PENDING, LOADING, SAVING, FINISHED, CANCELLED, ERROR }

        /**
         * Public and volatile because nothing in this class sets CANCELLED: a caller assigns it,
         * and a load on another thread sees it at its next track.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long lastModified;
        /**
         * Set by the one-argument constructor or by a load that reads every track; save needs it
         * non-null.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app's file.
         *
         * @throws java.io.FileNotFoundException where there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistStoreState.LOADING;
            // A missing file makes openFileInput throw FileNotFoundException, which the catch
            // below turns into ERROR before rethrowing.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The read order must match save exactly: time, id, name, three flags, delta
                // count, three texts, created, track count, then four strings per track.
                lastModified = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.allowMobileData = in.readBoolean();
                loaded.allowLowBandwidth = in.readBoolean();
                loaded.useCredentials = in.readBoolean();
                loaded.deltaTrackCount = in.readInt();
                loaded.author = in.readUTF();
                loaded.version = in.readUTF();
                loaded.description = in.readUTF();
                loaded.created = in.readLong();
                // A count of zero or less gives an empty track list. A cancel returns at once: the
                // stream is still closed, playlist keeps its earlier value and state stays
                // CANCELLED.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) return;
                    // The four strings go to the constructor in the order save wrote them: file,
                    // title, description, track type.
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after every track has been read, so a failed or cancelled read
                // never exposes a half-filled playlist.
                playlist = loaded;
                finish();
            } catch (IOException e) {
                // An error after a cancel keeps CANCELLED, so callers can tell a cancelled read
                // from a failed one; the exception is rethrown either way.
                if (state != PlaylistStoreState.CANCELLED) state = PlaylistStoreState.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist to the app's file.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.SAVING;
            // MODE_PRIVATE replaces any existing file of this name rather than appending to it.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // Set before any byte is written, so it holds the attempt's time even when the
                // write fails.
                lastModified = System.currentTimeMillis();
                out.writeLong(lastModified);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeBoolean(playlist.allowMobileData);
                out.writeBoolean(playlist.allowLowBandwidth);
                out.writeBoolean(playlist.useCredentials);
                out.writeInt(playlist.deltaTrackCount);
                // writeUTF throws on null, hence text(). A string over 65535 encoded bytes throws
                // UTFDataFormatException, an IOException that ends in ERROR.
                out.writeUTF(text(playlist.author));
                out.writeUTF(text(playlist.version));
                out.writeUTF(text(playlist.description));
                out.writeLong(playlist.created);
                // The count comes before the tracks, so load knows how many four-string groups to
                // read.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(text(track.file));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.trackType));
                }
                finish();
            } catch (IOException e) {
                // Unlike load, save sets ERROR even after a cancel.
                state = PlaylistStoreState.ERROR;
                throw e;
            }
        }

        /**
         * A cancel that arrived while the work was running is kept rather than overwritten with
         * FINISHED.
         */
        private void finish() {
            if (state != PlaylistStoreState.CANCELLED) state = PlaylistStoreState.FINISHED;
        }

        /**
         * Returns the playlist last loaded or passed in, or null when the store was made empty and
         * no load has completed.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == PlaylistStoreState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistStoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == PlaylistStoreState.ERROR;
        }

        private static String text(String value) {
            return value != null ? value : "";
        }
    }

    /**
     * Makes a playlist's tracks from the rows of four arrays: files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        /**
         * Moves PENDING, RUNNING, then FINISHED, unless cancel sets CANCELLED first.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        public boolean allowMobileData;
        public boolean allowLowBandwidth;
        public boolean useCredentials;
        public int deltaTrackCount;
        public String author = "";
        public String version = "";
        public String description = "";
        public long created;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The number of rows is files.length; shorter columns are padded with "" and longer ones
         * are cut off. With three files and one title, rows 1 and 2 get empty titles. Only a
         * PENDING expander runs, so a second call, or a call after cancel, adds nothing. Returns
         * this so toPlaylist can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) state = State.RUNNING;
            // The state is checked on every row, so a cancel from another thread stops the loop
            // before the next track.
            for (int row = 0; row < files.length && state == State.RUNNING; row++) {
                tracks.add(new AudioItem(files[row], cell(titles, row), cell(descriptions, row), cell(trackTypes, row)));
            }
            if (state == State.RUNNING) state = State.FINISHED;
            return this;
        }

        private static String cell(String[] column, int row) {
            return row < column.length ? column[row] : "";
        }

        /**
         * Copies the settings and the tracks gathered so far into a new list; after a cancel, that
         * is only the rows added before it.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, name);
            playlist.allowMobileData = allowMobileData;
            playlist.allowLowBandwidth = allowLowBandwidth;
            playlist.useCredentials = useCredentials;
            playlist.deltaTrackCount = deltaTrackCount;
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.created = created;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Works before expand too: expand then finds the state not PENDING and adds no rows.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
