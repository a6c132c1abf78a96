package com.elnobex.eno.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part under Robolectric, where a started or bound service is only recorded:
 * it runs each service that the app starts, hands a bind of the audio cache its binder, and runs
 * the loopers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new device, but the app's classes (and their static state) are shared:
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap(Audio271328.CACHE_FILE, null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** The running instance of a service, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /** Launches the app as the launcher does, through the manifest's launcher intent. */
    Audio271328 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return (Audio271328) Robolectric.buildActivity(type, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the recorded service starts and runs the loopers until done holds, or 10 s pass. */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(start, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A service that stopped itself is destroyed, and a later start makes a new one.
            for (Service service : running.values().toArray(new Service[0])) {
                if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioCacheService)) {
                    running.remove(service.getClass());
                    service.onDestroy();
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The song list as the screen shows it, a title a line. */
    static String titles(Audio271328 activity) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            titles.append(list.getItemAtPosition(i)).append('\n');
        }
        return titles.toString();
    }

    /** Taps track n (from 0) of the song list. */
    static AudioItem choose(Audio271328 activity, int n) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(n);
        return (AudioItem) list.getItemAtPosition(n);
    }

    /** What the dialog on top shows when it is dialog 2, a field a line; else null. */
    static String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.info_title) == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_details, R.id.info_extra, R.id.info_source};
        String[] names = {"title", "artist", "album", "details", "extra", "source"};
        for (int i = 0; i < ids.length; i++) {
            text.append(names[i]).append(": ").append(((TextView) dialog.findViewById(ids[i])).getText()).append('\n');
        }
        return text.toString();
    }

    /** Runs until no service start is left and every looper is idle. */
    void run() {
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }
}
