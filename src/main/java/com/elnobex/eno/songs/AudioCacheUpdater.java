/*
 * Foreground worker service that marks one key as downloaded and saves the cache file, handling
 * one request at a time. It prefers the map the cache service has registered, so that map's status
 * listener hears the change. Otherwise it reads the file, or starts a fresh map when there is no
 * file. Destroying the service turns any request not yet applied into CANCELLED.
 */
package com.elnobex.eno.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves that file and answers SAVED, ERROR or CANCELLED,
 * with the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no answer.
        if (!"com.elnobex.eno.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnobex.eno.songs.extra.KEY");
        String path = intent.getStringExtra("com.elnobex.eno.songs.extra.PATH");
        // Stays ERROR on an I/O or format failure.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map is used, and the save below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Checked before any change, so a cancelled request leaves both the map and the file
            // untouched.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the last path segment is kept, and getPath later joins it to the cache
                // folder. Example: a PATH ending in "/x.mp3" stores "x.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Set last, so a status listener already finds the file name and the downloaded
                // flag in place.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
