/*
 * AsyncTask: doInBackground deletes the given paths on a worker thread and onPostExecute passes
 * the combined result to the callback on the main thread.
 */
package com.brirenex.trlingtndungoffln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A path whose file is already missing counts as deleted.
     */
    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            // Null and empty paths are skipped, so no paths at all gives true.
            if (path == null || path.length() == 0) {
                continue;
            }
            final File file = new File(path);
            // A non-empty directory can't be deleted and makes the result false; one failure
            // doesn't stop the rest.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
