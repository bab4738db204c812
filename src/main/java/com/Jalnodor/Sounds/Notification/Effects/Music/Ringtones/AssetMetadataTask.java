package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a sound shipped in the assets.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    /**
     * Creates the task.
     *
     * @param listener receives the result
     */
    public AssetMetadataTask(CompletionListener<TrackInfo> listener) {
        super(listener);
    }

    /**
     * Reads the first descriptor's title tag and closes the descriptor.
     *
     * @param descriptors the asset's descriptor
     * @return the title, or TrackInfo.empty() when the file has none or cannot be read
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return UrlMetadataTask.readTitle(retriever);
        }
        catch (RuntimeException e) {
            // MediaMetadataRetriever throws IllegalArgumentException / RuntimeException for a file
            // it cannot parse.
            return TrackInfo.empty();
        }
        finally {
            UrlMetadataTask.release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
