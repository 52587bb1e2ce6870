/*
 * Plain serializable record of a track, stored inside a serialized Playlist; location is the
 * string a TrackLookup is started with.
 */
package com.pelbetra.hananattaki;

/**
 * A track of a playlist.
 */
public class AudioItem implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String location;
	public String description;
	public String type;

	public AudioItem(String title, String location, String description, String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
