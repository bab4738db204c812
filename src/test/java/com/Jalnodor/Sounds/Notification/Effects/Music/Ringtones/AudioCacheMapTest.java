/*
 * Checks AudioCacheMap under Robolectric through its public calls: eviction past capacity, merging
 * one map into another, and choosing file paths for new downloads. Eviction drops the oldest entry
 * that is neither pinned nor queued, deletes its file and reports it to the DeleteListener only
 * after the main looper runs. A merge keeps a known file path, leaves out the other map's playback
 * state, takes the other map's path for b and then trims to capacity. New paths come from a URL's
 * last path segment, with -1 or -2 added when a name is taken on disk or by another entry.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap: capacity, merge and new file paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void pastCapacityDropsOldestUnpinnedIdleEntryAndDeletesItsFile() throws Exception {
    // Each deletion is recorded as "url path success", so the whole list can be compared as one
    // string.
    final List<String> deleted = new ArrayList<>();
    // Capacity 3 and four entries added below, so the fourth entry forces one out.
    AudioCacheMap map =
        new AudioCacheMap(
            3,
            new AudioCacheMap.DeleteListener() {
              @Override
              public void onDeleted(String downloadFrom, String savedFile, boolean success) {
                deleted.add(downloadFrom + " " + savedFile + " " + success);
              }
            });
    File file = new File(map.getDirectory(), "one.mp3");
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    map.setFilePath("u1", file.getPath());
    map.setPinned("u2", true);
    map.setStatus("u3", CacheItem.CacheState.QUEUED);
    map.setState("u4", CacheItem.State.PLAYING);

    // The delete is reported asynchronously, so the test polls the main looper for up to 5 s, 10
    // ms apart.
    long end = System.nanoTime() + 5_000_000_000L;
    while (deleted.isEmpty() && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals("[u1 " + file.getPath() + " true]", deleted.toString());
    assertFalse(file.exists());
    assertFalse(map.hasEntry("u1"));

    // u2 is pinned and u3 downloading, so the next newcomer pushes out u4.
    map.setSavedPosition("u5", 1);
    assertFalse(map.hasEntry("u4"));
    assertTrue(map.hasEntry("u2") && map.hasEntry("u3") && map.hasEntry("u5"));
  }

  @Test
  public void mergeTakesNewerEntriesKeepsKnownFilesAndTrims() {
    AudioCacheMap map = new AudioCacheMap(4, null);
    map.setFilePath("a", "/d/a.mp3");
    map.setPinned("a", true);
    map.setFilePath("b", "/d/b.mp3");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setState("a", CacheItem.State.PLAYING);
    other.setFilePath("b", "/d/b-1.mp3");
    other.setPinned("b", true);
    other.setStatus("c", CacheItem.CacheState.QUEUED);
    other.setStatus("d", CacheItem.CacheState.READY);
    other.setStatus("e", CacheItem.CacheState.READY);

    map.mergeFrom(other);
    assertEquals("/d/a.mp3", map.getFilePath("a"));
    // A keeps NONE even though the other map set PLAYING for it.
    assertEquals(CacheItem.State.NONE, map.getState("a"));
    assertEquals("/d/b-1.mp3", map.getFilePath("b"));
    assertEquals(CacheItem.State.QUEUED, map.getState("c"));
    // Five entries for four places: d is the oldest one neither pinned nor downloading.
    assertFalse(map.hasEntry("d"));
    assertTrue(map.hasEntry("e"));

    // Changing the other map after the merge leaves the merged entry for b as it was.
    other.setFilePath("b", "/d/b-2.mp3");
    assertEquals("/d/b-1.mp3", map.getFilePath("b"));
  }

  @Test
  public void newFilePathAvoidsExistingFilesAndPathsInUse() throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    String url = "http://127.0.0.1/s/a%20b.mp3?x=1";
    String first = map.newFilePath(url);
    assertEquals(new File(dir, "a_b.mp3").getPath(), first);
    assertTrue(new File(first).createNewFile());
    String second = map.newFilePath(url);
    assertEquals(new File(dir, "a_b-1.mp3").getPath(), second);
    // A path that another entry holds counts as taken even with no file there, so the suffix moves
    // on to -2.
    map.setFilePath("other", second);
    assertEquals(new File(dir, "a_b-2.mp3").getPath(), map.newFilePath(url));
    // A URL whose last segment is empty gets the name audio.
    assertEquals(new File(dir, "audio").getPath(), map.newFilePath("http://127.0.0.1/"));
  }
}
