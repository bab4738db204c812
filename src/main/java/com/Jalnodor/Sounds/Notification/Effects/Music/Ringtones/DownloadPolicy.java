package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Decides whether queued downloads may start without the user asking.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Returns whether queued downloads may start now: only when the network policy allows
     * downloads at all.
     *
     * @return whether queued downloads may start
     */
    public static boolean canAutoDownload() {
        return NetworkPolicy.isAllowed();
    }
}
