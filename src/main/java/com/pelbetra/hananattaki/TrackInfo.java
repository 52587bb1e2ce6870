/*
 * Carries a track's artist, album and genre tags in public mutable fields.
 */
package com.pelbetra.hananattaki;

/**
 * The tags of a track.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;
}
