/*
 * Tests setting a sound as ringtone, notification or alarm, from the row long-press menu through
 * SetRingtoneService. MediaStandIn is registered under MediaStore.AUTHORITY, so the service's
 * media-store inserts land in an in-memory list. setUp mounts external storage, grants the storage
 * permission and allows write settings before building the AppHost and registering a receiver for
 * RINGTONE_SET and ERROR, so each test starts with everything allowed and then narrows one
 * condition. Tests check the file copied to the public folder for the sound's type, the inserted
 * row, the system default RingtoneManager returns and the broadcast. One test serves a sound from
 * a local HttpServer, which tearDown stops.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a sound as ringtone, notification sound or alarm sound from the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AppHost host;

    /**
     * Stands in for the system media store: keeps inserted rows, whose id is their position + 1.
     */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static so the test can read it; cleared in onCreate, which runs when setUp sets up the
         * provider for each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns an id of 1, which the test maps back to rows.get(0).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * The remaining operations do nothing: delete and update report 0 rows, query and getType
         * return null.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Allowed by default; one test overrides it to errored before launching.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The host starts a fresh LocalBroadcastManager, so it comes before the receiver.
        host = new AppHost(1000);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (null != server) {
            server.stop(0);
        }
    }

    @Test
    public void rowMenuSetsEachSoundAsTheDefaultOfItsType() throws Exception {
        Audio531044 activity = host.launch();
        // Long-pressing the first row opens a list dialog whose item titles are read back and
        // compared in order.
        longPress(activity, 0);
        assertArrayEquals(new String[]{"Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"}, menuTitles());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        String[] files = {"chime.wav", "beep.wav", "bell.wav"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row i is set as type i: the first row as ringtone, the second as notification, the third
        // as alarm.
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.chooseRowMenuItem(activity, i, items[i]);
            host.runServices();

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), files[i]);
            // The copy in the type's public folder must match the asset byte for byte; the file
            // name is the failure message.
            assertArrayEquals(files[i], readAsset(files[i]), Files.readAllBytes(copy.toPath()));
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Follows the system default URI back to its inserted row through its id.
            ContentValues row = MediaStandIn.rows.get((int) ContentUris.parseId(chosen) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Exactly one of the three type flags is true, the one for this pass.
            assertEquals(Arrays.asList(i == 0, i == 1, i == 2), Arrays.asList(
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        }
        // One insert for each of the three settings.
        assertEquals(3, MediaStandIn.rows.size());
    }

    @Test
    public void withoutWriteSettingsConfirmOpensTheSystemScreen() {
        // With write settings denied, choosing the item asks first instead of starting the
        // service.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio531044 activity = host.launch();
        TrackInfoTest.chooseRowMenuItem(activity, 0, "Set as ringtone");

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming starts the system write-settings screen for this package, and still no
        // service is started.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withStorageUnmountedToastsAndSetsNothing() {
        Audio531044 activity = host.launch();
        // Unmounted only after launch, so the activity comes up normally and the failure shows
        // when the item is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.chooseRowMenuItem(activity, 1, "Set as notification sound");
        host.runServices();

        assertEquals("Unable to set the notification sound: no external storage is mounted",
                ShadowToast.getTextOfLatestToast());
        // No broadcast and no default: the service's work never took place.
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        // An asset name with no such file ends with ERROR as the only broadcast.
        runService(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteSoundIsFetchedOverHttp() throws Exception {
        byte[] sound = readAsset("beep.wav");
        // Port 0 lets the system pick a free port, read back into the URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/tone.wav", exchange -> {
            // The full length is declared up front, then the bytes are written and the body
            // closed.
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/tone.wav";

        runService(new AudioItem(url, "Tone", null, AudioItem.Source.REMOTE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The copy takes its name from the URL's last segment, "tone.wav", in the notifications
        // folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
    }

    private void runService(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on the test thread, so the service's work is finished
        // before the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        AppHost.idle();
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this uid and package on the shadow AppOpsManager.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static void longPress(Audio531044 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // line would fail there.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
    }

    /**
     * Reads the item titles from the newest AlertDialog's list adapter, in display order.
     */
    private static String[] menuTitles() {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] titles = new String[items.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(items.getAdapter().getItem(i));
        }
        return titles;
    }
}
