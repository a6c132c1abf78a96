/*
 * Drives AudioCacheService and its loader the way the app does, with every start and looper run
 * through Host. Each test reads back the local broadcasts it caused through actions(), which also
 * clears them, so every assertion sees only what happened since the previous one. Files are saved
 * to and loaded from the app's private files, and the static registry of maps is emptied per test
 * by Host.
 */
package com.elnobex.eno.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.elnobex.eno.songs.AudioCache.action.";
    private static final String BROADCAST = "com.elnobex.eno.songs.AudioCache.broadcast.";
    private static final String EXTRA = "com.elnobex.eno.songs.extra.";
    /**
     * This is only a cache key here; no server runs in these tests.
     */
    private static final String KEY = "http://127.0.0.1:8000/morning.wav";

    private final Host host = new Host();
    /**
     * This registers as a field initializer, before any test body runs, so it catches even the
     * broadcasts from the first load.
     */
    private final List<Intent> heard = host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
            BROADCAST + "DELETED", BROADCAST + "DOWNLOADED", "com.elnobex.eno.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

    /** The cache as the activity has it: started with START, bound, and set to a cache file. */
    private AudioCacheService cache(String fileName) {
        // The start is only recorded at this point. The instance is created by service(), and the
        // recorded START is delivered by run() after the file has been set.
        host.app.startService(new Intent(ACTION + "START").setClass(host.app, AudioCacheService.class));
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile(fileName, false);
        host.run();
        return cache;
    }

    /**
     * The extra is always sent as a string through toString(), so a value must be given whenever
     * an extra name is.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value.toString());
        }
        host.app.startService(intent);
        host.run();
    }

    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : heard) {
            // This keeps what follows the last dot, so "...broadcast.SAVED" becomes "SAVED".
            actions.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        heard.clear();
        return actions.toString().trim();
    }

    /** A record of a download whose file exists. */
    private String downloaded(AudioCacheService cache, String key) throws Exception {
        // The record must have a file name before getPath() can point at a file inside the cache
        // directory.
        cache.cacheMap.setFileName(key, cache.cacheMap.createFileName(key));
        cache.setDownloaded(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getPath(key));
        // The cache directory may not exist yet in a fresh test, and createNewFile needs it.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void savesTheCacheFileOnlyIfChangedAndLoadsItAfterARestart() throws Exception {
        AudioCacheService cache = cache("songs");
        // No "songs" file exists on a new device, so the first load reports FILE_NOT_FOUND and
        // then ERROR.
        assertEquals("FILE_NOT_FOUND ERROR", actions());
        assertFalse(cache.hasItem(KEY));

        String path = downloaded(cache, KEY);
        cache.setItemValue(KEY, 7);
        send("SAVE_CACHE", null, null);
        assertEquals("SAVED", actions());
        assertTrue(host.app.getFileStreamPath("songs").exists());
        host.app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The start is delivered by hand so that the next check sees whether it queued anything.
        // With no change since the last save, it queued nothing.
        host.service(AudioCacheService.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 99);
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A change made while a save runs is saved again:
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 98);
        Thread.sleep(2);
        // The status changes after this save was asked for, so it still counts as unsaved. That is
        // why the ONLY_IF_CHANGED request below queues a start again.
        cache.setStatus("http://x/during.wav", CacheItem.Status.READY);
        host.run();
        assertEquals("SAVED", actions());
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 97);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        actions();

        host.restart(AudioCacheService.class);
        // This drops the static map so the new instance has to read "songs" from disk, not reuse
        // the one in memory.
        AudioCacheService.registerMap("songs", null);
        cache = cache("songs");
        assertEquals("LOADED", actions());
        assertTrue(cache.hasItem(KEY) && cache.isDownloaded(KEY));
        assertEquals(path, cache.getPath(KEY));
        assertEquals(7, cache.getItem(KEY).value);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(KEY).status);
    }

    @Test
    public void deleteRemovesTheFileOrClearsTheRecordOfAMissingOne() throws Exception {
        AudioCacheService cache = cache("songs");
        String path = downloaded(cache, KEY);
        actions();
        send("DELETE", "FROM_URI", KEY);
        // The deletion ends asynchronously, so this waits for its broadcast instead of for idle
        // loopers.
        assertTrue(host.runUntil(() -> !heard.isEmpty()));
        assertEquals("DELETED", actions());
        assertFalse(new File(path).exists() || cache.isDownloaded(KEY));

        downloaded(cache, KEY);
        new File(path).delete();
        // The file is already gone here, so only the record is cleared, and no DELETED is
        // broadcast.
        send("DELETE", "FROM_URI", KEY);
        assertFalse(cache.isDownloaded(KEY));
        assertEquals("", actions());

        // The cache is destroyed before the deletion ends:
        downloaded(cache, KEY);
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", KEY), 0, 99);
        // The service is destroyed right after the delete is handed over, yet the file is still
        // deleted and DELETED still arrives.
        host.restart(AudioCacheService.class);
        assertTrue(host.runUntil(() -> !heard.isEmpty()));
        assertEquals("DELETED", actions());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aLoadWithMergeAndDeleteMergesThatFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://x/other.wav", CacheItem.Status.ERROR);
        other.save(host.app, "other");
        AudioCacheService cache = cache("songs");
        cache.setStatus(KEY, CacheItem.Status.READY);
        actions();

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Waiting on the file's removal works because the loader deletes "other" only after
        // merging it.
        assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("other").exists()));
        assertEquals("LOADED", actions());
        assertTrue(cache.hasItem(KEY) && cache.hasItem("http://x/other.wav"));
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
        // The merge changes the registered map in place, so the service and the registry still
        // share one object.
        assertTrue(AudioCacheService.getMap("songs") == cache.cacheMap);
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        cache("songs");
        actions();
        // The tag names a cache file other than the current one. The record goes into "earlier" on
        // disk, keeping only the file name from TO_PATH.
        host.service(AudioCacheService.class).broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", KEY)
                .putExtra(EXTRA + "TO_PATH", "/cache/song.wav")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "earlier"));
        host.run();
        assertEquals("DOWNLOADED", actions());
        AudioCacheMap earlier = AudioCacheMap.load(host.app, "earlier");
        assertTrue(earlier.isDownloaded(KEY));
        assertEquals("song.wav", earlier.getItem(KEY).fileName);
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForTheSave() {
        AudioCacheService cache = cache("songs");
        cache.setStatus(KEY, CacheItem.Status.READY);
        actions();
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 99);
        // The load for "next" is asked for while the save is pending, and it waits. Only the
        // save's start is recorded, and after run() the save ends before the load reports.
        cache.setCurrentFile("next", false);
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.run();
        assertEquals("SAVED FILE_NOT_FOUND ERROR", actions());
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentCanBeAskedForAgain() throws Exception {
        new AudioCacheMap(null).save(host.app, "other");
        AudioCacheService cache = cache("songs");
        for (int i = 0; i < 2; i++) {
            // Each request queues a start, so a load of a non-current file is not remembered as
            // already asked for.
            cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"), 0, 99);
            assertNotNull(shadowOf(host.app).peekNextStartedService());
            host.run();
        }
    }

    @Test
    public void mergeKeepsOneFileOfAKeyDownloadedTwice() throws Exception {
        AudioCacheService cache = cache("songs");
        String ours = downloaded(cache, KEY);
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setFileName(KEY, "theirs.wav");
        theirs.setDownloaded(KEY, true);
        actions();
        // Both maps hold KEY as downloaded under different names. Theirs wins, and our file is
        // deleted with a DELETED broadcast.
        cache.cacheMap.merge(theirs);
        host.run();
        assertFalse(new File(ours).exists());
        assertEquals("DELETED", actions());
        assertTrue(cache.getPath(KEY).endsWith("theirs.wav"));

        AudioCacheMap notDownloaded = new AudioCacheMap(null);
        notDownloaded.setStatus(KEY, CacheItem.Status.ERROR);
        // A record that is not downloaded does not override one that is.
        cache.cacheMap.merge(notDownloaded);
        assertTrue(cache.isDownloaded(KEY));
    }
}
