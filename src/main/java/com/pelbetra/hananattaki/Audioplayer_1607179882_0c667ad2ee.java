/*
 * Lists the saved playlist's tracks in a two-column grid and shows one track's info on tap.
 * onCreate registers for the playlist-loaded broadcast, then starts the cache service and the
 * playlist load; the receiver refills tracks from the current playlist. A tap shows progress
 * dialog 3 and starts a TrackLookup whose listener routes the result through onLookupResult to one
 * of three endings, each removing dialog 3. The track fields are shared state that an ending fills
 * before dialog 2 is built from them.
 */
package com.pelbetra.hananattaki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the tracks of the saved playlist in a grid, and the info of a track
 * that is tapped (dialog 3 while it is looked up, then dialog 2).
 */
public class Audioplayer_1607179882_0c667ad2ee extends Activity {

	static final String PLAYLIST_FILENAME = "playlist";

	String lookupError;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	boolean trackInfoReady;
	/**
	 * Built by makeTrackInfoText and read when dialog 2 is created.
	 */
	private String trackInfoText = "";
	/**
	 * Backs the adapter; changed only by playlistReceiver, which then calls notifyDataSetChanged.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist playlist = Audioplayer_1607179882_0c667ad2ee_PlaylistManager.getCurrentPlaylist();
			// Cleared first so a reload replaces the list; a null playlist leaves the grid empty.
			tracks.clear();
			if (playlist != null) {
				tracks.addAll(playlist.tracks);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RecyclerView tracksView = findViewById(R.id.tracks);
		tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = tracks.get(position);
				((TextView) holder.itemView).setText(item.title);
				// The listener is set again on every bind, since a recycled view may have shown
				// another track.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showTrackInfo(item);
					}
				});
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
		tracksView.setAdapter(adapter);

		// Registered before the load is started, so a loaded broadcast sent soon after is not
		// missed; the default category is listed because an intent only matches a filter that
		// holds all of its categories.
		IntentFilter filter = new IntentFilter(Audioplayer_1607179882_0c667ad2ee_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(new Intent("com.pelbetra.hananattaki.AudioCache.action.START", null, this, AudioCacheService.class));
		startService(Audioplayer_1607179882_0c667ad2ee_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Matches the register in onCreate, so the receiver stops touching tracks and adapter
		// after the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 takes trackTitle and trackInfoText when it is built; showDialog reuses a built
		// dialog, so these must be filled and the old one removed before it is shown again.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	final void showTrackInfo(AudioItem item) {
		// The progress dialog is shown before the lookup starts; each of the three endings in
		// onLookupResult removes it.
		showDialog(3);
		new TrackLookup(new ItemLookupListener(this, item)).execute(item.location);
	}

	// the lookup's answer: no result fails, a stream has no tags to read, a file's tags are read
	static void onLookupResult(Audioplayer_1607179882_0c667ad2ee activity, AudioItem item, LookupResult result) {
		// Example: a stream location gives local false, so StreamInfoRunnable shows title and
		// location only; a local file has its tags read on the calling thread before
		// ItemInfoListener fills the fields.
		if (result == null) {
			activity.runOnUiThread(new LookupFailedRunnable(activity));
		} else if (!result.local) {
			activity.runOnUiThread(new StreamInfoRunnable(activity, item));
		} else {
			new ItemInfoListener(activity, item).onTrackInfo(readTrackInfo(result.path));
		}
	}

	// null when the file's tags can't be read
	private static TrackInfo readTrackInfo(String path) {
		// Only artist, album and genre are read; a path the retriever rejects throws a
		// RuntimeException, returned as null, and release runs in finally either way.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			TrackInfo trackInfo = new TrackInfo();
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return trackInfo;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	// the text of dialog 2: the track's fields that are not empty, a line each
	static void makeTrackInfoText(Audioplayer_1607179882_0c667ad2ee activity) {
		StringBuilder text = new StringBuilder();
		for (String value : new String[] { activity.trackArtist, activity.trackAlbum, activity.trackGenre,
				activity.trackComment, activity.trackLocation }) {
			if (value != null && value.length() > 0) {
				// Example: artist A, album null, genre empty, comment empty and location x.mp3
				// give A, a line break, then x.mp3; the title is left out, since dialog 2 uses it
				// as its title.
				text.append(text.length() > 0 ? "\n" : "").append(value);
			}
		}
		activity.trackInfoText = text.toString();
	}

	// a new track's info is coming: the last lookup error is dropped and the info is not ready
	static void clearTrackInfo(Audioplayer_1607179882_0c667ad2ee activity) {
		// lookupError is set only by ItemLookupListener.onError, so each new result drops the
		// message of an earlier lookup.
		activity.lookupError = null;
		activity.trackInfoReady = false;
	}

	// drops the last track's dialog 2, so that showDialog(2) builds it anew
	static void removeTrackInfoDialog(Audioplayer_1607179882_0c667ad2ee activity) {
		activity.removeDialog(2);
	}

	/**
	 * Lookup listener bound to one item. Results are forwarded to the outer class together with
	 * that item.
	 */
	static final class ItemLookupListener implements TrackLookup.LookupListener
	{

