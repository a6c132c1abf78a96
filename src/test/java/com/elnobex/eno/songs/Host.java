/*
 * Stands in for the Android host under Robolectric, which only records the services an app starts
 * or binds. Each Host resets the shared static state, keeps one instance per service class in
 * running, and hands the audio cache's binder to any bind. runUntil() is the engine: it delivers
 * recorded starts, idles every live looper and destroys services that stopped themselves,
 * repeating until a condition holds or 10 s pass. run() and the tests build on it, and the song
 * server serves the stub files over HTTP.
 */
package com.elnobex.eno.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part under Robolectric, where a started or bound service is only recorded:
 * it runs each service that the app starts, hands a bind of the audio cache its binder, and runs
 * the loopers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Android keeps one instance per service, and so does this map, keyed by class.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Each delivered start gets the next id, from 1, as onStartCommand would receive it.
     */
    private int startId;

    Host() {
        // Cache code that checks external storage finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new device, but the classes (and their static state) are shared:
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        // This creates the cache instance right away, so the service that is bound and the one
        // that is started are the same object.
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

    /** Destroys the running instance of a service, so that the next use makes a new one. */
    void restart(Class<? extends Service> type) {
        // The service must already have been created through service(); otherwise remove() returns
        // null and this call fails.
        running.remove(type).onDestroy();
    }

    /** Every local broadcast of these actions from now on. */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter passes only intents whose categories it lists. Adding DEFAULT lets
        // broadcasts that carry it be heard, while intents with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts arrive on the main looper, so the list fills only when the
                // loopers are run.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Serves stubs/songs on 127.0.0.1:8000, where the song URLs point, and /page.html as HTML. */
    static HttpServer songServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            File file = new File("stubs/songs", name);
            // A file that is missing or empty yields an empty body.
            byte[] body = name.equals("/page.html") ? "<html></html>".getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/wav");
            // An empty body answers 404 with a length of -1, meaning no body. So an existing but
            // empty file also answers 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Launches the app as the launcher does, through the manifest's launcher intent. */
    Audio271328 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // The class comes from the manifest's launcher entry. setup() takes it through create,
            // start and resume, and the cast requires that class to be Audio271328.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return (Audio271328) Robolectric.buildActivity(type, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the recorded service starts and runs the loopers until done holds, or 10 s pass. */
    boolean runUntil(BooleanSupplier done) {
        // The do-while body runs at least once, even if done already holds.
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent start;
            // A start made inside onStartCommand is recorded too, so this loop also delivers it in
            // the same pass.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(start, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idling the looper of a finished thread would wait on nothing, so such loopers
                // are skipped.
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
                // The pause gives background threads time before done is checked again.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The song list as the screen shows it, a title a line. */
    static String titles(Audio271328 activity) {
        // The list is the first child of the content view, and each item's toString() is its
        // title.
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
        // Only dialog 2 has info_title, which tells it apart from any other dialog on top.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.info_title) == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // The ids and names go in the same order, a pair per index.
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_details, R.id.info_extra, R.id.info_source};
        String[] names = {"title", "artist", "album", "details", "extra", "source"};
        for (int i = 0; i < ids.length; i++) {
            text.append(names[i]).append(": ").append(((TextView) dialog.findViewById(ids[i])).getText()).append('\n');
        }
        return text.toString();
    }

    /** Runs until no service start is left and every looper is idle. */
    void run() {
        // The wait ends only when no start is queued and every looper is idle. The result is
        // ignored, so after 10 s this simply returns.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null
                && ShadowLooper.getAllLoopers().stream().allMatch(looper -> shadowOf(looper).isIdle()));
    }
}
