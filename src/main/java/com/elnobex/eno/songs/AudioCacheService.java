/*
 * Keeps an in-memory map of cached audio items for one current cache file. It starts helper
 * services to download, load, save and update those items, and relays their local broadcasts as
 * its own. onStartCommand and the public methods start the work. Registered receivers take the
 * results back, update item statuses and count active downloads. When that count reaches zero they
 * save and leave the foreground. Loads and saves run one at a time, tracked by file name, and a
 * load asked for during a save waits in a one-name queue. A static registry shares maps by file
 * name with the other components.
 */
package com.elnobex.eno.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every item query and update below goes to cacheMap. After onDestroy sets it to null, they return
 * defaults or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the private SharedPreferences file that holds the not-found flags. It is
     * package-visible so other classes in the package can open the same file.
     */
    static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prepended to a cache file name to form its flag key, so "songs.dat" is stored under
     * "notfound_songs.dat".
     */
    private static final String PREFIX_NOTFOUND = "notfound_";

    /**
     * Static registry from cache file name to map. registerMap creates it on first use, so it
     * stays null until then and getMap returns null. ConcurrentHashMap accepts no null keys or
     * values, which is why registerMap removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager.
     */
    LocalBroadcastManager broadcastManager;

    // Listener that receives the status changes of the current cache map:
    private AudioCacheManager.StatusListener statusListener;

    // Do not load (or save) more than one file simultaneously:
    private String savingFileName;
    /**
     * Registered in onCreate and unregistered in onDestroy. While it is null, saver results are
     * not seen.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * An empty string means no load is in progress. loadFile sets it, and the loader receiver
     * clears it when a matching result arrives.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives the downloader's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts
     * for every cache file, not only the current one.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Taken in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started since the service last left the foreground. startDownload adds
     * one, and each finishing result for a current or pending key subtracts one. It is clamped at
     * zero, and reaching zero triggers the save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Stamped on each item status change and after loads. hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastAccessTime; // milliseconds
    /**
     * Set only when a save succeeds, and then to the time that save started, not the time it
     * finished.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save is started. The saver receiver copies it into lastSaveTime on success.
     */
    private long saveStartTime;

    /**
     * Keys of downloads in flight. It stays null while empty, and each receiver sets it back to
     * null after removing the last key, so isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Starts empty and is set by setCurrentFile. SAVE_CACHE and LOAD_CACHE use it as the default
     * name, and startDownload stamps it into each download so results can be matched to the cache
     * file.
     */
    String currentFileName = "";

    // A queue of one (possibly empty) file name to load once saving is done:
    private String queuedFileName = "";

    /**
     * Supplied to every map this service makes current. It turns the result of a map-side delete
     * into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Placeholder map used until onCreate. onCreate keeps it unless it is null or the shared EMPTY
     * instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to each map that becomes current. Every item status change stamps lastAccessTime,
     * so any change makes hasChangedSinceSave true. The change is then broadcast as STATUS_CHANGE
     * and passed to the optional statusListener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastAccessTime = System.currentTimeMillis();

            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.elnobex.eno.songs.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.elnobex.eno.songs.extra.STATUS", status.name())
                    .putExtra("com.elnobex.eno.songs.extra.FILE", key));

            // Forward the event to the registered listener:
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Example: a change at 5000 ms after a save that started at 4000 ms gives true. Equal times
     * give false, so a change in the same millisecond as the save start counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastAccessTime > lastSaveTime;
    }

    /**
     * Built lazily and reused, so startDownload and the progress updates change one notification.
     * The channel id "audio_cache" must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service. Returning true from onUnbind keeps
        // later rebinds possible.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. It saves under
     * currentFileName, so nothing happens while that name is empty.
     */
    private void saveIfChanged() {
        // Check the cache change state, and save only if so:
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name or a null map. It also does nothing while the same
     * name is already being saved, and a later SAVED for that name counts for both requests. A
     * different name starts a new save and replaces savingFileName, so only the newest save's
     * result is matched.
     */
    private void startSaving(String fileName, AudioCacheMap body) {
        // Register the map under the file name, so the AudioCacheSaver can find it.
        if (fileName != null && fileName.length() > 0 && body != null) {
            if (fileName.equals(savingFileName)) {
                // Just wait until the cache file is actually saved ...

            } else {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so the saver
                // can fetch it by name through getMap.
                registerMap(fileName, body);
                intent.putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The timestamp is taken before the saver starts. Any change stamped after this
                // moment stays unsaved when the SAVED result arrives.
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later, a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the name's entry, and any other map
     * replaces the previous one.
     */
    public static void registerMap (String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Records that the named cache file was not found. apply() writes the flag in the background,
     * and isNotFound reads it back. Empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            prefs = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name never marked. fileName must be non-null, because
     * its length is read without a check.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFIX_NOTFOUND + fileName, false);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getMap (String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Creates the set on first use. Adding a key that is already present leaves a single entry.
     */
    private void trackPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no downloads are tracked.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Service Callbacks

    @Override
    public void onCreate ( ) {
        // Sets up the broadcast manager, the notification channel, the current map's listener and
        // the four result receivers, in that order.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is silent and hidden from the lock screen, with no badge, lights or
            // vibration, to fit a progress notification posted often.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure cacheMap is not null (or the empty instance):
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, item status changes would not stamp lastAccessTime or be
        // broadcast.
        cacheMap.itemListener = itemListener;

        // Wire-up the downloader, saver, loader and updater receivers:
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only once, guarded by its null check.
            // onDestroy unregisters it and sets it back to null.
            IntentFilter filter = new
                    IntentFilter("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnobex.eno.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnobex.eno.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.eno.songs.FileDownloader.broadcast.ERROR");

            // IntentFilter matching passes an intent only if all its categories are in the filter.
            // Adding CATEGORY_DEFAULT lets results that carry it match, and intents with no
            // category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.elnobex.eno.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Each time the receiver is registered, any earlier save state is dropped and the
                // service starts idle.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.elnobex.eno.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnobex.eno.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Loading starts idle in the same way.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        // The intent and its action must be non-null, since the action is compared with equals
        // without a check.
        final String action = intent.getAction();
        String fileName;
        if (action.equals("com.elnobex.eno.songs.AudioCache.action.START")) {
            // Nothing to do: starting the service is enough.
        } else {
            // An empty or missing FILENAME falls back to currentFileName. With ONLY_IF_CHANGED
            // set, the save is skipped when nothing has changed since the last successful save.
            if (action.equals("com.elnobex.eno.songs.AudioCache.action.SAVE_CACHE")) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                boolean needed = true;
                if (intent.getBooleanExtra("com.elnobex.eno.songs.extra.ONLY_IF_CHANGED", false)) {
                    needed = hasChangedSinceSave();
                }
                if (needed) {
                    saveCache(fileName);
                }
            } else {
                // Falls back to currentFileName like SAVE_CACHE. loadFile ignores the request if
                // both names are empty.
                if (action.equals("com.elnobex.eno.songs.AudioCache.action.LOAD_CACHE")) {
                    fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                    if ((fileName == null || fileName.length() == 0) &&
                            currentFileName != null && currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                    loadFile(fileName);
                } else {
                    if (action.equals("com.elnobex.eno.songs.AudioCache.action.SET_ITEM")) {
                        // Not handled.
                    } else {
                        // A missing FROM_URI gives a null key, which startDownload rejects by
                        // returning false.
                        if (action.equals("com.elnobex.eno.songs.AudioCache.action.DOWNLOAD")) {
                            final String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                            final boolean overwrite = intent.getBooleanExtra("com.elnobex.eno.songs.extra.OVERWRITE", false);
                            final boolean autoplay = intent.getBooleanExtra("com.elnobex.eno.songs.extra.AUTOPLAY", false);
                            final PendingIntent
                                    autoplayIntent = intent.getParcelableExtra("com.elnobex.eno.songs.extra.AUTOPLAY_INTENT");
                            startDownload(fromSource, overwrite, autoplay, autoplayIntent);
                        } else if (action.equals("com.elnobex.eno.songs.AudioCache.action.DELETE")) {
                            // A missing FROM_URI gives a null key, which delete rejects by
                            // returning false.
                            final String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                            delete(fromSource);
                        }
                    }
                }
            }
        }
        // With START_NOT_STICKY, the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes onRebind be called when a client rebinds.
        return true;
    }

    /**
     * The receivers are unregistered before the final save, so this instance handles neither that
     * save's result nor any later download result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if something changed since the last successful save, and only when
        // currentFileName is non-empty.
        saveIfChanged();

        // Release all external references.
        if (cacheMap != null) {
            // The map may still be in the static registry, so its listeners are detached to keep
            // it from calling into this destroyed service.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        // From here on, the item methods return their defaults and startDownload and delete return
        // false.
        cacheMap = null;
        super.onDestroy();
    }

    // Custom Service Methods

    final void setCurrentFile(String fileName, boolean merge) {
        // If no map is registered under the name, a fresh map is registered and a load is started.
        // The loader receiver then calls this again with merge true, and whatever map is
        // registered under the name at that point becomes current. If a map is found, it takes
        // this service's listeners and, with merge set, receives the previous current map's
        // entries.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            // The fresh map is registered before loadFile, so a lookup by this name finds it while
            // the load runs.
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // The cache service is always responsible for setting the listeners:
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            // Merge the entries of the current map into the one being set:
            if (merge && cacheMap != null) {
                // Merging a map into itself is skipped.
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set last, so the loader receiver's comparison with currentFileName sees the new name
        // only after the map has been switched.
        currentFileName = fileName;
    }

    /**
     * Tells clients that the named cache file is now current. The loader receiver sends it after a
     * normal load or a merge.
     */
    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName));
    }

    /**
     * Sent when a load or save of the named file is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName));
    }

    /**
     * Sent after a download completes, with the source key and the local file path.
     */
    final void broadcastDownloaded(String fromSource, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FROM_URI", fromSource)
                .putExtra("com.elnobex.eno.songs.extra.TO_PATH", toPath));
    }

    /**
     * Sent after a cached file has been deleted, either from the map listener or from the delete
     * callback.
     */
    final void broadcastDeleted(String fromSource, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FROM_URI", fromSource)
                .putExtra("com.elnobex.eno.songs.extra.TO_PATH", toPath));
    }

    /**
     * Null or empty names are ignored. Example: while "a" is being saved, loadFile("b") only
     * queues "b", and the saver receiver calls loadFile("b") once the save ends. A second request
     * for a name already loading is dropped.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFileName)) {
                // Let it continue loading ...
            } else if (savingFileName != null && savingFileName.length() > 0) {
                // Load it once saving is done:
                queuedFileName = fileName;
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // Starting the queued name here clears the queue, so it is not loaded a second
                // time later.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Goes through startSaving, so an empty name does nothing and a save already running under the
     * same name is not repeated.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Generic error with no ERROR_MESSAGE extra. It is used when a load or save fails and when a
     * download error has no message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.FILE", ""));
    }

    /**
     * Error tied to one item or file, carrying a readable message.
     */
    final void broadcastErrorFor(String fileName, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnobex.eno.songs.extra.ERROR_MESSAGE", message)
                .putExtra("com.elnobex.eno.songs.extra.FILE", fileName));
    }

    /**
     * Each of these setters does nothing after onDestroy has cleared cacheMap.
     */
    public final void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a new
     * download was started. Returns false for no map, a null or empty key, or unavailable storage.
     * Example: an uncached key with storage available is set to QUEUED, raises activeDownloads
     * from 0 to 1, puts the service in the foreground and starts the downloader.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // A key recorded as downloaded whose file is gone falls through to a new download.
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    // Setting the status fires itemListener, so an already cached item still
                    // stamps lastAccessTime.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.elnobex.eno.songs.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.elnobex.eno.songs.extra.FROM_URI", key)
                            .putExtra("com.elnobex.eno.songs.extra.TO_PATH", path));
                    return true;
                }
            }
            if (StorageState.isAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised before startForeground. The matching decrement comes from a
                // DOWNLOADED, CANCELLED or ERROR result, or from an updater result.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists. The result is ignored,
                // and the downloader reports any write failure.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is created and stored first, so getPath below returns the path
                // under that name.
                String fileName = cacheMap.createFileName(key);
                cacheMap.setFileName(key, fileName);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.elnobex.eno.songs.extra.FROM_URI", key);
                download.putExtra("com.elnobex.eno.songs.extra.TO_PATH", cacheMap.getPath(key));
                download.putExtra("com.elnobex.eno.songs.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.elnobex.eno.songs.extra.AUTOPLAY", autoplay);
                // Records which cache file asked for the download. FileDownloaderReceiver compares
                // it with currentFileName to decide whether to update the current map or hand the
                // result to the updater.
                download.putExtra("com.elnobex.eno.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.elnobex.eno.songs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.elnobex.eno.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache check above is skipped.
                download.putExtra("com.elnobex.eno.songs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // The download is told to reject HTML responses as well as asking for audio types.
                download.putStringArrayListExtra("com.elnobex.eno.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(download);
                // Once marked pending, a repeat request for the same key returns true at the first
                // check without starting a second download.
                trackPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns false unless there is a map, a non-empty key, available storage and a downloaded
     * record. Otherwise it returns true, whether the file is deleted in the background, was
     * already missing, or has no stored path.
     */
    public final boolean delete(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && StorageState.isAvailable()
                && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs later, so it updates the map that recorded the file, even
                    // after onDestroy or a switch of cache file.
                    final AudioCacheMap map = cacheMap;
                    // The file is deleted in the background. On success the record is cleared and
                    // set to READY, then DELETED is broadcast. On failure an error with the path
                    // is broadcast and the record is kept.
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorFor(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // If the file is already gone, the record is cleared at once and set to READY,
                // with no DELETED broadcast.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null once the map has been released.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns an empty string once the map has been released.
     */
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Applies downloader results to the current map. An event is used if the download was stamped
     * with the current cache file or the map already holds its key. Only events for current or
     * pending keys change the active count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Whether the download belongs to the current cache file:
            String cacheFileName = intent.getStringExtra("com.elnobex.eno.songs.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current finishes after a switch to "b".
            // current is then false, the event still updates the map only if "b" holds the key,
            // and the DOWNLOADED result is also handed to the updater.
            boolean current = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (current || cacheMap.hasItem(fromSource)) {
                        String toDestination = intent.getStringExtra("com.elnobex.eno.songs.extra.TO_PATH");
                        cacheMap.setStatus(fromSource, CacheItem.Status.DOWNLOADING);

                        // Marks the key pending again, since a queued download started before may
                        // not be tracked by this instance. The set ignores duplicates.
                        trackPending(fromSource);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.elnobex.eno.songs.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.elnobex.eno.songs.extra.FROM_URI", fromSource)
                                .putExtra("com.elnobex.eno.songs.extra.TO_PATH", toDestination));
                    }
                }
            }
            if ("com.elnobex.eno.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (current || cacheMap.hasItem(fromSource)) {
                        String toDestination = intent.getStringExtra("com.elnobex.eno.songs.extra.TO_PATH");
                        // The item is marked as downloaded before the status changes, so listeners
                        // reacting to DOWNLOADED already see the item as downloaded.
                        cacheMap.setDownloaded(fromSource, true);
                        cacheMap.setStatus(fromSource, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elnobex.eno.songs.extra.AUTOPLAY", false)) {
                            PendingIntent
                                    exec = intent.getParcelableExtra("com.elnobex.eno.songs.extra.AUTOPLAY_INTENT");
                            if (exec != null) {
                                try {
                                    // Autoplay fires only when both the flag and a PendingIntent
                                    // came back with the result. A cancelled PendingIntent is
                                    // ignored.
                                    exec.send();
                                }
                                catch (android.app.PendingIntent.CanceledException ex) {
                                    // Not a problem, just do nothing.
                                }
                            }
                        }
                        // Was this an active request, or a queued download?
                        boolean active = current || isPending(fromSource);
                        // active is computed before the key is removed, because isPending would
                        // return false afterwards and the active count would not be released.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromSource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromSource, toDestination);

                        if (active) {
                            // Stop the foreground state once no downloads are left:
                            activeDownloads--;
                            // Reaching zero saves the map, then stopForeground(true) removes the
                            // progress notification together with the foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service:
                    if (!current) {
                        // Every DOWNLOADED not stamped with the current cache file is handed to
                        // the updater, even when the current map also held the key. This needs a
                        // non-empty cache file name, key and path.
                        String toPath = intent.getStringExtra("com.elnobex.eno.songs.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromSource != null && !fromSource.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent update = new Intent("com.elnobex.eno.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT. The explicit puts below then override the
                                // name, key and path.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.elnobex.eno.songs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            update.putExtra("com.elnobex.eno.songs.extra.KEY", fromSource);
                            update.putExtra("com.elnobex.eno.songs.extra.PATH", toPath);
                            // Started as a foreground service, so on API 26 and later the updater
                            // must enter the foreground promptly.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, update);
                        }
                    }
                }
                return;
            }
            if ("com.elnobex.eno.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (current || cacheMap.hasItem(fromSource)) {
                        // Missing extras default to 0. setProgress takes ints, so the long byte
                        // counts are narrowed with a cast.
                        long progressBytes = intent.getLongExtra("com.elnobex.eno.songs.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.elnobex.eno.songs.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.elnobex.eno.songs.extra.TO_PATH");

                        // Extract the last part of the path:
                        String toDestination = "";
                        if (toPath != null) {
                            String name = toPath;
                            // Keeps only the file name. Example: "/data/cache/song.mp3" gives
                            // "song.mp3", "C:\music\a.mp3" gives "a.mp3" through the backslash
                            // fallback, and a path with no separator is used as it is.
                            int i = name.lastIndexOf('/');
                            // Allow this path separator to work with Windows or Unix paths:
                            if (i < 0) {
                                i = name.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = name.substring(i + 1);
                            }
                            toDestination = name;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(toDestination)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.elnobex.eno.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (current || cacheMap.hasItem(fromSource)) {
                        // The status is set for any matching item, but the active count is only
                        // released for current or pending keys, as with DOWNLOADED.
                        cacheMap.setStatus(fromSource, CacheItem.Status.CANCELLED);
                        if (current || isPending(fromSource)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromSource);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.elnobex.eno.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.FROM_URI");
                if (fromSource != null && fromSource.length() > 0) {
                    if (current || cacheMap.hasItem(fromSource)) {
                        // The error status is applied first. The download's own message is
                        // forwarded when present, otherwise a generic error is sent.
                        cacheMap.setStatus(fromSource, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.elnobex.eno.songs.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.elnobex.eno.songs.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.elnobex.eno.songs.extra.ERROR_MESSAGE", message)
                                    .putExtra("com.elnobex.eno.songs.extra.FILE", fromSource));
                        } else {
                            broadcastError();
                        }
                        // The error ends the download, so the same release as for a cancel
                        // follows.
                        if (current || isPending(fromSource)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromSource);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that belong to another cache file. It never
     * touches cacheMap. It fires autoplay, broadcasts the download and releases the active count
     * only if this instance still tracks the key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromSource;
            if ("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.KEY");
                if (fromSource != null && fromSource.length() > 0) {
                    String toPath = intent.getStringExtra("com.elnobex.eno.songs.extra.PATH");

                    // The autoplay extras reach this point only if the updater returns the extras
                    // it was given.
                    if (intent.getBooleanExtra("com.elnobex.eno.songs.extra.AUTOPLAY", false)) {
                        PendingIntent
                                exec = intent.getParcelableExtra("com.elnobex.eno.songs.extra.AUTOPLAY_INTENT");
                        if (exec != null) {
                            try {
                                exec.send();
                            }
                            catch (android.app.PendingIntent.CanceledException ex) {
                                // Not a problem, just do nothing.
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a key this instance still tracks
                    // also lowers the active count and may trigger the save and leave the
                    // foreground.
                    if (isPending(fromSource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromSource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromSource, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromSource, toPath);
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only release tracking and the active count. Nothing is
                // broadcast to clients for them.
                fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.KEY");
                if (fromSource != null && fromSource.length() > 0) {
                    if (isPending(fromSource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromSource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromSource = intent.getStringExtra("com.elnobex.eno.songs.extra.KEY");
                if (fromSource != null && fromSource.length() > 0) {
                    if (isPending(fromSource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromSource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Normal loads count only when they match the current or loading name.
     * MERGE_AND_DELETE loads fold another file's map into the current one and then discard that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.elnobex.eno.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode applies only to a name other than the current one. The loaded map
                    // takes the listeners and the current entries, becomes current and is
                    // registered under currentFileName. Its own file is then deleted, flagged as
                    // not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.elnobex.eno.songs.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file:
                        boolean deleting = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getMap(fileName);
                            if (loadedMap != null) {
                                loadedMap.mapListener = mapListener;
                                loadedMap.itemListener = itemListener;
                                // loadedMap.merge receives the current map's entries before the
                                // switch, so items known only to the current map are kept.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                registerMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted in the background and the
                                // result is ignored.
                                File loadedFile = getFileStreamPath(fileName);
                                String absolutePath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onDeleted(boolean success) {
                                                    // The result is ignored.
                                                }
                                            }).execute(absolutePath);
                                }
                                // Flagged so that isNotFound reports the merged file as gone once
                                // its file is deleted.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                deleting = true;
                            }
                        }
                        if (deleting) {
                            // Stamping the time makes hasChangedSinceSave true, so the next save
                            // writes the merged map under the current name.
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a load of the current name switches maps. A result for a name no
                        // longer current just clears loadingFileName if it matches.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                // Only a cancel for the name being loaded is reported. Others are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elnobex.eno.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                // In merge mode, a missing file is only flagged, with no error. Otherwise an error
                // is sent only if the name is the one being loaded.
                if (intent.getBooleanExtra("com.elnobex.eno.songs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                // Errors during a merge-mode load are ignored. Others are reported only for the
                // name being loaded.
                if (!intent.getBooleanExtra("com.elnobex.eno.songs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only a result for the name in savingFileName counts. Each counted
     * result clears the busy name and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;
            if ("com.elnobex.eno.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                // Example: a save starts at 1000 ms, a status change at 1500 ms happens during it,
                // and SAVED sets lastSaveTime to 1000. The change still counts as unsaved and is
                // written by the next save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes stamped before the save started now count as saved.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.elnobex.eno.songs.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.elnobex.eno.songs.extra.FILENAME", fileName));
                    savingFileName = "";
                    // The queued load that was held back during the save is started here, after
                    // savingFileName has been cleared, so loadFile does not queue it again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes it would have
                // written still count as unsaved.
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // Always reset the save busy flag for all paths:
                    savingFileName = "";
                    // And always load any queued file:
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elnobex.eno.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged, so a later ONLY_IF_CHANGED
                // save tries again.
                fileName = intent.getStringExtra("com.elnobex.eno.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    // Always reset the save busy flag for all paths:
                    savingFileName = "";
                    // And always load any queued file:
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
