package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, shuffle order and repeat mode.
 */
public class Playlist {

    /**
     * The order tracks play in.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * What happens at the end of a track.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Where the playlist's contents come from.
     */
    public enum PlaylistSource {
        /**
         * Built by the app from its own track arrays.
         */
        AUTOMATIC,
        /**
         * Put together by the user.
         */
        USER
    }

    /**
     * Why the playlist moves to another track.
     */
    public enum AdvanceReason {
        /**
         * The user asked for the next track.
         */
        MANUAL,
        /**
         * The current track played to its end.
         */
        COMPLETED
    }

    public String playlistId;
    public String title;
    public String description;
    public String category;
    public String thumbnail;
    public String metadata;
    public String folder;
    public String ownerName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.ExpandState expandState = PlaylistBuilder.ExpandState.NOT_EXPANDED;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * A permutation of the track indices, the play order while shuffling.
     */
    public List<Integer> shuffleOrder;
    private int currentIndex = -1;

    /**
     * Creates an empty playlist.
     */
    Playlist() {
    }

    /**
     * Creates a playlist from the one a loader has read.
     *
     * @param loader the loader that has read a saved playlist
     * @param context the context the playlist is loaded in
     */
    public Playlist(PlaylistLoader loader, Context context) {
        copyFrom(loader.playlist);
    }

    /**
     * Copies every field of another playlist.
     */
    private void copyFrom(Playlist other) {
        playlistId = other.playlistId;
        title = other.title;
        description = other.description;
        category = other.category;
        thumbnail = other.thumbnail;
        metadata = other.metadata;
        folder = other.folder;
        ownerName = other.ownerName;
        source = other.source;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        expandState = other.expandState;
        playbackState = other.playbackState;
        tracks = new ArrayList<>(other.tracks);
        shuffleOrder = (null != other.shuffleOrder) ? new ArrayList<>(other.shuffleOrder) : null;
        currentIndex = other.currentIndex;
    }

