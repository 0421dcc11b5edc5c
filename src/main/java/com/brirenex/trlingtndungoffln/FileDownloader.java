/*
 * Works as an IntentService: requests queue and onHandleIntent takes them one at a time on one
 * worker thread, while onStartCommand sees each intent first on the main thread. A download
 * request passes the address, pending-cancel and existing-file checks, then the HTTP request and
 * type check, then is copied into a .part file that is renamed onto TO_PATH. The cancelled set is
 * the only state the two threads share. Each request ends in a DOWNLOADED, CANCELLED or ERROR
 * broadcast.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time on its worker thread, asking for
 * ACCEPT_HEADER and refusing answers of the UNACCEPTABLE_MIME_TYPES. The file is written next to
 * TO_PATH and moved there when complete, so a file at TO_PATH is always whole; without OVERWRITE
 * such a file is taken as the download. It reports DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) as local broadcasts that carry
 * the request's extras, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel names its download only by EXTRA_FROM_URI; the first download of that address to
     * check cancelled stops, whatever its TO_PATH.
     */
    static final String ACTION_CANCEL = "com.sampleapps.trlingtndungoffln.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.sampleapps.trlingtndungoffln.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.sampleapps.trlingtndungoffln.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.sampleapps.trlingtndungoffln.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.sampleapps.trlingtndungoffln.extra.OVERWRITE";
    /**
     * Matched by base type only, so case and parameters such as charset don't matter.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampleapps.trlingtndungoffln.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.sampleapps.trlingtndungoffln.extra.PROGRESS_BYTES";
    /**
     * A long; -1 when the server sent no length, except in the last PROGRESS.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.sampleapps.trlingtndungoffln.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.sampleapps.trlingtndungoffln.extra.ERROR_MESSAGE";

    /**
     * PROGRESS goes out at most this often, and once when the download completes.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Addresses to stop. A cancel adds its address at once; the download it stops, running or
     * queued, takes it out. A cancel that finds no download takes it out itself when its own turn
     * comes and reports CANCELLED all the same.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread, because onHandleIntent would only see it after
     * the download it should stop. It is still queued, see cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0) {
                cancelled.add(fromUri);
            }
        }
        // The cancel is queued as well, so onHandleIntent can clear an entry no download took.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // When a download took the entry it has already sent CANCELLED, so nothing is sent a
            // second time.
            if (fromUri != null && cancelled.remove(fromUri)) {
                broadcast(BROADCAST_CANCELLED, intent, null);
            }
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // The error still carries the request's extras, so receivers can tell which request
            // failed.
            broadcastError(intent, "No address or path to download");
            return;
        }
        // A cancel that came in before this request's turn stops it before any network use.
        if (cancelled.remove(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        final File target = new File(toPath);
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile()) {
            // No request is made and no DOWNLOADING goes out first.
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        // Kept in the target's folder so the rename stays within one folder; a .part left from an
        // earlier run is overwritten.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts of 15 s to connect and 30 s per read surface as IOExceptions and end in
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status but 200 ends here, before .part is
            // created.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + ": " + fromUri);
                return;
            }
            // A missing Content-Type gives "", which matches a listed type only if that one is
            // blank too.
            final String mimeType = baseType(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (final String type : unacceptable) {
                    if (mimeType.equals(baseType(type))) {
                        broadcastError(intent, "Unacceptable type " + mimeType + ": " + fromUri);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or too large for an int.
            final long total = connection.getContentLength();
            final File dir = part.getParentFile();
            if (dir != null) {
                // A folder that can't be made shows up as an exception from FileOutputStream and
                // ends in ERROR.
                dir.mkdirs();
            }
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a cancel takes effect at the next chunk; out
                    // is closed before the delete, and try-with-resources closing it again does
                    // nothing.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast(BROADCAST_CANCELLED, intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                    // chunk always reports; with chunks at 10000, 10100 and 10260 ms, PROGRESS
                    // goes out at 10000 and 10260 only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // The old target is removed first, because what renameTo does onto an existing file
            // depends on the platform.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                part.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            // With no length from the server, total becomes done, so 5000 bytes read send 5000 of
            // 5000.
            broadcastProgress(intent, done, total > 0 ? total : done);
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException ex) {
            // Only the .part file is removed; a target from before is touched only after the copy
            // is complete.
            part.delete();
            // A null message shows as "null", as in "IOException: null".
            broadcastError(intent, ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "audio/mpeg" for "Audio/MPEG; charset=x"; "" for null.
     */
    private static String baseType(final String type) {
        if (type == null) {
            return "";
        }
        final int semicolon = type.indexOf(';');
        return (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.ROOT);
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        final Intent i = new Intent();
        i.putExtra(EXTRA_PROGRESS_BYTES, done);
        i.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(BROADCAST_PROGRESS, request, i);
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent i = new Intent();
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(BROADCAST_ERROR, request, i);
    }

    /**
     * Sends action with the request's extras, then those of more (may be null).
     */
    private void broadcast(final String action, final Intent request, final Intent more) {
        // Every category of an intent must be in a receiver's IntentFilter, so filters must list
        // CATEGORY_DEFAULT to get these.
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first and then more's, so on a shared key the added value
        // wins.
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        if (more != null && more.getExtras() != null) {
            i.putExtras(more.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
