/*
 * Downloads one URL to a file for each queued request on the IntentService worker thread and
 * reports every stage as a local broadcast whose action ends in ERROR, CANCELLED, DOWNLOADING,
 * PROGRESS or DOWNLOADED. A cancel request is recorded by onStartCommand on the main thread in the
 * static cancelTimes map, keyed by source URI. The worker checks that map before connecting and
 * after every buffer read, so a running download stops at its next read. A request counts as
 * cancelled when the recorded cancel time is at or after its own TIMESTAMP extra. A partly written
 * file is deleted before the final broadcast.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries the request's extras back (FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request: onStartCommand records it, and onHandleIntent drops it when it
     * comes off the queue.
     */
    private static final String CANCEL = "com.example.olamide.FileDownloader.action.CANCEL";

    // Latest cancel time per URI: a download requested at or before it is stopped
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name is given to the IntentService worker thread, which runs onHandleIntent for one
        // request at a time.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download running on the worker thread
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses its arrival time, so it stops every request for
                // that URI stamped at or before that moment.
                cancelTimes.put(uri, intent.getLongExtra("com.example.olamide.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes to super and is queued, so onHandleIntent sees it later and
        // returns at once.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 5000 stops a request stamped 4000 or 5000, but not one stamped
        // 6000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String result, Intent extras) {
        // Receivers match on the action suffix; putExtras(request) copies every extra of the
        // original request, then the extras-only Intent adds or overrides its keys.
        Intent bIntent = new Intent("com.example.olamide.FileDownloader.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtras(request);
        if (extras != null) {
            bIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
        String to = intent.getStringExtra("com.example.olamide.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.example.olamide.extra.TIMESTAMP", 0);
        // A missing or empty source or target is reported as ERROR with no ERROR_MESSAGE extra.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast(intent, "ERROR", null);
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue never
        // opens a connection.
        if (isCancelled(from, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        File file = new File(to);
        boolean opened = false;
        boolean complete = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            // Failures in opening, connecting, reading or writing all land in the IOException
            // catch and become an ERROR message.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.example.olamide.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters are cut off and the type is lowercased, e.g. "Audio/MPEG; charset=utf-8"
            // gives "audio/mpeg", so UNACCEPTABLE_MIME_TYPES entries match only in lowercase.
            String mime = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "");
            ArrayList<String> refused = intent.getStringArrayListExtra("com.example.olamide.extra.UNACCEPTABLE_MIME_TYPES");
            // Any code outside 2xx is an error: the body is not read and no file is created, so
            // there is nothing to delete afterwards.
            if (code < 200 || code >= 300) {
                error = getString(R.string.error_download_http, code);
            } else if (refused != null && refused.contains(mime)) {
                error = getString(R.string.error_download_type, mime);
            } else {
                // -1 when the server sends no length, which switches progress to 256 KB steps.
                long total = connection.getContentLength();
                File dir = file.getParentFile();
                if (dir != null) {
                    // The mkdirs result is not checked; if the folder still does not exist,
                    // FileOutputStream throws and the catch reports ERROR.
                    dir.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // Set once both streams are open, marking that the target file may now hold
                    // partial data.
                    opened = true;
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    // -1 never equals a computed step, so the first chunk always sends a PROGRESS
                    // broadcast.
                    long lastStep = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled(from, timestamp)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // One PROGRESS per percent, or per 256 KB when the size is unknown
                        long step = (total > 0 ? done * 100 / total : done >> 18);
                        // Example: total 1,000,000 and done 32,768 give step 3; with unknown
                        // total, done 600,000 gives 600000 >> 18 = 2.
                        if (step != lastStep) {
                            lastStep = step;
                            Intent progress = new Intent();
                            progress.putExtra("com.example.olamide.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.example.olamide.extra.TOTAL_BYTES", total);
                            broadcast(intent, "PROGRESS", progress);
                        }
                    }
                    // A cancel break leaves n at the last positive read count, so only reading to
                    // the end of the stream counts as complete.
                    complete = (n == -1);
                }
            }
        } catch (IOException e) {
            // A failure after streaming began also leaves complete false, so the partial file is
            // removed below.
            error = getString(R.string.error_download_failed, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (opened && !complete) {
            // Cancelled or failed part way: the partial file is removed
            file.delete();
        }
        // An error wins over a cancel; a loop stopped by a cancel without error falls through to
        // CANCELLED.
        if (error != null) {
            Intent message = new Intent();
            message.putExtra("com.example.olamide.extra.ERROR_MESSAGE", error);
            broadcast(intent, "ERROR", message);
        } else if (complete) {
            broadcast(intent, "DOWNLOADED", null);
        } else {
            broadcast(intent, "CANCELLED", null);
        }
    }

}
