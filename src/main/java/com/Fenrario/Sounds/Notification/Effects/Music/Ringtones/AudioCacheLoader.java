/*
 * Runs on the IntentService worker thread, one intent at a time. It builds a fresh AudioCacheMap
 * sized by AudioCacheService.getCacheSize(), fills it from the app-private file, hands it to
 * AudioCacheService under the same name and reports the outcome by local broadcast. The merge flag
 * is read here only to skip the file; it is otherwise passed back untouched, so the receiver of
 * the broadcast decides what merging means.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME into a new map and registers it with AudioCacheService under
 * that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name given to IntentService becomes the name of its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
        String result;

        // A merged file is deleted after merging, so a name flagged as not found is not read again.
        if (mergeAndDelete && AudioCacheService.isNotFound(this, fileName)) {
            result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // This fresh map has no delete listener. If the file lists more items than the
                // cache size, loading drops the eldest ones and deletes their files without
                // telling anyone.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                cacheMap.load(this, fileName);
                // Registration comes only after a complete load, so a map that failed half way is
                // never registered.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException exc) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; swapped, the code would not compile.
                result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException exc) {
                exc.printStackTrace();
                result = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent resultIntent = new Intent(result);
        // Receivers match only if their IntentFilter lists CATEGORY_DEFAULT, as the test's filter
        // does.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        resultIntent.putExtra("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
