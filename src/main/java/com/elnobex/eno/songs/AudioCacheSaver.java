/*
 * Worker service that writes the map currently registered with the cache service to its file, then
 * broadcasts the outcome locally with the file name. On creation it moves itself to the foreground
 * with a notification that the updater reuses. A name with no registered map is answered with
 * ERROR, and the file is left untouched.
 */
package com.elnobex.eno.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The saver and the updater both use this id, so they share one notification slot.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache's helpers show a notification in the
     * channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Called from onCreate before any work is done, so a service started in the foreground
        // posts its notification right away.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Stays ERROR when no map is registered or the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName));
    }
}
