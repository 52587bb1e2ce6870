/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome as a local broadcast. Each step records a LoadStatus
 * both in a field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer from any context without binding to the service. The playlist
 * last loaded or expanded is kept in a static field; EXPAND and SAVE work from it, and broadcast
 * receivers read it through getCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, by flagging whatever loader or expander the fields hold.
 */
package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607179882_0c667ad2ee_PlaylistManager extends IntentService {

    public Audioplayer_1607179882_0c667ad2ee_PlaylistManager() {
        super("Audioplayer_1607179882_0c667ad2ee_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in load,
     * so a saved playlist of any age is accepted; without this extra onHandleIntent defaults to
     * one day.
     */
    static Intent createLoadIntent (Context context, String fileName) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1607179882_0c667ad2ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed; each sets its
     * status here. Only a fresh playlist is passed on to AudioService.
     */
    private Playlist load(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            LoadStatus newStatus;
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillis = now - loader.savedTimeMillis;
                    // A negative age means the saved time lies in the future, and that also counts
                    // as stale. Example: with maxAgeMillis 86,400,000 and a playlist saved
                    // 90,000,000 ms before now, the age exceeds the limit and the status becomes
                    // STALE.
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return result;
                    }
                    // The playlist reaches AudioService here, before onHandleIntent checks for
                    // cancellation.
                    result = loader.createPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(loader.isCancelled() ? LoadStatus.CANCELLED_LOADING : LoadStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException fnfe) {
                newStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = LoadStatus.ERROR_LOADING;
            }
            // Reached only through the catch blocks; both non-exception paths return inside the
            // try.
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the last status any instance persisted through setStatus; a missing key gives UNKNOWN.
     * The stored string must match a LoadStatus constant name, because valueOf throws
     * IllegalArgumentException for any other value.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            String statusStr = preferences.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Every action constant starts with this prefix, so callers can build action strings from it.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE operate on; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded also write it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1607179882_0c667ad2ee_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a new loader, moving the status from SAVING to SAVED or
     * ERROR_SAVING. A null playlist, as when SAVE runs before anything was loaded, or a null or
     * empty name is rejected before any file access, and the error broadcast carries whatever name
     * was given.
     */
    private void save(Playlist playlist, String playListFileName) {
        if (playlist == null || playListFileName == null || "".equals(playListFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playListFileName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playListFileName);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(playListFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(playListFileName, null);
            }
        }
    }

    /**
     * Keeps the field, which the broadcasts and onDestroy read, in step with the persisted copy
     * that the static queries read; each status change in this class goes through here.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playListFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playListFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the shared current playlist before sending, because the intent carries only the id and
     * receivers look the playlist up through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is whatever load left, such as STALE or NOT_FOUND, so receivers can tell
     * why no playlist arrived.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with a load, the expanded playlist becomes the shared current one before receivers are
     * given its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that follows it is sent.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; the file name and playlist id are added only when known,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1607179882_0c667ad2ee_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they work from an activity or any other
     * ContextWrapper without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method uses it;
        // LocalBroadcastManager delivers only within the app's own process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a loader still reading or parsing is marked
        // cancelled, and an expander that is pending or running is cancelled.
        if (status != LoadStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isParsing())) {
            loader.storageMode = Playlist.PlaylistLoader.PlaylistStorageMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;

            if (LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so status queries see the request
                // while it runs.
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 86,400 s × 1000 = 86,400,000 ms, when the caller gave no
                // maximum age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = load(fileName, maxAgeMillis);

                    // Cancellation wins over the result: even a playlist that load already built
                    // and passed to AudioService is reported as a cancelled load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else
            if (EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // does not change the source midway.
                Playlist pl = currentPlaylist;
                final String playlistId = (pl != null) ? pl.id : null;
                if (pl != null) {
                    // Each id must name a string-array resource; a missing extra falls back to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns the save off; a null name with the flag set still
                    // reaches save, which then records ERROR_SAVING and broadcasts an error.
                    boolean saveAfterExpanding = (!"".equals(outputFilename)) &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title and copies
                            // its artist, genre, album and artwork, then builds a new playlist
                            // from the four arrays of files, titles, descriptions and track types.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.artist = pl.artist;
                                expander.genre = pl.genre;
                                expander.album = pl.album;
                                expander.artwork = pl.artwork;
                                playlist = expander.setTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the optional save, whose own SAVING and then
                        // SAVED or ERROR_SAVING statuses replace it.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            save(playlist, outputFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if (SAVE.equals(action)) {
                // Saves whatever playlist was last loaded, expanded or set; save reports an error
                // if there is none.
                setStatus(LoadStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (CANCEL.equals(action)) {
                // no op...
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting behind the request the worker is running. The intent still goes to the superclass,
     * which queues it for onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.storageMode = Playlist.PlaylistLoader.PlaylistStorageMode.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Used as the base for action and broadcast names and as the preferences file name; extras use
     * their own prefix.
     */
    private static final String PACKAGE_NAME = "com.pelbetra.hananattaki.Audioplayer_1607179882_0c667ad2ee.PlaylistManager";
    private static final String PREF_FILE_NAME = PACKAGE_NAME;
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.pelbetra.hananattaki.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read or change them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
}
