/*
 * Checks that the playlist titles survive a restart: two launches through Host must show the same
 * three titles, while the stored status goes from SAVED after the first launch to FRESH after the
 * second.
 */
package com.elnobex.eno.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartExpandsTheArraysAndSavesThemSecondStartLoadsTheFile() {
        Host host = new Host();
        Audio271328 first = host.launch();
        assertTrue(host.runUntil(() -> !Host.titles(first).isEmpty()));
        assertEquals("Morning\nEvening\nNight\n", Host.titles(first));
        // Runs the remaining queued work so the save has finished before the playlist and its
        // status are read.
        host.run();
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audio271328_PlaylistManager.readStatus(host.app));

        // Clears the manager's current playlist, so the second launch starts without the first
        // launch's playlist.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        Audio271328 second = host.launch();
        assertTrue(host.runUntil(() -> !Host.titles(second).isEmpty()));
        assertEquals("Morning\nEvening\nNight\n", Host.titles(second));
        assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.readStatus(host.app));
    }
}
