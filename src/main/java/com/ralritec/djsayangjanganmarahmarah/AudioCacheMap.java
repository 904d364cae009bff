/*
 * Keeps per-track download state in an access-ordered LinkedHashMap that evicts its least recently
 * used entry once it grows past a fixed capacity. Setters create entries on first use through
 * obtain, so any setter can evict another track. Because even get reorders the map, every access,
 * reads included, happens under the instance monitor. The status listener is called after that
 * lock is released, while the delete listener runs inside put, still holding it. State round-trips
 * through a tab-separated text format by write and read, which the loader and updater services
 * use.
 */
package com.ralritec.djsayangjanganmarahmarah;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: the tracks' URLs to their cache items, holding at most its capacity.
 * The entry used least recently is dropped first, and its downloaded file deleted.
 */
public class AudioCacheMap {
    /**
     * Called after deletion of an evicted complete entry's file was tried. The result is
     * File.delete's return value, so false means the file remained or was already absent.
     */
    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean result);
    }

    /**
     * Shared by all users. With capacity 0, every put is followed at once by eviction of that same
     * entry, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. For example, with capacity 3, a fourth distinct key makes the
            // size 4, and the least recently read or written entry is dropped.
            if (size() <= capacity) return false;
            CacheItem item = eldest.getValue();
            // Only a complete item with a non-empty path has its file deleted; an incomplete entry
            // is dropped without touching any file.
            if (item.complete && item.path.length() > 0) {
                boolean deleted = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDelete(eldest.getKey(), item.path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the live item, inserting an empty one for an unknown key. Callers must hold the
     * monitor, and the insert may evict another entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies in the entries of another map that this one lacks or has not downloaded.
     */
    public void merge(AudioCacheMap other) {
        // Iterates over a snapshot of the other map and takes this map's lock per entry. The two
        // maps are never locked together, so merges in both directions cannot deadlock.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                CacheItem item = items.get(entry.getKey());
                // An existing entry is replaced only when the incoming one is complete and this
                // one is not. The CacheItem object is then shared by both maps, not copied.
                if (item == null || (!item.complete && entry.getValue().complete)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * A copy of the entry list, so callers can iterate without holding the lock; the items inside
     * are still the live ones.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasDownloadedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete && item.path.length() > 0;
    }

    /**
     * An unknown key yields the status of an empty item (READY) and is not added.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The change is computed under the lock, but the listener is notified after it is released.
     * The listener is read once into a local, so a concurrent reset to null cannot cause a null
     * call. Setting the same status again fires nothing.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setComplete(String key, boolean complete) {
        obtain(key).complete = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The two setters take the lock separately, so another thread can see the new progress before
     * the new status.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * A path in the cache folder for a track, named after its URL.
     */
    public String createPath(String key) {
        return new File(getCacheDir(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * The app's files folder, set by AudioCacheService when it is created.
     */
    static volatile File filesDir;

    /**
     * The folder of the app's own that holds the downloaded tracks.
     */
    public String getCacheDir() {
        // If filesDir has not been set, new File(null, "audio_cache") yields the relative path
        // audio_cache.
        return new File(filesDir, "audio_cache").getPath();
    }

    public String getFileName(String key) {
        // For an unknown key the path is empty, and so is the returned name.
        return new File(getPath(key)).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A miss returns a new empty item without inserting it, so reads never create or evict
        // entries; a hit returns the live item.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the map as lines of key, status, progress, complete and path, each separated by a tab.
     */
    public void write(OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller keeps ownership of the stream.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Entries are written from a snapshot, least recently used first. Status is written by
        // enum name, so renaming a Status constant stops old files from reading back.
        for (Map.Entry<String, CacheItem> entry : entries()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.complete + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /**
     * Reads in the lines that {@link #write(OutputStream)} writes.
     */
    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // A limit of 5 keeps any further tabs inside the path. For example, u, DOWNLOADED,
            // 100, true and /x/a.mp3 joined by tabs give exactly five fields.
            String[] fields = line.split("\t", 5);
            // One bad line aborts the read with an IOException; entries from earlier lines stay in
            // the map.
            if (fields.length < 5) throw new IOException("Not a cache line: " + line);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
            // parseBoolean never throws: anything other than true, ignoring case, reads as false.
            item.complete = Boolean.parseBoolean(fields[3]);
            item.path = fields[4];
            // Each put locks separately and may evict. Entries are stored in file order, so later
            // lines end up most recent, and a duplicate key keeps its last line.
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
    }
}
