/*
 * Drives the Audio531044 activity through its list rows, player-bar buttons, seek bar and options
 * menu, and checks both the AudioService that the host hands back and the activity's own views.
 * Each test begins in launch(), which builds a new AppHost, launches the activity and fetches the
 * service, so no test sees another's state. The click and elapse helpers, and the direct steps in
 * the tests, follow each action with host.runServices() before asserting. This lets the service's
 * state and the views be checked together after the same action.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Plays sounds through the activity's player bar and the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Set again before every test by launch(); the service instance stays the same even after the
     * activity is finished and relaunched.
     */
    private AppHost host;
    private Audio531044 activity;
    private AudioService service;

    @Before
    public void launch() {
        host = new AppHost(1500);
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    @Test
    public void playerBarDrivesTheService() {
        // Opening the app started the first sound.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The first row's sound is already playing and titled when the activity comes up.
        assertEquals("Chime", text(R.id.track_title));

        // row(1) is the second laid-out row, here "Beep"; the service is asked only after
        // runServices.
        row(1).performClick();
        host.runServices();
        assertEquals("Beep", service.getCurrentItem().title);
        assertEquals("Beep", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        // While a sound plays the play button is GONE; pausing makes it VISIBLE again.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The playing notification opens the list again, as coming from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio531044.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Advancing the main looper by 1000 ms moves the current time from "0:00" to "0:01".
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Read while paused so the position after resuming can be compared with it.
        int paused = service.getCurrentPosition();
        elapse(500);
        // 500 ms into the pause the current time is expected hidden (INVISIBLE, not GONE), and
        // shown again once play resumes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resumed where it paused, not from the beginning.
        assertTrue(service.getCurrentPosition() >= paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Next from "Beep" goes to the third row, "Bell", and Previous comes back.
        click(R.id.next);
        assertEquals("Bell", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Beep", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 700 ms shows as "0:00"
        // because the formatter counts whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        AppHost.idle();
        assertEquals(700, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Stop from the options menu ends playback and empties the title line.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void indicatorsSetTheModesAndTheyOutliveTheActivity() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // A fourth press goes round the cycle again to one-track repeat, the mode checked after
        // relaunch.
        click(R.id.indicator_repeat);

        // Reopened, the app builds its playlist with the saved modes.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        activity.finish();
        // The activity is launched again, but `service` still refers to the instance from before,
        // so the modes are read from a service that outlived the activity.
        host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // One shuffle entry for each of the three sounds.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
    }

    @Test
    public void theEndOfASoundFollowsTheRepeatMode() {
        // One press repeats the current sound, so after 1600 ms "Chime" is still the sound and
        // still playing.
        click(R.id.indicator_repeat);
        elapse(1600);
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The second press repeats all; the last row's end wraps round to "Chime".
        click(R.id.indicator_repeat);
        row(2).performClick();
        host.runServices();
        elapse(1600);
        assertEquals("Chime", service.getCurrentItem().title);

        // The third press turns repeat off, so the end of the last row stops playback and empties
        // the title.
        click(R.id.indicator_repeat);
        row(2).performClick();
        host.runServices();
        elapse(1600);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void aSoundThatCannotBeOpenedShowsTheErrorOnTheTitleLine() {
        // With no media info for any source, the shadow player cannot open the sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(1).performClick();
        host.runServices();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Beep", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * getChildAt indexes laid-out children, which match adapter positions only while the list is
     * not scrolled.
     */
    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getChildAt(index);
    }

    /**
     * Runs services after the click so the service side has reacted before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward, running tasks that fall due, then lets services catch
     * up.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runServices();
    }
}
