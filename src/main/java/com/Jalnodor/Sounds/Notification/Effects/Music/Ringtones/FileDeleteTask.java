package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the outcome back on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  /** Receives the outcome of a delete. */
  public interface DeleteCallback {

    /** success is true when the file is gone, including when it was already missing. */
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  /** The callback runs on the main thread once the delete is done. */
  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  /** Deletes the file named by the single path given to execute. */
  @Override
  protected Boolean doInBackground(String... paths) {
    File file = new File(paths[0]);
    return file.delete() || !file.exists();
  }

  /** Hands the outcome to the callback. */
  @Override
  protected void onPostExecute(Boolean success) {
    callback.onComplete(success);
  }
}
