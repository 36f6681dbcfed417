package com.fennorex.locko.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and reports the result
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface Callback {
	  void onComplete(boolean success);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
	  this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
	  return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
	  callback.onComplete(success);
  }
}
