package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a background task.
 *
 * @param <T> the result type
 */
public interface CompletionListener<T> {

    /**
     * Called once when the task has finished.
     *
     * @param result the result, may be null
     */
    void onComplete(T result);
}
