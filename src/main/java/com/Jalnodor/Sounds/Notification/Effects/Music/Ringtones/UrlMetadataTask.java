package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a remote sound file.
 */
public class UrlMetadataTask extends TrackInfoLoader<String> {

    /**
     * Creates the task.
     *
     * @param listener receives the result
     */
    public UrlMetadataTask(CompletionListener<TrackInfo> listener) {
        super(listener);
    }

    /**
     * Reads the title tag of the file at the first URL.
     *
     * @param urls the file's URL
     * @return the title, or TrackInfo.empty() when the file has none or cannot be read
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        }
        catch (RuntimeException e) {
            // Unreachable server, bad URL or unparsable file.
            return TrackInfo.empty();
        }
        finally {
            release(retriever);
        }
    }

    /**
     * Reads the title tag from a retriever whose data source is set.
     *
     * @param retriever the retriever
     * @return the title, or TrackInfo.empty() when there is no title tag
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (null != title && title.trim().length() > 0) {
            return new TrackInfo(title.trim());
        }
        return TrackInfo.empty();
    }

    /**
     * Releases a retriever; release declares IOException from API 29 on.
     *
     * @param retriever the retriever
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
