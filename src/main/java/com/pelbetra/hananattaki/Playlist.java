/*
 * Serializable playlist with two helpers: PlaylistLoader reads or writes one through Java object
 * serialization in a private file, and PlaylistExpander builds one from parallel arrays. Both keep
 * a volatile state that another thread can set to cancel, and each checks it between chunks or
 * tracks. The fixed serialVersionUID lets earlier files be read as long as field changes stay
 * compatible under Java serialization.
 */
package com.pelbetra.hananattaki;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in an app's private file; PlaylistExpander
 * makes one from arrays of track data.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String artist;
	public String genre;
	public String album;
	public String artwork;
	public String description;
	public String language;
	public String author;
	/**
	 * Starts empty, so a built playlist with no tracks has an empty list, not null.
	 */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Reads (load) or writes (save) a playlist in the app's private file of the given name.
	 * Setting storageMode to CANCELLED from another thread stops a read.
	 */
	public static class PlaylistLoader {

		public enum PlaylistStorageMode { IDLE, READING, PARSING, SAVING, DONE, FAILED, CANCELLED }

		public volatile PlaylistStorageMode storageMode = PlaylistStorageMode.IDLE;
		/** when the file read by load() was last saved */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that holds no playlist leaves the
		 * loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			// The file is read whole into memory before parsing, so a cancel can stop it between 8
			// KB chunks; the early return leaves storageMode CANCELLED and the earlier playlist in
			// place.
			storageMode = PlaylistStorageMode.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0; ) {
					if (storageMode == PlaylistStorageMode.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Taken from the file's modification time once its bytes are in memory.
			savedTimeMillis = context.getFileStreamPath(filename).lastModified();
			storageMode = PlaylistStorageMode.PARSING;
			try {
				playlist = (Playlist) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				storageMode = PlaylistStorageMode.FAILED;
				return;
			}
			// A cancel that came during parsing stays CANCELLED, though playlist has already been
			// replaced.
			if (storageMode == PlaylistStorageMode.PARSING) {
				storageMode = PlaylistStorageMode.DONE;
			}
		}

		public Playlist createPlaylist(Context context) {
			// Null until a load succeeds, unless a playlist was given to the constructor; a failed
			// load keeps the earlier value.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			storageMode = PlaylistStorageMode.SAVING;
			// MODE_PRIVATE replaces any earlier file; if writing throws, storageMode stays SAVING.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
			try {
				out.writeObject(playlist);
			} finally {
				out.close();
			}
			storageMode = PlaylistStorageMode.DONE;
		}

		public boolean isCancelled() {
			return storageMode == PlaylistStorageMode.CANCELLED;
		}

		public boolean hasFailed() {
			return storageMode == PlaylistStorageMode.FAILED;
		}

		public boolean isReading() {
			return storageMode == PlaylistStorageMode.READING;
		}

		public boolean isParsing() {
			return storageMode == PlaylistStorageMode.PARSING;
		}

		/**
		 * True in both phases of load; SAVING does not count.
		 */
		public boolean isLoading() {
			return isReading() || isParsing();
		}

		public boolean isSaving() {
			return storageMode == PlaylistStorageMode.SAVING;
		}
	}

	/**
	 * Builds a playlist from the tracks' files, titles, descriptions and types; the fields set
	 * on the expander are copied into it.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String artist;
		public String genre;
		public String album;
		public String artwork;
		public String description;
		public String language;
		public String author;
		private final String id;
		private final String title;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The four arrays are parallel: build reads index i of each for file i, so the others must
		 * be at least as long as files.
		 */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		// null when cancelled
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// The expander's fields are read here, so they must be set before build; build can run
			// again after DONE.
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.album = album;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.language = language;
			playlist.author = author;
			for (int i = 0; i < files.length; i++) {
				// A cancel from another thread is seen here between tracks, because state is
				// volatile.
				if (state == State.CANCELLED) {
					return null;
				}
				// Example: files of length 2 give two AudioItems, each made from titles[i],
				// files[i] as its location, descriptions[i] and types[i].
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}
}
