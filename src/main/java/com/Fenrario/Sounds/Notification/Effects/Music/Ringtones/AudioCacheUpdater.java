/*
 * Used when a download finishes for a cache file that is not necessarily the one currently
 * selected. It takes the registered map if there is one, otherwise it loads the file into a fresh
 * map, then marks the item and saves the file. When the registered map is used, the change lands
 * in memory as well as on disk.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in the cache map file AUDIO_CACHE_FILENAME, which need not be the current
 * one: KEY is marked downloaded at PATH and the file is saved. Broadcasts SAVED or ERROR with the
 * extras it was started with. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from AudioCacheSaver's id 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (!"com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        String result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                // A missing file throws FileNotFoundException, caught below as IOException, so a
                // download cannot be recorded into a cache file that was never saved.
                cacheMap.load(this, fileName);
            }
            cacheMap.setItemPath(key, path);
            cacheMap.setItemFlag(key, true);
            // Status is set last, so a status listener on a registered map sees the path and flag
            // already in place. A new KEY may evict the eldest item.
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the start extras, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
