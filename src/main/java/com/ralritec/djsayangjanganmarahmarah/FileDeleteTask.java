/*
 * Deletes the given paths on AsyncTask's worker thread and reports one combined result to the
 * callback on the main thread.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure. A missing file
            // counts as a failure, and an empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