		/**
		 * Kept so that the asynchronous result can be shown with the tapped track's title and
		 * location.
		 */
		final Audioplayer_1607179882_0c667ad2ee activity;
		final AudioItem item;

		@Override
		public final void onError(String message, int code)
		{
			// Only the error codes ERROR_BAD_LOCATION and ERROR_NOT_FOUND keep their message
			if (code == TrackLookup.ERROR_BAD_LOCATION || code == TrackLookup.ERROR_NOT_FOUND)
			{
				// Any other error code leaves lookupError at its earlier value.
				activity.lookupError = message;
			}
		}

		@Override
		public final void onResult(LookupResult lookupResult)
		{
			onLookupResult(activity, item, lookupResult);
		}

		ItemLookupListener(Audioplayer_1607179882_0c667ad2ee activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Ends a lookup of a local file: takes the tags read by readTrackInfo, or null, and fills
	 * every track field before showing dialog 2.
	 */
	static final class ItemInfoListener implements TrackInfoListener
	{

		final Audioplayer_1607179882_0c667ad2ee activity;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Removed first so the progress spinner is gone before dialog 2 appears.
			activity.removeDialog(3);
			clearTrackInfo(activity);
			activity.trackTitle = item.title;
			// A null result still completes. Artist, album and genre become empty strings, never
			// null.
			if (trackInfo != null)
			{
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
				activity.trackGenre = trackInfo.genre;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			}
			// The comment is cleared on every call, whatever the track info holds.
			activity.trackComment = "";
			activity.trackLocation = item.location;
			makeTrackInfoText(activity);
			// Set only after every track field is filled, and before dialog 2 is shown.
			activity.trackInfoReady = true;
			removeTrackInfoDialog(activity);
			activity.showDialog(2);
		}

		ItemInfoListener(Audioplayer_1607179882_0c667ad2ee activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Ends a lookup of a stream, run on the UI thread, where there are no tags to read.
	 */
	static final class StreamInfoRunnable
		implements Runnable
	{

		final Audioplayer_1607179882_0c667ad2ee activity;
		final AudioItem item;

		@Override
		public final void run()
		{
			// Same outcome as a null track-info result, but removeTrackInfoDialog runs here before
			// the fields are filled.
			activity.removeDialog(3);
			clearTrackInfo(activity);
			removeTrackInfoDialog(activity);
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackComment = "";
			activity.trackLocation = item.location;
			makeTrackInfoText(activity);
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}

		StreamInfoRunnable(Audioplayer_1607179882_0c667ad2ee activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Ends a lookup that gave no result, run on the UI thread.
	 */
	static final class LookupFailedRunnable
		implements Runnable
	{

		final Audioplayer_1607179882_0c667ad2ee activity;

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// The track fields and trackInfoReady are left unchanged.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		LookupFailedRunnable(Audioplayer_1607179882_0c667ad2ee activity)
		{
			this.activity = activity;
		}
	}
}
