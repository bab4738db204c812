/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action. A load reads a file through Playlist.PlaylistLoader
 * and rejects it when it is older than a maximum age. An expand rebuilds the tracks of the held
 * playlist from four string-array resources with Playlist.PlaylistBuilder and can then save the
 * result; a save writes the held playlist to a file. The held playlist is a static field, so it
 * outlives each service instance. Each step's status goes to a field and to shared preferences,
 * where the static helpers read it; outcomes go out as local broadcasts.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service to manage the loading, expansion and saving of playlists of audio clips.
 * These operations run in a background thread. The outcome is sent via local
 * broadcast intents. */

public class Audio531044_PlaylistManager extends IntentService
{
  /**
   * Action, broadcast and extra names are all built from these prefixes; getActionPrefix exposes
   * the action prefix so callers can match it.
   */
  private static final String ACTION_PREFIX          = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.";
  private static final String BROADCAST_PREFIX       = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.";
  private static final String EXTRA_PREFIX           = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
  private static final String PREFERENCES_NAME       = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager";
  private static final String STATUS_KEY             = "STATUS";

  private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";

  private static final String B_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String B_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String B_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String B_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String B_ERROR                = BROADCAST_PREFIX + "ERROR";

  /**
   * Extra keys; FILENAME is read from request intents and echoed back in broadcasts, while STATUS
   * and PLAYLIST_ID appear only in broadcasts.
   */
  private static final String FILENAME               = EXTRA_PREFIX + "FILENAME";
  private static final String MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String STATUS                 = EXTRA_PREFIX + "STATUS";
  private static final String PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static String getActionPrefix() { return ACTION_PREFIX; }

