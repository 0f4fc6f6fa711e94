/*
 * Keeps an in-memory map of audio items for one named cache file at a time, and drives separate
 * loader, saver, updater and downloader services by starting them with intents and reacting to
 * their local result broadcasts. Four inner receivers read those results, update the map and the
 * file-name fields (currentFile, loadingFile, savingFile, pendingFile), and re-announce them as
 * AudioCache local broadcasts. Each started download raises activeDownloads and puts the service
 * in the foreground with a progress notification. When the count falls back to zero, the map is
 * saved if lastChangeTime is newer than lastSaveTime, and the foreground state is dropped. A
 * static registry maps file names to maps, and startSaver fills it before starting the saver,
 * which is handed only the file name. onCreate must run before anything else, because it sets
 * broadcastManager and registers the receivers.
 */
package com.mivorio.dev130378.app172387;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the PendingLoader callbacks (requestLoad, setItemStatus, updateProgress, setItemFlag),
 * bound clients can call the public methods near the end directly through the binder returned by
 * onBind.
 */
public class AudioCacheService extends Service implements PendingLoader {
    /**
     * Shared by every instance and outliving any one of them; created on the first registerMap
     * call with a non-empty name. ConcurrentHashMap rejects null keys and values, and registerMap
     * filters out both before touching it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty string means "none". loadingFile and savingFile hold the name whose load or save
     * has been started and whose result broadcast has not yet been handled. The receivers compare
     * incoming names with them and ignore anything else.
     */
    private String currentFile  = "",
                   loadingFile  = "",
                   savingFile   = "",
                   pendingFile  = "";
    
    /**
     * Both start at 0, so nothing counts as unsaved until the first status change.
     * hasUnsavedChanges compares the two values.
     */
    private long lastChangeTime,
                 lastSaveTime;

    /**
     * Attached to every map this service adopts. It turns each delete result into either a DELETED
     * broadcast or an ERROR broadcast that carries the key and a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced whenever another map is adopted (selectFile, the merge branch of the loader
     * receiver, onCreate) and set to null in onDestroy, which is why every public accessor checks
     * it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * statusListener is attached to every adopted map. statusCallback is only forwarded to when
     * non-null.
     */
    private ItemStatusListener statusCallback,
                               statusListener = new ItemStatusListener() {
        @Override
        public final void onItemStatusChanged(String key, CacheItem.CacheState newState) {
            // Stamping the time here is what makes saveCacheIfChanged and the ONLY_IF_CHANGED save
            // see a status change as unsaved.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, newState);

            if (statusCallback != null) {
                statusCallback.onItemStatusChanged(key, newState);
            }
        }
    };

    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy. The null
     * checks in onCreate keep each receiver from being registered twice.
     */
    private FileDownloaderReceiver          downloaderReceiver;
    private AudioCacheSaverReceiver         saverReceiver;
    private AudioCacheLoaderReceiver        loaderReceiver;
    private AudioCacheUpdaterReceiver       updaterReceiver;

    /**
     * Keys of downloads this service is counting. The set is created lazily by addQueued and set
     * back to null whenever it becomes empty, so every reader must allow for null.
     */
    private Set<String> queuedUris;

    /**
     * Built once and reused for both the foreground notification and the progress updates. Text
     * and progress set on it stay on it for later builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Raised once per download started in download(), lowered when a counted download ends. It is
     * clamped at 0, and reaching 0 triggers saveCacheIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * A null or empty name is ignored. A null map removes the entry. For example, registerMap("a",
     * m) followed by registerMap("a", null) leaves findMap("a") returning null.
     */
    public static void registerMap(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findMap(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(fileName);
            }
        }

