/*
 * Checks Playlist navigation and TimeFormatter directly, without the activity or service.
 * playlist() builds four tracks and places the current index on the last one, so each test starts
 * at the edge where the repeat and shuffle rules decide the next move. The formatter cases cover
 * whole-second truncation, the hour field and negative input.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The navigation rules the player rests on, and the time format of the player bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Indices 0 to 3; starting at 3 puts the first move at the end of the list.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav", "d.wav"}, null, null, null);
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(3);
        return playlist;
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // Under OFF a completed last track does not advance, and the index stays 3.
        assertFalse(off.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, off.getCurrentIndex());
        // The user's Next still wraps.
        assertTrue(off.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays 3 on completion, yet a manual Next still moves to 0.
        assertTrue(one.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, one.getCurrentIndex());
        assertTrue(one.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        // Previous from 0 wraps back to the last index, 3.
        assertTrue(one.movePrevious());
        assertEquals(3, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrderFromTheCurrentTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 2 puts 2 first, and the order is a permutation of 0 to 3.
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(Integer.valueOf(2), order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(List.of(0, 1, 2, 3), sorted);
        // Three completed moves visit order entries 1 to 3; a fourth fails under OFF, and Previous
        // steps back to order entry 2.
        for (int i = 1; i < 4; i++) {
            assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
        }
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.movePrevious());
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursWhenNeeded() {
        // 999 ms truncates to "0:00"; 3723000 ms is 1 h 2 min 3 s, so hours appear as "1:02:03";
        // −1 ms also gives "0:00".
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
