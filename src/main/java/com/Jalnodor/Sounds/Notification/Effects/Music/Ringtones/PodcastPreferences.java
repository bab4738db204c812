package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices for remote audio.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns how remote tracks are played, STREAM unless the user chose otherwise.
     *
     * @param context a context
     * @return the stream type
     */
    public static StreamType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences", Context.MODE_PRIVATE);
        return StreamType.valueOf(prefs.getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
