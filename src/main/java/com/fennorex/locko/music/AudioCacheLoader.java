/*
 * Runs on the IntentService worker thread for each started intent. It reads the private file named
 * by FILENAME into a fresh AudioCacheMap and passes that map to AudioCacheService.registerCacheMap
 * under the same name. It then sends one local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast carries FILENAME and passes MERGE_AND_DELETE back
 * unchanged, false when absent.
 */
package com.fennorex.locko.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by the FILENAME extra into a new cache map and registers it
 * under that name.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
	  super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
	  String result = "LOADED";
	  try (InputStream in = openFileInput(filename)) {
		  AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		  map.read(in);
		  // Registration comes only after read returns, so a file that fails part way registers
		  // nothing and the result is ERROR.
		  AudioCacheService.registerCacheMap(filename, map);
	  } catch (FileNotFoundException e) {
		  result = "FILE_NOT_FOUND";
	  } catch (IOException e) {
		  result = "ERROR";
	  }
	  LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.locko.music.AudioCacheLoader.broadcast." + result).addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILENAME", filename).putExtra("com.example.locko.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.locko.music.extra.MERGE_AND_DELETE", false)));
  }
}
