/*
 * Holds one static, volatile playlist. Loading and expanding write the same field, so whichever
 * call came last wins.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told by Audio470420_PlaylistManager about each playlist it loads or expands. Nothing starts it
 * as an Android service; it keeps the playlist that it was last handed.
 */
class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
