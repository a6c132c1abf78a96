/*
 * Worker service that reads one cache file at a time, registers the resulting map with the cache
 * service and broadcasts the outcome locally. The request's own extras are copied onto the answer.
 * Destroying the service sets a flag, so a read that finishes afterwards is reported as CANCELLED
 * and not registered.
 */
package com.elnobex.eno.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers its map under that name and answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, with the extras it was given (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked after the read, so a cancelled load never replaces the registered map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
