package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by download URI, oldest first. Past its capacity the map drops its oldest unpinned
 * entries that are not downloading and deletes their files. The methods on entries are
 * synchronized, because the activity's sync task and the helper services use a map from their own
 * threads.
 */
public class AudioCacheMap {

  /** Told when the map deleted the file of an entry it dropped. */
  public interface DeleteListener {

    /** success is false when the file could not be deleted. */
    void onDeleted(String downloadFrom, String savedFile, boolean success);
  }

  /** Stands for "no map yet"; AudioCacheService replaces it in onCreate. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public StatusListener statusListener;
  public DeleteListener deleteListener;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  /** A map that keeps at most capacity entries, short of pinned or downloading ones. */
  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * Downloads go to the app's folder on shared storage, the one Context.getExternalFilesDir names;
   * the map has no Context, so the path is spelled out.
   */
  public String getDirectory() {
    return new File(
            Environment.getExternalStorageDirectory(),
            "Android/data/com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones/files/audio_cache")
        .getPath();
  }

  /**
   * A path in the directory that neither a file nor another entry uses, named after the last
   * segment of the URI: ".../a.mp3", then ".../a-1.mp3" and so on.
   */
  public synchronized String newFilePath(String downloadFrom) {
    String name = Uri.parse(downloadFrom).getLastPathSegment();
    name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.replace(".", "").isEmpty()) name = "audio";
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
      file = new File(getDirectory(), base + "-" + n + extension);
    return file.getPath();
  }

  /** True when an entry already owns the path. */
  private boolean isPathUsed(String path) {
    for (CacheItem item : items.values()) if (path.equals(item.filePath)) return true;
    return false;
  }

  /** True when the map holds an entry for the URI. */
  public synchronized boolean hasEntry(String downloadFrom) {
    return downloadFrom != null && items.containsKey(downloadFrom);
  }

  /** The map holds an entry for every URI it caches, with or without a file yet. */
  public boolean isCached(String downloadFrom) {
    return hasEntry(downloadFrom);
  }

  /** The entry itself, or an empty item when there is none. */
  public synchronized CacheItem getItem(String downloadFrom) {
    CacheItem item = downloadFrom != null ? items.get(downloadFrom) : null;
    return item != null ? item : CacheItem.createEmpty();
  }

  /** The full path of the entry's file, or "" when it has none. */
  public synchronized String getFilePath(String downloadFrom) {
    return getItem(downloadFrom).filePath;
  }

  /** Where a download of the URI goes: its entry's file, or a new path when it has none. */
  public synchronized String getDownloadPath(String downloadFrom) {
    String path = getFilePath(downloadFrom);
    return path.length() > 0 ? path : newFilePath(downloadFrom);
  }

  /** The state shown for the URI, NONE when the map does not hold it. */
  public synchronized CacheItem.State getState(String downloadFrom) {
    return getItem(downloadFrom).state;
  }

  /**
   * Sets the download status and the state it implies. The entry stays downloaded only on
   * DOWNLOADED or while its file still exists, so READY after a delete clears the flag.
   */
  public void setStatus(String downloadFrom, CacheItem.CacheState cacheState) {
    synchronized (this) {
      CacheItem item = entry(downloadFrom);
      item.status = cacheState;
      item.downloaded =
          cacheState == CacheItem.CacheState.DOWNLOADED
              || (item.downloaded && new File(item.filePath).exists());
      switch (cacheState) {
        case QUEUED:
          item.state = CacheItem.State.QUEUED;
          break;
        case DOWNLOADING:
          item.state = CacheItem.State.DOWNLOADING;
          break;
        case DOWNLOADED:
          item.state = CacheItem.State.DOWNLOADED;
          break;
        default:
          item.state = CacheItem.State.NONE;
      }
    }
    // Outside the lock: the listener broadcasts and may call back into the map.
    StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(downloadFrom, cacheState);
  }

  /** Sets the download progress of the entry. This and the setters below add a missing entry. */
  public synchronized void setProgress(String downloadFrom, int progress) {
    entry(downloadFrom).progress = progress;
  }

  /** Sets the download progress, then the status. */
  public void setProgressState(String downloadFrom, int progress, CacheItem.CacheState cacheState) {
    setProgress(downloadFrom, progress);
    setStatus(downloadFrom, cacheState);
  }

  /** Sets the entry's file; fileName becomes its last path element. */
  public synchronized void setFilePath(String downloadFrom, String path) {
    CacheItem item = entry(downloadFrom);
    item.filePath = path;
    item.fileName = new File(path).getName();
  }

  /** A pinned entry is never dropped for capacity. */
  public synchronized void setPinned(String downloadFrom, boolean pinned) {
    entry(downloadFrom).pinned = pinned;
  }

  /** Sets the state shown for the URI, leaving the download status alone. */
  public synchronized void setState(String downloadFrom, CacheItem.State state) {
    entry(downloadFrom).state = state;
  }

  /** Marks whether the entry's file is a complete download. */
  public synchronized void setDownloaded(String downloadFrom, boolean downloaded) {
    entry(downloadFrom).downloaded = downloaded;
  }

  /** Sets the position, in milliseconds, playback of the URI resumes from. */
  public synchronized void setSavedPosition(String downloadFrom, int positionMillis) {
    entry(downloadFrom).savedPosition = positionMillis;
  }

  /**
   * Copies in the entries of other. For a URI both hold, the entry of other wins, unless only
   * this map's entry has a file.
   */
  public void mergeFrom(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> incoming;
    synchronized (other) {
      incoming = new ArrayList<>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : incoming) {
        CacheItem mine = items.get(e.getKey());
        if (mine == null || mine.filePath.isEmpty() || !e.getValue().filePath.isEmpty())
          items.put(e.getKey(), e.getValue().copy());
      }
      trim(capacity);
    }
  }

  /** Writes every entry, oldest first. */
  synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(item.filePath);
      out.writeUTF(item.status.name());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.downloaded);
      out.writeBoolean(item.pinned);
      out.writeInt(item.progress);
      out.writeInt(item.savedPosition);
    }
  }

  /** Adds the entries that write wrote, in their order, without dropping any. */
  synchronized void read(DataInputStream in) throws IOException {
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = new CacheItem();
      String downloadFrom = in.readUTF();
      item.filePath = in.readUTF();
      item.fileName = item.filePath.isEmpty() ? "" : new File(item.filePath).getName();
      item.status = CacheItem.CacheState.valueOf(in.readUTF());
      item.state = CacheItem.State.valueOf(in.readUTF());
      item.downloaded = in.readBoolean();
      item.pinned = in.readBoolean();
      item.progress = in.readInt();
      item.savedPosition = in.readInt();
      items.put(downloadFrom, item);
    }
  }

  /** The entry of the URI, made room for and added when missing. */
  private CacheItem entry(String downloadFrom) {
    CacheItem item = items.get(downloadFrom);
    if (item == null) {
      trim(capacity - 1);
      item = new CacheItem();
      items.put(downloadFrom, item);
    }
    return item;
  }

  /** Drops the oldest unpinned entries not in a download until at most limit remain. */
  private void trim(int limit) {
    Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
    while (items.size() > limit && it.hasNext()) {
      final Map.Entry<String, CacheItem> e = it.next();
      final CacheItem item = e.getValue();
      if (item.pinned
          || item.status == CacheItem.CacheState.QUEUED
          || item.status == CacheItem.CacheState.DOWNLOADING) continue;
      it.remove();
      if (!item.filePath.isEmpty() && new File(item.filePath).exists()) {
        new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(e.getKey(), item.filePath, success);
                  }
                })
            .execute(item.filePath);
      }
    }
  }
}
