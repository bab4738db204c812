package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one: the entry KEY gets the
 * file PATH, is pinned and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the one in the file, else a new one), which is then written to that file. Reports SAVED or
 * ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

  /** Names the worker thread. */
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /** Started with startForegroundService, so it goes to the foreground at once. */
  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }

  /** Records one download on the worker thread and reports the outcome. */
  @Override
  protected void onHandleIntent(Intent intent) {
    String filename =
        intent.getStringExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
    String path = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) map = AudioCacheLoader.read(this, filename);
      if (map == null) map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
      map.setFilePath(key, path);
      map.setPinned(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    Intent broadcast =
        new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
