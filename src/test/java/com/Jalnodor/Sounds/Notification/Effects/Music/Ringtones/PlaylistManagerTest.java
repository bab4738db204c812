/*
 * Exercises Audio531044_PlaylistManager through the activity (the Refresh item, leaving and coming
 * back) and by starting it directly with action intents built from MANAGER and EXTRA. A local
 * receiver registered in listen() collects each of the five manager broadcasts into a shared list.
 * events() cuts every action down to its last dot-separated word, and lastStatus() checks the
 * newest broadcast and reads its STATUS extra. The start helper runs host.runServices() right
 * after startService, so the broadcasts are in the list before a test inspects them.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading, expanding and saving the playlist through Audio531044_PlaylistManager, as the activity
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix of the manager's actions, broadcasts and preference file; it ends with a dot,
     * which the cancel test strips to get the preferences name.
     */
    private static final String MANAGER = AppHost.PREFIX + "Audio531044.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and sends: FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = AppHost.PREFIX + "PlaylistManager.extra.";

    private AppHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        host = new AppHost(1500);
        // One filter lists all five events under the broadcast prefix, with the default category
        // added.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + event);
        }
        // Registered only after the new AppHost is built, on the application's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void refreshExpandsSavesAndReloadsThePlaylist() {
        ActivityController<Audio531044> controller = launchWithRefresh();
        Audio531044 activity = controller.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // Selecting Refresh expands its action view straight away; it collapses once the manager
        // has expanded and saved the playlist.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runServices();
        // Expansion is reported before the save, with nothing else between them.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio531044_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio531044_playlist.json").exists());
        // The expanded playlist holds three tracks and gets the id "Audio531044/playlist_0".
        Playlist expanded = Audio531044_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.getTrackCount());
        assertEquals("Audio531044/playlist_0", expanded.playlistId);

        // Back from another app, an expandable playlist reloads the saved copy.
        controller.pause().stop();
        host.runServices();
        activity.playlistExpandable = true;
        // Cleared so index 0 is the first event after the restart.
        broadcasts.clear();
        controller.restart().resume();
        host.runServices();
        assertEquals("PLAYLIST_LOADED", events().get(0));
        Playlist loaded = Audio531044_PlaylistManager.getPlaylist();
        // A new object read from the file, equal field by field to the one that was saved, and
        // recognised by the service as the same playlist.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.title, loaded.title);
        assertEquals(expanded.source, loaded.source);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.shuffleMode, loaded.shuffleMode);
        assertEquals(expanded.repeatMode, loaded.repeatMode);
        assertEquals(expanded.tracks, loaded.tracks);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertTrue(loaded.isSamePlaylist(host.service(AudioService.class).getPlaylist()));
    }

    @Test
    public void expansionFinishedAfterTheUserLeftReachesThePlayer() {
        ActivityController<Audio531044> controller = launchWithRefresh();
        Audio531044 activity = controller.get();
        // Refresh is chosen, then the activity stops before the manager's work has run.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        host.runServices();
        assertEquals("PLAYLIST_EXPANDED", events().get(0));
        // The player, no longer told by the activity, takes the expanded copy from the manager.
        assertSame(Audio531044_PlaylistManager.getPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void loadReportsWhyNoPlaylistCameBack() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        start("LOAD", "Audio531044_playlist.json", 86400000L);
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // SAVE writes the manager's current playlist; the one-day LOAD then succeeds, its event
        // third after NOT_LOADED and the save's event.
        Audio531044_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder("p", "t").build());
        start("SAVE", "Audio531044_playlist.json", 0);
        start("LOAD", "Audio531044_playlist.json", 86400000L);
        assertEquals("PLAYLIST_LOADED", events().get(2));

        // Saved two days ago, the file is stale for the one-day limit; without a limit it loads.
        File file = host.app.getFileStreamPath("Audio531044_playlist.json");
        // Rewrites the file's timestamp field 2 × 86400000 = 172800000 ms earlier, which is past
        // the 86400000 ms limit.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start("LOAD", "Audio531044_playlist.json", 86400000L);
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        // The intent from buildLoadIntent carries no age limit, so the same old file loads.
        host.app.startService(Audio531044_PlaylistManager.buildLoadIntent(host.app, "Audio531044_playlist.json"));
        host.runServices();
        assertEquals("PLAYLIST_LOADED", events().get(events().size() - 1));

        // Without a FILENAME extra the load fails with ERROR_LOADING.
        start("LOAD", null, 0);
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
    }

    @Test
    public void cancelStopsALoadAndTheStatusIsReadBack() {
        // A CANCEL sent before the LOAD makes that load end with CANCELLED_LOADING, and the
        // manager no longer counts as loading.
        host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio531044_PlaylistManager.class));
        start("LOAD", "Audio531044_playlist.json", 0);
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertFalse(Audio531044_PlaylistManager.isLoading(host.app));

        // Writes the status straight into the manager's preferences; commit() is synchronous, so
        // the checks below read "EXPANDING" at once.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // That single status makes isLoading, isSaving and isExpanding all report true.
        assertTrue(Audio531044_PlaylistManager.isLoading(host.app));
        assertTrue(Audio531044_PlaylistManager.isSaving(host.app));
        assertTrue(Audio531044_PlaylistManager.isExpanding(host.app));
    }

    /** Recreated while its playlist offered Refresh, the activity keeps the Refresh item. */
    private ActivityController<Audio531044> launchWithRefresh() {
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        // setup(state) passes the bundle as saved state through create, start, restore and resume.
        ActivityController<Audio531044> controller = Robolectric.buildActivity(Audio531044.class).setup(state);
        host.runServices();
        return controller;
    }

    /**
     * The file name extra is left out when null; the age extra is always sent, 0 in several calls.
     */
    private void start(String action, String fileName, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio531044_PlaylistManager.class);
        if (null != fileName) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.runServices();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // "…broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED", as the event names hold no
            // dots.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return events;
    }

    /**
     * Fails unless the newest broadcast is the expected event; with no broadcasts at all, get
     * throws.
     */
    private String lastStatus(String event) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MANAGER + "broadcast." + event, last.getAction());
        return last.getStringExtra(EXTRA + "STATUS");
    }
}
