package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

/** Decides whether cache files may be downloaded or deleted now. */
public final class NetworkPolicy {

  private NetworkPolicy() {}

  /**
   * Downloads and deletes both write to the cache directory on shared storage, so they are allowed
   * only while that storage is mounted writable.
   */
  public static boolean isAllowed() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
