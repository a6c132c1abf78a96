/*
 * Runs the app as a launcher would and prints its song list, optionally tapping one track to show
 * what appears before and after its download.
 */
package com.elnobex.eno.songs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example, which the plain test command leaves out: starts the app as its launcher does
 * and prints the song list. With -Dtrack=N it chooses track N and prints dialog 2 or the toast,
 * and once the track is downloaded, chooses it again and prints them again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        Audio271328 activity = host.launch();
        // Waiting for titles first means the list is filled, and run() then lets the remaining
        // work settle before the print.
        host.runUntil(() -> !Host.titles(activity).isEmpty());
        host.run();
        System.out.print("Songs:\n" + Host.titles(activity));
        String track = System.getProperty("track");
        if (track != null) {
            // The track property counts from 1, and choose() counts from 0.
            AudioItem item = show(host, activity, Integer.parseInt(track) - 1);
            // If the download does not finish within 10 s, only the first result is printed.
            if (host.runUntil(() -> activity.cache.isDownloaded(item.source))) {
                ShadowDialog.getLatestDialog().dismiss();
                show(host, activity, Integer.parseInt(track) - 1);
            }
        }
    }

    private static AudioItem show(Host host, Audio271328 activity, int n) {
        // Resetting keeps an old toast from ending the wait below.
        ShadowToast.reset();
        AudioItem item = Host.choose(activity, n);
        // The wait ends when dialog 2 shows with its extra info filled in, or when a toast appears
        // instead.
        host.runUntil(() -> (Host.infoDialog() != null && activity.infoExtra.length() > 0)
                || ShadowToast.getTextOfLatestToast() != null);
        System.out.print(Host.infoDialog() != null ? "Dialog 2:\n" + Host.infoDialog()
                : "Toast: " + ShadowToast.getTextOfLatestToast() + "\n");
        return item;
    }
}
