package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    /**
     * Returns whether two values are both null or equal.
     *
     * @param first the first value
     * @param second the second value
     * @return whether they are equal
     */
    public static boolean areEqual(Object first, Object second) {
        return (null == first) ? null == second : first.equals(second);
    }
}
