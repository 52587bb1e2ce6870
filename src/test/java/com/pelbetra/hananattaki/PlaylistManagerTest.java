/*
 * Runs one set of tests for loading, saving, expanding and cancelling against two PlaylistManager
 * classes. Their operations are static, so call finds a method by name through reflection. setUp
 * clears the current playlist because that state outlives a test. Each job is started as an intent
 * through the Harness, and its result is read from a prefixed broadcast or that broadcast's STATUS
 * extra.
 */
package com.pelbetra.hananattaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Runs each job against both PlaylistManagers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.pelbetra.hananattaki.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row gives the run's name, the class, and the prefix for its actions and broadcasts;
		// one class supplies the prefix through getPackagePrefix, the other through
		// getActionPrefix.
		return Arrays.asList(new Object[][] {
				{ "d160be8203", Audioplayer_1607177729_d160be8203_PlaylistManager.class, Audioplayer_1607177729_d160be8203_PlaylistManager.getPackagePrefix() },
				{ "0c667ad2ee", Audioplayer_1607179882_0c667ad2ee_PlaylistManager.class, Audioplayer_1607179882_0c667ad2ee_PlaylistManager.getActionPrefix() } });
	}

	private final Class<?> manager;
	private final String prefix;
	private Harness harness;

	public PlaylistManagerTest(String name, Class<?> manager, String prefix) {
		this.manager = manager;
		this.prefix = prefix;
	}

	@Before
	public void setUp() {
		harness = new Harness(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		// The cast makes args a one-element array holding null; a bare null would pass a null
		// array instead of one argument.
		call("setCurrentPlaylist", (Playlist) null);
	}

	@After
	public void tearDown() {
		harness.close();
	}

	private Object call(String name, Object... args) {
		try {
			// Takes the first declared method with that name, so overloads are not told apart and
			// args must fit that method.
			for (Method method : manager.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					// Invoked on null, so only static methods work.
					return method.invoke(null, args);
				}
			}
			throw new AssertionError(name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Intent action(String name) {
		// The class is set explicitly so Harness.start can find the service.
		return new Intent(prefix + "action." + name).setClass(harness.app, manager);
	}

	/** the status that a broadcast of name reports */
	private String status(String name) {
		return harness.await(prefix + "broadcast." + name).getStringExtra(EXTRA + "STATUS");
	}

	static Playlist playlist(String id, String... titles) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		for (String title : titles) {
			// Each title becomes a track whose file is the title plus .mp3; e.g. one gives
			// one.mp3.
			playlist.tracks.add(new AudioItem(title, title + ".mp3", "", "audio/mpeg"));
		}
		return playlist;
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		new Playlist.PlaylistLoader(playlist("saved", "one")).save(harness.app, "list");
		harness.start((Intent) call("createLoadIntent", harness.app, "list"));
		assertEquals("saved", harness.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals("one", loaded.tracks.get(0).title);
		// The loaded playlist must be the very object that AudioService holds.
		assertSame(loaded, AudioService.playlist);
		assertEquals(LoadStatus.FRESH, call("getStatus", (ContextWrapper) harness.app));

		harness.start(action("LOAD").putExtra(EXTRA + "FILENAME", "absent"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
		// An empty filename is reported as an error, not as a missing file.
		harness.start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_LOADING", status("ERROR"));
		// Backdates the file by two days (172800000 ms), so the same file now loads as STALE.
		assertTrue(harness.app.getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		harness.start(action("LOAD").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
		// An empty file that cannot be parsed is reported as ERROR_LOADING on the not-loaded
		// broadcast.
		harness.app.openFileOutput("broken", Context.MODE_PRIVATE).close();
		harness.start(action("LOAD").putExtra(EXTRA + "FILENAME", "broken"));
		assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
		// After all these loads, none may still be reported as loading or expanding.
		assertEquals(false, call("isLoadingOrExpanding", (ContextWrapper) harness.app));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		call("setCurrentPlaylist", playlist("current", "one"));
		harness.start(action("SAVE").putExtra(EXTRA + "FILENAME", "out"));
		harness.await(prefix + "broadcast.PLAYLIST_SAVED");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(harness.app, "out");
		assertEquals("current", loader.createPlaylist(harness.app).id);

		// SAVE without a filename fails with ERROR_SAVING.
		harness.start(action("SAVE"));
		assertEquals("ERROR_SAVING", status("ERROR"));
	}

	@Test
	public void expandsFromTheTrackArraysAndSaves() throws Exception {
		// With no current playlist, since setUp cleared it, EXPAND fails.
		harness.start(action("EXPAND"));
		assertEquals("ERROR_EXPANDING", status("ERROR"));

		call("setCurrentPlaylist", playlist("current"));
		// Expands from the title, file, description and type arrays and then saves the result to
		// expanded.
		harness.start(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("current", harness.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		harness.await(prefix + "broadcast.PLAYLIST_SAVED");
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertSame(expanded, AudioService.playlist);
		// Compares the array with the first two tracks, so track_titles must hold exactly two
		// entries.
		assertEquals(Arrays.asList(harness.app.getResources().getStringArray(R.array.track_titles)),
				Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(harness.app, "expanded");
		assertEquals(2, loader.createPlaylist(harness.app).tracks.size());
	}

	@Test
	public void cancelStopsALoadAndTheStatusIsStored() throws Exception {
		new Playlist.PlaylistLoader(playlist("saved")).save(harness.app, "list");
		// CANCEL arrives before the load, and the load then reports CANCELLED_LOADING.
		harness.start(action("CANCEL"));
		harness.start((Intent) call("createLoadIntent", harness.app, "list"));
		assertEquals("CANCELLED_LOADING", status("ERROR"));
		assertEquals(LoadStatus.CANCELLED_LOADING, call("getStatus", (ContextWrapper) harness.app));
		assertEquals(false, call("isLoadingOrExpanding", (ContextWrapper) harness.app));

		// The preferences file is named by the prefix without its last character; writing
		// EXPANDING there shows that the status checks read this stored value.
		harness.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(true, call("isExpanding", (ContextWrapper) harness.app));
		assertEquals(true, call("isSavingOrExpanding", (ContextWrapper) harness.app));
	}
}
