/*
 * Keeps a map from download URIs to cached audio files and drives the work around it by starting
 * other services and reacting to their local broadcasts. Requests arrive as start intents in
 * onStartCommand or as direct calls on a bound instance. Downloads go to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader, and a finished download for a cache that is no
 * longer current goes to AudioCacheUpdater. Four inner receivers, registered in onCreate, update
 * the map, the pending-URI set and the active-download count, then relay each outcome as an
 * AudioCache broadcast. Shared state ties this together: lastChangeTime against lastSaveTime marks
 * unsaved changes, savingFilename and loadingFilename block duplicate starts, and a static
 * registry keyed by filename lets maps be reused or merged.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

  /**
   * Every AudioCacheMap built here gets this value as its first constructor argument: the field
   * initializer, the rebuild in onCreate and the fresh map in switchCache.
   */
  static int getCacheCapacity() {
    return 1024;
  }

  /**
   * Name of the file the active map is saved to and loaded from. While it is empty, the first
   * LOADED broadcast without MERGE_AND_DELETE adopts whatever file was loaded.
   */
  String currentFilename = "";
  /**
   * Name of the load in flight, or empty. loadCache starts no second load under the same name, and
   * the loader receiver clears it when that load ends.
   */
  private String loadingFilename;
  /**
   * Name of the save in flight, or empty. startSaver skips a request for this same name, and the
   * saver receiver acts only on broadcasts that name it.
   */
  private String savingFilename;
  /**
   * A load to start once the save in flight ends. All three saver outcomes start it, and loadCache
   * clears it when the same name is loaded directly.
   */
  private String queuedFilename = "";

  /**
   * Number of downloads the single foreground notification covers. showForegroundNotification adds
   * one per started download and the receivers subtract one per finished download, clamping at
   * zero. When it reaches zero, the service saves if changed and leaves the foreground.
   */
  private int activeCount;
  /**
   * Set only from saveStartTime on a confirmed SAVED, so it is never later than any change made
   * during that save.
   */
  private long lastSaveTime;
  /** When the save in flight started; its confirmation covers only changes made before then. */
  private long saveStartTime;
  /**
   * Wall-clock time of the latest change, stamped by statusCallback, by the three player-state
   * setters and by the loader receiver when a map is adopted or merged.
   */
  private long lastChangeTime;

  /**
   * Built once by getNotificationBuilder and then mutated, so later progress updates edit the same
   * notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  LocalBroadcastManager broadcastManager;
  /**
   * URIs whose download was started and has not yet reported an end. The receivers set it back to
   * null when they remove the last entry, and trackPending creates it again.
   */
  private Set<String> pendingUris;

  /**
   * Callback given to every map this service builds or adopts. A successful delete broadcasts
   * DELETED with the URI and file; a failure broadcasts ERROR carrying a message that names the
   * file.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String downloadFrom, String savedFile, boolean success) {
          if (success) broadcastDeleted(downloadFrom, savedFile);
          else
            broadcastErrorMessage(
                downloadFrom, getString(R.string.unable_to_delete_file, savedFile));
        }
      };

  /**
   * Created when the service object is constructed and rebuilt in onCreate only if null or EMPTY.
   * onDestroy nulls it, which is why every public accessor below checks for null first.
   */
  AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

  // audio cache maps registered by filename, for merging or activation
  private static Map<String, AudioCacheMap> caches;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Each receiver is registered only while its field is null, so a second onCreate on the same
   * instance cannot register it twice. onDestroy unregisters each one and nulls its field.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. The ID "audio_cache" must match the one
    // getNotificationBuilder passes, or the download notification has no channel to post to. The
    // channel is low importance, hidden on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      NotificationChannel notificationChannel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);

      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field initializer has normally already built the map; this rebuild covers a null or the
    // shared EMPTY instance.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    // Without this hook, status changes in the map would neither stamp lastChangeTime nor reach
    // the STATUS_CHANGE broadcast.
    cache.statusListener = statusCallback;

    // Listens for the five FileDownloader outcomes, from a download starting through progress to
    // its end.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    // Listens for the three outcomes of a save. Resetting savingFilename means no save is treated
    // as in flight from the start.
    if (saverReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, intentFilter);
      savingFilename = "";
    }

    // Listens for the four outcomes of a load, including a missing file, and starts with no load
    // in flight.
    if (loaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, intentFilter);
      loadingFilename = "";
    }

    // Listens for the results of AudioCacheUpdater, which records downloads that finished for a
    // cache other than the current one.
    if (updaterReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, intentFilter);
    }
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
   * and an unknown action is ignored. START_NOT_STICKY means that if the system kills the process,
   * it does not recreate the service unless new start intents are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
    } else if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to currentFilename. If that is empty as well,
      // the name stays empty and startSaver ignores the request.
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, nothing is saved unless a change was stamped after the last
      // confirmed save started. Without it, the save starts unconditionally.
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanges()) saveCache(filename);
    } else if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
      // Uses the same fallback to currentFilename as the save branch. loadCache then drops an
      // empty name, or a name that is already loading.
      String filename = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      loadCache(filename);
    } else if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
      // Boolean extras default to false, and AUTOPLAY_INTENT may be absent, in which case null is
      // passed on.
      String downloadFrom = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      download(
          downloadFrom,
          intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
      // The return value of deleteCache is dropped. Results reach listeners only through the
      // DELETED, ERROR and STATUS_CHANGE broadcasts.
      String downloadFrom = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      deleteCache(downloadFrom);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Receivers are unregistered first, so no broadcast can touch the map once it is nulled below.
   * saveIfChanged must run before cache is set to null, because it passes that field to
   * startSaver. The listeners are detached because the map may stay in the static registry after
   * this service is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, instead of onBind, when a client binds
    // again.
    return true;
  }

  /**
   * Saves regardless of whether anything changed; startSaver still skips an empty name or a save
   * of the same name already in flight.
   */
  final void saveCache(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Like the other accessors here, this does nothing after onDestroy has nulled the map.
   */
  public final void setProgress(String downloadFrom, int progress) {
    if (cache != null) cache.setProgress(downloadFrom, progress);
  }

  public final void setProgressState(
      String downloadFrom, int progress, CacheItem.CacheState cacheState) {
    if (cache != null) {
      cache.setProgressState(downloadFrom, progress, cacheState);
    }
  }

  public final void setStatus(String downloadFrom, CacheItem.CacheState cacheState) {
    if (cache != null) cache.setStatus(downloadFrom, cacheState);
  }

  /*
   * Local listener for changes to our cache: broadcasts each change and passes it on to the
   * optional listener.
   */
  private StatusListener statusCallback =
      new StatusListener() {
        @Override
        public void onStatusChanged(String downloadFrom, CacheItem.CacheState cacheState) {
          // Stamping the time makes hasChanges true, so the next saveIfChanged, or SAVE_CACHE with
          // ONLY_IF_CHANGED, writes the map. The broadcast carries the state's enum name and the
          // URI. The change is then passed on to listener when one is set.
          lastChangeTime = System.currentTimeMillis();
          Intent intent = new Intent();
          intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", cacheState.name());
          intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", downloadFrom);
          broadcastManager.sendBroadcast(intent);
          if (listener != null) listener.onStatusChanged(downloadFrom, cacheState);
        }
      };

  // optional listener that status changes are passed on to
  private StatusListener listener;

  /**
   * Returns true whenever the URI is non-empty, the network policy allows it and the map reports
   * the URI cached, even though the file itself may be deleted later or not at all. The outcome
   * arrives as broadcasts; false means none of the work was attempted.
   */
  public final boolean deleteCache(final String downloadFrom) {
    if (cache != null
        && downloadFrom != null
        && downloadFrom.length() > 0
        && NetworkPolicy.isAllowed()
        && cache.isCached(downloadFrom)) {

      // have an entry, try and delete the file
      final String fullPath = cache.getFilePath(downloadFrom);

      // An empty stored path leaves the entry untouched, yet the method still returns true.
      if (fullPath != null && fullPath.length() > 0) {

        final File currentFile = new File(fullPath);
        if (currentFile.exists()) {

          // The callback can run after onDestroy has nulled cache, so it resets the map it came from.
          final AudioCacheMap entryCache = cache;
          FileDeleteTask deleteTask =
              new FileDeleteTask(
                  new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {

                      // Only a successful delete unpins the entry and sets it to READY. On failure
                      // the entry keeps its state and an ERROR broadcast names the file.
                      if (success) {

                        // Was able to delete underlying file, reset local cached values.
                        entryCache.setPinned(downloadFrom, false);
                        entryCache.setStatus(
                            downloadFrom,
                            CacheItem.CacheState
                                .READY); // will trigger our listener and pass to caller

                        broadcastDeleted(downloadFrom, fullPath);
                      } else {
                        broadcastErrorMessage(
                            downloadFrom,
                            getString(
                                R.string.unable_to_delete_file, fullPath));
                      }
                    }
                  });

          // The file path is handed to FileDeleteTask, and control returns before the delete
          // completes.
          deleteTask.execute(fullPath); // deletes asynchronously
        } else {
          // we have an entry but no file
          cache.setPinned(downloadFrom, false);
          cache.setStatus(
              downloadFrom,
              CacheItem.CacheState.READY); // will trigger our listener and pass to caller
        }
      }
      return true;
    }
    return false;
  }

  public final CacheItem getItem(String downloadFrom) {
    // After onDestroy, callers get an empty item rather than null.
    return cache != null ? cache.getItem(downloadFrom) : CacheItem.createEmpty();
  }

  public final boolean hasEntry(String downloadFrom) {
    return cache != null && cache.hasEntry(downloadFrom);
  }

  public final boolean isCached(String downloadFrom) {
    return cache != null && cache.isCached(downloadFrom);
  }

  /**
   * Returns an empty string, not null, when no map exists, so callers can test length.
   */
  public final String getFilePath(String downloadFrom) {
    return cache != null ? cache.getFilePath(downloadFrom) : "";
  }

  public final String getDownloadPath(String downloadFrom) {
    return cache != null ? cache.getDownloadPath(downloadFrom) : "";
  }

  public final void setPinned(String downloadFrom, boolean isPinned) {
    if (cache != null) cache.setPinned(downloadFrom, isPinned);
  }

  /**
   * Empty when the map is gone; getCacheFilePath below then joins the name onto that empty
   * directory.
   */
  public final String getDirectory() {
    return cache != null ? cache.getDirectory() : "";
  }

  /** Sets the player state shown for a URI; this and the next two setters mark the cache dirty. */
  public final void setState(String downloadFrom, CacheItem.State state) {
    if (cache != null) cache.setState(downloadFrom, state);
    lastChangeTime = System.currentTimeMillis();
  }

  /** Marks whether the file of a URI is a complete download. */
  public final void setDownloaded(String downloadFrom, boolean downloaded) {
    if (cache != null) cache.setDownloaded(downloadFrom, downloaded);
    lastChangeTime = System.currentTimeMillis();
  }

  /** Sets the position playback of a URI resumes from. */
  public final void setSavedPosition(String downloadFrom, int positionMillis) {
    if (cache != null) cache.setSavedPosition(downloadFrom, positionMillis);
    lastChangeTime = System.currentTimeMillis();
  }

  /** The full path of a file name in the cache directory. */
  public final String getCacheFilePath(String fileName) {
    // Example: with a directory "/data/cache" and the name "tone.mp3", the result is
    // "/data/cache/tone.mp3".
    return new File(getDirectory(), fileName).getPath();
  }

  /**
   * When no map is registered under the name, a new empty map becomes current and a load is
   * requested; its contents arrive later through LOADED. When one is registered, it gets this
   * service's listeners, optionally absorbs the current map's entries and becomes current. Either
   * way currentFilename switches to the name.
   */
  final void switchCache(String filename, boolean doMerge) {
    AudioCacheMap priorCache = getCache(filename);
    if (priorCache == null) {
      // no registered cache for the target file: start a new one and load it
      cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
      cache.statusListener = statusCallback;
      registerCache(filename, cache);
      // When called from the LOADED handler, loadingFilename still holds this name, so loadCache
      // starts no second load.
      loadCache(filename);
    } else {
      // merge in the current cache entries and make the target cache current
      priorCache.deleteListener = deleteListener;
      priorCache.statusListener = statusCallback;
      // The identity check keeps a map from merging into itself when it is already current.
      if (doMerge && cache != null && priorCache != cache) priorCache.mergeFrom(cache);
      cache = priorCache;
    }
    currentFilename = filename;
  }

  /** Downloads go in default directory, uses FileDownloader service */
  public final boolean downloadDefault(String downloadFrom) {
    // Downloads without overwrite or autoplay, and with no autoplay intent.
    return download(downloadFrom, false, false, null);
  }

  /** Downloads go in default directory, uses FileDownloader service */
  public final boolean download(
      String downloadFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Returns true when the URI is already pending, when a cached file already exists, or when a
    // download was started. Returns false for a null or empty URI, a missing map, or a network
    // policy that refuses.
    if (isPending(downloadFrom)) return true; // already in the queue

    if (cache != null && downloadFrom != null && downloadFrom.length() > 0) {
      // With overwrite set, the cached check is skipped and the file is fetched again to a fresh
      // path from newFilePath.
      if (!overwrite && cache.isCached(downloadFrom)) {
        String existingFile = cache.getFilePath(downloadFrom);
        // An entry whose file has vanished falls through and is downloaded again.
        if (new File(existingFile).exists()) {
          cache.setStatus(downloadFrom, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(downloadFrom, existingFile);
          return true;
        }
      }

      if (NetworkPolicy.isAllowed()) {

        // QUEUED passes through statusCallback, which stamps lastChangeTime and broadcasts
        // STATUS_CHANGE.
        cache.setStatus(downloadFrom, CacheItem.CacheState.QUEUED);

        // need cache folder to exist
        File fileFolder = new File(cache.getDirectory());
        // The mkdirs result is ignored; it is also false when the folder already exists.
        fileFolder.mkdirs();

        // The new path is stored in the entry first, so TO_PATH below is read back from the map.
        String downloadPath = cache.newFilePath(downloadFrom);

        cache.setFilePath(downloadFrom, downloadPath);

        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", downloadFrom);
        downloader.putExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getFilePath(downloadFrom));
        downloader.putExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // Echoed back in the downloader's broadcasts, where FileDownloaderReceiver compares it
        // with currentFilename to spot downloads that finish after a cache switch.
        downloader.putExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader.putExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoplayIntent != null)
          downloader.putExtra(
              "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        // override any caller disposition, we checked "over write" above
        downloader.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

        // We don't accept HTML
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloader.putStringArrayListExtra(
            "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptable);
        // show a foreground notification while downloading
        Notification notification =
            getNotificationBuilder()
                .setContentText("")
                .build();
        // Every started download enters the foreground and raises activeCount before the
        // downloader service starts.
        showForegroundNotification(notification);
        startService(downloader);

        // From here on, a repeated download call for the same URI returns true at the top without
        // starting another download.
        trackPending(downloadFrom);
        return true;
      }
    }
    return false;
  }

  /**
   * Every call reuses one notification id, so one notification covers all downloads, and
   * activeCount tells the receivers when the last one ends.
   */
  private void showForegroundNotification(Notification notification) {
    activeCount++;

    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Cuts after the last '/', or after the last '\\' only when there is no '/'. Examples:
   * "/a/b/tone.mp3" gives "tone.mp3", "x\\y.mp3" gives "y.mp3", "dir/" gives "", and null gives
   * "".
   */
  private static String getBaseName(String path) {
    if (path == null) return "";
    int baseStart = path.lastIndexOf('/');
    if (baseStart < 0) baseStart = path.lastIndexOf('\\');
    if (baseStart >= 0) path = path.substring(baseStart + 1);
    return path;
  }

  /** Registers an audio cache map by filename, or unregisters it when the map is null */
  public static void registerCache(String filename, AudioCacheMap cache) {
    // A null or empty name is ignored. The registry is static and created lazily as a
    // ConcurrentHashMap, so it outlives any single service instance and is shared by all of them.
    if (filename != null && filename.length() > 0) {
      if (caches == null) caches = new ConcurrentHashMap<>();
      if (cache != null) caches.put(filename, cache);
      else caches.remove(filename);
    }
  }

  /** Fetches audio cache map for merging or activation */
  public static AudioCacheMap getCache(String filename) {
    // Returns null for an empty name, an empty registry or an unknown name.
    return filename != null && filename.length() > 0 && caches != null
        ? caches.get(filename)
        : null;
  }

  /** Marks the given audio cache file as not found */
  private static void markNotFound(Context context, String fullPath) {
    // Stores "notfound_" followed by the path as true in the private preferences file
    // "AudioCacheService". apply() writes to disk asynchronously.
    if (fullPath != null && fullPath.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fullPath, true);
          editor.apply();
        }
      }
    }
  }

  /** Queries the not found mark */
  static boolean isNotFound(Context context, String fullPath) {
    // Returns false for an empty path or a key that was never set; true only after markNotFound
    // stored the flag.
    boolean found = false;
    if (fullPath.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) found = prefs.getBoolean("notfound_" + fullPath, false);
    }
    return found;
  }

  /**
   * Merges the current cache into the registered cache of the given file, makes that the current
   * cache and deletes the file
   */
  private boolean mergeCache(String fullPath) {
    // Succeeds only when the name differs from currentFilename and a map is registered under it.
    // The current entries are merged into that map, which then becomes current under
    // currentFilename. The file is deleted, flagged as not found and dropped from the registry.
    // Returns false with no change otherwise.
    boolean merged = false;
    if (fullPath != null && fullPath.length() > 0) {
      // must not be the current cache
      if (!fullPath.equals(currentFilename)) {
        AudioCacheMap priorCache = getCache(fullPath);
        if (priorCache != null) {
          priorCache.deleteListener = deleteListener;
          priorCache.statusListener = statusCallback;
          // merge in the entries of the current cache
          if (priorCache != cache && cache != null) priorCache.mergeFrom(cache);
          // the merged cache becomes the one we work out of
          cache = priorCache;
          // The merged map now answers for currentFilename, while this name is removed from the
          // registry below.
          registerCache(currentFilename, cache);

          // getFileStreamPath resolves the name inside the app's private files directory, so the
          // name must be a plain file name without separators.
          File file = getFileStreamPath(fullPath);
          String filename = file.getAbsolutePath();
          if (file.exists()) {
            // Deletion is asynchronous and its result ignored; the not-found mark below is written
            // whether or not it succeeds.
            new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onComplete(boolean success) {}
                    })
                .execute(filename);
          }

          markNotFound(this, fullPath);

          // now that it's merged, unregister the audio cache of the given file
          if (fullPath != null && fullPath.length() > 0 && caches != null)
            caches.remove(fullPath);

          merged = true;
        }
      }
    }
    return merged;
  }

  /** Load audio cache map from given file asynchronously */

  final void loadCache(String filename) {
    // Skips a null or empty name, and a name whose load is already in flight.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent loader = new Intent(this, AudioCacheLoader.class);
      loader.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loader);
      // A direct load satisfies the queued request, so it is not repeated when the save ends.
      if (filename.equals(queuedFilename)) queuedFilename = "";
    }
  }

  /** Saves the current audio cache map if it changed since the last save */

  private void saveIfChanged() {
    // Saves under currentFilename, so nothing happens while that is empty.
    if (hasChanges()) {
      startSaver(currentFilename, cache);
    }
  }

  /** Starts the saver service for the given file and audio cache map */

  private void startSaver(String filename, AudioCacheMap cache) {
    // A request for a different name starts even while another save runs, replacing savingFilename
    // and saveStartTime. The map is registered under the name, so getCache(filename) returns it
    // from then on.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
      Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      registerCache(filename, cache);
      saver.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      // ContextCompat starts a foreground service on Android O and later, and a plain started
      // service before that.
      ContextCompat.startForegroundService(AudioCacheService.this, saver);
    }
  }

  /** True if the cache changed since the last save */
  private boolean hasChanges() {
    // Example: a change at t=1000, a save starting at 1200, then another change at 1300. SAVED
    // sets lastSaveTime to 1200, and 1300 > 1200 keeps the map dirty.
    return lastChangeTime > lastSaveTime;
  }

  /** True if a download of the given URI is pending */
  final boolean isPending(String downloadFrom) {
    // False while the set is null, which is also how the receivers represent it after the last
    // pending URI is removed.
    return pendingUris != null && downloadFrom != null && pendingUris.contains(downloadFrom);
  }

  /** Launches broadcast for downloaded */
  final void broadcastDownloaded(String from, String toPath) {
    // Sent on a successful download, and also for a URI whose result AudioCacheUpdater recorded in
    // another cache.
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast of already in cache */
  private void broadcastAlreadyInCache(String from, String toPath) {
    // Sent instead of starting a download when a cached file is already on disk.
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast for deleted */
  final void broadcastDeleted(String from, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast for error */
  final void broadcastError() {
    // The FILE extra is empty here, unlike broadcastErrorMessage, which names the URI or file and
    // adds a message.
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast for error message */
  final void broadcastErrorMessage(String from, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", from);
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast for loaded */
  final void broadcastLoaded(String filename) {
    // Sent when a loaded map is adopted or merged, but not when another file's load completes in
    // the background.
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /** Launches broadcast for cancelled */
  final void broadcastCancelled(String filename) {
    // Used for both cancelled saves and cancelled loads; only the FILENAME extra tells them apart.
    Intent intent = new Intent();
    intent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void trackPending(String downloadFrom) {
    // An ArraySet ignores a duplicate add, so repeated DOWNLOADING broadcasts for one URI keep one
    // entry.
    if (pendingUris == null) pendingUris = new ArraySet<>();
    pendingUris.add(downloadFrom);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once on the "audio_cache" channel as an ongoing notification that alerts only once.
    // Later callers set content text and progress on this same builder before each build.
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each receiver field is non-null exactly while registered; onCreate and onDestroy use that to
   * pair registration with unregistration.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Handles the results AudioCacheUpdater reports for downloads recorded in a cache other than the
   * current one. KEY carries the URI and PATH the file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (urlString != null && urlString.length() > 0) {
          String toPath = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
          if (autoplay) {
            // CanceledException means the target no longer accepts the intent; it is ignored, and
            // the download still counts as done.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }
          // If the current map also holds this URI, FileDownloaderReceiver has already removed it
          // from pendingUris and counted it down, so here it is only rebroadcast. Otherwise this
          // is where the download leaves the set and the count drops.
          if (isPending(urlString)) {
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            broadcastDownloaded(urlString, toPath);
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              // stopForeground(true) also removes the download notification.
              stopForeground(true);
            }
          } else broadcastDownloaded(urlString, toPath);
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled or failed update only releases the pending slot; no broadcast is sent here.
        final String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (urlString != null && urlString.length() > 0) {
          if (isPending(urlString)) {
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        if (urlString != null && urlString.length() > 0) {
          if (isPending(urlString)) {
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Tracks FileDownloader broadcasts. isCurrentCache tells whether a download was started for the
   * map that is still current. A broadcast for another cache is acted on here only if the current
   * map holds an entry for its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      final String filename =
          intent.getStringExtra(
              "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
      // A missing AUDIO_CACHE_FILENAME extra counts as another cache.
      final boolean isCurrentCache = filename != null && filename.equals(currentFilename);
      if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (urlString != null && urlString.length() > 0) {
          // Drops progress from a download that belongs neither to the current cache nor to any
          // entry in it.
          if (!isCurrentCache && !cache.hasEntry(urlString)) return;
          String toPath =
              intent.getStringExtra(
                  "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
          // Re-adding an already pending URI changes nothing, because the set holds no duplicates.
          cache.setStatus(urlString, CacheItem.CacheState.DOWNLOADING);
          trackPending(urlString);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", urlString);
          downloadingIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (urlString != null && urlString.length() > 0) {
          // The current map is updated when the download was started for it, or when it holds an
          // entry for the URI even though the download came from another cache.
          if (isCurrentCache || cache.hasEntry(urlString)) {
            String toPath =
                intent.getStringExtra(
                    "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            // Track this value as pinned and ready to play (auto-play or later)
            cache.setPinned(urlString, true);
            // Pinning and DOWNLOADED both go through the map; the status change also reaches
            // statusCallback.
            cache.setStatus(urlString, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }
            // Read before the removal below. A current-cache download is counted down even if it
            // is missing from pendingUris.
            boolean isPending = isCurrentCache || isPending(urlString);
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            broadcastDownloaded(urlString, toPath);
            if (isPending) {
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Download for another cache: let AudioCacheUpdater record it there.
          if (!isCurrentCache) {
            String toPath =
                intent.getStringExtra(
                    "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            if (filename != null
                && filename.length() > 0
                && urlString != null
                && urlString.length() > 0
                && toPath != null
                && toPath.length() > 0) {
              Intent offload =
                  new Intent(
                      "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              // Every downloader extra is carried over first, then the cache name, KEY and PATH
              // are set explicitly.
              if (intent != null) offload.putExtras(intent.getExtras());
              offload.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
              offload.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", urlString);
              offload.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, offload);
            }
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (urlString != null && urlString.length() > 0) {
          if (!isCurrentCache && !cache.hasEntry(urlString)) return;
          // Both byte counts default to 0 and are cast to int for the progress bar.
          long progress =
              intent.getLongExtra(
                  "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
          long contentLength =
              intent.getLongExtra(
                  "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
          String name = "";
          String toPath =
              intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
          if (toPath != null) {
            // Example: a TO_PATH of "/files/cache/tone.mp3" shows "tone.mp3" as the notification
            // text.
            name = getBaseName(toPath);
          }

          Notification notification =
              getNotificationBuilder()
                  .setContentText(name)
                  .setProgress((int) contentLength, (int) progress, false)
                  .build();
          // Reusing the startForeground id updates the foreground notification in place instead of
          // posting a new one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (urlString != null && urlString.length() > 0) {
          if (!isCurrentCache && !cache.hasEntry(urlString)) return;
          // CANCELLED is recorded in the map before the pending slot is released, so the status
          // change is stamped ahead of the final saveIfChanged.
          cache.setStatus(urlString, CacheItem.CacheState.CANCELLED);
          if (isCurrentCache || isPending(urlString)) {
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
        String urlString =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        if (urlString != null && urlString.length() > 0) {
          if (!isCurrentCache && !cache.hasEntry(urlString)) return;
          // A non-empty ERROR_MESSAGE is passed on with the URI; otherwise the generic ERROR
          // broadcast with an empty FILE is sent.
          cache.setStatus(urlString, CacheItem.CacheState.ERROR);
          String errorMessage =
              intent.getStringExtra(
                  "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(urlString, errorMessage);
          } else {
            broadcastError();
          }
          if (isCurrentCache || isPending(urlString)) {
            if (pendingUris != null) {
              pendingUris.remove(urlString);
              if (pendingUris.isEmpty()) pendingUris = null;
            }
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Ignores any outcome whose filename is not the save in flight. Every accepted outcome clears
   * savingFilename so a later save can start, then starts any load queued behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // The time the save started, not the time the confirmation arrives, becomes
          // lastSaveTime, so changes made while it ran are still saved later.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
          // Tells listeners the named file now holds the map as it stood when the save started.
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // load any cache that was queued behind the save
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime is left alone, so the changes stay pending for the next save.
          broadcastCancelled(filename);
          savingFilename = "";
          // load any cache that was queued behind the save
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A failed save also leaves lastSaveTime unchanged, so hasChanges remains true.
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Turns loader results into map switches or merges. loadingFilename is cleared when a non-merge
   * load of the name in flight ends.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // With MERGE_AND_DELETE the file's map is folded into the current one and the file deleted;
      // without it a load of currentFilename, or of any file while that is empty, becomes current.
      // Another file's map stays registered under its name for a later switch or merge.
      if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
            // A failed merge, such as one for the current file or an unregistered name, sends no
            // broadcast and changes nothing here.
            if (mergeCache(filename)) {
              // The merged map differs from the saved file, so stamping a change lets the next
              // saveIfChanged write it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // The same filename or an empty currentFilename adopts the loaded map through
            // switchCache, with merging on.
            if (filename.equals(currentFilename) || currentFilename == null || currentFilename.length() == 0) {
              switchCache(filename, true);
              if (filename.equals(queuedFilename)) queuedFilename = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            } else if (filename.equals(loadingFilename)) {
              loadingFilename = "";
            }
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean isMerge = intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        // A missing file in merge mode is recorded through markNotFound; no broadcast is sent and
        // loadingFilename is left as it is.
        if (isMerge) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else {
          // Only the load in flight reports an error; a stale not-found for another name is
          // ignored.
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename =
            intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean isMerge = intent.getBooleanExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        // Errors during a merge load are ignored; only a failed normal load of the name in flight
        // broadcasts ERROR.
        if (!isMerge) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }
}
