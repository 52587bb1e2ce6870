/*
 * Holds the one playlist the player uses in a volatile static field; both callbacks just replace
 * it, so the last one called wins.
 */
package com.pelbetra.hananattaki;

/**
 * The player's side of the playlists: the PlaylistManagers hand it each playlist they load or
 * expand.
 */
public class AudioService {

	/** the player's playlist */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
