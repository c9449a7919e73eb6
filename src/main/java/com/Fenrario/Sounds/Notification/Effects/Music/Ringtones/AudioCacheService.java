/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI and hands the
 * real work to other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write whole maps, and AudioCacheUpdater records downloads for maps that are not
 * current. Requests come in through onStartCommand or bound calls to download, saveCache,
 * loadCache and deleteCache. Each request starts one of those services, and the matching inner
 * receiver, registered in onCreate, turns its local broadcasts into item status changes and
 * AudioCache broadcasts. State is shared through the static registry of maps by file name, the
 * current map with currentFileName, and the saving and loading guards. activeDownloads and
 * pendingDownloads decide when the foreground notification goes away. Every status change stamps
 * lastChangeTime, so saveIfChanged writes only when that is newer than the last confirmed save.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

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
 * Public getters and setters forward to whichever map is current. They fall back to empty results
 * while cacheMap is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Name of the cache file whose map is current. It starts empty, so no downloader reply counts
     * as current until selectCache sets it. download stamps it on every downloader intent, and
     * replies are matched against it.
     */
    String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts download calls that raised the foreground notification and have not yet been released
     * by a reply or an early exit. Each release clamps it at zero, and reaching zero drops the
     * foreground state.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader that still await a final reply. It is set back to null
     * whenever the last entry is removed, and addPendingDownload recreates it. download returns at
     * once for a URI found here.
     */
    private Set<String> pendingDownloads;
    /**
     * Built lazily and reused, so progress updates and the foreground start all change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Only queuedFileName receives the empty-string initializer; the other two stay null until
     * onCreate. savingFileName and loadingFileName hold the file whose save or load is in flight.
     * A repeat request for that name is dropped, and replies naming any other file are ignored.
     */
    private String savingFileName, loadingFileName, queuedFileName = "";
    /**
     * Both values start at 0, so hasChanged stays false until a status change or a load stamps
     * lastChangeTime. lastSaveTime moves only when the saver confirms SAVED for the file being
     * saved.
     */
    private long lastChangeTime, lastSaveTime;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional second receiver of status changes, called after the local broadcast; it is skipped
     * while null.
     */
    private CacheController.StatusListener listener;

    /**
     * Shared by every instance in the process and created on first registration. ConcurrentHashMap
     * rejects null keys and values, which is why registerCacheMap removes the entry instead of
     * storing a null map. startSaver puts the map here before the saver intent, which carries only
     * the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or an ERROR broadcast with a
     * localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String toPath, boolean success) {
            if (success) broadcastDeleted(fileName, toPath);
            else broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. statusListener below is not set yet, which is why onCreate attaches it
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);

    /**
     * Stamping lastChangeTime on every change is what makes hasChanged true, so saveIfChanged and
     * the ONLY_IF_CHANGED save depend on this listener staying attached to the current map.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);

            // The external listener is told only after the local broadcast has gone out.
            if(listener != null) listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Reads the flag written by markNotFound from the private "AudioCacheService" preferences
     * under "notfound_" plus the key, defaulting to false. An empty key returns false. The key
     * must be non-null because length() is called on it directly.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) return pref.getBoolean("notfound_" + key, false);
        }
        return false;
    }

    // Marks that AudioCacheService can't find a file with a specified filename.
    private static void markNotFound(Context context, String key) {
        // Writes true asynchronously through apply(); this class has no call that resets the flag.
        // A null or empty key writes nothing.
        if (key != null && key.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + key, true);
                    ed.apply();
                }
            }
        }
    }

    // Registers a particular cache map to a filename
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // An empty or null name is ignored. A null map removes the entry for the name, and a
        // second registration under the same name replaces the first.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
                else cacheMaps.remove(fileName);
            }
        }
    }

    // Retrieves a cacheMap for a specified filename.
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, or when nothing has ever been registered.
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    // Retrieves map size (capacity)
    static int getCacheSize() {
        // Fixed capacity handed to every AudioCacheMap this class creates.
        return 1024;
    }

    // Selects filename and stores cache map as a parameter
    final void selectCache(String fileName, boolean merge) {
        // With no map registered, this installs and registers a fresh map and starts a load. When
        // the loader's LOADED for this name arrives, currentFileName already matches, so the
        // loader receiver calls back here with merge true. If the registered map is then a
        // different object L, L absorbs the interim map M and becomes current. If it is still M,
        // nothing is merged.
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusListener;

            registerCacheMap(fileName, this.cacheMap);
            loadCache(fileName);
        } else {
            // Reattaching both listeners makes a map that came from the registry report to this
            // service, including its status-change stamping.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            // merge saved cacheMap with loaded cacheMap
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.mergeFrom(this.cacheMap);

            // use loaded cacheMap as new cacheMap
            this.cacheMap = cacheMap;
        }

        // Set last, after any load has started. The load reply is handled later through a
        // broadcast, by which time this name is current.
        currentFileName = fileName;
    }

    // Starts the service with an intent and stores filename as parameter
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // A save already running for the same name is dropped, not queued, so a second save
        // request must wait for SAVED, CANCELLED or ERROR to clear savingFileName. Starting as a
        // foreground service obliges the saver on Android O and later to call startForeground
        // promptly.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            savingFileName = fileName;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // Saves file with filename as parameter and adds map as part of the data saved
    final void saveCache(String fileName) {
        // Always saves the current map, whatever the name. Saving under another name therefore
        // registers the current map under that name, replacing what was registered there.
        startSaver(fileName, cacheMap);
    }

    /**
     * With currentFileName still empty, startSaver ignores the call and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) this.saveCache(currentFileName);
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms gives true. Once SAVED
     * arrives at 6000 ms it gives false until the next change.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }
    final void loadCache(String fileName) {
        // The same guard applies to loading: a second load of the file in flight is ignored.
        // loadingFileName is cleared on CANCELLED, FILE_NOT_FOUND, ERROR, or a LOADED that is not
        // a merge.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // Loading uses a plain startService, while saving and updating start foreground
            // services.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            // Loading a name directly also consumes it from the queue, so the queued load in the
            // saver receiver does not repeat it.
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Sent only by download when the target file already exists and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path, and is also resent when AudioCacheUpdater
     * confirms a download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by save and load cancellations; only the file name is sent, so listeners cannot tell
     * which one was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so listeners must turn it back with valueOf on the same
     * enum.
     */
    private void broadcastStatusChanged(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FROM_URI slot holds whatever the caller passes: deleteCache passes the URI, and the
     * delete listener passes the file name it was given.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no message, so listeners learn only that something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For downloader errors the FILE extra holds the source URI, not a cache file name.
     */
    final void broadcastErrorFor(String fileName, String text) {
        Intent intent = new Intent();
        intent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", text);
        intent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String fromUri) {
        // Recreates the set after callers have nulled it on emptying. Adding a URI that is already
        // present leaves a single entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Because the
     * notification only alerts once, repeated progress updates refresh it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call raises the counter. Reusing the same notification id makes startForeground replace
     * the shown notification, not stack another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Receives FileDownloader replies and applies them to the current map. The downloaded path of
     * another cache file goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Handles the broadcasts sent by FileDownloader
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A reply stamped with the current cache file is applied even when its URI is missing
            // from the map. Replies for other files are applied to this map only when it holds the
            // URI.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));


            // A download has started
            if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // Changing the status fires statusListener, which stamps lastChangeTime and
                    // marks the map for the next conditional save.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Registers the URI as pending without raising activeDownloads, which only
                    // download raises.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                }
            }

            // Indicates that a file has successfully been downloaded
            if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // deleteCache clears this same flag once the file is gone, so the flag
                        // pairs with the DOWNLOADED and READY statuses.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires the caller's PendingIntent. An intent that was cancelled
                        // meanwhile is skipped quietly.
                        if (intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pintent = intent.getParcelableExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pintent != null)
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                        }

                        // Computed before the removal below, because afterwards the set would no
                        // longer contain the URI and the counter would never be released.
                        boolean isPendingDownload = (isCurrent || isPendingDownload(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Determine if there are downloads in progress, if not, cancel the notification
                        if (isPendingDownload) {
                            // Example: downloads A and B raise the counter to 2. A finishing
                            // leaves 1 and keeps the notification. B finishing reaches 0, saves if
                            // changed and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Both blocks can run for one reply: a non-current reply whose URI the current
                    // map also holds updates this map and is still handed to the updater.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // The updater gets all of the downloader's extras, including the
                            // autoplay ones, plus the cache file name, key and path. Its SAVED
                            // reply comes back through AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Download progress update
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // Example: "/cache/audio/abc.mp3" becomes "abc.mp3". A backslash is tried only
                    // when no forward slash exists, and a path with neither is shown whole.
                    String shortFileName = "";
                    if(toPath != null) {
                        shortFileName = toPath;
                        int slash = shortFileName.lastIndexOf('/');
                        if (slash < 0) slash = shortFileName.lastIndexOf('\\');
                        if (slash >= 0) shortFileName = shortFileName.substring(slash + 1);
                    }

                    // Byte counts are narrowed to int for setProgress. Posting under the
                    // foreground id updates the foreground notification in place.
                    Notification notification = getNotificationBuilder().setContentText(shortFileName).setProgress((int) totalBytes, (int) bytesRead, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Download was cancelled
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    // A cancelled download sends no AudioCache broadcast of its own; listeners see
                    // only the status change.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Only downloads this service tracked, or replies for the current file,
                    // release the counter; removal happens inside that branch.
                    boolean isPendingDownload = (isCurrent || isPendingDownload(fromUri));

                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

            // An error occured while retrieving file from url
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // A reply without a message falls back to the generic error with an empty FILE
                    // extra.
                    if (errorMessage != null && errorMessage.length() > 0) broadcastErrorFor(fromUri, errorMessage);
                    else broadcastError();

                    boolean isPendingDownload = (isCurrent || isPendingDownload(fromUri));
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
     * Handles AudioCacheSaver replies. Only a reply naming the file in savingFileName counts;
     * others are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Successfully saved cache
            if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Confirms the save time that hasChanged compares against.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the guard lets the next save of this name start. Any queued load is
                    // started only after that.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // Saving operation was cancelled
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Each of the three outcomes clears the guard and starts a queued load, so a
                    // failed save does not block that load.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // An error occured while saving
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The failing file name is not passed on; listeners get the generic error.
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A merge-and-delete reply folds an older cache file into
     * the current one; otherwise the reply finishes a load of the current file or of another
     * requested file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // only delete the cacheMap after merging its contents with the main cacheMap
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // found stays false when no map is registered under the loaded name, and
                        // then no LOADED is broadcast.
                        boolean found = false;

                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadedCacheMap = getCacheMap(fileName);
                            if (loadedCacheMap != null) {

                                if (loadedCacheMap != null) {
                                    // The loaded map takes over both listeners before it becomes
                                    // current, so its later changes are stamped and broadcast.
                                    loadedCacheMap.deleteListener = deleteListener;
                                    loadedCacheMap.statusListener = statusListener;

                                    // Example: current file "main" with map M, loaded file "old"
                                    // with map O. O absorbs M, becomes cacheMap, and is registered
                                    // under "main". The file "old" is then deleted, marked not
                                    // found and dropped from the registry.
                                    if (loadedCacheMap != cacheMap && cacheMap != null)
                                        loadedCacheMap.mergeFrom(cacheMap);

                                    // The map is replaced without selectCache, so currentFileName
                                    // stays the same.
                                    cacheMap = loadedCacheMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) {
                                    }
                                }).execute(filePath);
                                // The name is marked not found right away, before the background
                                // delete has finished.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) cacheMaps.remove(fileName);
                                found = true;
                            }
                        }

                        if (found) {
                            // Stamping the change makes the merged map count as changed, so the
                            // next conditional save writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }

                    else if (fileName.equals(currentFileName)) {
                        // merge true folds the map built while the load was running into the
                        // loaded one, so items recorded meanwhile are kept.
                        selectCache(fileName, true);

                        if (fileName.equals(queuedFileName)) queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }

                    // Another file that was asked for stays registered under its own name.
                    else if (fileName.equals(loadingFileName)) {
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // For a merge the missing file is only marked not found, with no broadcast.
                // markNotFound itself skips a null or empty name.
                if (mergeAndDelete) markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belong to other cache files, keyed by
     * source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Handles the broadcasts sent by AudioCacheUpdater
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Successfully saved cache
            if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    // Autoplay is taken from the updater's reply, which was built from the
                    // downloader's extras.
                    if (intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (pintent != null)
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }

                    // When FileDownloaderReceiver already released this URI because the current
                    // map holds it, the key is no longer pending. Then only DOWNLOADED is sent
                    // again and the counter is left alone.
                    if (isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, toPath);

                        // Determine if there are downloads in progress, if not, cancel the notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, toPath);
                }
            }

            // Saving operation was cancelled
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                // Cancellation and error release only keys still pending and send no broadcast;
                // the pending set and the counter are all they change.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            // An error occured while saving
            else if ("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

    // Handles the commands sent with startService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since equals is called on the action
        // directly. START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();

        if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {}

        else if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

            // filename is empty, we're defaulting to use the current file
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // When both names are empty, fileName stays empty and saveCache quietly does
                // nothing.
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);

            // if onlyIfChanged flag is true, we're going to save only if cacheMap has changed
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        }

        else if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

            // filename is empty, we're defaulting to use the current file
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // Same fallback as saving. An empty result makes loadCache ignore the request.
                fileName = currentFileName;
            }

            loadCache(fileName);
        }

        else if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {}

        // Download file from url
        else if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

            // A null FROM_URI still raises and then releases the foreground notification before
            // download returns false.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            // The boolean result is discarded. The delete's outcome reaches listeners only through
            // DELETED or ERROR broadcasts.
            deleteCache(intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again explicitly.
        return START_NOT_STICKY;
    }


    // Indicates that no more clients are using the service, return true if you you want your onRebind(Intent) method
    // to be called the next time a client binds to the service, returning false indicates to the system that nothing
    // uses the binder anymore, thus its not necessary to let the client know if its rebounded.
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    // Returns a binder that gives clients access to this service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers are registered below, and before any broadcast is sent,
        // since every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is created before download
        // can post its first foreground notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map, so normally only an EMPTY placeholder is
        // replaced here. statusListener is attached either way, because the initializer could not
        // attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once per instance. The filters list the category the senders
        // add to every intent.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The guards start empty here, so the first save or load of any name is accepted.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // The Android system calls this method when it detects that your app is no longer using system-managed
    // memory and when the system is ready to recover it for other uses; typically this happens when all
    // background processes have been stopped and only the priority ones remain.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver saves and registers the current
        // map.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }




    // Getter methods
    public final CacheItem getItem(String fromUri) {
        // cacheMap is null only after onDestroy, and then an empty item is returned.
        if (cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.emptyItem();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) return cacheMap.hasItem(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) return cacheMap.isCached(fromUri);
        return false;
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) return cacheMap.getItemFileName(fromUri);
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) return cacheMap.getItemPath(fromUri);
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }


    // Setter methods for setting the item's status
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        // Each setter is a no-op once the map has been cleared. Status changes still go through
        // statusListener and stamp the change time.
        if (cacheMap != null) cacheMap.setItemStatus(fromUri, status);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setItemProgress(fromUri, progress);
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setItemProgressStatus(fromUri, progress, status);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) cacheMap.setItemFlag(fromUri, flag);
    }

    // File deletion/download
    public final boolean deleteCache(final String fromUri) {
        // This returns true whenever a connection is available and the URI is cached, even if
        // there was no path or no file. The outcome of the background delete arrives later as a
        // DELETED or ERROR broadcast.
        boolean success = false;

        // Returns false when offline, for a null or empty URI, or when the URI is not cached; in
        // those cases nothing is touched.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectionChecker.isAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getItemPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // The callback runs once the background delete is done. Only a success resets
                    // the item; a failure reports the path in an error broadcast.
                    if (file.exists()) new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);

                    // file doesn't exist
                    else {
                        // With no file on disk the item is reset at once, and no DELETED broadcast
                        // is sent.
                        cacheMap.setItemFlag(fromUri, false);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }

        return success;
    }


    public final boolean downloadFile(final String fromUri) {
        // Plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoStartPlayback, PendingIntent autoplayIntent) {
        // A URI already pending returns true without raising the counter or the notification
        // again.
        if (isPendingDownload(fromUri)) return true;

        // The notification goes up before any other check, so the service is in the foreground on
        // every path below. Each call that gets here raises activeDownloads by one; the paths that
        // start no download lower it again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Overwrite only decides whether this cache-hit shortcut is skipped. A cached entry
            // whose file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getItemPath(fromUri);
                File f = new File(toPath);
                if (f.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);

                    // Example: A is downloading (count 1) and B is already cached. B raises the
                    // count to 2, then drops it back to 1, so the notification stays for A.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Offline, a null or empty URI, or a null map all fall through to the release at the
            // end and return false.
            if (ConnectionChecker.isAvailable()) {
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // mkdirs returns false when the directory already exists, and that result is not
                // checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String fileName = cacheMap.generateFileName(fromUri);
                // The intent below carries the path read back from the map, not the generated name
                // itself.
                cacheMap.setItemPath(fromUri, fileName);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoStartPlayback);
                // Replies are compared with this name. If the current cache file changes before
                // the reply arrives, the reply takes the AudioCacheUpdater path.
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives OVERWRITE false, whatever the caller asked for.
                downloaderIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable, so a web page served in place of
                // audio is rejected.
                ArrayList<String> unacceptedMimes = new ArrayList<>();
                unacceptedMimes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimes);

                startService(downloaderIntent);

                // The URI becomes pending only after the downloader has started. The raised
                // counter stays up until a DOWNLOADED, CANCELLED or ERROR reply releases it.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached only when no download started; it undoes the increment made above and stops the
        // foreground state once no others remain.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }
}
