package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the Track Info dialog shows beyond the item itself: a title read from the file's tags or
 * the stream's current song, and a live stream server's status.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /**
     * 1 when the stream server reports the stream up, 0 otherwise.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * The stream's bitrate in kbps.
     */
    public final int bitrate;

    /**
     * Creates track info with a title only, as read from a file's tags.
     *
     * @param title the title, may be null
     */
    public TrackInfo(String title) {
        this(title, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Creates track info with a stream server's status.
     *
     * @param title the current song title, may be null
     * @param online 1 when the stream is up, 0 otherwise
     * @param currentListeners the current listener count
     * @param uniqueListeners the unique listener count
     * @param peakListeners the peak listener count
     * @param maxListeners the maximum listener count
     * @param bitrate the bitrate in kbps
     */
    public TrackInfo(String title, int online, int currentListeners, int uniqueListeners, int peakListeners,
                     int maxListeners, int bitrate) {
        this.title = (null != title) ? title : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Returns the shared instance that means "no metadata".
     *
     * @return the empty track info
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Returns the title.
     *
     * @return the title, "" when there is none, never null
     */
    public String getTitle() {
        return title;
    }
}
