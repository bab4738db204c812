package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/** The public operations of AudioCacheService on its current cache map. */
public interface AudioCache {

  /** Sets the download progress of an entry. */
  void setProgress(String downloadFrom, int progress);

  /** Sets the download progress and status of an entry. */
  void setProgressState(String downloadFrom, int progress, CacheItem.CacheState cacheState);

  /** Sets the download status of an entry. */
  void setStatus(String downloadFrom, CacheItem.CacheState cacheState);

  /** Deletes the cached file of a URI; the outcome is broadcast. */
  boolean deleteCache(String downloadFrom);

  /** The entry of a URI, or an empty item. */
  CacheItem getItem(String downloadFrom);

  /** True when the map holds an entry for the URI. */
  boolean hasEntry(String downloadFrom);

  /** True when the URI is cached. */
  boolean isCached(String downloadFrom);

  /** The file of a URI, or "". */
  String getFilePath(String downloadFrom);

  /** Where a download of the URI goes. */
  String getDownloadPath(String downloadFrom);

  /** Pins an entry so the map keeps it past its capacity. */
  void setPinned(String downloadFrom, boolean isPinned);

  /** The directory downloads go to. */
  String getDirectory();

  /** Downloads a URI without overwrite or autoplay. */
  boolean downloadDefault(String downloadFrom);

  /** Downloads a URI; autoplayIntent is sent once it is downloaded when autoplay is set. */
  boolean download(
      String downloadFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  /** Sets the player state shown for a URI. */
  void setState(String downloadFrom, CacheItem.State state);

  /** Marks whether the file of a URI is a complete download. */
  void setDownloaded(String downloadFrom, boolean downloaded);

  /** Sets the position playback of a URI resumes from. */
  void setSavedPosition(String downloadFrom, int positionMillis);

  /** The full path of a file name in the cache directory. */
  String getCacheFilePath(String fileName);
}
