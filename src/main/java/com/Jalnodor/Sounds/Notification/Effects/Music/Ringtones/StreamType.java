package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
