/*
 * Loading, expanding and saving each have a running state followed by their outcomes, and UNKNOWN
 * stands before any of them.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

/** The states that Audio470420_PlaylistManager stores and broadcasts for a playlist. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
