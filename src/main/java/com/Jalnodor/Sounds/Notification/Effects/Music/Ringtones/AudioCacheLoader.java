package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  /** Names the worker thread. */
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * A merge source that AudioCacheService marked as not found counts as missing even if its file
   * is still there, since its entries were merged already.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String filename =
        intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
    boolean merge =
        intent.getBooleanExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
    String result = "FILE_NOT_FOUND";
    if (!merge || !AudioCacheService.isNotFound(this, filename)) {
      try {
        AudioCacheMap map = read(this, filename);
        if (map != null) {
          AudioCacheService.registerCache(filename, map);
          result = "LOADED";
        }
      } catch (IOException | IllegalArgumentException e) {
        result = "ERROR";
      }
    }
    Intent broadcast =
        new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
    broadcast.putExtra(
        "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", merge);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * The map saved in the private file filename, with no listeners, or null when there is no such
   * file. A damaged file throws IOException, or IllegalArgumentException for an unknown state.
   */
  static AudioCacheMap read(Context context, String filename) throws IOException {
    File file = context.getFileStreamPath(filename);
    if (!file.exists()) return null;
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
    try (DataInputStream in =
        new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      map.read(in);
    }
    return map;
  }
}
