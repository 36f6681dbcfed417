package com.fennorex.locko.music;

import android.os.Environment;

/**
 * Tells whether external storage can be used.
 */
public class StorageAccess {
  public static boolean isAvailable() {
	  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
