/*
 * Streams one URL into one local file for each started intent, on the worker thread, and reports
 * every stage through LocalBroadcastManager. The checks run in order: external storage, then the
 * HTTP status, then the content type. The first check that fails ends the intent with a single
 * ERROR that carries a message. Every broadcast is built by createBroadcast, so listeners can
 * match the results by FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
package com.fennorex.locko.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads the FROM_URI extra into the TO_PATH file and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {
  public FileDownloader() {
	  super("FileDownloader");
  }

  /**
   * Every broadcast carries the URI, the path and the cache file name of the start intent.
   */
  private Intent createBroadcast(String action, Intent intent) {
	  return new Intent("com.example.locko.music.FileDownloader.broadcast." + action).addCategory("android.intent.category.DEFAULT").putExtra("com.example.locko.music.extra.FROM_URI", intent.getStringExtra("com.example.locko.music.extra.FROM_URI")).putExtra("com.example.locko.music.extra.TO_PATH", intent.getStringExtra("com.example.locko.music.extra.TO_PATH")).putExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.example.locko.music.extra.AUDIO_CACHE_FILENAME"));
  }

  private void broadcastError(Intent intent, String errorMessage) {
	  LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast("ERROR", intent).putExtra("com.example.locko.music.extra.ERROR_MESSAGE", errorMessage));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
	  // This check comes before DOWNLOADING is sent, so unmounted storage yields an ERROR
	  // broadcast alone.
	  if (!StorageAccess.isAvailable()) {
		  broadcastError(intent, "External storage is not available");
		  return;
	  }
	  localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", intent));
	  try {
		  URLConnection connection = new URL(intent.getStringExtra("com.example.locko.music.extra.FROM_URI")).openConnection();
		  String acceptHeader = intent.getStringExtra("com.example.locko.music.extra.ACCEPT_HEADER");
		  if (acceptHeader != null) {
			  connection.setRequestProperty("Accept", acceptHeader);
		  }
		  // Only HTTP connections have a status; getResponseCode sends the request. Other schemes
		  // go straight to the content checks.
		  if (connection instanceof HttpURLConnection) {
			  HttpURLConnection httpConnection = (HttpURLConnection) connection;
			  int responseCode = httpConnection.getResponseCode();
			  // Any code outside 200 to 299 fails; a 404, for example, gives a message that starts
			  // with HTTP 404.
			  if (responseCode < 200 || responseCode > 299) {
				  broadcastError(intent, "HTTP " + responseCode + " " + httpConnection.getResponseMessage());
				  return;
			  }
		  }
		  // The MIME type is compared without its parameters, such as the charset.
		  String contentType = connection.getContentType();
		  ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.locko.music.extra.UNACCEPTABLE_MIME_TYPES");
		  // The check is skipped when the server sends no type or the intent lists none;
		  // text/html; charset=utf-8 is compared as text/html.
		  if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
			  broadcastError(intent, "Unacceptable content type: " + contentType);
			  return;
		  }
		  // This is -1 when the server sends no length, and it is broadcast unchanged as
		  // TOTAL_BYTES.
		  long totalBytes = connection.getContentLengthLong();
		  long progressBytes = 0;
		  // The TO_PATH file is created or truncated only after every check has passed.
		  try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(intent.getStringExtra("com.example.locko.music.extra.TO_PATH"))) {
			  byte[] buffer = new byte[65536];
			  for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				  out.write(buffer, 0, count);
				  progressBytes += count;
				  // There is one PROGRESS per read, carrying the running total; a 150000-byte body
				  // read in full 64 KiB chunks reports 65536, 131072 and 150000.
				  localBroadcastManager.sendBroadcast(createBroadcast("PROGRESS", intent).putExtra("com.example.locko.music.extra.PROGRESS_BYTES", progressBytes).putExtra("com.example.locko.music.extra.TOTAL_BYTES", totalBytes));
			  }
		  }
	  } catch (IOException e) {
		  // A malformed URL also lands here, since MalformedURLException is an IOException; the
		  // message is the exception's text, and DOWNLOADED is not sent.
		  broadcastError(intent, e.toString());
		  return;
	  }
	  // The start intent's other extras, such as AUTOPLAY and AUTOPLAY_INTENT, go with DOWNLOADED.
	  localBroadcastManager.sendBroadcast(createBroadcast("DOWNLOADED", intent).putExtras(intent));
  }
}
