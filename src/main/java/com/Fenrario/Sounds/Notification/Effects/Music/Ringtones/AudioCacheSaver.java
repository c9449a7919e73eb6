/*
 * Runs as a foreground IntentService: onCreate shows the notification before any intent is
 * handled. Each intent then looks up the map that AudioCacheService registered under FILENAME and
 * writes it with AudioCacheMap.save. That map is shared with its other users, and save holds the
 * map's monitor for the whole write, so no change can interleave with it.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, then
 * broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The notification that AudioCacheSaver and AudioCacheUpdater show while they run. */
    static Notification foregroundNotification(Context context) {
        // Uses the channel audio_cache; the test checks that AudioCacheService's START creates
        // that channel with low importance.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification id 1, distinct from AudioCacheUpdater's 2.
        startForeground(1, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR remains the result when no map is registered under the name or when the write
        // fails.
        String result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
