package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast, each carrying the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY ...). The body goes to TO_PATH.part first and
 * is renamed when complete, so a failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

  /** Cancel time by URI; a request made at or before it is cancelled. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  /** Names the worker thread. */
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * IntentService handles intents one at a time, so a CANCEL is recorded here on the main thread,
   * where it reaches the running download and the queued ones.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String from = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      if (from != null)
        cancelTimes.put(
            from,
            intent.getLongExtra(
                "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /** Runs one download request on the worker thread; CANCEL intents were handled already. */
  @Override
  protected void onHandleIntent(Intent intent) {
    if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
    String from = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
    long requested = intent.getLongExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
    File target = new File(intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
    if (isCancelled(from, requested)) {
      send(result(intent, "CANCELLED"));
      return;
    }
    // An existing file is kept unless OVERWRITE asks for a fresh copy.
    if (target.exists()
        && !intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false)) {
      send(result(intent, "DOWNLOADED"));
      return;
    }
    send(result(intent, "DOWNLOADING"));
    File part = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      URLConnection urlConnection = new URL(from).openConnection();
      if (!(urlConnection instanceof HttpURLConnection)) throw new IOException(from);
      connection = (HttpURLConnection) urlConnection;
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
      if (accept != null) connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
      String type = connection.getContentType();
      String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
      ArrayList<String> unacceptable =
          intent.getStringArrayListExtra(
              "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) throw new IOException(mimeType);

      long total = Math.max(connection.getContentLength(), 0);
      long bytes = 0;
      long lastReport = SystemClock.elapsedRealtime();
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) >= 0; ) {
          if (isCancelled(from, requested)) break;
          out.write(buffer, 0, n);
          bytes += n;
          // At most two progress reports a second, so the notification is not flooded.
          if (SystemClock.elapsedRealtime() - lastReport >= 500) {
            lastReport = SystemClock.elapsedRealtime();
            send(progress(intent, bytes, total));
          }
        }
      }
      if (isCancelled(from, requested)) {
        part.delete();
        send(result(intent, "CANCELLED"));
        return;
      }
      if (!part.renameTo(target)) throw new IOException(target.getPath());
      send(progress(intent, bytes, Math.max(total, bytes)));
      send(result(intent, "DOWNLOADED"));
    } catch (IOException e) {
      part.delete();
      Intent error = result(intent, "ERROR");
      error.putExtra(
          "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
          getString(R.string.download_failed, e.getMessage() != null ? e.getMessage() : e.toString()));
      send(error);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /** True when a CANCEL for the URI came at or after the request's TIMESTAMP. */
  private boolean isCancelled(String from, long requested) {
    Long cancelled = from != null ? cancelTimes.get(from) : null;
    return cancelled != null && cancelled >= requested;
  }

  /** A broadcast named what, carrying every extra of the request. */
  private static Intent result(Intent request, String what) {
    Intent intent =
        new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + what);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    return intent;
  }

  /** PROGRESS with the bytes written so far and the total, 0 when the server gave none. */
  private static Intent progress(Intent request, long bytes, long total) {
    Intent intent = result(request, "PROGRESS");
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytes);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
    return intent;
  }

  /** Sends a local broadcast. */
  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
