/*
 * Shows a list of audio tracks above a player bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's download and play state.
 * onCreate either builds the playlist straight from string-array resources or asks the playlist
 * manager service to load a saved JSON copy. When loading fails it asks for an expansion instead,
 * and the results come back as local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist handed on to the player. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these, so player updates reach this screen only between
 * those two calls. Choosing a ringtone, notification or alarm sound passes through a
 * system-settings check and a storage permission request, and the pending choice waits in two
 * fields until a dialog or result callback finishes or clears it. Shuffle and repeat choices are
 * written to shared preferences and applied to both the activity's playlist and the service's.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An Activity that displays an audio list.
 */
public class Audio531044
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
            TrackListAdapter.OnTrackContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * One checker shared by every instance of this class; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The index of the activity in the array of all activities.
     */
    int activityIndex = -1;
    /**
     * The toolbar swatch color.
     */
    private int toolbarColor;
    /**
     * Stored track request code for any pending permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * Stored item ID for any pending permission request.
     */
    private int pendingTrack = -1;
    /**
     * The audio stream type.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the Toast
     * object already in use instead of building another one each time.
     */
    private Toast toast = null;
    /**
     * The color for active controls.
     */
    private int activeColor = -536870913;
    /**
     * The color for accent controls.
     */
    private int accentColor = -536870913;
    /**
     * The audio service.
     */
    private AudioService audioService;
    /**
     * The audio service broadcast receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The set ringtone broadcast receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The playlist manager broadcast receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The broadcast manager to use.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the activity is bound to the player service.
     */
    private boolean serviceBound = false;
    /**
     * Whether the activity is trying to bind to the audio player service.
     */
    private boolean serviceBindRequested = false;
    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Whether the activity is bound to the audio cache service.
     */
    private boolean cacheBound;
    /**
     * Whether to offer set ringtone.
     */
    private boolean offerRingtone = true;
    /**
     * Whether to offer set notification.
     */
    private boolean offerNotificationSound = true;
    /**
     * Whether to offer set alarm.
     */
    private boolean offerAlarmSound = true;
    /**
     * Whether to offer share.
     */
    private boolean offerShare = true;
    /**
     * Whether to offer share now playing.
     */
    private boolean offerShareNowPlaying = true;
    /**
     * The helper for working with the audio cache.
     */
    private AudioCache cacheHelper;

    /**
     * Builds the text string for the currently playing track.
     *
     * @param item the currently playing track
     * @return the text to show
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or an item with neither a title nor a URL, still yields
        // the listening_to string formatted with an empty value rather than null.
        String result = "";
        // Get strings, and handle null
        String title;
        String artist;
        String album;
        String year;
        // Build string for now playing
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                // A part counts only when it is non-null and non-empty, and the parts that are
                // present appear in artist, album, year order, separated by commas. Example: title
                // "Rain", no artist, album "Storms", year "2001" gives "Rain (Storms, 2001)". With
                // none of the three, the bare title is used.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result = title;
                }
                // Remote items also carry their URL, placed after a single space, so shared text
                // points at the stream as well as naming it.
                if (item.isRemote()) {
                    result += (result.length() > 0) ? " " + item.url : item.url;
                }
            }
            else {
                // With no title, the URL alone becomes the text, provided it is non-empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // The built text is the format argument of the listening_to resource, so every caller
        // receives it wrapped in that phrase, even when the text is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Each menu item uses its group as the action code and the track index as its item ID, and
     * onContextItemSelected reads both back: group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. An invalid index or a null playlist leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Build context menu for requested track
        if (null != playlist && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getTrack(trackIndex);
            // A null track still gets the generic header and the sound and share items, but no
            // track-info item, since that action needs the item.
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a device with a phone radio, while notification and
            // alarm items depend only on their offer flags.
            if (offerRingtone && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (offerNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (offerAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (offerShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title to display in analytics.
     *
     * @return the title to display in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531044_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns whether to tint the window.
     *
     * @return whether to tint the window
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of peer activity names that can be used to fill the parent lists.
     *
     * @return a list of peer activity names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same string array that onCreate searches to work out activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether this is a detail activity.
     *
     * @return whether this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets whether the parent of this activity is immediately reachable.
     *
     * @return whether the parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability; this override only passes this activity
        // and the key string.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets whether the toolbar is enabled.
     *
     * @return whether the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // Set main content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request code (1 ringtone, 2 notification, 3 alarm) and the track first, so the
     * dialog listeners, onRequestPermissionsResult and onActivityResult can finish or clear the
     * same request later. Both fields use -1 for nothing pending.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;

        // Without storage write permission the request goes to the system, and the ringtone job
        // starts later from the result callback. With the permission already granted it starts at
        // once below.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            // When the system reports that a rationale should be shown, a confirm dialog explains
            // first. Only OK forwards to the system request, using the stored code; Cancel, any
            // other button and dismissal reset both pending fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio531044.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else {
                // The request code doubles as the ringtone type selector when the answer returns
                // to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: the code maps straight to a RingtoneManager type. A code
            // other than 1, 2 or 3 starts nothing, but still clears the pending fields.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after starting, so a later result or settings callback cannot start the same
            // track a second time.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing requiredAge as the
     * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles. Callers pass 86,400,000 (one day) normally
     * and 0 from onCreate while track info is being shown.
     */
    private void loadPlaylist(long requiredAge) {
        // Load the existing saved playlist
        Intent intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.action.LOAD",
                null, this, Audio531044_PlaylistManager.class);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531044_playlist.json");
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                requiredAge);
        startService(intent);
    }

    /**
     * Shows the Track Info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        // Called by the metadata task listeners and directly, with TrackInfo.empty(), for a live
        // stream whose URL was seen before. Clearing infoTask and pendingItem first means
        // onSaveInstanceState no longer saves a fetch in progress, and the progress dialog's
        // cancel listener finds nothing to cancel. The dialog work is posted to the main-thread
        // handler because the listener may run elsewhere.
        infoTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastBody = "";
                    // The empty TrackInfo is recognised by reference comparison with
                    // TrackInfo.empty(). With real metadata, the dialog title gets the stream
                    // title after a blank line, and the body lists online status, current and
                    // unique listeners, peak, maximum and bitrate, one per line, joined with the
                    // platform line separator.
                    if (null != metadata && metadata != TrackInfo.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        String metadataTitle = metadata.getTitle();
                        if (metadataTitle.length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + metadataTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        if (metadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcastBody = status
                                + delimiter
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + delimiter
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + delimiter
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + delimiter
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream details and the item's description can appear.
                    trackInfoShoutcast = shoutcastBody;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is saved in the instance state, so a recreated activity
                    // knows the dialog was open and loads the playlist with age 0.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode the shuffle mode to apply
     * @param toastMessage a toast message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // First, apply it to the Activity
        if (null != playlist) {
            // The activity's playlist is reshuffled whenever SHUFFLE is applied, even if it was
            // shuffled already, which gives a new random order on every toggle.
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Now apply it to the Service
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service may hold a different Playlist object from the activity's, so it receives the
        // mode separately.
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Try to match the activity's shuffle order
                boolean matchedActivity = false;
                if (null != playlist) {
                    if (null != playlist.shuffleOrder) {

                        // Match if both have the same number of items
                        if (null == servicePlaylist.tracks || 0 == servicePlaylist.tracks.size() ||
                                playlist.shuffleOrder.size() == servicePlaylist.tracks.size()) {
                            // A null or empty service track list also counts as a match. The order
                            // is copied into a new list so that reshuffling one playlist later
                            // does not reorder the other's.
                            matchedActivity = true;
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        }
                    }
                }

                // If can't match existing shuffle order, re-shuffle
                if (!matchedActivity) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the argument rather than either playlist, so it shows the chosen
        // mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored as the enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back
                // with valueOf, so stored values must stay constant names of ShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toasts only for non-empty messages; the options menu passes null so menu changes stay
        // silent, while indicator taps pass a message.
        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the state of the repeat indicator.
     *
     * @param repeatMode the state to update for
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable drawable;
        // Update indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            // OFF uses the plain repeat icon in the accent color. ONE_TRACK switches to the
            // repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the active color, so
            // only the color tells OFF from ALL_TRACKS.
            switch (repeatMode) {
                case OFF: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode the repeat mode to apply
     * @param toastMessage a toast message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Update service
        if (null != audioService) {
            // The service first, then the activity's playlist, then the indicator and the
            // preferences; each step is skipped when its target is null.
            audioService.setRepeatMode(repeatMode);
        }

        // Now apply it to the Activity
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Saved under REPEAT_MODE; getRepeatMode prefers this stored value over both
                // playlists.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a simple confirmation dialog.
     *
     * @param message the message to show in the dialog
     * @param clickListener the click listener for the buttons
     * @param cancelListener the cancel listener for the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key and
        // touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates playback buttons for the current playback state.
     *
     * @param isPlaying whether the player is playing or not
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this activity's playlist;
        // otherwise play shows. When both buttons exist, exactly one of them is visible after the
        // call.
        boolean showingPlaying = isPlaying && isCurrentPlaylistPlaying();
        // Buttons are looked up once and cached in fields; a layout without them leaves both calls
        // doing nothing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether we have some new HTML not seen before.
     *
     * @param html some HTML
     * @return whether we have something interesting
     */
    private boolean hasNewHtml(String html) {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null value counts as new.
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * From API 23 on, changing system sounds needs the user's settings grant. The confirm dialog
     * sends OK to the write-settings screen with request code 50, and onActivityResult then
     * continues with the stored code and track if access was granted. Cancel, other buttons and
     * dismissal clear both pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this application
                                // only.
                                intent.setData(Uri.parse("package:com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored, so callers need not check before calling.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar theme color to controls.
     *
     * @param swatchColor the swatch color to apply, or -1 to use the toolbar theme color
     */
    private void applyToolbarTheme(int swatchColor) {
        // -1 means no swatch: the primary text color of the toolbar theme becomes the active
        // color. If the theme attribute does not resolve, activeColor keeps its earlier value,
        // either the field default or the last applied color.
        if (swatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                activeColor = swatchColor;
            }
        }
        else {
            activeColor = swatchColor;
        }
        // The accent starts equal to the active color and is then replaced by the theme's
        // secondary text color derived from it, whenever a toolbar theme resolves.
        accentColor = activeColor;

        /*
         * Determine contrast version of toolbar from theme.
         */
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes),
                    activeColor);
        }

        // Play, pause, prev, next, the title and both time labels take the active color. The
        // shuffle and repeat indicators are reset to the accent color here, and
        // updateModeIndicators recolors them by mode afterwards.
        ImageView tempView = (ImageView) findViewById(R.id.play);
        if (null != tempView) {
            tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView) findViewById(R.id.pause);
        if (null != tempView) {
            tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(activeColor);
        }
        tempView = (ImageView) findViewById(R.id.prev);
        if (null != tempView) {
            tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView) findViewById(R.id.next);
        if (null != tempView) {
            tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != tempView) {
            tempView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tempView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != tempView) {
            tempView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (null != timeView) {
            timeView.setTextColor(activeColor);
        }
    }

    /*
     * Called when the toolbar color changes from swatch extraction.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means the extraction gave no swatch, so the control background is left
        // alone. The text color is always passed on, and applyToolbarTheme treats -1 as a request
        // for the theme colors.
        if (color != -1) {
            toolbarColor = color;
            // Tint player control background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks run in order: storage mounted, playlist present, track found, not a live stream,
     * phone radio present for ringtones. The first failure shows a long toast and stops. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getTrack(trackIndex);
                }
                if (null != item) {
                    // Live stream items are refused with a message naming the requested sound
                    // type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at the given position.
     *
     * @param trackIndex the track index to play
     */
    private void playTrackAt(int trackIndex) {
        // Make current track in the playlist
        if (playlist != null) {
            // The playlist's current index moves even when the service is not bound, so later
            // getCurrentIndex calls return this track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackInfo = null;
        // Nothing is played unless the adapter returns an item for the index and the service
        // reference is set.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            trackInfo = (AudioItem) adapter.getItem(trackIndex);
        }
        if (null != trackInfo && audioService != null) {
            // Hands the activity's own playlist object to the service, resets trackIndex to 0 and
            // turns position restore off, then sends the play action with the chosen index as an
            // extra.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setRestorePosition(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // With the cached title view cleared, refreshPlaybackUi rewrites the title, because it
            // does so whenever that view is null.
            trackTitleView = null;
            // If the binding was lost, binds again with the play intent, and onServiceConnected
            // refreshes the UI when it lands; when already bound, the UI refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * View caches filled on first use by the setters; onStop clears seekBar and trackTitleView so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Also fills the view used by the blink runner and stopTimeBlink, which act only once this
     * view has been found.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a refresh or a stop may overwrite the title.
     */
    private String statusText;

    /**
     * The text is recorded before the view is touched, so statusText stays current even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the PlaylistManager service to expand the Playlist.
     */
    private void expandPlaylist() {
        // Seeds the manager with an empty automatic playlist carrying this activity's id, current
        // modes and class name, then sends the file, title, description and type resource arrays
        // for building the tracks. The same JSON file name as loadPlaylist is used. Completion
        // arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; both stop the
        // refresh animation.
        Intent intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531044_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio531044/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // setPlaylist is static on the manager, so the seed playlist passes through shared state
        // before the intent starts the service.
        Audio531044_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531044_track_files);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531044_track_titles);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531044_track_descriptions);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531044_track_types);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531044_playlist.json");
        // Have PlaylistManager save the playlist when done expanding
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show the refresh animation while expanding
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Returns before onCreate has found the recycler view.
        if (null == recyclerView) return;
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls swap in the current playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored each time the playlist changes.
        restoreListPosition();
        // Auto-play runs here only when the service is already bound; otherwise onServiceConnected
        // handles the same pending values. An explicit autoPlayTrack from the intent wins over the
        // plain pending flag, which plays track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives no auto-play, and the
                // paused track is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Both markers are cleared even when nothing was started, so neither this method
                // nor onServiceConnected tries again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Contents of the track info dialog. onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched, and the running fetch; showTrackInfo, the dialog's
     * cancel listener, the asset failure path and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoLoader infoTask;

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /*
     * Gets the current Repeat mode.
     *
     * @return the Repeat mode
     */

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode returns null only when getPrefs returns
        // null, because a missing key falls back to OFF; only then are the playlist, the service
        // and finally OFF tried, in that order.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /*
     * Gets the current Shuffle mode.
     *
     * @return the Shuffle mode
     */

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL. In
        // practice the preference answers whenever getPrefs returns a value.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the previously-saved Repeat mode.
     *
     * @return the Repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
            // throw IllegalArgumentException.
            String state = prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(state);
        }
        return repeatMode;
    }

    /**
     * Gets the previously-saved Shuffle mode.
     *
     * @return the Shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // A missing key gives SEQUENTIAL; the stored text must be a ShuffleMode constant name
            // for valueOf to accept it.
            String modeString = prefs
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first-displayed row.
     */
    private void restoreListPosition() {
        // Reads the activity-private preferences that saveListPosition writes; listIndex is 0 when
        // nothing was saved. The scroll happens only once the layout manager exists.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the index of the first-displayed row.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            // Records the first fully visible row; NO_POSITION, as with an empty list, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    // Also stores the playlist's playback state name and current index when a
                    // playlist exists.
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as the activity, whether or not
     * audio is playing; callers check the service state separately when that matters.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaylistPlaying = false;
        if (null != audioService && null != playlist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlaylistPlaying;
    }

    /**
     * Checks if this application is able to change system settings.
     *
     * @return true if this application is able to change system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks if the device has phone service.
     *
     * @return true if the device has phone service
     */
    private boolean hasPhoneService() {
        // Starts true, so a missing TelephonyManager still counts as having phone service; only
        // PHONE_TYPE_NONE reports false.
        boolean hasVoice = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasVoice = false;
        }
        return hasVoice;
    }

    /**
     * Checks if the external storage device is mounted.
     *
     * @return true if the external storage device is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Accepts a read-write mount only; MEDIA_MOUNTED_READ_ONLY counts as not mounted here,
        // unlike the readability check in CacheSyncTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives the player's local broadcasts registered in onStart. Every broadcast is dropped
     * unless the service holds this activity's playlist, so playback of a different playlist never
     * changes this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                        0);
                // The state extra must be a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button early, stops any pause blink and zeroes the
                    // seek bar and elapsed time for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        // Zero-out position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused keeps the position on screen but starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    // On stop the seek bar resets, and the title is cleared unless it already
                    // shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so the rows follow the player's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the player is stopped and the
                // title shows something else, the new text becomes an empty string, which matches
                // what the Stopped case leaves.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * A Receiver for when the ringtone is set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isRingtoneSet = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
                    .equals(action);
            boolean isError = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR"
                    .equals(action);
        }
    }

    /**
     * A Receiver for the state transitions of the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's local broadcasts: loaded and expanded replace the
         * playlist, not-loaded starts an expansion, and an expansion error stops the refresh
         * animation. Saved results and other error statuses change nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoaded = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean isPlaylistNotLoaded = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action);
            boolean isExpanded = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action);
            boolean isSaved = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action);
            boolean isError = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.ERROR"
                    .equals(action);
            if (isPlaylistLoaded) {
                // Replace the local Playlist with the loaded one and restore user's repeat/shuffle modes
                boolean isCurrentPlaylistPlaying = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the playlist changes, so the saved preference, or else the
                // old playlist, wins over whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its finished playlist in static state; a null result leaves
                // the current playlist and UI untouched.
                Playlist managerPlaylist = Audio531044_PlaylistManager.getPlaylist();
                if (null != managerPlaylist) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // object before refreshAdapter rebinds the list and the indicators update.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // Always save a correct playlist
                    savePlaylist();

                    // The local flag was taken against the old playlist: true when the service had
                    // no playlist or held this one. Example: a bound service with a null playlist
                    // gives true, so it receives the loaded playlist here.
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    // After the swap the method form is checked, not the local flag; a paused
                    // player on this playlist restarts the time blink.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if (isPlaylistNotLoaded) {
                // No usable saved file: the playlist is built through expandPlaylist from the
                // resource arrays.
                expandPlaylist();
            }
            else if (isExpanded) {
                // The same replacement as for a loaded playlist, except that nothing is saved
                // here, since expandPlaylist already asked the manager to save after expanding.
                // The refresh animation stops even when no playlist came back.
                boolean isCurrentPlaylistPlaying = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio531044_PlaylistManager.getPlaylist();
                if (null != managerPlaylist) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (isSaved) {

            }
            else if (isError) {
                // Only ERROR_EXPANDING is acted on. A missing status extra is ignored, and a
                // status that is not a PlaylistStatus name makes valueOf throw.
                String serviceStatus = intent.getStringExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (null != serviceStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether the playlist comes from the manager service rather than straight from resources. It
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 on a fresh launch; autoPlayTrack holds the index from the
     * launching intent's AutoPlayTrack extra, or -1 for none.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs, and also when no refresh is needed; while it is null,
     * startRefreshAnimation records the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist, replaced by manager broadcasts and by the service's object in
     * onServiceConnected; it may be null until loading finishes.
     */
    private Playlist playlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio531044_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the player controls layout. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout. A null inflate result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get UI references
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Every player control routes to this activity's onClick, which dispatches on the view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleState = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleState) {
            shuffleState.setOnClickListener(this);
        }
        ImageButton repeatState = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatState) {
            repeatState.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * If the activity index is unknown, find it using the class name.
         */
        if (activityIndex == -1) {
            String[] parentClassNames = getResources().
                    getStringArray(R.array.activity_000_classes);
            // Each array entry is a class name relative to the package. Example: an entry
            // "Audio531044" matches when getClass().getName() equals the package name plus
            // ".Audio531044". If the loop runs off the end, the index stays -1.
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + '.';
            int i;
            for (i = 0; i < parentClassNames.length; ++i) {
                if (className.equals(classNamePrefix + parentClassNames[i])) {
                    break;
                }
            }
            activityIndex = (i == parentClassNames.length) ? -1 : i;
        }

        /*
         * Restore state saved in the instance state.
         */
        boolean restoringTrackInfo;
        // Restores dialog and status state; each key must match the one onSaveInstanceState writes
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was in progress, which counts as restoring track
            // info, so the saved playlist loads with age 0 below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title shows at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A saved animation request is replayed when onCreateOptionsMenu finds
            // refreshAnimating set.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        boolean isFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that did not come from the notification;
        // recreation or a notification tap resumes without starting a track.
        autoPlayPending = savedInstanceState == null && !isFromNotification;

        // When the manager is not already loading, either a load of the saved file starts or the
        // playlist is built from resources here. When it is loading, no second request is sent;
        // only the refresh item and its animation are set up from the manager's state.
        if (!Audio531044_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Try to load the saved playlist; force expansion while showing track info
                long fileAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    fileAge = 0;
                }
                // The age travels as the MAX_AGE_MILLISECS extra; 86,400,000 milliseconds is one
                // day.
                loadPlaylist(fileAge);
            }
            else {
                // Use the compiled-in playlist contents
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id as expandPlaylist uses for its seed playlist.
                builder.playlistId = "Audio531044/playlist_0";
                // Marked EXPANDED here, with the tracks added from the file, title, description
                // and type arrays.
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDED;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio531044_track_files),
                        res.getStringArray(R.array.Audio531044_track_titles),
                        res.getStringArray(R.array.Audio531044_track_descriptions),
                        res.getStringArray(R.array.Audio531044_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                // refreshAdapter also runs pending auto-play if the service is already bound.
                refreshAdapter();
            }
        }
        else {
            // Only a fresh launch recomputes expandability; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Audio531044_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        /*
         * Let the hardware volume controls adjust the music stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad view if needed
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.addContentAd(this, adLayout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Adds custom items to the toolbar.
     *
     * @param menu the menu to add items to
     * @return true to make the menu visible
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing the now-playing track is offered, the share item is forced onto the toolbar
        // with its icon; otherwise it is removed.
        if (offerShareNowPlaying) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Remove items we can't handle yet, stash ones we need to modify
        if (refreshNeeded) {
            // The refresh item is kept so startRefreshAnimation and stopRefreshAnimation can
            // expand and collapse its action view; a start requested before the menu existed is
            // replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the ads can be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add ad view if needed
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Adds the content ad into the same layout used in onCreate once ads may load.
        AdHelper.addContentAd(this, adLayout);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being restarted from the stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background the manager status is read again: EXPANDED triggers a new
        // expansion and SAVED reloads a file up to a day old. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio531044_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * volatile, so a write from any thread is seen by hasNewHtml; saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so the track info contents are filled from the
        // fields at every showing rather than fixed when the dialog is created.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is set in onCreateDialog; if showingTrackInfo is false the view
                // keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to track_has_no_title.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, stream details and description, shows its
                    // heading, divider and text only when its field is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Scrolling is posted so it runs after the new description has
                                // been laid out; trackInfoScrollY comes from saved state, so a
                                // recreated dialog keeps its place.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Showing the progress dialog is what starts the metadata fetch; pendingItem comes
            // from the track-info menu action or from saved state. Without an item, a toast says
            // the stream is unknown and the dialog is removed.
            case DIALOG_GETTING_TRACK_INFO: {
                if (null != pendingItem) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch server metadata by URL only when that URL differs from
                    // lastBadHtml; otherwise the dialog opens at once with no stream details.
                    if (item.source.isLiveStream()) {
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                    new CompletionListener<TrackInfo>() {
                                        @Override
                                        public void onComplete(TrackInfo metadata) {
                                            // The listener only forwards to showTrackInfo, which
                                            // posts the dialog work to the main-thread handler.
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                            infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        CompletionListener<TrackInfo> onTrackInfoListener = new CompletionListener<TrackInfo>() {
                            @Override
                            public void onComplete(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // Bundled assets open as a file descriptor, under the playlist's folder
                        // when one is set. Example: folder "music" and URL "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(onTrackInfoListener);
                            infoTask = assetTask;
                            try {
                                String urlString = item.url;
                                String folder = playlist.folder;
                                if (null != folder && !"".equals(folder)) {
                                    urlString = folder + "/" + item.url;
                                }
                                assetTask.execute(getAssets().openFd(urlString));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // An asset that fails to open clears the fetch state, then a
                                // posted task removes the progress dialog and shows a toast naming
                                // the track when it has a title.
                                infoTask = null;
                                pendingItem = null;
                                // Tell user we can't load it
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                         String message = getString(
                                                                 R.string.status_unable_to_load_asset);
                                                         if (item.title != null && item.title.length() > 0) {
                                                             message += "\n" + item.title;
                                                         }
                                                         showToast(message);
                                                     }
                                                 }
                                    );
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets read their metadata
                            // from the URL.
                            UrlMetadataTask urlTask = new UrlMetadataTask(onTrackInfoListener);
                            infoTask = urlTask;
                            urlTask.execute(item.url);
                        }
                    }
                }
                else {
                    // Tell user we can't load it
                    if (null != handler) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                                             showToast(getString(R.string.status_unable_to_load_stream_unknown));
                                         }
                                     }
                        );
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Prepares the toolbar before it is shown.
     *
     * @param menu the menu to prepare
     * @return true to make the menu visible
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set current Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeMenuItemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleSubMenu.findItem(modeMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set current Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any other mode leave repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = repeatSubMenu.findItem(modeMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves per-instance state so that it can be restored in onCreate(Bundle).
     *
     * @param outState any state to save
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item, so the restored progress dialog's
        // onPrepareDialog can fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise no key is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The pending animation request travels under StartProgressWhenActionReady and is replayed
        // by onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Start the overflow-refresh animation.
     */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists. When it does not,
        // refreshAnimating becomes true so onCreateOptionsMenu starts it later; with the item
        // present the flag ends false.
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = null == refreshMenuItem;
    }

    /**
     * Stop the overflow-refresh animation.
     */
    private void stopRefreshAnimation() {
        // Clears the flag either way, so the next menu creation does not restart the animation.
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The display rotation at creation.
     */
    private int rotation = -1;

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation; managed dialogs are reused, so
                // onPrepareDialog refills this view at each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and a later onCreate stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, allowing interruption,
                // clears the pending item and removes the dialog; with no task running nothing
                // more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Handles a selected options menu item.
     *
     * @param menuItem the menu item
     * @return true if the event was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Scrolls to the current track only when the service holds this playlist and is not
            // stopped; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (isCurrentPlaylistPlaying() && audioService.getState() != AudioService.PlaybackState.Stopped) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so restoreListPosition in
                // refreshAdapter returns to it once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items count as handled only when a playlist exists; otherwise the base
                // class receives the event.
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                // Sharing prefers live data from an active service: its now-playing text unless
                // empty or no_track, plus the URL for remote items. Without an active service, the
                // playlist's current track goes through buildNowPlayingText, and an empty result
                // falls back to the activity's title.
                String nowPlayingText = "";
                if (null != audioService && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // The URL is joined with one space, as in buildNowPlayingText.
                    if (null != item && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += ' ';
                        }
                        nowPlayingText += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentTrack());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent as the service's stop action through startService; without a bound
                // service nothing is sent, though the item still counts as handled.
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID holds the track index
        int position = menuItem.getItemId();
        // -1 marks an item without a track index, which is left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        // Groups 1 to 3 set the ringtone, notification or alarm sound. Without system-settings
        // access the settings screen is requested first; with it, the storage permission step
        // runs. The group number serves as the request code throughout.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (offerRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (offerNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (offerAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (offerShare) {
                    // Builds the same listening_to text as the toolbar share, for the chosen track
                    // rather than the playing one.
                    intent = null;
                    AudioItem item;
                    if (null != playlist) {
                        item = playlist.getTrack(position);
                        if (null != item) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Track info: stores the item and shows the progress dialog, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (null != playlist) {
                    AudioItem item = playlist.getTrack(position);
                    if (null != item) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when done
                if (null != playlist) {
                    AudioItem item = playlist.getTrack(position);
                    if (null != item && item.isDownloadable() && !item.source.isLiveStream()) {
                        // Two separate RequestCodes.next values keep the play and load
                        // PendingIntents distinct. The play intent carries the track index,
                        // playlist id, manager prefix, an optional title and a PendingIntent that
                        // loads the saved playlist, and goes to the cache service as the autoplay
                        // intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531044_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio531044_PlaylistManager.buildLoadIntent(this,
                                "Audio531044_playlist.json");
                        playIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When the cache service is bound it downloads directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts it. A null PendingIntent shows
                        // an error toast instead.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        item.url);
                                downloadIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (null != playlist) {
                    AudioItem item = playlist.getTrack(position);
                    if (null != item && item.isDownloadable() && !item.source.isLiveStream()) {
                        // A plain download uses the bound cache service when available, and
                        // otherwise starts it with AUTOPLAY false; live streams and tracks that
                        // are not downloadable are skipped.
                        if (audioCacheService == null) {
                            intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.url);
                            intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadDefault(item.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download
                if (null != playlist && null != audioCacheService) {
                    AudioItem item = playlist.getTrack(position);
                    if (null != item) {
                        AudioCacheService service = audioCacheService;
                        String url = item.url;
                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheItem.State state = service.cache.getState(url);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        url);
                                cancelIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the chosen row is the current track of the playlist the
            // service holds; any other row does nothing.
            case 16: {
                if (null != audioService && null != playlist) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop uses the same current-track test as pause.
            case 17: {
                if (null != audioService && null != playlist) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart from the start: the current track seeks to 0 and its saved cache position
            // resets; other rows only reset the saved position, which needs the bound cache
            // service. The list redraws when anything changed.
            case 18: {
                if (null != audioService && null != playlist) {
                    boolean progressChanged = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist)
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
                        }
                        progressChanged = true;
                    }
                    else {
                        if (null != audioCacheService) {
                            audioCacheService.setSavedPosition(playlist.getTrackUri(position), 0);
                            progressChanged = true;
                        }
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the track from the cache
                if (null != playlist) {
                    AudioItem item = playlist.getTrack(position);
                    if (null != item) {
                        // Deletion goes to the bound cache service directly, or starts the service
                        // with a DELETE intent when unbound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(item.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled in the switch reports true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist; nothing happens while unbound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // they only move the playlist's current index and redraw the list, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
            // with the saved preference first.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the
            // new mode.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type preference is read again every time the activity starts.
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBindRequested prevents a second bind while the first is still pending; onStop
        // resets both flags after unbinding. The bind uses the START action with player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding triggers cacheConnection, which switches caches and starts
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null while unregistered, so these blocks register each receiver
        // once per start, and onStop unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes from whatever service is already referenced; onServiceConnected refreshes
        // again once binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the service reference before the base
        // class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not already being saved
        if (playlistExpandable && !Audio531044_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, since it reads the cache service from a
        // background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later updates look them up again after the next start; the
        // refresh animation is collapsed as well.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        Drawable drawable;
        // Update indicator
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            // SEQUENTIAL and any other mode restore the shuffle icon in the accent color. SHUFFLE
            // only recolors to the active color and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Uses the effective modes, saved preferences first, so the indicators agree with the
        // checked menu items.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, marks the binding done, refreshes the
        // player UI and resumes the blink when paused on this playlist.
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The reference may yield null, and each later use of audioService checks for null.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds this playlist with tracks, the service's object replaces
                // the activity's, so both share one playlist. If the service holds no tracks, the
                // activity's playlist is handed to it. A different non-empty service playlist is
                // left alone.
                if (null != servicePlaylist && servicePlaylist.getTrackCount() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setRestorePosition(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setRestorePosition(false);
                }
                // Pending auto-play from onCreate runs here when binding finishes after the
                // playlist was ready; unlike refreshAdapter, this path does not check whether the
                // player is already stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Switch to the common cache
            AudioCacheService cacheService = audioCacheService;
            // Moves the service to the shared audio_cache.dat: with no current file name it
            // switches directly, with another file it saves and registers that file first, and
            // with no cache loaded it simply switches.
            String commonCacheName = "audio_cache.dat";
            if (commonCacheName.length() > 0) {
                if (cacheService.cache != null) {
                    if (!commonCacheName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(commonCacheName, true);
                        }
                        else {
                            cacheService.saveCache(cacheService.currentFilename);
                            AudioCacheService.registerCache(cacheService.currentFilename, null);
                            cacheService.switchCache(commonCacheName, false);
                        }
                    }
                }
                else {
                    cacheService.switchCache(commonCacheName, false);
                }
            }

            // Merge and delete the activity's cache
            String activityCacheName = "Audio531044_cache.dat";
            // When this activity's own cache file is neither registered nor current,
            // AudioCacheLoader starts with MERGE_AND_DELETE set, to merge that file into the
            // shared cache and delete it.
            if (activityCacheName.length() > 0 && AudioCacheService.getCache(activityCacheName) == null
                    && !activityCacheName.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        activityCacheName);
                intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new sync task runs on each connection, holding this activity so it can read the
            // playlist and services; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531044.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private void savePlaylist() {
        // Hands the playlist to the manager through static state and starts a SAVE for the same
        // JSON file that loadPlaylist reads; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.Audio531044.PlaylistManager.action.SAVE",
                null, this, Audio531044_PlaylistManager.class);
        intent.putExtra("com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531044_playlist.json");
        Audio531044_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     *
     * @param newPlaylist the playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs in any compared field but is the same playlist by
        // isSamePlaylist, the service's playing item is located in the new playlist and made
        // current. The service's playback state is then copied and the new playlist set on the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                boolean unchanged = true;
                // Callers set the playlist field to newPlaylist before calling, so the fields
                // compared here are those of the new playlist against the service's.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        Playlist current = playlist;
                        if (!EqualsUtil.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtil.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !EqualsUtil.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.areEqual(servicePlaylist.expandState, current.expandState)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.ownerName, current.ownerName)
                                || !EqualsUtil.areEqual(servicePlaylist.tracks, current.tracks)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A different playlist on the service is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The search runs when the service playlist has no current index or its
                    // current track is not the item the service plays, first by equals, then by
                    // case-insensitive URL. Example: current index 2 matching the playing item is
                    // simply reused as index 2.
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Find the playing item in the new playlist, first by value, then by URL
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int trackIndex = 0; trackIndex < size; trackIndex++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(trackIndex))) {
                                        index = trackIndex;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.tracks != null && url != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int trackIndex = 0; trackIndex < size; trackIndex++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(trackIndex).url)) {
                                            index = trackIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no match the index stays -1, and the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist,
                // including when nothing else changed.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which simply gives it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service state.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, unlike the other cached views.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist; otherwise times reset
            // to 0:00, the title shows no_track, blinking stops and the list redraws.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view was never found, no text was
                    // recorded, or it still says no_track, so an error message set by the receiver
                    // survives refreshes.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    // -1 means no position yet and shows 0:00; the total time uses the same rule
                    // for the duration.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, progressRunnable polls the position once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. Drags by the user seek the service only
                // while it holds this playlist, and the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        // Keeps an existing seek bar reference and only zeroes progress and the elapsed time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCacheFilePresent(String fileName) {
        // Needs the bound cache service to turn the name into a path; a null or empty name returns
        // false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Each run flips currentTimeView between visible and invisible, with blinkVisible holding the
     * next state; the handler, task and delay come from DelayedRunner.
     */
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (blinkRunner != null) {
            DelayedRunner runner = blinkRunner;
            // The started flag keeps repeated Paused broadcasts from posting the task more than
            // once.
            if (!runner.started) {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.started = true;
            }
        }
    }

    private void stopTimeBlink() {
        // Nothing is cancelled until the elapsed-time view has been found; after cancelling, the
        // label is forced visible so a blink never leaves it hidden.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match requestRingtonePermission: on a grant the stored track is used with
        // the matching type. The pending fields are cleared after any result, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result of the write-settings screen opened with code 50. Only canWriteSettings
            // matters, not the result code; if access was granted and a request is pending, the
            // storage permission step continues with it.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself each second while the service plays; it stops once playback stops, or
            // once the service reference or the seek bar is gone.
            if (null != audioService) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * A reference to the activity, set before execute; the task reads the playlist and both
         * services through it from the background thread.
         */
        Audio531044 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Cache files count as readable on a read-only mount as well.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued tracks are downloaded only when DownloadPolicy allows automatic
                // downloads.
                boolean autoDownload = DownloadPolicy.canAutoDownload();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only the playlist the service holds can have a current track; for any other
                    // playlist AudioItem.empty() is compared instead.
                    if (isServicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getTrackCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getTrack(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrentTrack;
                            if (currentItem != null && track.url != null && currentItem.url != null) {
                                // URLs are normalized and compared ignoring case to decide which
                                // row is the service's current track.
                                isCurrentTrack = AudioItem.normalizeUri(track.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.url));
                            }
                            else {
                                isCurrentTrack = false;
                            }
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag with a missing file or unreadable storage is
                                // cleared. State DOWNLOADED without the flag sets the flag when
                                // the file exists, and otherwise resets the state to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(track.url);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current track is marked STOPPED.
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // continue skips the track and leaves its cache state as it was.
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the downloaded flags are reconciled; the
                    // continue statements skip rows that need no change, so changed is set only by
                    // an actual update.
                    int count = activity.playlist.getTrackCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getTrack(index);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returns Boolean true when any cache entry was updated.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
