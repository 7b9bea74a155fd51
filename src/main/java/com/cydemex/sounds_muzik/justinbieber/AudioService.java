package com.cydemex.sounds_muzik.justinbieber;

/**
 * The audio side of the app as the playlist manager sees it: it keeps the playlist that it was
 * last told of.
 */
public final class AudioService {

    // The playlist that was last loaded or expanded
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

}
