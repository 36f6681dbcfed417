package com.fennorex.locko.music;

/**
 * One entry of an audio cache map.
 */
public class CacheItem {
  public enum Status {
	  READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /** The URI the audio comes from. */
  public String uri;
  /** The local path of the downloaded file. */
  public String path;
  /** Whether the file at path holds the downloaded audio. */
  public boolean cached;
  public int progress;
  public Status status = Status.READY;

  public CacheItem(String uri, String path) {
	  this.uri = uri;
	  this.path = path;
  }

  /**
   * An item with no URI and no path.
   */
  public static CacheItem empty() {
	  return new CacheItem("", "");
  }
}
