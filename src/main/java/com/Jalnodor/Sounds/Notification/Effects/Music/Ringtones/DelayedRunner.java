package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again, every delayMillis, on the main thread until cancelled.
 */
public class DelayedRunner {

    /**
     * Whether the task has been posted and not cancelled since.
     */
    public boolean started;
    /**
     * The handler the task is posted to.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delay between two runs.
     */
    public long delayMillis = 500L;
    /**
     * The task to post: it runs the action and posts itself again while started.
     */
    public final Runnable task;

    /**
     * Creates a runner for an action.
     *
     * @param action the action to repeat
     */
    public DelayedRunner(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (started) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Stops the repetition.
     */
    public void cancel() {
        started = false;
        handler.removeCallbacks(task);
    }
}
