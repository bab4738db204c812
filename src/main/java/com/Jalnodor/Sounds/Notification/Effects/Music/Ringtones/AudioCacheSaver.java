package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private storage and reports
 * SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  /** Names the worker thread. */
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Started with startForegroundService, so it goes to the foreground at once. */
  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(this);
  }

  /** Saves one file on the worker thread and reports the outcome. */
  @Override
  protected void onHandleIntent(Intent intent) {
    String filename =
        intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String result = "CANCELLED";
    if (map != null) {
      try {
        write(this, filename, map);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast =
        new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Writes map to the private file filename, replacing what was there. */
  static void write(Context context, String filename, AudioCacheMap map) throws IOException {
    try (DataOutputStream out =
        new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      map.write(out);
    }
  }

  /**
   * Shows the quiet "audio_cache" notification as the foreground notification of service; its id
   * differs from the download notification, so ending it leaves that one alone.
   */
  static void startForeground(Service service) {
    Notification notification =
        new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_cache_updating))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .build();
    service.startForeground(R.id.audio_cache_notification, notification);
  }
}
