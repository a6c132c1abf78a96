/*
 * Exercises the track info dialog against a local song server that is started before each test and
 * stopped after it. Each test picks tracks through choose(), which waits for the info dialog or a
 * toast. Tag values and read failures are injected through Robolectric shadows for the downloaded
 * file's path, so the dialog text can be checked before and after the cache holds the file.
 */
package com.elnobex.eno.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private final Host host = new Host();
    private HttpServer server;
    private Audio271328 activity;

    @Before
    public void start() throws Exception {
        server = Host.songServer();
        activity = host.launch();
        assertTrue(host.runUntil(() -> !Host.titles(activity).isEmpty()));
        // Drains the remaining queued work, so no start-up task is still pending when a test
        // begins.
        host.run();
    }

    @After
    public void stopTheServer() {
        // Zero means the server stops without waiting for open exchanges.
        server.stop(0);
    }

    /** Chooses track n and waits for dialog 2 or the toast, and for the cache's answer. */
    private AudioItem choose(int n) {
        // Dismissing the earlier dialog means that a dialog left from a previous choice cannot
        // satisfy the wait below.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        AudioItem item = Host.choose(activity, n);
        // The result of this wait is not checked, because either outcome is accepted; run() then
        // drains the rest, including the cache's answer.
        host.runUntil(() -> Host.infoDialog() != null || ShadowToast.getTextOfLatestToast() != null);
        host.run();
        return item;
    }

    private String downloaded(AudioItem item) {
        // The assertion fails if runUntil gives up before the cache reports the item as
        // downloaded.
        assertTrue(host.runUntil(() -> activity.cache.isDownloaded(item.source)));
        return activity.cache.getPath(item.source);
    }

    @Test
    public void aTrackIsShownAtOnceAndDownloadedThenShownWithItsTags() {
        AudioItem morning = choose(0);
        assertTrue(Host.infoDialog().startsWith("title: Morning\nartist: \nalbum: \ndetails: \nextra: "));
        assertTrue(Host.infoDialog().endsWith(activity.cache.getPath(morning.source) + "\nsource: " + morning.source + "\n"));
        String path = downloaded(morning);


        // The metadata is keyed by the cached file's path, so it only applies to reads of that
        // downloaded file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        ShadowDialog.getLatestDialog().dismiss();
        Host.choose(activity, 0);
        // When no wait follows the choice, the latest dialog is a ProgressDialog rather than the
        // info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        choose(0);
        // A duration of 61000 ms is 61 seconds, which is shown as 1:01.
        assertEquals("title: Morning\nartist: The Band\nalbum: Days\ndetails: 1:01\nextra: DOWNLOADED " + path
                + "\nsource: http://127.0.0.1:8000/morning.wav\n", Host.infoDialog());
    }

    @Test
    public void tagsThatCantBeReadShowTheToast() {
        String path = downloaded(choose(2));
        // Reading tags from this path now throws, which must produce the toast and no dialog 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        choose(2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void anItemWhoseRecordFailedIsNotAskedForAgain() {
        // With storage removed, choosing the first track leaves its source as failedItemId.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioItem morning = choose(0);
        assertEquals(morning.source, activity.failedItemId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0);
        host.run();
        // Once storage is mounted again, choosing the track stores it and leaves infoExtra empty.
        assertTrue(activity.cache.hasItem(morning.source));
        assertEquals("", activity.infoExtra);

        // With no answer from the cache, dialog 2 shows the second track's fields as they were set.
        activity.cache = null;
        // Without a cache, failedItemId takes the newly chosen track's source.
        assertEquals(choose(1).source, activity.failedItemId);
        assertTrue(Host.infoDialog().startsWith("title: Evening\n"));
    }
}
