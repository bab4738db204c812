package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports what it does through local
 * broadcasts. It runs in the foreground with a notification while a track plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * What the player is doing.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, if any, for the playlist manager's static calls.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * The track index PLAY starts from when its intent names none.
     */
    public int trackIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private int playerType;
    private boolean restorePosition;
    /**
     * Where the last track was stopped, for restorePosition.
     */
    private int savedPosition;
    private AudioItem savedItem;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playing_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (null != intent) ? intent.getAction() : null;
        if (null != intent) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            // The paused current track resumes; any other track starts from the beginning.
            if (state == PlaybackState.Paused && null != playlist && playlist.isCurrentIndex(index)
                    && AudioItem.isSameItem(currentItem, playlist.getTrack(index))) {
                resume();
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (null != playlist && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (null != playlist && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        if (runningService.get() == this) {
            runningService.clear();
        }
        super.onDestroy();
    }

    /**
     * Lets the running service adopt a newly loaded copy of the playlist it plays.
     *
     * @param playlist the loaded playlist
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * Lets the running service adopt a newly expanded copy of the playlist it plays.
     *
     * @param playlist the expanded playlist
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * Hands a new copy of the playing playlist to the running service on its main thread. The
     * copy keeps the playing track current; a copy without tracks cannot be played and is left.
     */
    private static void adoptPlaylist(final Playlist newPlaylist) {
        final AudioService service = runningService.get();
        if (null == service || null == newPlaylist || newPlaylist.getTrackCount() == 0) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != service.playlist && service.playlist != newPlaylist
                        && service.playlist.isSamePlaylist(newPlaylist)) {
                    for (int i = 0; i < newPlaylist.getTrackCount(); i++) {
                        if (AudioItem.isSameItem(newPlaylist.getTrack(i), service.currentItem)) {
                            newPlaylist.setCurrentIndex(i);
                            break;
                        }
                    }
                    newPlaylist.playbackState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    /**
     * Returns the PLAY action.
     *
     * @return the action
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /**
     * Returns the PAUSE action.
     *
     * @return the action
     */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /**
     * Returns the STOP action.
     *
     * @return the action
     */
    public String getStopAction() {
        return ACTION_STOP;
    }

    /**
     * Returns the PREVIOUS action.
     *
     * @return the action
     */
    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Returns the NEXT action.
     *
     * @return the action
     */
    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Returns the playlist being played.
     *
     * @return the playlist, may be null
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist to play from.
     *
     * @param playlist the playlist
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Sets whether a track that starts again resumes where it was stopped.
     *
     * @param restorePosition whether to restore the position
     */
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    /**
     * Returns what the player is doing.
     *
     * @return the state
     */
    public PlaybackState getState() {
        return state;
    }

    /**
     * Returns whether a track is loaded: preparing, playing or paused.
     *
     * @return whether the player is active
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * Returns whether a track is playing or about to.
     *
     * @return whether the player is playing
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /**
     * Returns whether the player is paused.
     *
     * @return whether the player is paused
     */
    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Returns whether the player is stopped.
     *
     * @return whether the player is stopped
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Returns whether the loaded track plays over the network.
     *
     * @return whether the player is streaming
     */
    public boolean isStreaming() {
        return isActive() && null != currentItem && currentItem.isRemote();
    }

    /**
     * Returns the loaded track.
     *
     * @return the track, or null when stopped
     */
    public AudioItem getCurrentItem() {
        return isActive() ? currentItem : null;
    }

    /**
     * Returns the text naming the loaded track: its title, else its URL; "" when stopped.
     *
     * @return the now-playing text
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (null == item) {
            return "";
        }
        return (null != item.title && item.title.length() > 0) ? item.title : item.url;
    }

    /**
     * Returns the length of the loaded track.
     *
     * @return the duration in milliseconds, or -1 when it is not known yet
     */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    /**
     * Returns the playback position.
     *
     * @return the position in milliseconds, or -1 when nothing is loaded
     */
    public int getCurrentPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the playlist's repeat mode.
     *
     * @return the repeat mode, OFF without a playlist
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the playlist's repeat mode.
     *
     * @param repeatMode the repeat mode
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Returns the playlist's shuffle mode.
     *
     * @return the shuffle mode, SEQUENTIAL without a playlist
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (null != playlist) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Moves the playback position of the loaded track.
     *
     * @param position the position in milliseconds
     */
    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Starts the track at an index of the playlist from its beginning.
     */
    private void play(int index) {
        if (null == playlist || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getTrack(index);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                try (AssetFileDescriptor descriptor = getAssets().openFd(currentItem.getAssetPath(playlist.folder))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            }
            else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (restorePosition && AudioItem.isSameItem(savedItem, currentItem) && savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's repeat and shuffle modes choose what plays next, if anything.
        if (null != playlist && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Reports that the current track cannot play, and stops.
     */
    private void fail() {
        String name = (null != currentItem) ? currentItem.toString() : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, name));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Pauses the playing track.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    /**
     * Resumes the paused track.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * Stops playback and unloads the track, remembering where it was.
     */
    private void stop() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            savedItem = currentItem;
            savedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /**
     * Releases the media player, if any.
     */
    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, copies it to the playlist and broadcasts it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (null != playlist) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the now-playing text.
     */
    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates a broadcast intent for an event.
     */
    private static Intent newBroadcast(String event) {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Builds the notification shown while playing; a tap opens the playlist's owner activity.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle((null != playlist && null != playlist.title) ? playlist.title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        if (null != playlist && null != playlist.ownerName) {
            Intent intent = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
