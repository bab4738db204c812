/*
 * Drives the activity through Robolectric and reads back what it shares. Each share is taken from
 * the next queued started activity, which must be an ACTION_SEND intent. A row is shared from the
 * fifth item of its long-press context menu, and the playing sound is shared from the toolbar. The
 * scroll test uses a short screen so that the playing row can be out of full view. Launching with
 * the fromNotification extra gives a case where Share falls back to the activity's own name.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a sound, sharing what plays, and going to the current track.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareSendsWhatIsListenedTo() {
        AppHost host = new AppHost(1500);
        Audio531044 activity = host.launch();

        // Share on a row's context menu names that row's sound.
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Child 2 is the third laid-out row, which at the default screen size is the sound Bell.
        list.getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the label before clicking by index, so a reordered menu fails here instead of
        // sharing through another item.
        assertEquals("Share", menu.getListView().getAdapter().getItem(4).toString());
        shadowOf(menu).clickOnItem(4);
        assertEquals("Listening to Bell", sentText(activity));

        // The toolbar's Share names the playing sound.
        shadowOf(activity).clickMenuItem(R.id.share);
        // Chime is still the playing sound, because the first sound starts on launch and sharing a
        // row does not change playback.
        assertEquals("Listening to Chime", sentText(activity));
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        AppHost host = new AppHost(1500);
        Audio531044 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Scrolling first gives row 2 a laid-out view holder; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(2);
        AppHost.idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.runServices();
        list.scrollToPosition(0);
        AppHost.idle();
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        AppHost.idle();
        assertTrue(layout.findLastCompletelyVisibleItemPosition() >= 2);
        // When a track is playing, going to it raises no toast.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // After stop there is no playing row to scroll to, so a toast is shown instead.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithNothingPlayingNamesTheActivity() {
        new AppHost(1500);
        Intent intent = new Intent().putExtra("fromNotification", true);
        // The activity is built straight from the intent rather than through host.launch.
        Audio531044 activity = Robolectric.buildActivity(Audio531044.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Sounds", sentText(activity));
    }

    private static String sentText(Audio531044 activity) {
        // Each call removes the next queued intent, so every share in a test is read in the order
        // it was sent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
