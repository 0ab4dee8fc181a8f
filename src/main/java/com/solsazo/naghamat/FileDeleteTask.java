/*
 * Deletes files on a background thread and hands one combined result to an optional callback on
 * the main thread.
 */
package com.solsazo.naghamat;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread; a path already gone counts as deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // delete() also returns false for a file that was never there, and exists() tells the
            // two cases apart. One failure makes the whole result false, but the loop still tries
            // the remaining paths.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleteResult(success);
    }
}
