/*
 * Exercises the playlist manager service through its intents and its static helpers. send() routes
 * each intent through Host and returns the last broadcast, which throws if none came. The tests
 * cover load, save, expand and cancel, the answers for missing or bad input, and the status the
 * manager keeps in shared preferences. The current playlist is static, so each test sets or clears
 * it before it starts.
 */
package com.elnobex.eno.songs;

import static com.elnobex.eno.songs.Audio271328_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Host host = new Host();
    private final List<Intent> heard = host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    private Intent send(Intent intent) {
        heard.clear();
        host.app.startService(intent.setClass(host.app, Audio271328_PlaylistManager.class));
        host.run();
        // The last broadcast is the final answer; earlier ones can be intermediate.
        return heard.get(heard.size() - 1);
    }

    private void savePlaylistOfTwoTracks(String fileName) {
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.details = "details";
        // There are two tracks, with empty strings in the last two arrays, and details are set so
        // the round trip can check them.
        setCurrentPlaylist(expander.expand(new String[] {"http://a/1", "http://a/2"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"", ""}).build());
        assertEquals(BROADCAST_PLAYLIST_SAVED, send(new Intent(ACTION_SAVE_PLAYLIST).putExtra(EXTRA_FILENAME, fileName)).getAction());
    }

    @Test
    public void loadReadsTheSavedPlaylistOrAnswersStaleWhenOlderThanMaxAge() throws Exception {
        savePlaylistOfTwoTracks("p");
        setCurrentPlaylist(null);
        assertEquals(BROADCAST_PLAYLIST_LOADED, send(createLoadIntent(host.app, "p")).getAction());
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Two", loaded.tracks.get(1).title);
        assertEquals("http://a/2", loaded.tracks.get(1).source);
        assertEquals("details", loaded.details);

        // Sleeping 20 ms makes the saved file older than the 10 ms max age, so the load answers
        // STALE instead of loading.
        Thread.sleep(20);
        Intent stale = send(createLoadIntent(host.app, "p").putExtra(EXTRA_MAX_AGE, 10L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void missingFileNameOrPlaylistAnswersAnError() {
        Intent notFound = send(createLoadIntent(host.app, "absent"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, notFound.getAction());
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA_STATUS));

        // A null file name is an error, which differs from NOT_FOUND for a name with no file.
        Intent load = send(createLoadIntent(host.app, null));
        assertEquals(BROADCAST_ERROR, load.getAction());
        assertEquals("ERROR_LOADING", load.getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(null);
        // Expanding needs a current playlist, so none gives ERROR_EXPANDING.
        Intent expand = send(new Intent(ACTION_EXPAND_PLAYLIST).putExtra(EXTRA_FILES_RES_ID, R.array.song_files));
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        // A save with no file name fails, even with a playlist present.
        Intent save = send(new Intent(ACTION_SAVE_PLAYLIST));
        assertEquals(BROADCAST_ERROR, save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void dataThatIsNotAPlaylistFailsTheRead() throws Exception {
        try (FileOutputStream os = host.app.openFileOutput("junk", Context.MODE_PRIVATE)) {
            os.write("not a playlist".getBytes());
        }
        Playlist.Storage storage = new Playlist.Storage();
        storage.read(host.app, "junk");
        assertEquals(Playlist.State.FAILED, storage.state);
        Intent notLoaded = send(createLoadIntent(host.app, "junk"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA_STATUS));
        // A failed load must not leave the status stuck in loading.
        assertFalse(isLoadingOrExpanding(host.app));
    }

    @Test
    public void cancelAnswersCancelledForTheQueuedLoadAndExpandOnce() {
        savePlaylistOfTwoTracks("p");
        Audio271328_PlaylistManager manager = host.service(Audio271328_PlaylistManager.class);
        // The worker looper is reached by reflection and paused, so the load and the expand wait
        // in its queue while the cancel is delivered on the main thread.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        ShadowLooper.pauseLooper(worker);
        manager.onStartCommand(createLoadIntent(host.app, "p"), 0, 1);
        manager.onStartCommand(new Intent(ACTION_EXPAND_PLAYLIST), 0, 2);
        // This drops anything sent before the cancel, so heard holds only the answers to it.
        heard.clear();
        manager.onStartCommand(new Intent(ACTION_CANCEL_LAST), 0, 3);
        ShadowLooper.unPauseLooper(worker);
        host.run();
        Intent cancelled = heard.get(0);
        assertEquals(BROADCAST_ERROR, cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA_STATUS));
        // Each queued job answers once, the load before the expand, and the expand's status is
        // what stays persisted.
        assertEquals(2, heard.size());
        assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        savePlaylistOfTwoTracks("p");
        assertFalse(isSavingOrExpanding(host.app));
        // Writing STATUS directly shows that the helpers read only this stored value.
        host.app.getSharedPreferences("com.elnobex.eno.songs.Audio271328.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(host.app) && isLoadingOrExpanding(host.app) && isSavingOrExpanding(host.app));
        host.app.getSharedPreferences("com.elnobex.eno.songs.Audio271328.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoadingOrExpanding(host.app));
        // LOADING counts as loading but neither as expanding nor as saving.
        assertFalse(isExpanding(host.app) || isSavingOrExpanding(host.app));
    }
}
