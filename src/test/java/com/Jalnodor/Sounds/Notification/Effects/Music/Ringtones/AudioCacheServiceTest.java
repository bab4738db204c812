/*
 * Drives AudioCacheService end to end: each test starts the service with intents, and the helper
 * services it starts are delivered as Android would deliver them, against an in-process HTTP
 * server on 127.0.0.1. A recorder receiver collects every broadcast the cache and downloader send
 * and, for each progress broadcast, the state of the download notification at that moment. await
 * repeatedly drains started services and idles the main looper until a broadcast of the wanted
 * action arrives, failing after 10 s. The tests cover downloading, answers that are not audio,
 * cancelling, deleting, saving and loading cache files, and a download whose cache is switched
 * away while it runs.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheService started with its intents, its helper services run as Android would run them,
 * against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix that action and extra names are built from.
   */
  private static final String P = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.";
  /**
   * Filled from a Random seeded with 1 in setUp, so every run serves the same bytes and a download
   * can be compared byte for byte.
   */
  private static final byte[] SOUND = new byte[40000];

  private HttpServer server;
  /**
   * A cached pool gives each exchange its own thread, so the trickling slow.wav does not hold up
   * other requests.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  /**
   * Every recorded broadcast, in arrival order; tests clear it between phases because await scans
   * the whole list.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * One [progress, max] pair per progress broadcast, read from the download notification.
   */
  private final List<int[]> progress = new ArrayList<>();
  private final List<BroadcastReceiver> recorders = new ArrayList<>();
  /**
   * One controller per service class name, kept across starts so each class has a single running
   * instance.
   */
  private final Map<String, ServiceController<?>> helpers = new HashMap<>();
  /**
   * Shared by the tested service and its helpers, so start ids keep rising across all of them.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    new Random(1).nextBytes(SOUND);
    // Port 0 lets the system choose a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.setExecutor(executor);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Reports external storage as mounted for any code that checks its state.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    service = newService();
  }

  @After
  public void tearDown() {
    server.stop(0);
    executor.shutdownNow();
    for (ServiceController<?> helper : helpers.values()) helper.destroy();
    // LocalBroadcastManager is a process-wide singleton: leave no receiver for the next test.
    controller.destroy();
    for (BroadcastReceiver r : recorders) LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
  }

  /** beep.wav and bell.wav are audio, page.html is HTML, slow.wav trickles for seconds, the rest is 404. */
  private void serve(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath();
    try (OutputStream out = exchange.getResponseBody()) {
      if (path.equals("/beep.wav") || path.equals("/bell.wav") || path.equals("/page.html")) {
        // Both .wav paths return SOUND; page.html returns a small HTML page that should be refused
        // as audio.
        byte[] body = path.endsWith(".wav") ? SOUND : "<html></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        out.write(body);
      } else if (path.equals("/slow.wav")) {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Declares 200,000 bytes but sends 1,000 every 50 ms, so the whole body takes at least 10
        // s, longer than await waits.
        exchange.sendResponseHeaders(200, 200 * 1000);
        for (int i = 0; i < 200; i++) {
          out.write(SOUND, 0, 1000);
          out.flush();
          Thread.sleep(50);
        }
      } else {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      }
    } catch (InterruptedException e) {
      // shutdownNow in tearDown interrupts the trickle; the flag is set again so the thread can
      // end.
      Thread.currentThread().interrupt();
    }
  }

  /** A created service, with a recorder registered after its receivers. */
  private AudioCacheService newService() {
    // Created but not started; start commands go through controller.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DELETED", "ERROR", "SAVED", "LOADED"})
      filter.addAction(P + "AudioCache.broadcast." + a);
    filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
    filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
    // Every category an intent carries must be in the filter, so broadcasts sent with the default
    // category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver recorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
        if (intent.getAction().endsWith("PROGRESS")) {
          NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
          // Read when the broadcast arrives, so each pair shows the progress bar as it stood after
          // that progress step.
          Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
          progress.add(new int[] {n.extras.getInt(Notification.EXTRA_PROGRESS), n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
        }
      }
    };
    // Kept so tearDown can unregister it from the process-wide manager.
    recorders.add(recorder);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    return controller.get();
  }

  private void start(String action, String extra, String value) {
    // Actions are named P + "AudioCache.action." + action, extras P + "extra." + name.
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    if (extra != null) intent.putExtra(P + "extra." + extra, value);
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  /** Starts the services the app asked for, one running instance per class, as Android would. */
  private void drain() throws Exception {
    Intent next;
    // Each intent the app started is taken off Robolectric's queue once and delivered as a start
    // command.
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      String name = next.getComponent().getClassName();
      ServiceController<?> helper = helpers.get(name);
      if (helper == null) {
        helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
        helpers.put(name, helper);
      }
      helper.withIntent(next).startCommand(0, ++startId);
    }
  }

  /** Runs services and the main looper until a broadcast of action arrives; at most 10 s. */
  private Intent await(String action) throws Exception {
    // Each pass runs started services first, then the main looper, so broadcasts posted by either
    // are recorded before the list is checked.
    long end = System.nanoTime() + 10_000_000_000L;
    while (true) {
      drain();
      shadowOf(Looper.getMainLooper()).idle();
      // Any matching broadcast already in the list satisfies the wait, including one from an
      // earlier phase of the test.
      for (Intent intent : received) if (intent.getAction().equals(P + action)) return intent;
      assertTrue("no " + action, System.nanoTime() < end);
      Thread.sleep(10);
    }
  }

  private String[] cacheFiles() {
    // list returns null when the directory does not exist yet.
    String[] names = new File(service.getDirectory()).list();
    return names != null ? names : new String[0];
  }

  @Test
  public void downloadStoresPinnedFileAnswersAlreadyInCacheAndSavesAfterTheLast() throws Exception {
    String url = base + "beep.wav";
    // Makes list.dat the current cache file; the last check below reads it back from disk.
    service.switchCache("list.dat", true);
    start("DOWNLOAD", "FROM_URI", url);
    Intent done = await("AudioCache.broadcast.DOWNLOADED");

    String path = service.getFilePath(url);
    assertEquals(new File(service.getDirectory(), "beep.wav").getPath(), path);
    assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
    assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
    // Only the finished file is left in the directory, with no partial or temporary file beside
    // it.
    assertArrayEquals(new String[] {"beep.wav"}, cacheFiles());
    CacheItem item = service.getItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
    assertEquals(CacheItem.State.DOWNLOADED, item.state);
    assertTrue(item.pinned && item.downloaded);
    assertTrue(new File(service.getCacheFilePath(item.fileName)).exists());
    // The last progress step shows the full size both as progress and as maximum.
    int[] last = progress.get(progress.size() - 1);
    assertEquals(SOUND.length, last[0]);
    assertEquals(SOUND.length, last[1]);
    await("AudioCache.broadcast.SAVED");

    received.clear();
    // A second request for the same URL answers with the stored path and starts no helper service.
    start("DOWNLOAD", "FROM_URI", url);
    assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A request that started no download leaves the next one's end to save and drop the notice.
    received.clear();
    service.downloadDefault(base + "bell.wav");
    await("AudioCache.broadcast.DOWNLOADED");
    await("AudioCache.broadcast.SAVED");
    assertTrue(shadowOf(service).isForegroundStopped());
    // Read from the file, not the service, so this proves the save after bell.wav wrote its state.
    assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheLoader.read(app, "list.dat").getItem(base + "bell.wav").status);
  }

  @Test
  public void htmlAnswerAndNotFoundEndInErrorWithoutFile() throws Exception {
    // Each pair is the served name and the reason expected at the end of the error message.
    for (String[] answer : new String[][] {{"page.html", "text/html"}, {"missing.wav", "HTTP 404"}}) {
      String name = answer[0];
      received.clear();
      start("DOWNLOAD", "FROM_URI", base + name);
      Intent error = await("AudioCache.broadcast.ERROR");
      assertEquals("Download failed: " + answer[1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertEquals(base + name, error.getStringExtra(P + "extra.FILE"));
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + name).status);
      assertFalse(service.getItem(base + name).downloaded);
    }
    // Neither failed download leaves a file behind.
    assertEquals(0, cacheFiles().length);
  }

  @Test
  public void cancelStopsRunningDownloadWithoutPartialFile() throws Exception {
    String url = base + "slow.wav";
    start("DOWNLOAD", "FROM_URI", url);
    // After DOWNLOADING the short sleep lets some bytes arrive, so the cancel reaches a download
    // in progress.
    await("AudioCache.broadcast.DOWNLOADING");
    Thread.sleep(200);
    // As the activity's context menu cancels it.
    assertEquals(CacheItem.State.DOWNLOADING, service.cache.getState(url));
    // The cancel names the URL, a timestamp and the current cache filename; startService queues it
    // and await's drain hands it to the same FileDownloader instance.
    Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
    cancel.putExtra(P + "extra.FROM_URI", url);
    cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
    cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename);
    service.startService(cancel);
    long start = System.nanoTime();
    await("FileDownloader.broadcast.CANCELLED");
    // Well under the 10 s that slow.wav needs to finish, so the cancel must have stopped the
    // transfer.
    assertTrue(System.nanoTime() - start < 5_000_000_000L);
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
    assertEquals(0, cacheFiles().length);
  }

  @Test
  public void deleteRemovesFileAndResetsEntry() throws Exception {
    String url = base + "beep.wav";
    // Sets up a downloaded, pinned entry by hand with an empty file at the path the map would
    // choose.
    File file = new File(service.cache.newFilePath(url));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    service.cache.setFilePath(url, file.getPath());
    service.cache.setPinned(url, true);
    service.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

    start("DELETE", "FROM_URI", url);
    assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(file.exists());
    CacheItem item = service.getItem(url);
    assertEquals(CacheItem.CacheState.READY, item.status);
    assertFalse(item.pinned || item.downloaded);

    // A delete that ends after the service is gone still resets the entry of its map.
    new FileOutputStream(file).close();
    service.cache.setPinned(url, true);
    // Holds the map itself, since after destroy the only way to check the entry is through this
    // reference.
    AudioCacheMap map = service.cache;
    received.clear();
    start("DELETE", "FROM_URI", url);
    controller.destroy();
    await("AudioCache.broadcast.DELETED");
    assertFalse(file.exists() || map.getItem(url).pinned);
  }

  @Test
  public void savedCacheLoadsIntoNewService() throws Exception {
    // Set directly so SAVE_CACHE writes to saved.dat.
    service.currentFilename = "saved.dat";
    service.cache.setFilePath("u1", "/x/one.mp3");
    service.cache.setPinned("u1", true);
    service.cache.setStatus("u1", CacheItem.CacheState.DOWNLOADED);
    service.setSavedPosition("u1", 1234);
    service.setState("u2", CacheItem.State.PAUSED);
    start("SAVE_CACHE", null, null);
    assertEquals("saved.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    controller.destroy();
    AudioCacheService.registerCache("saved.dat", null);

    // The old recorder stays registered until tearDown, so from here on each broadcast may be
    // recorded twice; await only needs one.
    service = newService();
    start("LOAD_CACHE", "FILENAME", "saved.dat");
    await("AudioCache.broadcast.LOADED");
    assertEquals("saved.dat", service.currentFilename);
    CacheItem one = service.getItem("u1");
    assertEquals("/x/one.mp3", service.getFilePath("u1"));
    // fileName is the last segment of the stored path.
    assertEquals("one.mp3", one.fileName);
    assertTrue(one.pinned && one.downloaded);
    assertEquals(CacheItem.CacheState.DOWNLOADED, one.status);
    assertEquals(1234, one.savedPosition);
    assertEquals(CacheItem.State.PAUSED, service.cache.getState("u2"));

    // Beside another current file the map is only registered, and the file can load again.
    service.currentFilename = "other.dat";
    AudioCacheMap current = service.cache;
    // Loading the same file twice in a row still answers LOADED each time.
    for (int i = 0; i < 2; i++) {
      received.clear();
      start("LOAD_CACHE", "FILENAME", "saved.dat");
      await("AudioCacheLoader.broadcast.LOADED");
    }
    // The current map stays in place, while the map loaded from saved.dat is reachable by its
    // name.
    assertSame(current, service.cache);
    assertEquals(1234, AudioCacheService.getCache("saved.dat").getItem("u1").savedPosition);
  }

  @Test
  public void damagedCacheFileEndsLoadInError() throws Exception {
    // A short file of five bytes that the load is expected to reject.
    try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
      out.write(new byte[] {0, 0, 0, 5, 0});
    }
    service.currentFilename = "bad.dat";
    start("LOAD_CACHE", "FILENAME", "bad.dat");
    await("AudioCache.broadcast.ERROR");
    // A failed load leaves no map registered under the file's name.
    assertNull(AudioCacheService.getCache("bad.dat"));
  }

  @Test
  public void downloadForAnotherCacheReachesItsFile() throws Exception {
    String url = base + "beep.wav";
    service.switchCache("first.dat", true);
    start("DOWNLOAD", "FROM_URI", url);
    // The switch happens while the download for first.dat is still running.
    service.switchCache("second.dat", false);
    await("AudioCache.broadcast.DOWNLOADED");

    // The new current map never sees the URL; the result goes to first.dat on disk, checked below.
    assertFalse(service.hasEntry(url));
    AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
    assertNotNull(first);
    CacheItem item = first.getItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
    assertTrue(item.pinned);
    assertArrayEquals(SOUND, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
  }
}