  public Audio531044_PlaylistManager()
  {
    super("Audio531044_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any onHandleIntent call,
    // so it is always set when they run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // savePlaylist reuses the loader field to write files, so during SAVING the loader is left
    // alone and the write can finish.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.state == Playlist.PlaylistLoader.LoadState.STARTED
                || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }

    if (expander != null)
    {
      if (expander.state == Playlist.PlaylistBuilder.BuildState.STARTED
              || expander.state == Playlist.PlaylistBuilder.BuildState.RUNNING)
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(FILENAME);
        // When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
        // buildLoadIntent passes 0 instead, which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if ((fileName == null) || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // Checked after the load returns because onStartCommand or onDestroy can set these flags
        // on the main thread while the worker is still loading.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (playlist == null)
        {
          // The status extra carries whatever loadPlaylist last set, such as STALE or NOT_FOUND,
          // or still LOADING when the loader reported FAILED without throwing.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(B_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(STATUS, status.name());
          broadcastIntent.putExtra(FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(B_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static field makes this playlist the input for later EXPAND and SAVE requests,
          // even in a new service instance.
          this.loadedPlaylist = playlist;
          broadcastIntent.putExtra(FILENAME, fileName);
          broadcastIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever a previous load, expansion or setPlaylist left in the static
        // field.
        final Playlist initialPlaylist = loadedPlaylist;
        final String playlistId = initialPlaylist != null ? initialPlaylist.playlistId : null;
        final int filesArrayId = intent.getIntExtra(FILES_RES_ID, 0);
        final int titlesArrayId = intent.getIntExtra(TITLES_RES_ID, 0);
        final int descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        final int trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(FILENAME);
        // A null file name passes this test when the flag is set; savePlaylist then rejects it
        // with ERROR_SAVING.
        final boolean save = !"".equals(fileName) &&
                intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

        final Playlist playlist;
        if (cancelled && initialPlaylist != null)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (initialPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        else
        {
          final Resources resources = getResources();
          if (resources == null)
          {
            // A null playlist falls through to the ERROR_EXPANDING branch below.
            playlist = null;
          }
          else
          {
            // Rebuild the track list from resource arrays, keeping the original playlist's attributes
            expander = new Playlist.PlaylistBuilder(initialPlaylist.playlistId,
                    initialPlaylist.title);
            final String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] trackTypes = resources.getStringArray(trackTypesArrayId);

            // Copying these attributes means only the track list differs between the initial and
            // the expanded playlist.
            expander.description = initialPlaylist.description;
            expander.category = initialPlaylist.category;
            expander.thumbnail = initialPlaylist.thumbnail;
            expander.metadata = initialPlaylist.metadata;

            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
          }
        }

        // The expander can be cancelled from onStartCommand or onDestroy while building; in that
        // case the built result is discarded and never stored.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before the EXPANDED broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);
          }

          if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(B_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              this.loadedPlaylist = playlist;
              broadcastIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
              broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Null here means resources were unavailable or the builder returned no playlist.
          if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (save) {
            // The save runs after the EXPANDED broadcast, so receivers see the expansion before
            // the SAVED or ERROR broadcast.
            savePlaylist(playlist, fileName);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(FILENAME);
        // Saves the static held playlist; if nothing was loaded it is null and savePlaylist
        // reports ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
        savePlaylist(playlist, fileName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches work
    // already running on the worker. The cancel intent still goes to super and later arrives in
    // onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null) expander.cancel();
      // Stopping the service leads to onDestroy, which again cancels a loader or expander that is
      // still started or running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  static Intent buildLoadIntent(final Context context,
                                final String fileName)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio531044_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    // Zero fails the maxAgeMillis > 0 test in loadPlaylist, so any file age is accepted.
    intent.putExtra(MAX_AGE_MILLISECS, 0L); // no age limit
    return intent;
  }
  private Playlist loadPlaylist(final String fileName,
                                final long maxAgeMillis)
  {
    // A new loader for each call, kept in the field so onStartCommand and onDestroy can mark it
    // cancelled.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    try
    {
      // The start time is taken before loading, so the age is measured from when the request began
      // and not from when reading finished.
      final long startTime = System.currentTimeMillis();
      loader.load(this, fileName);
      if (loader.isCancelled() ||
              loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
      {
        return null;
      }
      // Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
      // start, the age exceeds the limit and the playlist is STALE. A timestamp after start gives
      // a negative age, which is also treated as stale.
      final long ageMillis = startTime - loader.timestamp;
      if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = new Playlist(loader, this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
      // NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }

    return playlist;
  }

  private void savePlaylist(final Playlist playlist,
                            final String fileName)
  {
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // This replaces the loader field with one wrapping the playlist, which is why onDestroy skips
    // the loader while SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Static so other components can read the last status without a service instance; UNKNOWN is
   * returned when nothing was ever stored, and the stored name must match a PlaylistStatus
   * constant for valueOf.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences == null || !preferences.contains(STATUS_KEY)) return status;
    status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it too, because an expansion can end in
   * a save.
   */
  static boolean isLoading(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);

    return status.equals(PlaylistStatus.LOADING) ||
            status.equals(PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = readStatus(contextWrapper);

    return status.equals(PlaylistStatus.SAVING) ||
            status.equals(PlaylistStatus.EXPANDING);
  }

  private void setStatus(final PlaylistStatus status)
  {
    // The field feeds the STATUS extra of broadcasts; the persisted copy serves readStatus.
    this.status = status;
    persistStatus(STATUS_KEY, status);
  }

  private void persistStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    if (preferences == null) return;
    final SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putString(key, status.name());
    // commit writes synchronously, so a readStatus call made right after setStatus returns sees
    // the new value.
    editor.commit();
  }

  private void broadcastSaved(final String fileName)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(B_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(final String fileName,
                              final String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(B_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // In an error broadcast the status name is the only sign of which step failed or was
    // cancelled.
    broadcastIntent.putExtra(STATUS, status.name());
    if (fileName != null) broadcastIntent.putExtra(FILENAME, fileName);
    if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Static, so it is shared by every instance of this service and by callers of getPlaylist and
   * setPlaylist.
   */
  private static Playlist loadedPlaylist;
  static Playlist getPlaylist() { return loadedPlaylist; }
  static void setPlaylist(final Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * These fields are written on the main thread in onStartCommand and onDestroy and read on the
   * worker thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
}
