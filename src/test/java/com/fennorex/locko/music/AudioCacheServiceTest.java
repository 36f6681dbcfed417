/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. Nothing runs on its own
 * here: each started IntentService is run by hand in a chosen order, and the main looper is idled
 * so that local broadcasts arrive. The receiver records the service's AudioCache broadcasts plus
 * FileDownloader's PROGRESS, and assertions read them through actions() and last(). Cache files
 * are written and read back with AudioCacheMap, the same format the services use.
 */
package com.fennorex.locko.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String EXTRA = "com.example.locko.music.extra.";
  private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  broadcasts.add(intent);
	  }
  };
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
	  // Mounted storage lets FileDownloader pass its StorageAccess check; the failure test
	  // unmounts it.
	  ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	  // AsyncTask work such as FileDeleteTask runs on the calling thread, so files are gone at
	  // once, while results still wait for the main looper.
	  ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	  // Stands in for the internet: a path with "missing" answers 404, one ending in .html an HTML page.
	  server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	  // Port 0 picks a free port; url() reads the real one back from the server address.
	  server.createContext("/", exchange -> {
		  String path = exchange.getRequestURI().getPath();
		  exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		  // A 404 still sends the body, so the failure must come from the status code alone.
		  exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
		  exchange.getResponseBody().write(AUDIO);
		  exchange.close();
	  });
	  server.start();
	  IntentFilter filter = new IntentFilter();
	  // These are the service's own result actions, and tests match them by suffix.
	  for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
		  filter.addAction("com.example.locko.music.AudioCache.broadcast." + action);
	  }
	  filter.addAction("com.example.locko.music.FileDownloader.broadcast.PROGRESS");
	  // A filter matches only intents whose categories it all contains, and every broadcast here
	  // adds DEFAULT.
	  filter.addCategory(Intent.CATEGORY_DEFAULT);
	  LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	  // create() runs onCreate only; intents reach the service through start(), and binding is
	  // done by hand in the bound-call test.
	  controller = Robolectric.buildService(AudioCacheService.class).create();
	  service = controller.get();
  }

  @After
  public void tearDown() {
	  // The broadcast manager outlives each test, so nothing of this test may stay registered on it.
	  controller.destroy();
	  // This runs after destroy, so broadcasts sent while the service shuts down still reach the
	  // list.
	  LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	  server.stop(0);
  }

  private String url(String name) {
	  return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * Extras come in name, value pairs with EXTRA prepended; for example, ("FILENAME", "a.cache")
   * puts EXTRA + FILENAME.
   */
  private void start(String action, String... extras) {
	  Intent intent = new Intent("com.example.locko.music.AudioCache.action." + action);
	  for (int i = 0; i < extras.length; i += 2) {
		  intent.putExtra(EXTRA + extras[i], extras[i + 1]);
	  }
	  service.onStartCommand(intent, 0, 1);
	  // Local broadcasts are delivered through the main looper, so nothing reaches the list until
	  // it is idled.
	  shadowOf(Looper.getMainLooper()).idle();
  }

  /** Plays Android: runs the next intent the app started in the service it names. */
  private void runNext(Class<? extends IntentService> serviceClass) {
	  // This takes the oldest started intent off the queue, so successive calls check the order in
	  // which the service started its workers.
	  Intent intent = shadowOf(app).getNextStartedService();
	  assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
	  // handleIntent runs onHandleIntent synchronously on this thread.
	  Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
	  shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> actions() {
	  List<String> actions = new ArrayList<>();
	  for (Intent intent : broadcasts) {
		  // Actions of other senders keep their dots after the prefix is removed, so
		  // FileDownloader's PROGRESS is dropped. STATUS_CHANGE is dropped as well, which leaves
		  // only the result actions in order.
		  String action = intent.getAction().replace("com.example.locko.music.AudioCache.broadcast.", "");
		  if (!action.contains(".") && !action.equals("STATUS_CHANGE")) {
			  actions.add(action);
		  }
	  }
	  return actions;
  }

  private Intent last(String action) {
	  Intent found = null;
	  for (Intent intent : broadcasts) {
		  // The leading dot stops SAVED from matching an action that merely ends in those letters;
		  // the latest match wins.
		  if (intent.getAction().endsWith("." + action)) {
			  found = intent;
		  }
	  }
	  return found;
  }

  private void download(String name) {
	  start("DOWNLOAD", "FROM_URI", url(name));
	  runNext(FileDownloader.class);
  }

  private void writeCache(String filename, String... uris) throws IOException {
	  AudioCacheMap map = new AudioCacheMap(8, null);
	  for (String uri : uris) {
		  // On a new URI this adds a READY item; since the status does not change, no listener is
		  // called.
		  map.setStatus(uri, CacheItem.Status.READY);
	  }
	  try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
		  map.write(out);
	  }
  }

  private AudioCacheMap readCache(String filename) throws IOException {
	  // Size 8 is enough that no item is evicted while reading.
	  AudioCacheMap map = new AudioCacheMap(8, null);
	  try (InputStream in = new FileInputStream(app.getFileStreamPath(filename))) {
		  map.read(in);
	  }
	  return map;
  }

  /**
   * The current file is made current.cache first, so the end of the download leads to a saver that
   * must write the cached item there.
   */
  @Test
  public void downloadCachesTheFileThenSavesTheCurrentCache() throws IOException {
	  writeCache("current.cache");
	  start("LOAD_CACHE", "FILENAME", "current.cache");
	  runNext(AudioCacheLoader.class);
	  start("DOWNLOAD", "FROM_URI", url("song.mp3"));
	  // The item is queued and the service is in the foreground before the downloader has run.
	  assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url("song.mp3")).status);
	  assertNotNull(shadowOf(service).getLastForegroundNotification());
	  runNext(FileDownloader.class);

	  assertEquals(List.of("LOADED", "DOWNLOADING", "DOWNLOADED"), actions());
	  String path = service.getItemPath(url("song.mp3"));
	  assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
	  assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	  assertTrue(service.isItemCached(url("song.mp3")));
	  assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("song.mp3")).status);
	  // AUDIO is 20 bytes, so the last PROGRESS carries 20.
	  assertEquals(AUDIO.length, last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
	  assertTrue(shadowOf(service).isForegroundStopped());
	  // The last download ending saves the current cache file.
	  runNext(AudioCacheSaver.class);
	  assertEquals("current.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
	  assertTrue(readCache("current.cache").isCached(url("song.mp3")));
  }

  /**
   * After one download the status is forced to ERROR; a second DOWNLOAD must reset it to READY,
   * start no worker and not enter the foreground.
   */
  @Test
  public void downloadOfACachedFileAnswersAlreadyInCacheWithoutForeground() {
	  download("song.mp3");
	  service.setItemStatus(url("song.mp3"), CacheItem.Status.ERROR);
	  broadcasts.clear();
	  start("DOWNLOAD", "FROM_URI", url("song.mp3"));

	  assertEquals(List.of("ALREADY_IN_CACHE"), actions());
	  assertEquals(CacheItem.Status.READY, service.getCacheItem(url("song.mp3")).status);
	  assertNull(shadowOf(app).getNextStartedService());
	  assertTrue(shadowOf(service).isForegroundStopped());
  }

  /**
   * There are three failure causes: a 404 status, an HTML content type, and storage removed after
   * the request was queued but before the downloader runs.
   */
  @Test
  public void failedDownloadsReportTheirMessageAndLeaveTheForeground() {
	  for (String name : new String[] {"missing.mp3", "page.html", "unstored.mp3"}) {
		  broadcasts.clear();
		  start("DOWNLOAD", "FROM_URI", url(name));
		  if (name.startsWith("unstored")) {
			  ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		  }
		  runNext(FileDownloader.class);

		  Intent error = last("ERROR");
		  // The service's ERROR broadcast names the failed URI in FILE.
		  assertEquals(url(name), error.getStringExtra(EXTRA + "FILE"));
		  assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
		  assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(name)).status);
		  assertFalse(service.isItemCached(url(name)));
		  assertTrue(shadowOf(service).isForegroundStopped());
	  }
  }

  /**
   * A download makes the file real before the DELETE.
   */
  @Test
  public void deleteRemovesTheFileAndClearsTheFlag() {
	  download("song.mp3");
	  String path = service.getItemPath(url("song.mp3"));
	  start("DELETE", "FROM_URI", url("song.mp3"));

	  assertFalse(new File(path).exists());
	  assertFalse(service.isItemCached(url("song.mp3")));
	  assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	  // A delete that ends after the service is destroyed still completes.
	  download("other.mp3");
	  service.deleteCachedFile(url("other.mp3"));
	  controller.destroy();
	  shadowOf(Looper.getMainLooper()).idle();
	  assertTrue(last("DELETED").getStringExtra(EXTRA + "TO_PATH").endsWith("other.mp3"));
  }

  /**
   * Setting the flag makes the item cached, and the saved file must show this.
   */
  @Test
  public void saveWritesTheMapOnlyIfChangedWhenAsked() throws IOException, InterruptedException {
	  service.setItemFlag(url("song.mp3"), true);
	  start("SAVE_CACHE", "FILENAME", "saved.cache");
	  runNext(AudioCacheSaver.class);

	  assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
	  assertTrue(readCache("saved.cache").isCached(url("song.mp3")));
	  // This intent is reused: it asks for a save only if something changed.
	  Intent unchanged = new Intent("com.example.locko.music.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
	  service.onStartCommand(unchanged, 0, 2);
	  // Nothing changed since the save, so no saver is started.
	  assertNull(shadowOf(app).getNextStartedService());
	  // A change made after the saver wrote the file, before its SAVED arrives, still needs a save.
	  start("SAVE_CACHE", "FILENAME", "saved.cache");
	  // The saver is run through onHandleIntent alone, so its SAVED broadcast waits in the looper
	  // while the status changes.
	  Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
	  // The pause keeps the change out of the millisecond in which the file was written.
	  Thread.sleep(2);
	  service.setItemStatus(url("song.mp3"), CacheItem.Status.QUEUED);
	  shadowOf(Looper.getMainLooper()).idle();
	  service.onStartCommand(unchanged, 0, 3);
	  assertNotNull(shadowOf(app).getNextStartedService());
  }

  /**
   * new.mp3 is in memory before the load, and both items must survive it; the later SAVE_CACHE
   * without FILENAME goes to the loaded file.
   */
  @Test
  public void loadTakesInTheMapAndMakesTheFileCurrent() throws IOException {
	  writeCache("loaded.cache", url("old.mp3"));
	  service.setItemStatus(url("new.mp3"), CacheItem.Status.QUEUED);
	  start("LOAD_CACHE", "FILENAME", "loaded.cache");
	  runNext(AudioCacheLoader.class);

	  assertEquals("loaded.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
	  assertTrue(service.hasItem(url("old.mp3")));
	  assertTrue(service.hasItem(url("new.mp3")));
	  start("SAVE_CACHE");
	  runNext(AudioCacheSaver.class);
	  assertTrue(readCache("loaded.cache").contains(url("new.mp3")));
  }

  /**
   * The missing file must produce ERROR, and only after SAVED.
   */
  @Test
  public void loadWaitsForASaveAndAMissingFileIsAnError() throws IOException {
	  start("SAVE_CACHE", "FILENAME", "saving.cache");
	  start("LOAD_CACHE", "FILENAME", "absent.cache");
	  // Only the saver runs until its result comes.
	  assertEquals(1, shadowOf(app).getAllStartedServices().size());
	  runNext(AudioCacheSaver.class);
	  runNext(AudioCacheLoader.class);

	  assertEquals(List.of("SAVED", "ERROR"), actions());
  }

  /**
   * The loader is run without the service starting it, as another component would; the service
   * must merge other.cache into its own items and delete that file.
   */
  @Test
  public void loaderWithMergeAndDeleteFoldsAnotherFileIn() throws IOException {
	  writeCache("other.cache", url("other.mp3"));
	  service.setItemStatus(url("own.mp3"), CacheItem.Status.QUEUED);
	  Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
	  Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
	  shadowOf(Looper.getMainLooper()).idle();

	  assertEquals(List.of("LOADED"), actions());
	  assertTrue(service.hasItem(url("other.mp3")));
	  assertTrue(service.hasItem(url("own.mp3")));
	  assertFalse(app.getFileStreamPath("other.cache").exists());
  }

  /**
   * The download belongs to former.cache, but later.cache becomes current before the download
   * ends. The started services must come in this order, and the updater writes the item into
   * former.cache.
   */
  @Test
  public void downloadForAFormerCacheFileIsWrittenThereByTheUpdater() throws IOException {
	  writeCache("former.cache");
	  start("LOAD_CACHE", "FILENAME", "former.cache");
	  runNext(AudioCacheLoader.class);
	  start("DOWNLOAD", "FROM_URI", url("song.mp3"));
	  start("LOAD_CACHE", "FILENAME", "later.cache");
	  runNext(FileDownloader.class);
	  runNext(AudioCacheLoader.class);
	  runNext(AudioCacheSaver.class);
	  broadcasts.clear();
	  runNext(AudioCacheUpdater.class);

	  // The updater's result makes the service report DOWNLOADED after all.
	  assertEquals(List.of("DOWNLOADED"), actions());
	  assertTrue(readCache("former.cache").isCached(url("song.mp3")));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundCallsReadAndSetItems() {
	  // onBind returns a ServiceBinder whose service is the AudioCache.
	  AudioCache cache = ((ServiceBinder<AudioCache>) service.onBind(new Intent())).getService();
	  download("song.mp3");
	  broadcasts.clear();

	  assertTrue(cache.hasItem(url("song.mp3")));
	  assertTrue(cache.isItemCached(url("song.mp3")));
	  assertEquals("song.mp3", cache.getItemFileName(url("song.mp3")));
	  assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), cache.getItemPath(url("song.mp3")));
	  cache.setItemStatusAndProgress(url("song.mp3"), 40, CacheItem.Status.DOWNLOADING);
	  cache.setItemProgress(url("song.mp3"), 50);
	  cache.setItemFlag(url("song.mp3"), false);
	  cache.setItemStatus(url("song.mp3"), CacheItem.Status.READY);
	  shadowOf(Looper.getMainLooper()).idle();

	  CacheItem item = cache.getCacheItem(url("song.mp3"));
	  assertEquals(50, item.progress);
	  assertFalse(item.cached);
	  // Only the two status changes broadcast, DOWNLOADING and then READY; progress and flag
	  // changes stay silent.
	  assertEquals(2, broadcasts.size());
	  assertEquals("READY", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	  assertEquals(url("song.mp3"), last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
	  assertFalse(cache.hasItem(url("other.mp3")));
	  // An unknown URI reads as an empty item, so its path is the empty string.
	  assertEquals("", cache.getItemPath(url("other.mp3")));
  }

  /**
   * Trace with size 2: a, then b; reading a moves it behind b; adding c evicts b, which has no
   * file. After that the order is a, c, and adding d evicts a and deletes its file.
   */
  @Test
  public void mapDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
	  List<String> deleted = new ArrayList<>();
	  AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
	  File file = File.createTempFile("cached", ".mp3");
	  map.setPath("a", file.getPath());
	  map.setCached("a", true);
	  map.setStatus("b", CacheItem.Status.READY);
	  map.getItem("a");
	  map.setStatus("c", CacheItem.Status.READY);
	  assertTrue(map.contains("a"));
	  assertFalse(map.contains("b"));
	  map.setStatus("d", CacheItem.Status.READY);
	  shadowOf(Looper.getMainLooper()).idle();

	  assertFalse(map.contains("a"));
	  assertFalse(file.exists());
	  assertEquals(List.of("a true"), deleted);
  }
}