        return null;
    }

    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Called when the active download count reaches zero and from onDestroy. It saves the current
     * map under currentFile only when a change is newer than the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Persists a flag under "notfound_" plus the file name in the private preferences file
     * "AudioCacheService". requestLoad reads the same key, so once the flag is set, requestLoad
     * never starts another merge load for that name. apply() writes asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * All three outcomes clear savingFile and then start the pending load, if any. Only SAVED
     * advances lastSaveTime, so after a cancelled or failed save the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                // Results for any name other than savingFile are dropped, including results for a
                // save that was started before this receiver was registered.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Recorded before the pending load starts, so changes stamped by that load
                    // come out newer than this save.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";

                    // The pending file is loaded only after the save has reported back.
                    // loadCacheFile already clears pendingFile when the names match, so the
                    // following assignment is a second reset.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Skips a null or empty name, a null map, and a name that is already being saved. A repeated
     * request for the same file while its save is running is dropped rather than queued. The map
     * is registered under the name first, because the intent carries only the name.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, cache);
                i.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
                savingFile = fileName;
                // ContextCompat starts a foreground service on Android O and later, and a plain
                // service before that.
                android.support.v4.content.ContextCompat.startForegroundService(this, i);
            }
        }
    }

    //Local broadcasts announcing changes to the cache.
    final void broadcastSaved(final String fileName) {
        // Every broadcast here goes through LocalBroadcastManager, so only receivers registered in
        // this process see it. Because CATEGORY_DEFAULT is added, a receiver's filter must list
        // that category to match.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: the FILE extra is an empty string and no message is attached, so listeners
     * cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError, but fills FILE with the key and ERROR_MESSAGE with
     * the text.
     */
    final void broadcastErrorFor(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name() string, so a null state throws before anything is
     * sent.
     */
    private void broadcastStatusChange(final String key, final CacheItem.CacheState newStatus) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.STATUS", newStatus.name());
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED has two modes, chosen by MERGE_AND_DELETE. Merge mode comes from requestLoad and
     * folds another file's map into the current one. Plain mode finishes a load started by
     * loadCacheFile for currentFile. FILE_NOT_FOUND, CANCELLED and ERROR in plain mode act only on
     * the name in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Becomes true only when a registered map for the loaded name was found.
                        // Otherwise no LOADED broadcast is sent and the change time is left alone.
                        boolean finished = false;

                        if (fileName != null && fileName.length() > 0) {
                            // A merge result for the current file itself is ignored.
                            if (!fileName.equals(currentFile)) {
                                // The loaded map is looked up in the registry by the loaded file's
                                // name. If it is not there, nothing further happens.
                                AudioCacheMap newCache = findMap(fileName);
                                if (newCache != null) {
                                    // Rewiring both listeners makes status changes and delete
                                    // results from the adopted map reach this service.
                                    newCache.deleteListener = AudioCacheService.this.deleteListener;
                                    newCache.statusListener = AudioCacheService.this.statusListener;

                                    // The in-memory entries are merged into the loaded map, which
                                    // then becomes the current map. If it is already the current
                                    // map, it is kept as is.
                                    if (newCache != AudioCacheService.this.cache) {
                                        if (AudioCacheService.this.cache != null) {
                                            newCache.merge(AudioCacheService.this.cache);
                                        }
                                        AudioCacheService.this.cache = newCache;
                                    }

                                    // Registered under currentFile, not under the loaded name, so
                                    // the merged map is what gets saved as the current file.
                                    // registerMap ignores this when currentFile is empty.
                                    registerMap(currentFile, cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is deleted asynchronously, and the
                                    // empty callback means the result is not checked.
                                    final File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                            }
                                        });

                                        deleter.execute(path);
                                    }

                                    // Marking the name stops requestLoad from asking for this
                                    // already-merged file again.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0) {
                                        // Dropping the registry entry means the retired name no
                                        // longer finds the merged map.
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(fileName);
                                        }
                                    }

                                    finished = true;
                                }
                            }
                        }

                        if (finished) {
                            // Stamped so the merged map counts as unsaved and is written by the
                            // next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A plain LOADED for any other file is ignored, and loadingFile keeps its
                        // value. selectFile with importOld merges the in-memory entries into the
                        // registered map for this name.
                        if (fileName.equals(currentFile)) {
                            selectFile(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                // Cancellations for names other than loadingFile are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    //It's not our cache file and so not a pending file,
                    //but it should be ensured that another request of this kind won't be
                    //repeated over and over. Basically it indicates that there's no appropriate
                    //cache file for a given key and so we shouldn't try again for that particular file.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // The plain-mode failure is reported with the generic error broadcast, which
                    // carries no file name.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge-mode errors are ignored and leave no not-found flag, so a later
                // requestLoad for the same name starts another merge load.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    final String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Skips a null or empty name and the name already in loadingFile. Calling loadCacheFile("a")
     * twice before its result arrives starts only one load. This uses a plain startService, not a
     * foreground start.
     */
    final void loadCacheFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(i);

            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads for cache files other than
     * the current one. Only keys in queuedUris change activeDownloads. SAVED always re-announces
     * the download, while CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.PATH");

                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any bookkeeping. If the intent
                    // was cancelled, the exception is swallowed and processing goes on.
                    if (autoPlay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        if (queuedUris != null) {
                            queuedUris.remove(key);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Each counted download is matched by one decrement here or in the
                        // downloader receiver.
                        activeDownloads--;

                        // Clamping keeps surplus end events from driving the counter negative.
                        // With the count at 1, two end events leave it at 0, not -1. Each of them
                        // triggers the save check and stopForeground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUris != null) {
                            queuedUris.remove(key);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUris != null) {
                            queuedUris.remove(key);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A broadcast is relevant when its AUDIO_CACHE_FILENAME equals currentFile, and false when
     * that extra is missing. Every branch acts when the broadcast is relevant or the current map
     * already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.AUDIO_CACHE_FILENAME");
            final boolean relevant = audioCacheFilename != null ? audioCacheFilename.equals(currentFile) : false;

            if ("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download seen here is added to queuedUris even if this service did not
                    // start it, so its end event will pass the isQueued checks below.
                    if (relevant || cache.isTracked(fromUri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addQueued(fromUri);

                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // This starts a second if chain after the DOWNLOADING check. The action strings
            // differ, so at most one branch of the two chains runs per broadcast.
            if ("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cache.isTracked(fromUri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.TO_PATH");
                        boolean decrementStorage = false;

                        // The downloaded flag is set before the status change, so the status
                        // listener fires with the flag already updated.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be decided before the queuedUris.remove below, because
                        // isQueued would be false once the key is gone.
                        if (relevant || isQueued(fromUri)) {
                            decrementStorage = true;
                        }

                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        if (decrementStorage) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //A download for another cache file is recorded in that file by the updater.
                    if (!relevant) {
                        // A download tagged with another file name but tracked by the current map
                        // runs both the block above and this one. The updater gets every original
                        // extra, plus the file name, key and path, and is started in the
                        // foreground. All three values must be non-empty.
                        final String path = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.TO_PATH");
                        if ((audioCacheFilename != null && !audioCacheFilename.isEmpty()) && (fromUri != null && !fromUri.isEmpty())
                                && (path != null && !path.isEmpty())) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev130378.app172387.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev130378.app172387.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev130378.app172387.extra.PATH", path);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cache.isTracked(fromUri)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev130378.app172387.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev130378.app172387.extra.TOTAL_BYTES", 0);

                        final String path = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.TO_PATH");
                        // The notification text is the last path segment, split on '/' or, if
                        // there is none, on '\\'. "/data/a/song.mp3" gives "song.mp3",
                        // "C:\\x\\b.ogg" gives "b.ogg", "track" stays "track", and a null path
                        // gives "".
                        String name = "";
                        if (path != null) {
                            int lastPathSep = path.lastIndexOf('/');
                            if (lastPathSep < 0) {
                                lastPathSep = path.lastIndexOf('\\');
                            }
                            if (lastPathSep >= 0) {
                                name = path.substring(lastPathSep + 1);
                            }
                            else {
                                name = path;
                            }
                        }
                        // Both byte counts are cast to int, so values above 2147483647 are
                        // truncated. A missing extra reads as 0.
                        final Notification notification = getDownloadNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // This uses the same id as startForeground in download(), so the
                        // foreground notification is updated in place instead of a second one
                        // appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cache.isTracked(fromUri)) {
                        // Same bookkeeping as DOWNLOADED, but no broadcast is sent and no autoplay
                        // is fired.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean decrementStorage = false;

                        if (relevant || isQueued(fromUri)) {
                            decrementStorage = true;
                        }

                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        if (decrementStorage) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // When the downloader supplies a message, it goes out in the FILE extra of
                        // an ERROR broadcast. Otherwise the generic broadcastError is sent.
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev130378.app172387.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean decrementStorage = false;

                        if (relevant || isQueued(fromUri)) {
                            decrementStorage = true;
                        }

                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        if (decrementStorage) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * With no registered map for the name, a fresh map with both listeners is registered and a
     * load is started, and the current entries are not carried over. Otherwise the registered map
     * is adopted and, when importOld is set, the current entries are merged into it. currentFile
     * changes only after the map is chosen.
     */
    private void selectFile(final String fileName, final boolean importOld) {
        AudioCacheMap newCache = findMap(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(AudioCacheService.this.deleteListener);
            cache.statusListener = AudioCacheService.this.statusListener;
            registerMap(fileName, cache);
            loadCacheFile(fileName);
        }
        else {
            newCache.deleteListener = AudioCacheService.this.deleteListener;
            newCache.statusListener = AudioCacheService.this.statusListener;

            if (importOld && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        this.currentFile = fileName;
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond count as
     * saved. For example, lastChangeTime 1000 and lastSaveTime 1000 give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel, which onCreate creates on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Always saves the current map, whatever name is passed. switchToFile relies on this to write
     * the outgoing map under the old name before selectFile replaces it.
     */
    private void saveCacheFor(String fileName) {
        startSaver(fileName, cache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance, no badge, lights or vibration, and is hidden on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY instance is replaced, so the accessors always have a map to work
        // with after creation.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.this.deleteListener);
        }

        // The map from the field initializer was given only the delete listener, so the status
        // listener is attached here.
        cache.statusListener = AudioCacheService.this.statusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app172387.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name here keeps a save from being blocked by a name left over from
                // before registration. loadingFile is reset below for the same reason.
                savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app172387.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast is handled once teardown
        // begins.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the saver receiver is gone, so a save started here never updates
        // lastSaveTime on this instance. startSaver puts the map in the static registry, which
        // outlives the service.
        saveCacheIfChanged();

        // Detaching both listeners stops the map, which may still be held in the registry, from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // After this the public accessors return their defaults, and the PendingLoader setters do
        // nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction() is dereferenced immediately, so every start intent must carry an action.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
            // An empty or missing name falls back to currentFile. With ONLY_IF_CHANGED set,
            // lastChangeTime 500 and lastSaveTime 800, no save is started.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyChanged = intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.ONLY_IF_CHANGED", false);

            if (!onlyChanged || hasUnsavedChanges()) {
                saveCacheFor(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FILENAME");
            // Uses the same fallback to currentFile as SAVE_CACHE. loadCacheFile ignores the
            // request if the name is still empty or already loading.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            loadCacheFile(fileName);
        }
        else if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD")) {
            // The result of download is discarded, so a start request gets no report of a refused
            // download.
            download(intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false),
                     (PendingIntent)intent.getParcelableExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev130378.app172387.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //interface PendingLoader Implementation

    @Override
    public final void requestLoad(String fileName) {
        // Calling length() on a null name throws. Names flagged by markNotFound and the current
        // file are skipped. Other names start a merge load that does not set loadingFile, so its
        // results are matched only by the merge branches of the loader receiver.
        if (fileName.length() > 0) {
            boolean isMarkedNotFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    isMarkedNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isMarkedNotFound) {
                if (!fileName.equals(currentFile)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev130378.app172387.extra.FILENAME", fileName);
                    i.putExtra("com.mivorio.dev130378.app172387.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState newStatus) {
        // The setters write through to the current map and do nothing once onDestroy has cleared
        // it.
        if (cache != null) {
            cache.setStatus(key, newStatus);
        }
    }

    @Override
    public final void updateProgress(String key, int amount) {
        if (cache != null) {
            cache.setProgress(key, amount);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    final boolean isQueued(final String key) {
        // Returns false when the set does not exist or the key is null.
        return queuedUris != null && key != null ? queuedUris.contains(key) : false;
    }

    private void addQueued(final String key) {
        if (queuedUris == null) {
            // ArraySet is a set, so adding a key twice leaves one entry.
            queuedUris = new android.support.v4.util.ArraySet<>();
        }

        queuedUris.add(key);
    }

    //The public interface of the service, which may be called directly.

    public final CacheItem getCacheItem(final String key) {
        // When there is no map, CacheItem.empty() is returned instead of null.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(final String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isInCache(final String key) {
        if (cache != null) {
            return cache.isInCache(key);
        }
        return false;
    }

    public final String getCachedPath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        // When there is no map, the path is the empty string, not null.
        return "";
    }

    public final void switchToFile(final String fileName) {
        // A null name throws at length(). With a current name, the old map is registered and saved
        // under it, and the new file is then selected without importing, so its map does not
        // absorb the old entries. Without a current name, the unnamed map is merged into the new
        // file's map. For example, with currentFile "a", switchToFile("b") saves "a", then calls
        // selectFile("b", false).
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }

                //The old file is saved while the new cache file is loaded.

                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cache);
                    saveCacheFor(currentFile);
                }
                else {
                    selectFile(fileName, true);
                    return;
                }
            }
            selectFile(fileName, false);
        }
    }

    public final boolean downloadFile(String key) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent pi) {
        // A URI already in queuedUris returns true without a second download or a second count.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists only has its status set to
            // READY and an ALREADY_IN_CACHE broadcast sent. If the file is gone, a new download
            // starts.
            if (!overwrite && cache.isInCache(fromUri)) {
                final String path = cache.getPath(fromUri);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev130378.app172387.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When NetworkState.isAvailable() returns false, nothing is queued and the method
            // returns false. The count is raised before the downloader starts, so an early end
            // event finds it already counted.
            if (NetworkState.isAvailable()) {
                final Notification notification = getDownloadNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The cache directory is created if needed. The result of mkdirs is ignored, and
                // an existing directory is left as is.
                File file = new File(cache.getCacheDirectory());
                file.mkdirs();

                // The generated path is stored in the map first, and TO_PATH is then read back
                // from the map.
                final String path = cache.generatePath(fromUri);
                cache.setPath(fromUri, path);

                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", autoPlay);
                // Tagging the download with the current file name lets the downloader receiver
                // treat it as not relevant if the file is switched meanwhile, and hand it to the
                // updater.
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null) {
                    downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pi);
                }
                // The downloader always receives false here. The overwrite parameter only decides
                // whether the in-cache check above may short-circuit.
                downloaderIntent.putExtra("com.mivorio.dev130378.app172387.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev130378.app172387.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);

                addQueued(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * A cancel request is sent only for items in QUEUED or DOWNLOADING state. It carries the URI,
     * a timestamp and the current file name.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev130378.app172387.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any item the map reports as cached, even when its path is empty, and false
     * otherwise. If the file exists, it is deleted asynchronously and the map is updated in the
     * callback. If the file is already gone, the map is reset at once and no broadcast is sent.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isInCache(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                // The callback reads the cache field when it runs, so it updates
                                // whichever map is current at that moment.
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                        return true;
                    }
                    else {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
