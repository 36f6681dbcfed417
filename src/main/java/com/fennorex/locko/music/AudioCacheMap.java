package com.fennorex.locko.music;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI. It holds at most the size it is created with; the least recently used item
 * goes first, and its cached file is deleted.
 */
public class AudioCacheMap {
  /**
   * Reports the deletion of the file of an item dropped from the map.
   */
  public interface DeleteListener {
	  void onFileDeleted(String fromUri, String path, boolean success);
  }

  /**
   * An empty sentinel map.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  DeleteListener deleteListener;
  AudioCache.StatusListener statusListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int size, DeleteListener deleteListener) {
	  this.deleteListener = deleteListener;
	  items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		  @Override
		  protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			  if (size() <= size) {
				  return false;
			  }
			  final CacheItem item = eldest.getValue();
			  if (item.cached && item.path.length() > 0) {
				  new FileDeleteTask(new FileDeleteTask.Callback() {
					  @Override
					  public final void onComplete(boolean success) {
						  if (AudioCacheMap.this.deleteListener != null) {
							  AudioCacheMap.this.deleteListener.onFileDeleted(item.uri, item.path, success);
						  }
					  }
				  }).execute(item.path);
			  }
			  return true;
		  }
	  };
  }

  /**
   * The item for the URI, added when the URI is new.
   */
  private CacheItem obtain(String fromUri) {
	  CacheItem item = items.get(fromUri);
	  if (item == null) {
		  item = new CacheItem(fromUri, "");
		  items.put(fromUri, item);
	  }
	  return item;
  }

  public synchronized boolean contains(String fromUri) {
	  return items.containsKey(fromUri);
  }

  public synchronized CacheItem getItem(String fromUri) {
	  CacheItem item = items.get(fromUri);
	  return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(String fromUri) {
	  return getItem(fromUri).cached;
  }

  public synchronized String getPath(String fromUri) {
	  return getItem(fromUri).path;
  }

  public synchronized String getFileName(String fromUri) {
	  return new File(getPath(fromUri)).getName();
  }

  public synchronized void setPath(String fromUri, String path) {
	  obtain(fromUri).path = path;
  }

  public synchronized void setCached(String fromUri, boolean cached) {
	  obtain(fromUri).cached = cached;
  }

  public synchronized void setProgress(String fromUri, int progress) {
	  obtain(fromUri).progress = progress;
  }

  public synchronized void setStatus(String fromUri, CacheItem.Status status) {
	  CacheItem item = obtain(fromUri);
	  if (item.status != status) {
		  item.status = status;
		  if (statusListener != null) {
			  statusListener.onStatusChanged(fromUri, status);
		  }
	  }
  }

  public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
	  setProgress(fromUri, progress);
	  setStatus(fromUri, status);
  }

  /**
   * The folder for downloaded audio.
   */
  public String getDirectory() {
	  return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
  }

  /**
   * A path in the directory named after the URI's last segment.
   */
  public String createPath(String fromUri) {
	  return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getAbsolutePath();
  }

  /**
   * Puts all the items of the other map into this one.
   */
  public synchronized void merge(AudioCacheMap other) {
	  items.putAll(other.items);
  }

  /**
   * Writes the items, least recently used first.
   */
  public synchronized void write(OutputStream stream) throws IOException {
	  DataOutputStream out = new DataOutputStream(stream);
	  out.writeInt(items.size());
	  for (CacheItem item : items.values()) {
		  out.writeUTF(item.uri);
		  out.writeUTF(item.path);
		  out.writeBoolean(item.cached);
		  out.writeInt(item.progress);
		  out.writeUTF(item.status.name());
	  }
	  out.flush();
  }

  /**
   * Adds the items that write() wrote.
   */
  public synchronized void read(InputStream stream) throws IOException {
	  DataInputStream in = new DataInputStream(stream);
	  for (int count = in.readInt(); count > 0; count--) {
		  CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
		  item.cached = in.readBoolean();
		  item.progress = in.readInt();
		  try {
			  item.status = CacheItem.Status.valueOf(in.readUTF());
		  } catch (IllegalArgumentException e) {
			  throw new IOException(e);
		  }
		  items.put(item.uri, item);
	  }
  }
}
