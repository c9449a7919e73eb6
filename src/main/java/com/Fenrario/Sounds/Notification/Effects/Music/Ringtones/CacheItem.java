/*
 * Plain mutable fields that AudioCacheMap changes under its own monitor. An empty path means no
 * file, and emptyItem returns a fresh object on each call.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

/** One sound in an AudioCacheMap: where its file is, whether it is cached, and its download state. */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int progress;
    String path = "";
    boolean cached;

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
