package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats playback times for the player bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, with hours when needed: 0 gives "0:00", 65,000
     * gives "1:05" and 3,723,000 gives "1:02:03". Negative times count as 0.
     *
     * @param millis the time in milliseconds
     * @return the formatted time
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(0, millis) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
