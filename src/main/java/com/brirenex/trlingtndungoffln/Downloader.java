/*
 * Sends one request per thread and copies the whole response body into target; every result
 * reaches the listener on this worker thread, not the main thread. A status other than 200 or any
 * exception ends in fail.
 */
package com.brirenex.trlingtndungoffln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track into a file on its own thread. A failure first reports its message and code to
 * onError (-1: no connection, -3: the server refused the request), then a TrackResult without a
 * file to onResult.
 */
public class Downloader extends Thread {
    public interface ResultListener {
        void onResult(TrackResult result);

        void onError(String error, int code);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_SERVER = -3;

    private final String url;
    private final File target;
    private final ResultListener listener;

    public Downloader(String url, File target, ResultListener listener) {
        this.url = url;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int code = connection.getResponseCode();
            // Target is not opened for any status but 200, so a file already there stays as it
            // was.
            if (code != HttpURLConnection.HTTP_OK) {
                fail(url + ": HTTP " + code, ERROR_SERVER);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Both streams are closed by now, so the file passed on is completely written.
            listener.onResult(new TrackResult(target, null));
        } catch (IOException | RuntimeException ex) {
            // String.valueOf turns a missing message into "null"; RuntimeExceptions are reported
            // with ERROR_CONNECTION as well.
            fail(String.valueOf(ex.getMessage()), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(String error, int code) {
        listener.onError(error, code);
        listener.onResult(new TrackResult(null, error));
    }
}
