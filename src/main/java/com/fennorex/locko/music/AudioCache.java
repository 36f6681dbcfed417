/*
 * Declares the calls a bound client makes on the audio cache, all keyed by the source URI:
 * starting, requesting and deleting downloads, reading an item, its path, file name and the cache
 * directory, and setting an item's flag, progress and status. StatusListener is the callback type
 * for status changes.
 */
package com.fennorex.locko.music;

import android.app.PendingIntent;

/**
 * The calls that bound clients make on the audio cache.
 */
public interface AudioCache {
  /**
   * Receives the status changes of cache items.
   */
  interface StatusListener {
	  void onStatusChanged(String fromUri, CacheItem.Status status);
  }

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean requestDownload(String musicUri);

  boolean deleteCachedFile(String fromUri);

  boolean hasItem(String fromUri);

  boolean isItemCached(String fromUri);

  String getItemPath(String fromUri);

  String getItemFileName(String fromUri);

  CacheItem getCacheItem(String fromUri);

  String getCacheDirectory();

  void setItemFlag(String fromUri, boolean flag);

  void setItemProgress(String fromUri, int progress);

  void setItemStatus(String fromUri, CacheItem.Status status);

  void setItemStatusAndProgress(String fromUri, int progress, CacheItem.Status status);
}
