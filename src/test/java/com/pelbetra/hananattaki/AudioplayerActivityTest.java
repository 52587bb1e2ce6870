/*
 * Starts the player activity over a saved playlist and checks several things: the track grid,
 * which services the start launches, what tapping a track shows, and the grid's column count on a
 * wide screen. Each test writes the playlist first. It then lets the Harness run the services the
 * activity starts until the playlist is loaded and the grid shows one child per track. Track tags
 * come from Robolectric's metadata retriever shadow, and results are read from the latest dialog
 * or toast.
 */
package com.pelbetra.hananattaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private Harness harness;
	private ActivityController<Audioplayer_1607179882_0c667ad2ee> controller;
	private RecyclerView grid;

	@Before
	public void setUp() {
		// Only the loaded-playlist broadcast is recorded, since start waits on it.
		harness = new Harness(Audioplayer_1607179882_0c667ad2ee_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	}

	@After
	public void tearDown() {
		controller.destroy();
		harness.close();
	}

	private void start(AudioItem... tracks) throws Exception {
		Playlist playlist = PlaylistManagerTest.playlist("saved");
		for (AudioItem track : tracks) {
			playlist.tracks.add(track);
		}
		// The activity reads its playlist from PLAYLIST_FILENAME, so the playlist must be written
		// before the activity is built.
		new Playlist.PlaylistLoader(playlist).save(harness.app, Audioplayer_1607179882_0c667ad2ee.PLAYLIST_FILENAME);
		controller = Robolectric.buildActivity(Audioplayer_1607179882_0c667ad2ee.class).setup();
		harness.await(Audioplayer_1607179882_0c667ad2ee_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		grid = controller.get().findViewById(R.id.tracks);
		// The grid fills in after the broadcast, so this waits until every track has a child view.
		harness.until(() -> grid.getChildCount() == tracks.length);
	}

	private String shownTitle(int position) {
		return ((TextView) grid.getChildAt(position)).getText().toString();
	}

	/** taps a track and waits for what follows dialog 3: dialog 2 (returned) or a toast */
	private ShadowAlertDialog tap(int position) {
		grid.getChildAt(position).performClick();
		// Waits until the newest dialog is no longer a progress dialog or a toast has appeared; if
		// there is a toast, null is returned.
		harness.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
		return ShadowToast.getLatestToast() != null ? null : shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	@Test
	public void startShowsTheSavedPlaylist() throws Exception {
		start(new AudioItem("One", "1.mp3", "", ""), new AudioItem("Two", "2.mp3", "", ""), new AudioItem("Three", "3.mp3", "", ""));
		assertEquals("One Two Three", shownTitle(0) + " " + shownTitle(1) + " " + shownTitle(2));
		// Launch order is fixed: the audio cache START intent comes first, then the playlist
		// manager.
		assertEquals(AudioCacheService.class.getName(), harness.started.get(0).getComponent().getClassName());
		assertEquals("com.pelbetra.hananattaki.AudioCache.action.START", harness.started.get(0).getAction());
		assertEquals(Audioplayer_1607179882_0c667ad2ee_PlaylistManager.class.getName(), harness.started.get(1).getComponent().getClassName());
	}

	@Test
	public void tappingATrackShowsItsInfo() throws Exception {
		File tagged = new File(harness.app.getFilesDir(), "tagged.mp3");
		assertTrue(tagged.createNewFile());
		// The file is empty; its tags come from the shadow, keyed by the file's path.
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
		ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
		start(new AudioItem("Tagged", tagged.getPath(), "", ""), new AudioItem("Stream", "https://localhost/stream.mp3", "", ""),
				new AudioItem("Missing", "/no/such/file.mp3", "", ""));

		ShadowAlertDialog info = tap(0);
		assertEquals("Tagged", info.getTitle());
		// A local file shows artist, album and genre, one per line, followed by its path.
		assertEquals("An artist\nAn album\nA genre\n" + tagged.getPath(), info.getMessage());

		info = tap(1);
		assertEquals("Stream", info.getTitle());
		// A stream URL shows only the URL.
		assertEquals("https://localhost/stream.mp3", info.getMessage());

		// A path that cannot be read gives a toast instead of a dialog.
		tap(2);
		assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w1600dp-h1000dp")
	public void theGridHasColumnsOfTheGridWidth() throws Exception {
		start(new AudioItem("One", "1.mp3", "", ""));
		assertEquals(1600, grid.getWidth());
		// getGridWidth reports 1000 here, although the grid itself is 1600 wide.
		assertEquals(1000, DisplayHelper.getGridWidth(controller.get()));
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		ViewGroup parent = (ViewGroup) grid.getParent();
		// Detaching and reattaching the grid must keep the same 3 columns.
		parent.removeView(grid);
		parent.addView(grid);
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
}
