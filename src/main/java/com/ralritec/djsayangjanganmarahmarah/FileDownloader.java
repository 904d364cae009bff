/*
 * An IntentService that streams one HTTP resource per request to a file, on its single worker
 * thread in arrival order. It reports each stage as a local broadcast whose action is the prefix
 * plus the stage word. Cancellation spans two threads: onStartCommand, on the main thread, marks a
 * URI as cancelled at once. The CANCEL intent itself is queued behind the requests it targets and
 * unmarks the URI when its turn comes. Requests may also set an Accept header and a list of
 * unwanted MIME type prefixes. DOWNLOADED passes the autoplay flag and intent through.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Action CANCEL stops that URI's download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.ralritec.djsayangjanganmarahmarah.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String ACTION_CANCEL = "com.ralritec.djsayangjanganmarahmarah.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.ralritec.djsayangjanganmarahmarah.FileDownloader.broadcast.";

    // URIs whose downloads are cancelled; the CANCEL intent, handled after them, clears its mark
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread before queueing, so a download already running sees the mark
            // at its next buffer read.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // CANCEL intents are queued too; handling them later is what clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Reached only after every request queued before it has been handled, so all of those saw
        // the mark; later requests for the same URI will run.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        // A queued request for a cancelled URI reports CANCELLED without connecting.
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect; getResponseCode below sends the request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx counts as success. For example, 404 ends in ERROR with the code and reason,
            // before any file is opened.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // A prefix match on the lowercased header, so an entry text/ rejects
                    // text/html; charset=utf-8. Entries are not lowercased, so only lower-case
                    // entries can match.
                    if (contentType.toLowerCase(Locale.ROOT).startsWith(mimeType)) {
                        broadcastError(intent, getString(R.string.unacceptable_mime_type, contentType));
                        return;
                    }
                }
            }
            // -1 when the server sends no length; it is passed on unchanged in PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Reads up to 64 KiB at a time and sends one PROGRESS broadcast per read, so the
                // number of broadcasts depends on how much each read returns.
                byte[] buffer = new byte[64 * 1024];
                long progressBytes = 0;
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // Checked before each write. The stream is closed before the delete because
                    // the file is still open, and the later close by try-with-resources has no
                    // further effect.
                    if (cancelledUris.contains(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = message("PROGRESS", intent);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // Sent only after try-with-resources has closed the output, so the file is complete
            // when receivers see it.
            Intent downloaded = message("DOWNLOADED", intent);
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Read as Parcelable so any parcelable intent is passed on unchanged; null when the
            // request had none.
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any I/O failure, during connect or copy, removes the partial file; deleting an
            // absent file just returns false.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every exit, including the early ERROR and CANCELLED returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Every reply carries the request's URI, target path and cache file name, so receivers can
     * match it to its request.
     */
    private Intent message(String broadcast, Intent request) {
        Intent message = new Intent(BROADCAST_PREFIX + broadcast);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        message.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        message.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return message;
    }

    private void broadcast(String broadcast, Intent request) {
        broadcastManager.sendBroadcast(message(broadcast, request));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent error = message("ERROR", request);
        // The message is the HTTP status line, the MIME type message, or the exception's toString.
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(error);
    }
}
