package com.fennorex.locko.music;

/**
 * A stand-in for the app's playback service, which is not part of this code. It only keeps the
 * playlist that playback would use.
 */
class AudioService {

    /** The playlist last loaded, or null. Set on the playlist manager's worker thread. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /** Drops the kept playlist when it is the one that was expanded. */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        if (playlist == oldPlaylist) {
            playlist = null;
        }
    }
}
