/*
 * The outcome of one fetch. Success is judged by file alone, so a result that has a file counts as
 * successful whatever error holds.
 */
package com.brirenex.trlingtndungoffln;

import java.io.File;

/**
 * What Downloader fetched: the file, or null with the error when the fetch failed.
 */
public class TrackResult {
    public final File file;
    public final String error;

    TrackResult(File file, String error) {
        this.file = file;
        this.error = error;
    }

    public boolean isSuccessful() {
        return file != null;
    }
}
