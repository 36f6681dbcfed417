/*
 * Runs on the worker thread after onStartCommand has put the service in the foreground, through
 * AudioCacheSaver.startCacheForeground. Each intent produces exactly one local broadcast carrying
 * KEY. Its action stays SAVED unless an IOException replaces it with CANCELLED or ERROR.
 */
package com.fennorex.locko.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a downloaded item in a cache file that is not the current one: the KEY extra is cached
 * at PATH in the map registered under AUDIO_CACHE_FILENAME, or in that file, which is then
 * written back.
 */
public class AudioCacheUpdater extends IntentService {
  private static final int NOTIFICATION_ID = 0x0bda;

  public AudioCacheUpdater() {
	  super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  AudioCacheSaver.startCacheForeground(this, NOTIFICATION_ID);
	  return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  String filename = intent.getStringExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME");
	  String key = intent.getStringExtra("com.example.locko.music.extra.KEY");
	  String path = intent.getStringExtra("com.example.locko.music.extra.PATH");
	  Intent result = new Intent("com.example.locko.music.AudioCacheUpdater.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.KEY", key);
	  try {
		  AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		  // With no registered map, the file itself is the source; if it does not exist,
		  // openFileInput throws FileNotFoundException and the result is CANCELLED with nothing
		  // written.
		  if (map == null) {
			  map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			  try (InputStream in = openFileInput(filename)) {
				  map.read(in);
			  }
		  }
		  // Each setter adds KEY when the map lacks it, so the download is recorded even if the
		  // file never held that URI.
		  map.setPath(key, path);
		  map.setCached(key, true);
		  map.setStatus(key, CacheItem.Status.DOWNLOADED);
		  // The file is rewritten even when the map came from the registry.
		  try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			  map.write(out);
		  }
		  // These extras are added only on success; AUTOPLAY defaults to false and a missing
		  // AUTOPLAY_INTENT is put as null.
		  result.putExtra("com.example.locko.music.extra.PATH", path).putExtra("com.example.locko.music.extra.AUTOPLAY", intent.getBooleanExtra("com.example.locko.music.extra.AUTOPLAY", false)).putExtra("com.example.locko.music.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.locko.music.extra.AUTOPLAY_INTENT"));
	  } catch (FileNotFoundException e) {
		  result.setAction("com.example.locko.music.AudioCacheUpdater.broadcast.CANCELLED");
	  } catch (IOException e) {
		  result.setAction("com.example.locko.music.AudioCacheUpdater.broadcast.ERROR");
	  }
	  LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
