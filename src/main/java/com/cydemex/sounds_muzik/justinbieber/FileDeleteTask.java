package com.cydemex.sounds_muzik.justinbieber;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives whether the file was deleted */
    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    // Listener for the outcome
    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = paths.length > 0;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onDeleteFinished(success);
    }

}
