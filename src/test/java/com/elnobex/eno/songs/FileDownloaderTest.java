/*
 * Runs real downloads through the audio cache against the local song server from Host. A DOWNLOAD
 * start is handed to the cache and the loopers are run until idle, and the broadcasts heard come
 * back as a space-separated list of action suffixes. Each test gets a fresh server on the same
 * port, stopped afterwards so the next test can bind it again.
 */
package com.elnobex.eno.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.elnobex.eno.songs.extra.";
    private static final String SONG = "http://127.0.0.1:8000/morning.wav";

    private final Host host = new Host();
    private final List<Intent> heard = host.listen("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADING",
            "com.elnobex.eno.songs.FileDownloader.broadcast.PROGRESS",
            "com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADED",
            "com.elnobex.eno.songs.FileDownloader.broadcast.ERROR",
            "com.elnobex.eno.songs.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.elnobex.eno.songs.AudioCache.broadcast.ERROR",
            "com.elnobex.eno.songs.AudioCache.broadcast.SAVED");
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void startTheCache() throws Exception {
        server = Host.songServer();
        host.app.startService(new Intent("com.elnobex.eno.songs.AudioCache.action.START")
                .setClass(host.app, AudioCacheService.class));
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("songs", false);
        host.run();
    }

    @After
    public void stopTheServer() {
        server.stop(0);
    }

    private String download(String url, PendingIntent autoplay) {
        // Clearing first means the result covers only this download and not the cache's start in
        // the @Before.
        heard.clear();
        host.app.startService(new Intent("com.elnobex.eno.songs.AudioCache.action.DOWNLOAD")
                .setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();
        StringBuilder actions = new StringBuilder();
        for (Intent intent : heard) {
            actions.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        return actions.toString().trim();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheOnce() throws Exception {
        // This autoplay broadcast must be the last intent the app sends, which shows it fires once
        // the download is recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("songs.test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // The download is reported, then saved into the cache file, which is why SAVED follows
        // DOWNLOADED.
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED SAVED", download(SONG, autoplay));
        assertTrue(cache.getPath(SONG).startsWith(cache.cacheMap.getDirectory()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/morning.wav").toPath()),
                Files.readAllBytes(new File(cache.getPath(SONG)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(SONG).status);
        assertTrue(AudioCacheMap.load(host.app, "songs").isDownloaded(SONG));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals("songs.test.AUTOPLAY", sent.get(sent.size() - 1).getAction());

        // Asking again for a downloaded key answers at once and leaves the foreground state
        // stopped.
        assertEquals("ALREADY_IN_CACHE", download(SONG, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aMissingTrackOrAnHtmlAnswerEndsInErrorWithNoFile() {
        for (String url : new String[] {"http://127.0.0.1:8000/absent.wav", "http://127.0.0.1:8000/page.html"}) {
            // A missing file gets a 404, and the html page is refused by its content type. Either
            // way the downloader's ERROR is the second broadcast, with a message.
            assertTrue(download(url, null).startsWith("DOWNLOADING ERROR"));
            assertTrue(heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            Intent error = heard.stream().filter(i -> i.getAction().endsWith("AudioCache.broadcast.ERROR")).findFirst().get();
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            // This covers both the final file and its partial .part file.
            assertFalse(new File(cache.getPath(url)).exists() || new File(cache.getPath(url) + ".part").exists());
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        }
    }
}
