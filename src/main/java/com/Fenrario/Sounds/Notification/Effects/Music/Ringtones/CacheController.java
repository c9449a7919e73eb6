/*
 * The listener's first argument is the item's URI, as AudioCacheMap passes it, despite the name
 * fileName.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

/** Implemented by AudioCacheService, which owns the current audio cache map. */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
