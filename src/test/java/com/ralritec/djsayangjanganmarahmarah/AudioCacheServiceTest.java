/*
 * Tests the audio cache service against a local HTTP server under Robolectric. Each test binds a
 * service through a new Host, asks it to download, delete, save or load, and drives the queued
 * work with host.run or runUntil. It then checks the broadcasts a receiver collected, the files on
 * disk and whether the service is still in the foreground. The server answers ordinary paths with
 * "track " plus the path, /missing paths with 404, and /slow paths with half a body until the
 * release latch opens. After each test, both cache names are registered to null.
 */
package com.ralritec.djsayangjanganmarahmarah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P begins every action, broadcast and extra name, and X begins every extra key; a download
     * action is P + "AudioCache.action.DOWNLOAD".
     */
    static final String P = "com.ralritec.djsayangjanganmarahmarah.", X = P + "extra.";
    /**
     * Two cache file names, so a test can move the service from one current file to another.
     */
    static final String A = "test_a.cache", B = "test_b.cache";
    /**
     * Every broadcast except progress, in order of arrival.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * Requests per path; a concurrent map because the server's thread writes it while the test
     * reads it.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The /slow handler waits on this latch; tearDown also counts it down, so a waiting handler is
     * let go before the server stops.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every service bound in a test, including ones that restart replaced, so tearDown destroys
     * them all.
     */
    final List<AudioCacheService> services = new ArrayList<>();
    HttpServer server;
    Host host;
    AudioCacheService service;
    Notification progress;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts are not kept in got. The notification posted at that moment is
            // read instead, so progress ends up holding the one current at the last progress
            // broadcast.
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            } else got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR STATUS_CHANGE".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        service = newService();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /**
     * Replaces host on every call, so after restart host refers to the host of the new service.
     */
    AudioCacheService newService() {
        host = new Host();
        services.add(host.bindCache());
        return services.get(services.size() - 1);
    }

    /**
     * Destroys the current service and drops the registered A cache, so the next service starts
     * without A in memory.
     */
    AudioCacheService restart() {
        service.onDestroy();
        AudioCacheService.registerCache(A, null);
        return newService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        services.forEach(AudioCacheService::onDestroy);
        release.countDown();
        server.stop(0);
        AudioCacheService.registerCache(A, null);
        AudioCacheService.registerCache(B, null);
    }

    /**
     * Every request is counted before it is answered, 404s included.
     */
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        byte[] body = ("track " + path).getBytes();
        // .html paths get text/html, which the refused-downloads test expects to end in ERROR just
        // as a 404 does.
        exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/slow")) {
            // Declares 8192 bytes but sends 4096, then waits up to ten seconds for release. The
            // exception is swallowed because the client may hang up when the download is
            // cancelled.
            exchange.sendResponseHeaders(200, 2 * 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception hungUp) {
            }
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The next service start Robolectric recorded, or null when there is none.
     */
    Intent started() {
        return shadowOf(host.app).getNextStartedService();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    List<Intent> got(String name) {
        return got.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + name)).collect(Collectors.toList());
    }

    List<String> extras(String name, String extra) {
        return got(name).stream().map(i -> i.getStringExtra(X + extra)).collect(Collectors.toList());
    }

    /**
     * Statuses from STATUS_CHANGE broadcasts whose FILE extra is this uri, in order of arrival.
     */
    List<String> statuses(String uri) {
        return got("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    /**
     * True only while a foreground notification has been posted and foreground has not been
     * stopped since.
     */
    static boolean foreground(Service s) {
        return shadowOf(s).getLastForegroundNotification() != null && !shadowOf(s).isForegroundStopped();
    }

    /**
     * Parses the file on disk into a new map with capacity 10 and no deletion listener, so checks
     * see what was written rather than what is in memory.
     */
    AudioCacheMap saved(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(new ByteArrayInputStream(Files.readAllBytes(host.app.getFileStreamPath(name).toPath())));
        return map;
    }

    /**
     * Asserts the download was accepted, runs the queue and returns the local path the service
     * gives for the URL.
     */
    String downloadFirst(String path) {
        assertTrue(service.download(url(path)));
        host.run();
        return service.getPath(url(path));
    }

    @Test
    public void downloadsTracksIntoTheCacheAndSavesItsIndexOnceAllAreDone() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        service.setCurrent(A);
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // One download arrives as a delivered intent with autoplay and a pending intent; the next
        // line requests the second through the method, with no autoplay.
        host.deliver(action("DOWNLOAD").putExtra(X + "FROM_URI", a)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        assertTrue(service.download(b));
        // The service is in the foreground as soon as downloads are pending, before any has run.
        assertTrue(foreground(service));
        host.run();

        assertEquals(List.of(a, b), extras("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(a, b), extras("DOWNLOADED", "FROM_URI"));
        for (String uri : List.of(a, b)) {
            File file = new File(service.getPath(uri));
            assertEquals(service.getCacheDirPath(), file.getParent());
            assertEquals("track " + uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(file.toPath())));
            assertTrue(service.hasDownloadedFile(uri));
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        }
        assertEquals(List.of(service.getPath(a), service.getPath(b)), extras("DOWNLOADED", "TO_PATH"));
        // Only one activity is started, because only the first download asked for autoplay.
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(new File(service.getPath(b)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum is the body length: "track " (6) plus "/b.mp3" (6) gives 12.
        assertEquals(12, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A single SAVED broadcast for both downloads: the index is written once, after the last
        // one.
        assertEquals(List.of(A), extras("SAVED", "FILENAME"));
        assertTrue(saved(A).hasDownloadedFile(a) && saved(A).hasDownloadedFile(b));
        assertFalse(foreground(service));
    }

    @Test
    public void aTrackAlreadyDownloadedIsNotFetchedAgain() {
        String a = url("/a.mp3"), path = downloadFirst("/a.mp3");
        got.clear();
        // Two more requests for the cached track are answered from the cache: no service is
        // started and the server sees one hit in total.
        assertTrue(service.download(a));
        assertTrue(service.download(a));
        assertNull(started());
        host.run();
        assertEquals(List.of(path, path), extras("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(List.of("READY"), statuses(a));
        assertEquals(1, (int) hits.get("/a.mp3"));
        assertFalse(foreground(service));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String slow = url("/slow.mp3");
        assertTrue(service.download(slow));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader is driven by hand. Start id 1 begins the fetch, which stalls at half the
        // body, and start id 2 delivers the cancel. The latch is then released so the server
        // thread can finish.
        downloader.onStartCommand(started(), 0, 1);
        service.cancelDownload(slow);
        downloader.onStartCommand(started(), 0, 2);
        release.countDown();
        host.runUntil(() -> statuses(slow).contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        // The partly written file is removed and no DOWNLOADED broadcast is sent.
        assertFalse(new File(service.getPath(slow)).exists());
        assertTrue(got("DOWNLOADED").isEmpty());
        assertFalse(foreground(service));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String a = url("/a.mp3"), path = downloadFirst("/a.mp3");
        host.deliver(action("DELETE").putExtra(X + "FROM_URI", a));
        host.runUntil(() -> !got("DELETED").isEmpty());
        assertEquals(List.of(path), extras("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasDownloadedFile(a));
    }

    @Test
    public void theSavedIndexIsLoadedInANewServiceAndAMissingFileAnswersError() throws Exception {
        service.setCurrent(A);
        downloadFirst("/a.mp3");
        downloadFirst("/b.mp3");
        got.clear();
        host.deliver(action("SAVE_CACHE"));
        host.run();
        assertEquals(List.of(A), extras("SAVED", "FILENAME"));

        // The new service has to read A back from its saved file, which the LOADED broadcast
        // shows.
        AudioCacheService fresh = restart();
        fresh.setCurrent(A);
        host.run();
        assertEquals(List.of(A), extras("LOADED", "FILENAME"));
        assertTrue(fresh.hasDownloadedFile(url("/a.mp3")) && fresh.hasDownloadedFile(url("/b.mp3")));

        // Loading a cache file that does not exist answers with exactly one ERROR broadcast.
        host.deliver(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing.cache"));
        host.run();
        assertEquals(1, got("ERROR").size());
    }

    @Test
    public void setCurrentSavesThePreviousFileAndMergeAndDeleteTakesAnOldFileIn() throws Exception {
        String a = url("/a.mp3");
        service.setCurrent(A);
        downloadFirst("/a.mp3");
        got.clear();
        // Switching to B saves A and stops tracking a's URL; mergeAndDelete then loads A, takes
        // its entries into B, and deletes A's file and its registration.
        service.setCurrent(B);
        host.run();
        assertEquals(List.of(A), extras("SAVED", "FILENAME"));
        assertFalse(service.isTracked(a));

        service.mergeAndDelete(A);
        host.runUntil(() -> !got("DELETED").isEmpty());
        assertEquals(List.of(A), extras("LOADED", "FILENAME"));
        assertTrue(service.hasDownloadedFile(a));
        assertFalse(host.app.getFileStreamPath(A).exists());
        assertNull(AudioCacheService.findCache(A));
        assertTrue(AudioCacheService.findCache(B).hasDownloadedFile(a));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String a = url("/a.mp3");
        service.setCurrent(A);
        // The download is queued while A is current, but it completes after the switch to B and is
        // recorded in A's saved file.
        assertTrue(service.download(a));
        service.setCurrent(B);
        host.run();
        assertEquals(List.of(a), extras("DOWNLOADED", "FROM_URI"));
        assertTrue(saved(A).hasDownloadedFile(a));
        assertTrue(new File(saved(A).getPath(a)).exists());
        assertFalse(service.isTracked(a));
        assertFalse(foreground(service));
    }

    @Test
    public void refusedDownloadsEndInErrorAndCanBeAskedAgain() {
        // Both requests are accepted up front; the HTML type and the 404 each fail only once
        // fetched.
        assertTrue(service.download(url("/page.html")) && service.download(url("/missing.mp3")));
        host.run();
        assertEquals(2, got("ERROR").size());
        for (String path : List.of("/page.html", "/missing.mp3")) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getPath(url(path))).exists());
        }
        assertFalse(foreground(service));
        // An item in ERROR is fetched again when asked, so a service is started.
        assertTrue(service.download(url("/page.html")));
        assertNotNull(started());
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedDownloadedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File dir = host.app.getFilesDir();
        for (String key : List.of("a", "b")) {
            File file = new File(dir, key);
            assertTrue(file.createNewFile());
            map.setPath(key, file.getPath());
            map.setComplete(key, true);
        }
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setStatus("d", CacheItem.Status.QUEUED);
        map.setStatus("e", CacheItem.Status.QUEUED);
        assertEquals(List.of("b true", "a true"), deleted);
        assertFalse(new File(dir, "a").exists() || new File(dir, "b").exists());
        assertFalse(map.isTracked("c"));
        assertTrue(map.isTracked("d") && map.isTracked("e"));
    }

    @Test
    public void withNoNetworkNothingIsFetchedAndNoNotificationStays() {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/b.mp3")));
        assertNull(started());
        assertFalse(foreground(service));
    }
}
