package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it comes from and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from.
     */
    public enum Source {
        /**
         * A file shipped in the app's assets, under the playlist folder.
         */
        ASSET,
        /**
         * A file on a web server, which can be streamed or downloaded.
         */
        REMOTE,
        /**
         * A live stream, which can only be streamed.
         */
        LIVE_STREAM;

        /**
         * Returns whether this source is a live stream.
         *
         * @return whether this source is a live stream
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Returns the source named by a track type, as the track type arrays write it.
         *
         * @param type the track type, such as "ASSET"
         * @return the source, ASSET when the type is empty
         */
        public static Source fromType(String type) {
            if (null == type || type.trim().length() == 0) {
                return ASSET;
            }
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    /**
     * Creates a track.
     *
     * @param url the asset path or URL
     * @param title the title, may be null
     * @param description the description, may be null
     * @param source where the track is played from
     */
    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = (null != source) ? source : Source.ASSET;
    }

    /**
     * Returns the shared item with no URL or title.
     *
     * @return the empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns whether the track is played over the network.
     *
     * @return whether the track is remote
     */
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE_STREAM;
    }

    /**
     * Returns whether the track ships in the app's assets.
     *
     * @return whether the track is an asset
     */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Returns the asset path of the track: its URL under the playlist folder when one is set.
     *
     * @param folder the playlist folder, may be null or empty
     * @return the path to open in the assets
     */
    public String getAssetPath(String folder) {
        return (null != folder && folder.length() > 0) ? folder + "/" + url : url;
    }

    /**
     * Returns whether the track can be saved to the download cache.
     *
     * @return whether the track is a remote file
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE && null != url && url.length() > 0;
    }

    /**
     * Normalizes a URI for comparison: trims it, lowercases the scheme and host and drops a
     * trailing slash. "HTTP://Example.com/a.mp3/" gives "http://example.com/a.mp3".
     *
     * @param uri the URI, may be null
     * @return the normalized URI, "" for null
     */
    public static String normalizeUri(String uri) {
        if (null == uri) {
            return "";
        }
        String result = uri.trim();
        Uri parsed = Uri.parse(result);
        if (null != parsed.getScheme() && null != parsed.getAuthority()) {
            result = parsed.buildUpon()
                    .scheme(parsed.getScheme().toLowerCase(java.util.Locale.US))
                    .encodedAuthority(parsed.getEncodedAuthority().toLowerCase(java.util.Locale.US))
                    .build().toString();
        }
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Returns whether two items name the same track: both null, or equal normalized URLs.
     *
     * @param first the first item
     * @param second the second item
     * @return whether they are the same track
     */
    public static boolean isSameItem(AudioItem first, AudioItem second) {
        if (null == first || null == second) {
            return first == second;
        }
        return normalizeUri(first.url).equalsIgnoreCase(normalizeUri(second.url));
    }

    /**
     * Writes the item as JSON.
     *
     * @return the JSON object
     * @throws JSONException if a value cannot be written
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("source", source.name());
        return json;
    }

    /**
     * Reads an item written by toJson.
     *
     * @param json the JSON object
     * @return the item
     */
    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(optString(json, "url"), optString(json, "title"),
                optString(json, "description"), Source.valueOf(json.optString("source", Source.ASSET.name())));
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.year = optString(json, "year");
        return item;
    }

    /**
     * Reads a string that may be absent, keeping null as null.
     */
    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtil.areEqual(url, item.url) && EqualsUtil.areEqual(title, item.title)
                && EqualsUtil.areEqual(description, item.description) && EqualsUtil.areEqual(artist, item.artist)
                && EqualsUtil.areEqual(album, item.album) && EqualsUtil.areEqual(year, item.year)
                && source == item.source;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{url, title, description, artist, album, year, source});
    }

    @Override
    public String toString() {
        return null != title ? title : String.valueOf(url);
    }

    /**
     * Reads an item from a parcel.
     */
    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
