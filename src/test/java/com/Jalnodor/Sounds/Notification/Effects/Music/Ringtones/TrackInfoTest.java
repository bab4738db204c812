/*
 * Opens Track info from a row's long-press menu and waits for its dialog by running the main
 * looper in a polling loop. For a shipped sound, a title tag is registered with
 * ShadowMediaMetadataRetriever under a data source built from the asset's descriptor. Live-stream
 * tests point row 2 at a local HttpServer that serves a comma-separated status line at /7.html, or
 * they leave the port closed or hold the reply back while the progress dialog is cancelled.
 * parseStatus is also tested directly. tearDown stops any server and resets DataSource, so neither
 * leaks into the next test.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Track info from the row menu: a shipped sound's tags, a live stream server's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog's lines are compared against strings joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Kept in a field so tearDown can stop the server even after a failed assertion; it stays null
     * when a test has no server running.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (null != server) {
            server.stop(0);
        }
        // Clears the file descriptor transform set in the shipped-sound test.
        DataSource.reset();
    }

    @Test
    public void trackInfoOnShippedSoundShowsTitleDescriptionAndTagTitle() throws Exception {
        AppHost host = new AppHost(1000);
        Audio531044 activity = host.launch();
        // Row 0 is Chime, which has no tags.
        chooseRowMenuItem(activity, 0, "Track info");
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A soft chime that fades out.", text(dialog, R.id.description_text));
        // A sound without tags has no stream lines.
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
        dialog.dismiss();

        // Give the sound a title tag. Descriptors are keyed by their offset, so the tag registered
        // here matches the descriptor the task opens. A second activity, as Robolectric prepares
        // a managed dialog only when it first creates it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to get its start offset and length for the key; it is closed
        // right after, because the key is a string.
        AssetFileDescriptor fd = activity.getAssets().openFd("bell.wav");
        // The transform turns the descriptor into "asset@" plus its offset, so the title tag is
        // stored under the same key the task builds for bell.wav.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Tag");
        fd.close();
        chooseRowMenuItem(host.launch(), 2, "Track info");

        // The title view shows the sound's title, then a blank line, then the tag's title.
        assertEquals("Bell" + NL + NL + "Bell Tag", text(awaitTrackInfoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsStatusFromServerPage() throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The fields map in this order: 17 current listeners, 1 for online, 40 peak, 100 maximum,
        // 9 unique and 128 kbps. Everything after the sixth comma, "Band - Song, live", is the
        // title, commas included.
        server.createContext("/7.html", exchange ->
                answer(exchange, "<html><body>17,1,40,100,9,128,Band - Song, live</body></html>"));
        server.start();
        // The stream URL's path is /stream, but only /7.html is served, so the status comes from
        // that path on the same host and port.
        Audio531044 activity = launchWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

        chooseRowMenuItem(activity, 2, "Track info");
        Dialog dialog = awaitTrackInfoDialog();

        assertEquals("Radio" + NL + NL + "Band - Song, live", text(dialog, R.id.title_text));
        assertEquals("Status: online" + NL + "Listeners: 17 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWithServerDownShowsItsOwnTitle() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The port is read before stopping, so the URL points at a port where nothing listens.
        int port = server.getAddress().getPort();
        // A server never started keeps its socket open; one started and stopped closes it.
        server.stop(0);
        // Set to null so tearDown does not stop the server a second time.
        server = null;
        Audio531044 activity = launchWithStream("http://127.0.0.1:" + port + "/stream");

        chooseRowMenuItem(activity, 2, "Track info");
        Dialog dialog = awaitTrackInfoDialog();

        // Without a status, the title is just the item's own title, with no blank line and no
        // stream lines.
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void cancellingProgressDialogCancelsTheTask() throws Exception {
        // The latch holds the reply back, so the request is still pending when the progress dialog
        // is cancelled. The 10-second bound keeps the handler from waiting forever.
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            answer(exchange, "<body>1,1,1,1,1,1,Late</body>");
        });
        server.start();
        Audio531044 activity = launchWithStream("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        chooseRowMenuItem(activity, 2, "Track info");
        // The progress dialog is the latest dialog while the task is still waiting on the server.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TrackInfoLoader task = activity.infoTask;
        assertNotNull(task);

        // Cancelling the dialog is what cancels the task, as the isCancelled check below shows.
        progress.cancel();
        // Releasing the reply only after the cancel makes the response arrive after cancellation.
        release.countDown();
        // A cancelled AsyncTask still reaches FINISHED.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        // The progress dialog is still the latest dialog, so no Track info dialog opened after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusPageFieldsMapInTheirOrderAndTitleKeepsCommas() {
        // Upper-case tags and head markup before the body are passed over; only the body's text is
        // parsed.
        TrackInfo info = MetadataFetchTask.parseStatus(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>12,0,40,100,9,64,A, B, C</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(0, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getTitle());
        // Without a body element the page is read whole.
        assertEquals("Song", MetadataFetchTask.parseStatus("1,1,1,1,1,1,Song\n").getTitle());
    }

    @Test
    public void statusPageThatIsNotAStatusLineGivesEmpty() {
        // Six fields with no title give the shared empty instance, which assertSame shows is one
        // object.
        assertSame(TrackInfo.empty(), MetadataFetchTask.parseStatus("<html><body>1,1,40,100,9,128</body></html>"));
        // Seven comma-separated parts are not enough when the first fields are not numbers.
        assertSame(TrackInfo.empty(), MetadataFetchTask.parseStatus("<html><body>Not found, sorry, a, b, c, d</body>"));
    }

    /**
     * Starts the app and turns its third sound (row 2) into the live stream "Radio" at the URL.
     */
    private static void answer(HttpExchange exchange, String text) throws IOException {
        // The content length is the UTF-8 byte count, not the character count.
        byte[] page = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, page.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * Row 2's AudioItem is changed in place on the adapter after launch. The Track info task then
     * reads the url, title and source from that object.
     */
    private static Audio531044 launchWithStream(String url) {
        Audio531044 activity = new AppHost(1000).launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem item = (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2);
        item.url = url;
        item.title = "Radio";
        item.source = AudioItem.Source.LIVE_STREAM;
        return activity;
    }

    /**
     * Long-presses a row and picks the context menu item with the given title.
     */
    static void chooseRowMenuItem(Audio531044 activity, int row, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Fails if the row has no view holder or the long press was not handled.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // String.valueOf compares menu items by their text.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                // Runs the work that the click posted before returning.
                AppHost.idle();
                return;
            }
        }
        // Reports which title was missing from the menu.
        fail("No menu item " + title);
    }

    /**
     * Waits until the Track Info dialog shows, running the main looper meanwhile.
     */
    private static Dialog awaitTrackInfoDialog() throws InterruptedException {
        // The progress dialog can be the latest dialog at first; only the Track info dialog has
        // title_text, which tells the two apart.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.isShowing() && null != latest.findViewById(R.id.title_text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give about 10 seconds, plus the time each idle takes.
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives the background task and the HTTP server thread time to progress
            // between looper runs.
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
