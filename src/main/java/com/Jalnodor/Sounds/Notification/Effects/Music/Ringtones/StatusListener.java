package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/** Told of every download status an AudioCacheMap sets. */
public interface StatusListener {

  /** Called after the status of downloadFrom was set to cacheState. */
  void onStatusChanged(String downloadFrom, CacheItem.CacheState cacheState);
}
