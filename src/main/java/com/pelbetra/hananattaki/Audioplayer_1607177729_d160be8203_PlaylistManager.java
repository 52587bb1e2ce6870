package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, saves and expands the shared current playlist one intent at a time on
 * a worker thread. It reports results through local broadcasts and keeps its status in shared
 * preferences so that static callers can read it.
 */
public class Audioplayer_1607177729_d160be8203_PlaylistManager 
extends IntentService {

	/**
	 * Also used as the shared preferences file name for the stored status and as the prefix of
	 * every action name.
	 */
	public static final String PACKAGE_NAME = "com.pelbetra.hananattaki.Audioplayer_1607177729_d160be8203.PlaylistManager";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the default maximum age when a load intent has
	 * no max-age extra.
	 */
	private static final int ONE_DAY_MILLISECS = 86400000;

	// Action names for intents that start service methods
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";

	// Save the current playlist to the file named in the intent
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	// Action names for broadcasts sent out by the service.
	public static final String BROADCAST_ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	// Extra data keys used in intents and broadcasts
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelbetra.hananattaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = "com.pelbetra.hananattaki.PlaylistManager.extra.FILENAME";
	// Flag whether to save after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelbetra.hananattaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra data keys used to pass expand-related arguments to service methods.
	private static final String EXTRA_FILES_RES_ID = "com.pelbetra.hananattaki.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelbetra.hananattaki.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.pelbetra.hananattaki.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.pelbetra.hananattaki.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.pelbetra.hananattaki.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelbetra.hananattaki.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Static, so other classes see the same playlist. Only a successful load or expand replaces
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
	 * Nothing resets it to false, so every later intent handled by this instance sees the cancel.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Audioplayer_1607177729_d160be8203_PlaylistManager() {
		super(Audioplayer_1607177729_d160be8203_PlaylistManager.class.getSimpleName());
	}

	/* Create an intent to load the playlist */
	static Intent createLoadIntent(Context context, String filename) {
		// Ask PlaylistManager to fetch playlist from file, and broadcast it back
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607177729_d160be8203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so a saved playlist is accepted however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load an existing playlist from disk
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// check age of playlist relative to current time
				long now = System.currentTimeMillis();
				// The current time is taken before loading, so the age is measured from when the
				// request started.
				loader.load(this, filename);

				// Skip the age check if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? LoadStatus.CANCELLED_LOADING : LoadStatus.ERROR_LOADING);
				} else {
					long age = now - loader.savedTimeMillis;
					// A max age of 0 or less accepts any age. Otherwise the age must lie in
					// 0..maxAgeMillis. For example, a file saved 2 hours ago has age 7,200,000 and
					// passes the one-day limit. A save time in the future gives a negative age and
					// is treated as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						// Playlist is stale. Do not load it
						setStatus(LoadStatus.STALE);
					}

				}

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is an IOException. Swapped, a missing file would be reported as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		// Null means cancelled, failed, stale or unreadable. The status tells these cases apart.
		return loadedPlaylist;
	}

	// Return the last status stored in the shared preferences
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must match a LoadStatus constant name, or valueOf throws.
				// Renaming a constant breaks reading values saved earlier.
				status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return (PACKAGE_NAME + ".");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// below.
		if (playlistToSave != null && (filename != null && !"".equals(filename))) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from reaching the error path.
				return;
			}

			catch (IOException e) {
				e.printStackTrace();

			}
		}
		// Reached for invalid arguments and for a failed write.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * The field feeds this instance's broadcasts. The preferences feed the static status queries,
	 * which have no instance.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		saveStatus("STATUS", loadStatus);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences prefs;

		prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static getStatus call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the field's value, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	// Retrieve the current playlist.
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	// Return whether in the process of expanding the current playlist or not.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
	}

	/*
	 * Return whether in the process of loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus localStatus = getStatus(contextWrapper);
		return (localStatus == LoadStatus.LOADING || localStatus == LoadStatus.EXPANDING);
	}

	/*
	 * Return whether in the process of saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts of this service are sent locally
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop a running load or expansion, unless a save is in progress

		if (status != LoadStatus.SAVING && loader != null) {
			// A running save is left alone so the file is not cut off mid-write.
			if (loader.isLoading() || loader.isSaving()) {
				loader.storageMode = Playlist.PlaylistLoader.PlaylistStorageMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true during the whole load, including
				// the filename check.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of an existing playlist relative to current time that will still be
				// used in 'milliseconds'
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Try to load the playlist from storage
				newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load because a cancel arrives from onStartCommand while the
				// load runs.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Make available for convenient access by other classes
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					final Intent broadcastNotLoaded = new Intent();
					broadcastNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
					broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastNotLoaded);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well so the status covers the time before savePlaylist checks its
				// arguments.
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Takes a local copy because the static field can be replaced while the expansion
				// runs.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String saveFilename;
				boolean saveAfterExpanding;
				final String playlistId = sourcePlaylist.id;

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;

				// All four resource ids must be supplied. The default 0 is not a valid resource
				// id, and getStringArray throws for it.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename with the flag set ends in
				// ERROR_SAVING.
				saveAfterExpanding = "".equals(saveFilename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the playlist's own fields to the expander
							expander.description = sourcePlaylist.description;
							expander.language = sourcePlaylist.language;
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expandedPlaylist = expander.setTracks(filenames, titles, descriptions,
									trackTypes)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService is given the expanded playlist, before currentPlaylist is
					// switched to it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// If expansion succeeded, broadcast that as well.
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Make available for convenient access by other classes
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel intent stops the current load or expansion and then the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it can cut short
				// work that onHandleIntent is already doing.
				cancelled = true;
				// Cancel loading if in the middle of it
				if (loader != null) {
					loader.storageMode = Playlist.PlaylistLoader.PlaylistStorageMode.CANCELLED;
				}
				// Cancel expanding if in the middle of it.
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}
}
