/*
 * Tracks downloaded audio items by source URI in an AudioCacheMap. It persists that map through
 * separate saver and loader services and starts downloads through a downloader service. Requests
 * arrive through onStartCommand actions or the bound AudioCache methods. Results come back as
 * local broadcasts, which four inner receivers handle: they update item status, re-broadcast
 * AudioCache events and count active downloads, so that when the count reaches zero the cache is
 * saved if it changed and the foreground notification is removed. A static registry keeps maps by
 * cache file name beyond the service's own lifetime, and a load requested during a save waits in
 * pendingFilename until the save reports back.
 */
package com.fennorex.locko.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages audio cache maps.
 */
public class AudioCacheService extends Service implements AudioCache {
  /**
   * Static, so it outlives any one service instance. It stays null until the first registration
   * and is then created as a ConcurrentHashMap; for that reason getCacheMap checks it for null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Capacity argument given to each AudioCacheMap this service constructs.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;

  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Filename of the current audio cache.
   */
  String currentFilename = "";
  /**
   * Filename of the cache to load as soon as the current save completes.
   */
  private String pendingFilename = "";
  /**
   * Filename of the file being saved. Empty if none.
   */
  private String savingFilename;
  /**
   * Filename of the file being loaded. Empty if none.
   */
  private String loadingFilename;
  /**
   * Reports the results of file deletions made by the cache map.
   */
  private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
	  @Override
	  public final void onFileDeleted(String fromUri, String path, boolean success) {
		  // A successful deletion is announced as DELETED with the file path; a failed one becomes
		  // an ERROR broadcast carrying the localized message built from that path.
		  if (success) {
			  broadcastDeleted(fromUri, path);
		  } else {
			  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		  }
	  }
  };
  /**
   * Initial map in use before any cache file is selected. Field initializers run in textual order,
   * so cacheStatusListener, declared further down, is still null here; onCreate attaches it
   * afterwards.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Stores a true flag under "notfound_" plus the file name in this service's private preferences.
   * Null or empty names are ignored. apply() writes asynchronously and does not report failure.
   */
  private static void markFileNotFound(Context context, String filename) {
	  if (filename != null && filename.length() > 0) {
		  SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		  if (prefs != null) {
			  SharedPreferences.Editor editor = prefs.edit();
			  if (editor != null) {
				  editor.putBoolean("notfound_" + filename, true);
				  editor.apply();
			  }
		  }
	  }
  }

  /**
   * Registers a cache map under a file name. Can unregister the map by passing null for the map parameter.
   */
  public static void registerCacheMap(String filename, AudioCacheMap cache) {
	  // Null or empty names are ignored, so nothing is ever registered or removed under an empty
	  // key.
	  if (filename != null && filename.length() > 0) {
		  if (cacheMaps == null) {
			  cacheMaps = new ConcurrentHashMap<>();
		  }
		  if (cache != null) {
			  cacheMaps.put(filename, cache);
		  } else {
			  cacheMaps.remove(filename);
		  }
	  }
  }

  /**
   * Looks up a cache map by file name. Returns null if not found.
   */
  public static AudioCacheMap getCacheMap(String filename) {
	  // Returns null for an empty name, and also before anything has been registered, because the
	  // registry is still null then.
	  if (filename != null && filename.length() > 0 && cacheMaps != null) {
		  return cacheMaps.get(filename);
	  } else {
		  return null;
	  }
  }

  /**
   * Saves the current cache if it changed since the last save.
   */
  private void saveCurrentCache() {
	  // A save starts only when there was activity since the start of the last completed save.
	  if (isSaveNeeded()) {
		  // startSaver also does nothing while the same file is already being saved, so repeated
		  // calls during one save start no second save.
		  startSaver(currentFilename, cacheMap);
	  }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
	  super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
	  // Returning true makes the system call onRebind, not onBind, when clients bind again after
	  // all of them have unbound.
	  return true;
  }

  @Override
  public void onLowMemory() {
	  super.onLowMemory();
  }

  /**
   * Handles the saver's results. Each of its three branches acts only when the reported name
   * equals savingFilename, so a report from a superseded save is ignored. Each branch clears
   * savingFilename and then starts any load that was parked while the save ran.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  if ("com.example.locko.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  if (filename != null && filename.equals(savingFilename)) {
				  // This marks the cache clean up to the start of the save for isSaveNeeded,
				  // which compares it with lastActivityTime.
				  lastSaveTime = saveStartTime;

				  // Forwards the success to this service's own listeners as an AudioCache SAVED
				  // event with the same file name.
				  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILENAME", filename));

				  // savingFilename is cleared first so that a LOAD_CACHE arriving later goes
				  // straight to the loader and is not parked again.
				  savingFilename = "";
				  if (pendingFilename != null && pendingFilename.length() > 0) {
					  startLoader(pendingFilename);
					  // Also cleared here, because startLoader skips the load, and leaves
					  // pendingFilename set, when that file is already being loaded.
					  pendingFilename = "";
				  }
			  }
		  } else if ("com.example.locko.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  if (filename != null && filename.equals(savingFilename)) {
				  // lastSaveTime is not advanced on cancellation, so isSaveNeeded stays true and
				  // the next saveCurrentCache tries again.
				  broadcastCancelled(filename);

				  savingFilename = "";
				  if (pendingFilename != null && pendingFilename.length() > 0) {
					  startLoader(pendingFilename);
					  pendingFilename = "";
				  }
			  }
		  } else if ("com.example.locko.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  if (filename != null && filename.equals(savingFilename)) {
				  // As with cancellation, the cache stays marked as changed, so a later save is
				  // still attempted.
				  broadcastError();

				  savingFilename = "";
				  if (pendingFilename != null && pendingFilename.length() > 0) {
					  startLoader(pendingFilename);
					  pendingFilename = "";
				  }
			  }
		  }
	  }
  }

  /**
   * Handles the loader's results. A LOADED result either merges the loaded map into use
   * (merge-and-delete) or, for the current file, makes it the active map. The other actions only
   * report failures and clear loadingFilename when they concern the file being loaded.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  if ("com.example.locko.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  if (filename != null && filename.length() > 0) {
				  // Absent extra means an ordinary load.
				  boolean mergeAndDelete = intent.getBooleanExtra("com.example.locko.music.extra.MERGE_AND_DELETE", false);
				  if (mergeAndDelete) {
					  // Merge the loaded cache into the current one and delete its file.
					  if (!filename.equals(currentFilename)) {
						  // If no map is registered under the loaded name, this result changes
						  // nothing and no LOADED broadcast is sent.
						  AudioCacheMap map = getCacheMap(filename);
						  if (map != null) {
							  map.deleteListener = cacheListener;
							  map.statusListener = cacheStatusListener;
							  // merge is called on the loaded map with the current map as its
							  // argument. The loaded map then replaces cacheMap; when both are the
							  // same object, the merge is skipped.
							  if (map != cacheMap) {
								  if (cacheMap != null) {
									  map.merge(cacheMap);
								  }
							  }
							  cacheMap = map;
							  // The current file name now points at the merged map, so the next
							  // save of currentFilename writes the merged content.
							  AudioCacheService.registerCacheMap(currentFilename, cacheMap);
							  // Delete the merged cache file, if it exists.
							  File cacheFile = getFileStreamPath(filename);
							  // The path is resolved in the app's private files directory, which
							  // is where getFileStreamPath looks. Deletion runs asynchronously,
							  // and its result is ignored.
							  String cacheFilePath = cacheFile.getAbsolutePath();
							  if (cacheFile.exists()) {
								  new FileDeleteTask(new FileDeleteTask.Callback() {
									  @Override
									  public final void onComplete(boolean success) {
									  }
								  }).execute(cacheFilePath);
							  }
							  // The loaded name is recorded as not found, since its file is being
							  // removed.
							  markFileNotFound(AudioCacheService.this, filename);
							  // The merged map is no longer registered under its own name.
							  // This is safe for the current registration because the branch
							  // runs only when filename differs from currentFilename.
							  registerCacheMap(filename, null);

							  // Marks the cache as changed, so the merged entries are included in
							  // the next save.
							  lastActivityTime = System.currentTimeMillis();

							  broadcastLoaded(filename);
						  }
					  }
				  } else if (filename.equals(currentFilename)) {
					  // Passes migrate as true. If a map is registered under this name, the
					  // previous cacheMap is merged into it. If none is, a fresh map is created
					  // and another load is started.
					  selectCacheFile(filename, true);

					  if (filename.equals(pendingFilename)) {
						  pendingFilename = "";
					  }

					  // A load counts as activity, so isSaveNeeded reports true afterwards.
					  lastActivityTime = System.currentTimeMillis();

					  broadcastLoaded(filename);

					  loadingFilename = "";
				  }
			  }
		  } else if ("com.example.locko.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  if (filename != null && filename.equals(loadingFilename)) {
				  broadcastCancelled(filename);

				  loadingFilename = "";
			  }
		  } else if ("com.example.locko.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  boolean mergeAndDelete = intent.getBooleanExtra("com.example.locko.music.extra.MERGE_AND_DELETE", false);
			  // In merge mode, a missing file is only recorded in preferences and nothing is
			  // broadcast. Otherwise a generic ERROR is sent, but only for the file currently
			  // being loaded.
			  if (mergeAndDelete) {
				  markFileNotFound(AudioCacheService.this, filename);

			  } else if (filename != null && filename.equals(loadingFilename)) {
				  broadcastError();

				  loadingFilename = "";
			  }
		  } else if ("com.example.locko.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
			  boolean mergeAndDelete = intent.getBooleanExtra("com.example.locko.music.extra.MERGE_AND_DELETE", false);
			  // Loader errors in merge mode are dropped without a broadcast.
			  if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
				  broadcastError();

				  loadingFilename = "";
			  }
		  }
	  }
  }

  /**
   * Handles downloader events. An event is applied when it belongs to the current cache file or
   * when cacheMap already holds the URI. DOWNLOADED events for other files are also forwarded to
   * the updater so that their stored cache records the download.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();

		  // Events for another cache file are only handled for items this cache map knows.
		  String filename = intent.getStringExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME");
		  // The event's cache file is compared with the current one, so a missing name counts as
		  // not current.
		  boolean current = filename != null && filename.equals(currentFilename);

		  if ("com.example.locko.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (current || cacheMap.contains(fromUri)) {
					  String toPath = intent.getStringExtra("com.example.locko.music.extra.TO_PATH");
					  cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					  // The URI is marked pending so that its end event later lowers
					  // activeDownloads. The count itself is raised only in
					  // startDownloadForeground.
					  addPendingDownload(fromUri);

					  // Re-broadcasts the start of the download with the source and target path.
					  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FROM_URI", fromUri).putExtra("com.example.locko.music.extra.TO_PATH", toPath));
				  }
			  }
		  } else if ("com.example.locko.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (current || cacheMap.contains(fromUri)) {
					  String toPath = intent.getStringExtra("com.example.locko.music.extra.TO_PATH");
					  // The item is flagged as cached before its status becomes DOWNLOADED.
					  cacheMap.setCached(fromUri, true);
					  cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

					  // Send the autoplay intent.
					  boolean autoplay = intent.getBooleanExtra("com.example.locko.music.extra.AUTOPLAY", false);
					  // A PendingIntent whose target has been cancelled throws CanceledException.
					  // The exception is swallowed, so the download still completes normally.
					  if (autoplay) {
						  PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.locko.music.extra.AUTOPLAY_INTENT");
						  if (autoplayIntent != null) {
							  try {
								  autoplayIntent.send();
							  } catch (PendingIntent.CanceledException e) {
							  }
						  }
					  }

					  // Read before the URI is removed below. Removing it first would make
					  // isPending false and skip the decrement of activeDownloads.
					  boolean pending = current || isPending(fromUri);
					  if (pendingDownloads != null) {
						  pendingDownloads.remove(fromUri);
						  if (pendingDownloads.isEmpty()) {
							  // The set is released when empty; isPending treats null as empty.
							  pendingDownloads = null;
						  }
					  }
					  broadcastDownloaded(fromUri, toPath);
					  // Example: two downloads started, so activeDownloads is 2. The first end
					  // event lowers it to 1 and nothing else happens. The second lowers it to 0;
					  // the cache is then saved if it changed, and stopForeground(true) leaves the
					  // foreground state and removes the notification.
					  if (pending) {
						  --activeDownloads;
						  if (activeDownloads <= 0) {
							  // Clamped so that an extra end event cannot drive the count
							  // negative.
							  activeDownloads = 0;

							  saveCurrentCache();

							  stopForeground(true);
						  }
					  }
				  }
				  // Keep the item updated, if the cache file is not the current
				  // cache file.
				  if (!current) {
					  String toPath = intent.getStringExtra("com.example.locko.music.extra.TO_PATH");
					  if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
						  Intent updaterIntent = new Intent("com.example.locko.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						  // All original extras are copied first. The puts that follow then
						  // overwrite or add the file name, key and path under the updater's keys.
						  updaterIntent.putExtras(intent.getExtras());
						  updaterIntent.putExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME", filename);
						  updaterIntent.putExtra("com.example.locko.music.extra.KEY", fromUri);
						  updaterIntent.putExtra("com.example.locko.music.extra.PATH", toPath);
						  ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					  }
				  }
			  }
		  } else if ("com.example.locko.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (current || cacheMap.contains(fromUri)) {
					  // Both sizes default to 0 when missing.
					  long progressBytes = intent.getLongExtra("com.example.locko.music.extra.PROGRESS_BYTES", 0);
					  long totalBytes = intent.getLongExtra("com.example.locko.music.extra.TOTAL_BYTES", 0);
					  String toPath = intent.getStringExtra("com.example.locko.music.extra.TO_PATH");
					  // Only the last path segment is shown. "/a/b/song.mp3" becomes "song.mp3". A
					  // backslash is tried only when there is no slash, and a path with neither
					  // separator is shown whole.
					  String text = "";
					  if (toPath != null) {
						  text = toPath;
						  int charIndex = text.lastIndexOf('/');
						  if (charIndex < 0) {
							  charIndex = text.lastIndexOf('\\');
						  }
						  if (charIndex >= 0) {
							  text = text.substring(charIndex + 1);
						  }
					  }

					  // A total of 0 or less, meaning the size is unknown, shows an indeterminate
					  // bar. The byte counts are cast to int for the progress API.
					  Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, totalBytes <= 0).build();
					  // Uses the same id as startForeground, so the foreground notification is
					  // updated in place, not duplicated.
					  notificationManager.notify(R.id.audio_download_notification, notification);
				  }
			  }
		  } else if ("com.example.locko.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (current || cacheMap.contains(fromUri)) {
					  // Cancellation updates the status and then unwinds the pending set and
					  // counter the same way DOWNLOADED does, but it sends no AudioCache
					  // broadcast.
					  cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					  if (current || isPending(fromUri)) {
						  if (pendingDownloads != null) {
							  pendingDownloads.remove(fromUri);
							  if (pendingDownloads.isEmpty()) {
								  pendingDownloads = null;
							  }
						  }
						  --activeDownloads;
						  if (activeDownloads <= 0) {
							  activeDownloads = 0;

							  saveCurrentCache();

							  stopForeground(true);
						  }
					  }
				  }
			  }
		  } else if ("com.example.locko.music.FileDownloader.broadcast.ERROR".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (current || cacheMap.contains(fromUri)) {
					  cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					  String errorMessage = intent.getStringExtra("com.example.locko.music.extra.ERROR_MESSAGE");
					  // A message from the downloader is forwarded with the URI. Without one, a
					  // generic ERROR with an empty FILE extra is sent.
					  if (errorMessage != null && errorMessage.length() > 0) {
						  broadcastErrorMessage(fromUri, errorMessage);
					  } else {
						  broadcastError();
					  }
					  if (current || isPending(fromUri)) {
						  if (pendingDownloads != null) {
							  pendingDownloads.remove(fromUri);
							  if (pendingDownloads.isEmpty()) {
								  pendingDownloads = null;
							  }
						  }
						  --activeDownloads;
						  if (activeDownloads <= 0) {
							  activeDownloads = 0;

							  saveCurrentCache();

							  stopForeground(true);
						  }
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * Handles results of the updater started for downloads into a non-current cache file; the URI
   * arrives under the KEY extra. Only URIs still pending lower activeDownloads, but SAVED always
   * fires autoplay and a DOWNLOADED broadcast.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  if ("com.example.locko.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.KEY");
			  if (fromUri != null && fromUri.length() > 0) {
				  String toPath = intent.getStringExtra("com.example.locko.music.extra.PATH");
				  boolean autoplay = intent.getBooleanExtra("com.example.locko.music.extra.AUTOPLAY", false);
				  if (autoplay) {
					  PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.locko.music.extra.AUTOPLAY_INTENT");
					  if (autoplayIntent != null) {
						  try {
							  autoplayIntent.send();
						  } catch (PendingIntent.CanceledException e) {
						  }
					  }
				  }

				  // A URI that was never marked pending here is still announced as downloaded, but
				  // it does not touch the counter.
				  if (isPending(fromUri)) {
					  if (pendingDownloads != null) {
						  pendingDownloads.remove(fromUri);
						  if (pendingDownloads.isEmpty()) {
							  pendingDownloads = null;
						  }
					  }
					  broadcastDownloaded(fromUri, toPath);
					  --activeDownloads;
					  if (activeDownloads <= 0) {
						  activeDownloads = 0;

						  saveCurrentCache();

						  stopForeground(true);
					  }
				  } else {
					  broadcastDownloaded(fromUri, toPath);
				  }
			  }
		  } else if ("com.example.locko.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.KEY");
			  if (fromUri != null && fromUri.length() > 0) {
				  // Cancellation and error only unwind the counter; they send no broadcast of
				  // their own.
				  if (isPending(fromUri)) {
					  if (pendingDownloads != null) {
						  pendingDownloads.remove(fromUri);
						  if (pendingDownloads.isEmpty()) {
							  pendingDownloads = null;
						  }
					  }
					  --activeDownloads;
					  if (activeDownloads <= 0) {
						  activeDownloads = 0;

						  saveCurrentCache();

						  stopForeground(true);
					  }
				  }
			  }
		  } else if ("com.example.locko.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
			  String fromUri = intent.getStringExtra("com.example.locko.music.extra.KEY");
			  if (fromUri != null && fromUri.length() > 0) {
				  if (isPending(fromUri)) {
					  if (pendingDownloads != null) {
						  pendingDownloads.remove(fromUri);
						  if (pendingDownloads.isEmpty()) {
							  pendingDownloads = null;
						  }
					  }
					  --activeDownloads;
					  if (activeDownloads <= 0) {
						  activeDownloads = 0;

						  saveCurrentCache();

						  stopForeground(true);
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * Compares millisecond timestamps. Example: a save starts at 1000, so saveStartTime is 1000. A
   * status change at 1500 sets lastActivityTime to 1500. When the save completes, lastSaveTime
   * becomes 1000. Since 1500 > 1000, a further save is still needed for the change made while
   * saving.
   */
  private boolean isSaveNeeded() {
	  return lastActivityTime > lastSaveTime;
  }

  private AudioCacheUpdaterReceiver updaterReceiver;

  @Override
  public void onCreate() {
	  super.onCreate();

	  localBroadcastManager = LocalBroadcastManager.getInstance(this);

	  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	  // Notification channels exist only from Android O onward. Earlier versions use the builder
	  // without a channel.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

		  // The channel is low importance, is hidden on the lock screen, and shows no badge,
		  // lights or vibration.
		  notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

		  notificationChannel.setShowBadge(false);
		  notificationChannel.enableLights(false);
		  notificationChannel.enableVibration(false);

		  notificationManager.createNotificationChannel(notificationChannel);
	  }

	  // Keeps any map already in use and only replaces a missing map or the shared EMPTY instance.
	  if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
		  cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
	  }
	  cacheMap.statusListener = cacheStatusListener;

	  // Each receiver is registered at most once per instance. Registering a receiver also resets
	  // the matching in-progress file name.
	  if (downloaderReceiver == null) {
		  IntentFilter downloaderFilter = new IntentFilter("com.example.locko.music.FileDownloader.broadcast.DOWNLOADED");
		  downloaderFilter.addAction("com.example.locko.music.FileDownloader.broadcast.DOWNLOADING");
		  downloaderFilter.addAction("com.example.locko.music.FileDownloader.broadcast.PROGRESS");
		  downloaderFilter.addAction("com.example.locko.music.FileDownloader.broadcast.CANCELLED");
		  downloaderFilter.addAction("com.example.locko.music.FileDownloader.broadcast.ERROR");
		  downloaderFilter.addCategory("android.intent.category.DEFAULT");

		  downloaderReceiver = new FileDownloaderReceiver();
		  localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	  }

	  if (saverReceiver == null) {
		  IntentFilter saverFilter = new IntentFilter("com.example.locko.music.AudioCacheSaver.broadcast.SAVED");
		  saverFilter.addAction("com.example.locko.music.AudioCacheSaver.broadcast.CANCELLED");
		  saverFilter.addAction("com.example.locko.music.AudioCacheSaver.broadcast.ERROR");
		  saverFilter.addCategory("android.intent.category.DEFAULT");

		  saverReceiver = new AudioCacheSaverReceiver();
		  localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
		  savingFilename = "";
	  }
	  if (loaderReceiver == null) {
		  IntentFilter loaderFilter = new IntentFilter("com.example.locko.music.AudioCacheLoader.broadcast.LOADED");
		  loaderFilter.addAction("com.example.locko.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		  loaderFilter.addAction("com.example.locko.music.AudioCacheLoader.broadcast.CANCELLED");
		  loaderFilter.addAction("com.example.locko.music.AudioCacheLoader.broadcast.ERROR");
		  loaderFilter.addCategory("android.intent.category.DEFAULT");

		  loaderReceiver = new AudioCacheLoaderReceiver();
		  localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
		  loadingFilename = "";
	  }
	  if (updaterReceiver == null) {
		  IntentFilter updaterFilter = new IntentFilter("com.example.locko.music.AudioCacheUpdater.broadcast.SAVED");
		  updaterFilter.addAction("com.example.locko.music.AudioCacheUpdater.broadcast.CANCELLED");
		  updaterFilter.addAction("com.example.locko.music.AudioCacheUpdater.broadcast.ERROR");
		  updaterFilter.addCategory("android.intent.category.DEFAULT");

		  updaterReceiver = new AudioCacheUpdaterReceiver();
		  localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	  }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // Each path returns START_NOT_STICKY, so the system does not restart the service with a null
	  // intent after killing it. START and SET_ITEM change nothing.
	  String action = intent.getAction();
	  if (action.equals("com.example.locko.music.AudioCache.action.START")) {
		  return START_NOT_STICKY;
	  } else if (action.equals("com.example.locko.music.AudioCache.action.SAVE_CACHE")) {
		  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
		  // An empty name falls back to the current file. If both are empty, startSaver does
		  // nothing.
		  if (filename == null || filename.length() == 0) {
			  if (currentFilename != null && currentFilename.length() > 0) {
				  filename = currentFilename;
			  }
		  }
		  // With ONLY_IF_CHANGED the save runs only when there was activity since the last
		  // completed save began.
		  if (!intent.getBooleanExtra("com.example.locko.music.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
			  saveCache(filename);
		  }
	  } else if (action.equals("com.example.locko.music.AudioCache.action.LOAD_CACHE")) {
		  String filename = intent.getStringExtra("com.example.locko.music.extra.FILENAME");
		  if (filename == null || filename.length() == 0) {
			  if (currentFilename != null && currentFilename.length() > 0) {
				  filename = currentFilename;
			  }
		  }
		  // The named file becomes current, so that its LOADED result is taken in and later saves
		  // go to it. A load asked for during a save waits for it.
		  if (filename != null && filename.length() > 0) {
			  currentFilename = filename;
		  }
		  // Only the last load requested during a save is kept. With A saving, LOAD B then LOAD C
		  // leaves C pending.
		  if (savingFilename != null && savingFilename.length() > 0) {
			  pendingFilename = filename;
		  } else {
			  startLoader(filename);
		  }
	  } else if (action.equals("com.example.locko.music.AudioCache.action.SET_ITEM")) {
	  } else if (action.equals("com.example.locko.music.AudioCache.action.DOWNLOAD")) {
		  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
		  boolean overwrite = intent.getBooleanExtra("com.example.locko.music.extra.OVERWRITE", false);
		  boolean autoplay = intent.getBooleanExtra("com.example.locko.music.extra.AUTOPLAY", false);
		  PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.locko.music.extra.AUTOPLAY_INTENT");
		  // download's boolean result is not used here.
		  download(fromUri, overwrite, autoplay, autoplayIntent);
	  } else if (action.equals("com.example.locko.music.AudioCache.action.DELETE")) {
		  String fromUri = intent.getStringExtra("com.example.locko.music.extra.FROM_URI");
		  deleteCachedFile(fromUri);
	  }

	  return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
	  // Receivers are unregistered first, so no broadcast reaches this instance while it is being
	  // torn down.
	  if (downloaderReceiver != null) {
		  localBroadcastManager.unregisterReceiver(downloaderReceiver);
		  downloaderReceiver = null;
	  }
	  if (saverReceiver != null) {
		  localBroadcastManager.unregisterReceiver(saverReceiver);
		  saverReceiver = null;
		  savingFilename = "";
	  }
	  if (loaderReceiver != null) {
		  localBroadcastManager.unregisterReceiver(loaderReceiver);
		  loaderReceiver = null;
		  loadingFilename = "";
	  }
	  if (updaterReceiver != null) {
		  localBroadcastManager.unregisterReceiver(updaterReceiver);
		  updaterReceiver = null;
	  }

	  // Always save before destruction of the cache maps.
	  saveCurrentCache();

	  // The map may remain in the static registry after this service is gone. Detaching both
	  // listeners stops it from calling into the destroyed service.
	  if (cacheMap != null) {
		  cacheMap.statusListener = null;
		  cacheMap.deleteListener = null;
	  }
	  cacheMap = null;

	  super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
	  // Each bind returns a new binder wrapping this service as an AudioCache.
	  return new ServiceBinder<AudioCache>(this);
  }

  /**
   * Set to the current time by status changes, loads and merges; isSaveNeeded compares it with
   * lastSaveTime.
   */
  private long lastActivityTime;
  /**
   * Advanced only on a matching SAVED result, and then to the save's start time, not its finish
   * time.
   */
  private long lastSaveTime;
  /**
   * Recorded in startSaver when a save service is started.
   */
  private long saveStartTime;
  /**
   * Raised once for each download started in the foreground. Lowered by each end event of a
   * pending URI and clamped at zero.
   */
  private int activeDownloads;

  /**
   * Optional listener that also receives the status changes of the cache map.
   */
  private AudioCache.StatusListener statusListener;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * URIs with downloads in flight, used to ignore repeated requests and to pair end events with
   * the counter. Null whenever empty.
   */
  private Set<String> pendingDownloads;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Broadcasts status changes from the cache map.
   */
  private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
	  @Override
	  public void onStatusChanged(String fromUri, CacheItem.Status status) {
		  lastActivityTime = System.currentTimeMillis();
		  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.STATUS", status.name()).putExtra("com.example.locko.music.extra.FILE", fromUri));

		  if (statusListener != null) {
			  statusListener.onStatusChanged(fromUri, status);
		  }
	  }
  };

  /**
   * Created once and reused. setContentText changes this shared builder, so each build takes the
   * text set last. The channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
	  if (notificationBuilder == null) {
		  notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
	  }
	  return notificationBuilder;
  }

  private void startDownloadForeground(Notification notification) {
	  // The counter is raised before entering the foreground, so that each call pairs with one
	  // later decrement from an end event.
	  ++activeDownloads;
	  startForeground(R.id.audio_download_notification, notification);
  }

  private void broadcastAlreadyInCache(String fromUri, String path) {
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FROM_URI", fromUri).putExtra("com.example.locko.music.extra.TO_PATH", path));
  }

  private void addPendingDownload(String fromUri) {
	  if (pendingDownloads == null) {
		  pendingDownloads = new ArraySet<>();
	  }
	  // The set ignores duplicates, so adding an already pending URI has no effect.
	  pendingDownloads.add(fromUri);
  }

  private void startSaver(String filename, AudioCacheMap cache) {
	  if (filename != null && filename.length() > 0 && cache != null) {
		  // Skipped only while the same file is being saved. A different file overwrites
		  // savingFilename, so the earlier save's result no longer matches and is ignored by the
		  // receiver.
		  if (!filename.equals(savingFilename)) {
			  Intent saverIntent = new Intent(this, AudioCacheSaver.class);

			  // The map is registered under the target name before the saver starts.
			  AudioCacheService.registerCacheMap(filename, cache);

			  saverIntent.putExtra("com.example.locko.music.extra.FILENAME", filename);
			  savingFilename = filename;
			  // This timestamp becomes lastSaveTime when the save completes, so activity during
			  // the save still counts as unsaved.
			  saveStartTime = System.currentTimeMillis();

			  ContextCompat.startForegroundService(this, saverIntent);
		  }
	  }
  }

  final void saveCache(String filename) {
	  startSaver(filename, cacheMap);
  }

  @Override
  public final void setItemProgress(String fromUri, int progress) {
	  // cacheMap is null after onDestroy, so calls made then are ignored.
	  if (cacheMap != null) {
		  cacheMap.setProgress(fromUri, progress);
	  }
  }

  @Override
  public final void setItemStatusAndProgress(String fromUri, int progress, CacheItem.Status status) {
	  if (cacheMap != null) {
		  cacheMap.setProgressAndStatus(fromUri, progress, status);
	  }
  }

  @Override
  public final void setItemStatus(String fromUri, CacheItem.Status status) {
	  if (cacheMap != null) {
		  cacheMap.setStatus(fromUri, status);
	  }
  }

  final void broadcastDownloaded(String fromUri, String path) {
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FROM_URI", fromUri).putExtra("com.example.locko.music.extra.TO_PATH", path));
  }

  /**
   * A registered map is reused and gets this service's listeners, and with migrate the current map
   * is merged into it. An unknown name gets a fresh map that is registered and loaded. Either way
   * the name becomes current.
   */
  final void selectCacheFile(String filename, boolean migrate) {
	  // If the cache map can be found, use it.
	  AudioCacheMap map = getCacheMap(filename);
	  if (map == null) {
		  cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
		  cacheMap.statusListener = cacheStatusListener;
		  registerCacheMap(filename, cacheMap);
		  startLoader(filename);
	  } else {
		  map.deleteListener = cacheListener;
		  map.statusListener = cacheStatusListener;
		  if (migrate && cacheMap != null && map != cacheMap) {
			  map.merge(cacheMap);
		  }
		  cacheMap = map;
	  }

	  currentFilename = filename;
  }

  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	  // A URI already in flight returns true without starting another download, so activeDownloads
	  // is not counted twice.
	  if (isPending(fromUri)) {
		  return true;
	  }
	  if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
		  // Unless overwrite is set, a cached item whose file still exists is reported at once
		  // with ALREADY_IN_CACHE. A cached item whose file is missing falls through to a new
		  // download.
		  if (!overwrite && cacheMap.isCached(fromUri)) {
			  // Already downloaded, so the message is sent immediately.
			  String toPath = cacheMap.getPath(fromUri);
			  if (new File(toPath).exists()) {
				  cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				  broadcastAlreadyInCache(fromUri, toPath);
				  return true;
			  }
		  }
		  // Returns false without changing the item when StorageAccess reports storage
		  // unavailable.
		  if (StorageAccess.isAvailable()) {
			  // Now it's just queued.
			  cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
			  // Make the directory unless it exists.
			  new File(cacheMap.getDirectory()).mkdirs();
			  // The path is generated, stored on the item, and then read back from the map for the
			  // downloader intent.
			  String toPath = cacheMap.createPath(fromUri);
			  cacheMap.setPath(fromUri, toPath);
			  Intent downloaderIntent = new Intent(this, FileDownloader.class);
			  downloaderIntent.putExtra("com.example.locko.music.extra.FROM_URI", fromUri);
			  downloaderIntent.putExtra("com.example.locko.music.extra.TO_PATH", cacheMap.getPath(fromUri));
			  downloaderIntent.putExtra("com.example.locko.music.extra.ACCEPT_HEADER", "audio/*");
			  downloaderIntent.putExtra("com.example.locko.music.extra.AUTOPLAY", autoplay);
			  // The downloader echoes this name back in its events; the receiver uses it to tell
			  // events for the current file from events for other files.
			  downloaderIntent.putExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
			  downloaderIntent.putExtra("com.example.locko.music.extra.TIMESTAMP", System.currentTimeMillis());
			  if (autoplayIntent != null) {
				  downloaderIntent.putExtra("com.example.locko.music.extra.AUTOPLAY_INTENT", autoplayIntent);
			  }
			  downloaderIntent.putExtra("com.example.locko.music.extra.OVERWRITE", false);
			  ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			  // HTML responses are not accepted.
			  unacceptableMimeTypes.add("text/html");
			  downloaderIntent.putStringArrayListExtra("com.example.locko.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			  // The foreground is entered only where a download starts, so that its end event
			  // balances it.
			  Notification notification = getNotificationBuilder().setContentText("").build();
			  startDownloadForeground(notification);
			  startService(downloaderIntent);

			  // The URI is marked pending right after the service start, so a second request for
			  // it returns early.
			  addPendingDownload(fromUri);
			  return true;
		  }
	  }
	  return false;
  }

  @Override
  public final String getCacheDirectory() {
	  return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  /**
   * A repeated request for the file already being loaded starts nothing. Starting a load also
   * clears a pendingFilename equal to the same name.
   */
  final void startLoader(String filename) {
	  if (filename != null && filename.length() > 0) {
		  if (!filename.equals(loadingFilename)) {
			  Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			  loaderIntent.putExtra("com.example.locko.music.extra.FILENAME", filename);

			  loadingFilename = filename;
			  startService(loaderIntent);
			  if (filename.equals(pendingFilename)) {
				  pendingFilename = "";
			  }
		  }
	  }
  }

  final void broadcastDeleted(String fromUri, String path) {
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FROM_URI", fromUri).putExtra("com.example.locko.music.extra.TO_PATH", path));
  }

  @Override
  public final void setItemFlag(String fromUri, boolean flag) {
	  if (cacheMap != null) {
		  cacheMap.setCached(fromUri, flag);
	  }
  }

  final void broadcastError() {
	  // A generic error carries an empty FILE extra, unlike broadcastErrorMessage, which names the
	  // URI.
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILE", ""));
  }

  final void broadcastErrorMessage(String fromUri, String errorMessage) {
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.ERROR_MESSAGE", errorMessage).putExtra("com.example.locko.music.extra.FILE", fromUri));
  }

  final boolean isPending(String fromUri) {
	  return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  @Override
  public final boolean requestDownload(String musicUri) {
	  // Plain request: no overwrite, no autoplay and no autoplay intent.
	  return download(musicUri, false, false, null);
  }

  @Override
  public final boolean deleteCachedFile(final String fromUri) {
	  if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageAccess.isAvailable()) {
		  if (cacheMap.isCached(fromUri)) {
			  final String path = cacheMap.getPath(fromUri);
			  if (path != null && path.length() > 0) {
				  if (!new File(path).exists()) {
					  cacheMap.setCached(fromUri, false);
					  cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				  } else {
					  // The callback keeps the map it was asked for, as onDestroy clears cacheMap.
					  final AudioCacheMap map = cacheMap;
					  new FileDeleteTask(new FileDeleteTask.Callback() {
						  @Override
						  public final void onComplete(boolean success) {
							  // On success the flag and status are reset before DELETED is
							  // broadcast. On failure the item stays cached and an error message
							  // is broadcast.
							  if (success) {
								  map.setCached(fromUri, false);

								  map.setStatus(fromUri, CacheItem.Status.READY);

								  // Notify that the item was deleted.
								  broadcastDeleted(fromUri, path);
							  } else {
								  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							  }
						  }
					  }).execute(path);
				  }
			  }

			  return true;
		  } else {
			  return false;
		  }
	  } else {
		  return false;
	  }
  }

  @Override
  public final CacheItem getCacheItem(String fromUri) {
	  // Without a map, an empty CacheItem is returned, never null.
	  return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  @Override
  public final boolean hasItem(String fromUri) {
	  return cacheMap != null && cacheMap.contains(fromUri);
  }

  @Override
  public final boolean isItemCached(String fromUri) {
	  return cacheMap != null && cacheMap.isCached(fromUri);
  }

  @Override
  public final String getItemPath(String fromUri) {
	  return cacheMap != null ? cacheMap.getPath(fromUri) : "";
  }

  @Override
  public final String getItemFileName(String fromUri) {
	  return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
  }

  final void broadcastLoaded(String filename) {
	  // Sent after either kind of load, merge-and-delete or ordinary, with the loaded file name.
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILENAME", filename));
  }

  final void broadcastCancelled(String filename) {
	  localBroadcastManager.sendBroadcast(new Intent().setAction("com.example.locko.music.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FILENAME", filename));
  }

}
