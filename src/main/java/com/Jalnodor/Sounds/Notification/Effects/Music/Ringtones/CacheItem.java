package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: the download status and file of a URI, plus the player state and
 * position the activity keeps for it.
 */
public class CacheItem implements Cloneable {

  /** Download status, as AudioCacheService sets it and broadcasts it in STATUS_CHANGE. */
  public enum CacheState {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  /** State the activity shows for a track: download progress or what the player does with it. */
  public enum State {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  CacheState status = CacheState.READY;
  public State state = State.NONE;
  /** True while the file at filePath is a complete download. */
  public boolean downloaded;
  /** Full path of the file, and its name within the cache directory. */
  String filePath = "";
  public String fileName = "";
  boolean pinned;
  int progress;
  int savedPosition;

  /** An entry with no file and nothing known, for URIs a map does not hold. */
  public static CacheItem createEmpty() {
    return new CacheItem();
  }

  /** A detached copy, so two maps never share an entry. */
  CacheItem copy() {
    try {
      return (CacheItem) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
