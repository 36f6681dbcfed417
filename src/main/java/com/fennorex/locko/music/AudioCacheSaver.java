package com.fennorex.locko.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under the FILENAME extra to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
  private static final int NOTIFICATION_ID = 0x5a7e;

  public AudioCacheSaver() {
	  super("AudioCacheSaver");
  }

  /**
   * A service started through startForegroundService must enter the foreground at once on Android O
   * and later. The "audio_cache" channel is created by AudioCacheService.
   */
  static void startCacheForeground(Service service, int notificationId) {
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	  }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  startCacheForeground(this, NOTIFICATION_ID);
	  return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
	  String result = "SAVED";
	  AudioCacheMap map = AudioCacheService.getCacheMap(filename);
	  if (map == null) {
		  result = "CANCELLED";
	  } else {
		  try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			  map.write(out);
		  } catch (IOException e) {
			  result = "ERROR";
		  }
	  }
	  LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.locko.music.AudioCacheSaver.broadcast." + result).addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILENAME", filename));
  }
}