    /**
     * Returns whether the app's own track list is built through the playlist manager: only when a
     * track is not a shipped asset, since remote tracks can change between refreshes.
     *
     * @param context a context
     * @return whether the playlist is expandable
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio531044_track_types)) {
            if (AudioItem.Source.fromType(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that playlists are being handed over on the main thread: the activity and the player
     * service share playlist objects, which are not safe to change from two threads.
     *
     * @throws IllegalStateException when called on another thread
     */
    public static void validate() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared with the player: hand them over on the main thread");
        }
    }

    /**
     * Returns whether another playlist is a copy of this one: the same id.
     *
     * @param other the other playlist, may be null
     * @return whether both are the same playlist
     */
    public boolean isSamePlaylist(Playlist other) {
        return null != other && null != playlistId && playlistId.equals(other.playlistId);
    }

    /**
     * Returns the number of tracks.
     *
     * @return the track count
     */
    public int getTrackCount() {
        return (null != tracks) ? tracks.size() : 0;
    }

    /**
     * Returns whether an index names a track.
     *
     * @param index the index
     * @return whether the index is valid
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    /**
     * Returns the track at an index.
     *
     * @param index the index
     * @return the track, or null for an invalid index
     */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * Returns the URL of the track at an index.
     *
     * @param index the index
     * @return the URL, or null for an invalid index
     */
    public String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return (null != item) ? item.url : null;
    }

    /**
     * Returns the index of the current track.
     *
     * @return the index, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes a track current; an invalid index clears the current track.
     *
     * @param index the index
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Returns whether an index is the current track's.
     *
     * @param index the index
     * @return whether it is current
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the current track.
     *
     * @return the track, or null when there is none
     */
    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /**
     * Makes a new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        List<Integer> order = getTrackOrder();
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Returns the play order: the shuffle order while shuffling, else the track order. A shuffle
     * order that no longer fits the tracks is made again.
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (null == shuffleOrder || shuffleOrder.size() != getTrackCount()) {
                shuffle();
            }
            return shuffleOrder;
        }
        return getTrackOrder();
    }

    /**
     * Returns the track indices in track order.
     */
    private List<Integer> getTrackOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track plays again with ONE_TRACK. After
     * the last track the playlist wraps to the first with ALL_TRACKS or when the user asks, and
     * otherwise stays where it is.
     *
     * @param reason why the playlist moves
     * @return whether there is a track to play
     */
    public boolean moveNext(AdvanceReason reason) {
        if (getTrackCount() == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     *
     * @return whether there is a track to play
     */
    public boolean movePrevious() {
        if (getTrackCount() == 0) {
            return false;
        }
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from track arrays.
     */
    public static class PlaylistBuilder {

        /**
         * Whether a playlist's tracks have been built.
         */
        public enum ExpandState {
            NOT_EXPANDED,
            EXPANDED
        }

        /**
         * The progress of a build.
         */
        public enum BuildState {
            IDLE,
            STARTED,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String playlistId;
        public String title;
        public String description;
        public String category;
        public String thumbnail;
        public String metadata;
        public String folder;
        public String ownerName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandState expandState = ExpandState.NOT_EXPANDED;
        public volatile BuildState state = BuildState.IDLE;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Creates a builder whose playlist is titled after the activity it is built for.
         *
         * @param context the activity, or another context for an untitled playlist
         */
        public PlaylistBuilder(Context context) {
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        /**
         * Creates a builder for a playlist.
         *
         * @param playlistId the playlist's id
         * @param title the playlist's title
         */
        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds one track for each file: its title, description and track type are at the same
         * index of the other arrays, each of which may be shorter or null.
         *
         * @param files the asset paths or URLs
         * @param titles the titles
         * @param descriptions the descriptions
         * @param trackTypes the track types, AudioItem.Source names
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; null != files && i < files.length; i++) {
                tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Source.fromType(valueAt(trackTypes, i))));
            }
            return this;
        }

        /**
         * Replaces the tracks with one for each file, as addTracks makes them, and marks the
         * playlist expanded.
         *
         * @param files the asset paths or URLs
         * @param titles the titles
         * @param descriptions the descriptions
         * @param trackTypes the track types
         * @return this builder
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.clear();
            expandState = ExpandState.EXPANDED;
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Returns the array value at an index, or null.
         */
        private static String valueAt(String[] values, int index) {
            return (null != values && index < values.length) ? values[index] : null;
        }

        /**
         * Builds the playlist.
         *
         * @return the playlist, or null when the build was cancelled
         */
        public Playlist build() {
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.STARTED;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.thumbnail = thumbnail;
            playlist.metadata = metadata;
            playlist.folder = folder;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            state = BuildState.RUNNING;
            for (AudioItem track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(track);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = BuildState.FINISHED;
            return playlist;
        }

        /**
         * Cancels the build.
         */
        public void cancel() {
            state = BuildState.CANCELLED;
        }

        /**
         * Returns whether the build was cancelled.
         *
         * @return whether it was cancelled
         */
        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        /**
         * The progress of a load or save.
         */
        public enum LoadState {
            IDLE,
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        Playlist playlist;

        /**
         * Creates a loader to load a playlist with.
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader to save a playlist with.
         *
         * @param playlist the playlist to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Returns whether the load was cancelled.
         *
         * @return whether it was cancelled
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads a playlist file. The playlist and its timestamp are kept in this loader.
         *
         * @param context a context
         * @param fileName the file name in private storage
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or parsed
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.STARTED;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                if (isCancelled()) {
                    return;
                }
                state = LoadState.RUNNING;
                String line;
                while (null != (line = reader.readLine())) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                loaded.playlistId = AudioItem.optString(json, "playlistId");
                loaded.title = AudioItem.optString(json, "title");
                loaded.description = AudioItem.optString(json, "description");
                loaded.category = AudioItem.optString(json, "category");
                loaded.thumbnail = AudioItem.optString(json, "thumbnail");
                loaded.metadata = AudioItem.optString(json, "metadata");
                loaded.folder = AudioItem.optString(json, "folder");
                loaded.ownerName = AudioItem.optString(json, "ownerName");
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expandState = PlaylistBuilder.ExpandState.valueOf(json.getString("expandState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (null != order) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                playlist = loaded;
                state = LoadState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        /**
         * Writes this loader's playlist to a file, stamped with the current time.
         *
         * @param context a context
         * @param fileName the file name in private storage
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("thumbnail", playlist.thumbnail);
                json.put("metadata", playlist.metadata);
                json.put("folder", playlist.folder);
                json.put("ownerName", playlist.ownerName);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandState", playlist.expandState.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(track.toJson());
                }
                json.put("tracks", tracks);
                if (null != playlist.shuffleOrder) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.FINISHED;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + fileName, e);
            }
        }
    }
}
