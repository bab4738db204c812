package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * A cancellable background task that reads a track's metadata and hands it to a listener on the
 * main thread. A cancelled task never calls the listener.
 *
 * @param <Params> what the task reads from
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackInfo> {

    private final CompletionListener<TrackInfo> listener;

    /**
     * Creates a task that reports to the listener.
     *
     * @param listener receives the result, may be null
     */
    protected TrackInfoLoader(CompletionListener<TrackInfo> listener) {
        this.listener = listener;
    }

    /**
     * Hands the result to the listener.
     *
     * @param result the track info, TrackInfo.empty() when there is none
     */
    @Override
    protected void onPostExecute(TrackInfo result) {
        if (null != listener) {
            listener.onComplete(result);
        }
    }
}
