/*
 * Keeps a current AudioCacheMap of downloaded audio entries under a cache-file name, and drives
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with
 * intents. Their outcomes come back as local broadcasts to four receivers, which update the map
 * and rebroadcast the result as AudioCache broadcasts. The receivers share state such as
 * currentName, cache, pendingDownloads, foregroundCount and the saving and loading names. Each
 * queued download raises foregroundCount, and each finished, cancelled or failed pending download
 * lowers it. When it reaches zero the cache is saved if it changed and the foreground notification
 * is dropped.
 */
package com.pelbetra.hananattaki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheStatus {
	/**
	 * Process-wide registry of caches keyed by cache-file name. It is created lazily by
	 * registerCache, and until then getCache returns null. ConcurrentHashMap lets it be read and
	 * written from several threads without extra locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Capacity given to every AudioCacheMap created here, and exposed through getDefaultCapacity.
	 */
	private static int DEFAULT_CAPACITY = 1024;

	/**
	 * Name of the cache file the current map belongs to. An empty name means none is selected yet,
	 * and setCurrentFile then keeps the existing entries.
	 */
	private String currentName = "";
	private String pendingName = "";   // for getting a new file while the old one is being saved
	/**
	 * URIs whose downloads this service tracks as foreground work. The field is set back to null
	 * whenever it empties, so isPending must check for null first.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save now running, or "" when there is none. startSaver skips a repeat request
	 * for the same name, and the saver receiver ignores results for other names.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the plain load now running, or "" when there is none. loadFile refuses to restart
	 * the same name, and the loader receiver only reports cancel or error results for this name.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Number of startForegroundNotification calls not yet balanced by releaseForegroundDownload;
	 * it never drops below zero.
	 */
	private int foregroundCount;
	/**
	 * Optional extra listener that receives each status change after it has been broadcast.
	 */
	private AudioCacheStatus.StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * lastChangeTime, lastSaveTime and saveStartTime are System.currentTimeMillis values compared
	 * by isChanged. Example: a change at 1000, a save started at 1500 and another change at 1700
	 * leave lastSaveTime at 1500 when the save finishes, so isChanged stays true.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Set in onCreate. Every broadcast sent or received by this service goes through it, so none
	 * of them leave the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Turns the deletion results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
	 * broadcast carrying the file path. It is given to every map created here and attached to maps
	 * adopted from the registry.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Declared after deleteCallback because field initializers run in source order; declared
	 * earlier, the callback would still be null here. onCreate replaces this map if it is null or
	 * EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
	/**
	 * Every status change stamps lastChangeTime, so the next saveIfChanged writes the cache. It
	 * then broadcasts STATUS_CHANGE with the enum name and the URI, and forwards to listener if
	 * one is set.
	 */
	private AudioCacheStatus.StatusListener statusListener = new AudioCacheStatus.StatusListener() {
		@Override
		public final void onStatusChanged(String file, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pelbetra.hananattaki.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.pelbetra.hananattaki.extra.FILE", file);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(file, status);
			}
		}
	};


	/**
	 * Handles FileDownloader broadcasts. It acts only when the download was started under
	 * currentName or when the URI is loaded in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// name of the cache file that started the download
			String cacheFilename = intent.getStringExtra("com.pelbetra.hananattaki.extra.AUDIO_CACHE_FILENAME");
			// True only when the broadcast names the cache file that is current right now; a
			// missing name counts as false.
			boolean isCurrentFile = (cacheFilename != null && cacheFilename.equals(currentName));

			// download started
			if ("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
				// An empty or missing URI is ignored. A download started for another cache file
				// still updates this map when the URI is loaded here.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isLoaded(fromUri))) {
					String toPath = intent.getStringExtra("com.pelbetra.hananattaki.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Marking the URI pending makes the later DOWNLOADED, CANCELLED or ERROR
					// broadcast treat it as foreground and call releaseForegroundDownload.
					addPendingDownload(fromUri);

					Intent i = new Intent();
					i.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
					i.putExtra("com.pelbetra.hananattaki.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(i);
				}
			}

			// download finished
			if ("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isLoaded(fromUri)) {
						String toPath = intent.getStringExtra("com.pelbetra.hananattaki.extra.TO_PATH");
						// The flag is set before the status, so listeners reacting to the
						// DOWNLOADED status already see the entry flagged.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The PendingIntent travels with the download's extras. A cancelled
						// PendingIntent is skipped without notice.
						if (intent.getBooleanExtra("com.pelbetra.hananattaki.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelbetra.hananattaki.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// Must be read before the URI is removed, because isPending is false
						// afterwards.
						boolean isForegroundDownload = (isCurrentFile || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast before the release, since the release may start a save and
						// drop the foreground state.
						broadcastDownloaded(fromUri, toPath);

						if (isForegroundDownload) {
							releaseForegroundDownload();  // balances startForegroundNotification()
						}
					}

					// the download belongs to another cache file: let the updater record it there
					if (!isCurrentFile) {
						// The path is read again because the first toPath lives only in the block
						// above. Both blocks run when the URI is loaded here but the download
						// belongs to another file. startUpdater ignores empty names, URIs or
						// paths.
						String toPath = intent.getStringExtra("com.pelbetra.hananattaki.extra.TO_PATH");
						startUpdater(cacheFilename, fromUri, toPath, intent);
					}
				}
			}

			// progress - updates the notification, no broadcasting
			if ("com.pelbetra.hananattaki.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isLoaded(fromUri))) {
					// Missing extras default to 0.
					long progressBytes = intent.getLongExtra("com.pelbetra.hananattaki.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.pelbetra.hananattaki.extra.TOTAL_BYTES", 0);

					// Only the last path segment is shown, e.g. "/cache/a/song.mp3" becomes
					// "song.mp3".
					String toPath = intent.getStringExtra("com.pelbetra.hananattaki.extra.TO_PATH"), filename = getFileName(toPath);
					Notification n = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}

			// download cancelled
			if ("com.pelbetra.hananattaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isLoaded(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// Only downloads counted as foreground are released, which keeps
					// foregroundCount balanced with download().
					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						releaseForegroundDownload();
					}
				}
			}

			// download failed
			if ("com.pelbetra.hananattaki.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isLoaded(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.pelbetra.hananattaki.extra.ERROR_MESSAGE");
					// A non-empty message is sent with the URI. Otherwise broadcastError sends a
					// generic error with an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.pelbetra.hananattaki.extra.ERROR_MESSAGE", errorMessage);
						i.putExtra("com.pelbetra.hananattaki.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}

					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						releaseForegroundDownload();
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheSaver results that match savingFilename. Each outcome clears
	 * savingFilename and then loads pendingName if one was set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String path = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					// Setting lastSaveTime to the save's start makes isChanged() false until the
					// next change, and keeps changes made while the save ran unsaved.
					lastSaveTime = saveStartTime;

					Intent i = new Intent();
					i.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.pelbetra.hananattaki.extra.FILENAME", path);
					broadcastManager.sendBroadcast(i);
					// Cleared before loadFile so that a later startSaver for the same name is not
					// skipped.
					savingFilename = "";

					if (pendingName != null && pendingName.length() > 0) {
						loadFile(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					// lastSaveTime is left unchanged, so isChanged stays true and the next
					// saveIfChanged tries again.
					broadcastCancelled(path);
					savingFilename = "";

					if (pendingName != null && pendingName.length() > 0) {
						loadFile(pendingName);
						pendingName = "";
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				if (path != null && path.equals(savingFilename)) {
					// As with cancel, the cache still counts as changed after a failed save.
					broadcastError();
					savingFilename = "";

					if (pendingName != null && pendingName.length() > 0) {
						loadFile(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}


	/**
	 * Handles AudioCacheLoader results of two kinds: merge loads started by loadAndMerge, marked
	 * by MERGE_AND_DELETE, and plain loads started by loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// mergeCache returns false when the name is the current one or no map is
						// registered under it, and nothing is broadcast in that case.
						if (mergeCache(filename)) {
							// Stamped so that the merged content counts as changed and is written
							// by the next save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load that finishes after the service has switched to another name is
						// only cleared, not adopted.
						if (filename.equals(currentName)) {
							// keepCurrent merges the current entries into the loaded map. If no
							// map is registered under the name, switchCache calls loadFile.
							// loadingFilename still equals the name at that point, so loadFile
							// returns at once and no second load starts.
							switchCache(filename, true);

							if (filename.equals(pendingName)) {
								pendingName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared only after switchCache, which is what blocks the reload
							// described above.
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.MERGE_AND_DELETE", false);
				// Merge attempts that fail for another reason write no marker, so loadAndMerge may
				// try those files again.
				if (merge) {
					// if a file to merge was not found, make the SharedPreferences entry for it so that it is not tried again
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!merge) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * Handles results of AudioCacheUpdater runs started by startUpdater. KEY holds the URI and
	 * PATH holds the local file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.pelbetra.hananattaki.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.pelbetra.hananattaki.extra.PATH");

					if (intent.getBooleanExtra("com.pelbetra.hananattaki.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelbetra.hananattaki.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// True only for URIs this service still counts as foreground. Both branches
					// broadcast DOWNLOADED, but only a pending URI releases the foreground count.
					boolean isForegroundDownload = isPending(key);
					if (isForegroundDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						releaseForegroundDownload();  // balances startForegroundNotification()
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.pelbetra.hananattaki.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isForegroundDownload = isPending(key);
					if (isForegroundDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						releaseForegroundDownload();  // balances startForegroundNotification()
					}
				}
			} else if ("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.pelbetra.hananattaki.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isForegroundDownload = isPending(key);
					if (isForegroundDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						releaseForegroundDownload();  // balances startForegroundNotification()
					}
				}
			}
		}
	}


	public AudioCacheService() {
		super();
	}

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Each bind returns a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;  // so onRebind() can be called in the future
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// in getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
		// has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the field initializer normally exists. This restores one if the field was
		// nulled or holds the EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
		}
		// The field initializer gives the map only the delete callback, so the status listener is
		// attached here.
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelbetra.hananattaki.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pelbetra.hananattaki.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pelbetra.hananattaki.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelbetra.hananattaki.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resets the save and load names together with registering their receivers, so
				// stale names cannot match new results.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.pelbetra.hananattaki.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result broadcast reaches a half-torn-down service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Any unsaved change is handed to the saver before cache is set to null. startSaver
		// registers the map in the static registry, so it stays reachable by name.
		saveIfChanged();
		if (cache != null) {
			// Detached so that later changes to this map, which may live on in the registry, do
			// not call back into the destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;
		super.onDestroy();
	}

	/**
	 * Dispatches the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentName when
	 * FILENAME is missing or empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.pelbetra.hananattaki.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.pelbetra.hananattaki.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentName != null && currentName.length() > 0)) {
				filename = currentName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
			// finished save.
			if (!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.pelbetra.hananattaki.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentName != null && currentName.length() > 0)) {
				filename = currentName;
			}

			loadFile(filename);
		} else if (action.equals("com.pelbetra.hananattaki.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.pelbetra.hananattaki.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pelbetra.hananattaki.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelbetra.hananattaki.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.pelbetra.hananattaki.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.pelbetra.hananattaki.extra.FROM_URI");
			deleteDownload(fromUri);
		}

		// The service is not recreated after being killed unless new start requests are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * Each call adds one to the count. All calls share one notification id, so concurrent
	 * downloads show a single notification.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Example: two queued downloads raise the count to 2. The first release leaves 1 and stays in
	 * the foreground. The second reaches 0, saves if changed, and removes the notification with
	 * stopForeground(true). Extra releases are clamped at 0.
	 */
	private void releaseForegroundDownload() {
		foregroundCount--;  // balances startForegroundNotification()
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	// records a download that belongs to another cache file through AudioCacheUpdater
	private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent sourceIntent) {
		if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty()
				|| toPath == null || toPath.isEmpty()) {
			return;
		}

		Intent updaterIntent = new Intent("com.pelbetra.hananattaki.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (sourceIntent != null) {
			updaterIntent.putExtras(sourceIntent.getExtras());
		}
		updaterIntent.putExtra("com.pelbetra.hananattaki.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updaterIntent.putExtra("com.pelbetra.hananattaki.extra.KEY", fromUri);
		updaterIntent.putExtra("com.pelbetra.hananattaki.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Registers a map under a name, or removes the name when cache is null. An empty or null name
	 * is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}

		return cacheMaps.get(filename);
	}

	/**
	 * Writes the key "notfound_" + filename. apply() writes the change to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		// The "AudioCacheService" preferences are shared with loadAndMerge().
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);  // this __must__ be kept in sync with loadAndMerge()
				editor.apply();
			}
		}
	}

	/**
	 * Returns without action for an empty name or a null map. The saver intent carries only the
	 * name, so the map is registered under that name first. saveStartTime is taken before the
	 * saver starts, so changes made during the save stay newer than it.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}

		// if the saver is already saving this file, leave it
		if (filename.equals(savingFilename)) {
			return;
		}

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saverIntent.putExtra("com.pelbetra.hananattaki.extra.FILENAME", filename);

		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saverIntent);
	}

	// makes the cache registered under filename the current cache; if there is none, an empty cache (with
	// keepCurrent, the current one) is used and filename is loaded from storage
	private void switchCache(String filename, boolean keepCurrent) {
		// Example: with current "a" and keepCurrent true, and a map registered for "b", the
		// entries of "a" are merged into b's map and b's map becomes current.
		AudioCacheMap newCache = getCache(filename);

		// no cache for this name yet: start with an empty one, or keep the current one, and load the file
		if (newCache == null) {
			if (!keepCurrent || cache == null) {
				cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
			}
			// The listener is reattached because onDestroy may have cleared it on this map.
			cache.statusListener = statusListener;
			// Registered before the load starts, so getCache returns this map for the name from
			// now on.
			registerCache(filename, cache);
			loadFile(filename);
		} else {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusListener;

			if (keepCurrent && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}

			cache = newCache;
		}

		// Set last, after cache has been switched. A plain load result is adopted only while its
		// name matches currentName.
		currentName = filename;
	}

	// merges the current cache into the cache loaded for filename, makes the result the current cache
	// and deletes the file of filename
	private boolean mergeCache(String filename) {
		// Refuses the current name, because merging a file into itself would then delete it.
		if (filename == null || filename.length() <= 0 || filename.equals(currentName)) {
			return false;
		}

		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			return false;
		}

		if (newCache != null) {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusListener;

			if (newCache != cache && cache != null) {
				newCache.mergeFrom(cache);
			}

			cache = newCache;
			// The merged map is registered under currentName, not filename. Example: with current
			// "a" and merge file "b", a's entries go into b's map, which becomes current and is
			// registered as "a". Then b's file is deleted, "notfound_b" is set and "b" is removed
			// from the registry.
			registerCache(currentName, cache);
		}

		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// file is deleted in the background.
		File oldCacheFile = getFileStreamPath(filename);
		String oldCachePath = oldCacheFile.getAbsolutePath();
		if (oldCacheFile.exists()) {
			// The deletion result is ignored.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onDeleted(boolean success) {
				}
			}).execute(oldCachePath);
		}

		markNotFound(this, filename);
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(filename);
		}

		return true;
	}

	// saves the currently selected cache if it changed since the last save
	private void saveIfChanged() {
		// With an empty currentName, startSaver returns without saving.
		if (isChanged()) {
			startSaver(currentName, cache);
		}
	}

	/**
	 * Tells listeners that no download was needed because the file already exists at toPath.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelbetra.hananattaki.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelbetra.hananattaki.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelbetra.hananattaki.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra to signal an error that is not tied to one URI.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String content) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.ERROR_MESSAGE", content);
		intent.putExtra("com.pelbetra.hananattaki.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelbetra.hananattaki.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetra.hananattaki.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean isChanged() {
		// Strictly greater: a change stamped in the same millisecond as the last save start counts
		// as saved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The builder is shared and built lazily. Settings made for one notification, such as
	 * progress, carry into the next build unless they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/'.
	 * Example: "C:\\x\\b.mp3" gives "b.mp3". A path without separators comes back whole, and null
	 * gives "".
	 */
	private static String getFileName(String path) {
		String filename = "";
		if (path != null) {
			filename = path;
			int index = filename.lastIndexOf('/');
			if (index < 0) {
				index = filename.lastIndexOf('\\');
			}
			if (index >= 0) {
				filename = filename.substring(index + 1);
			}
		}
		return filename;
	}

	private void saveCache(String name) {
		startSaver(name, cache);
	}

	// loads another cache file to merge it into the current cache, unless it was not found before
	public final void loadAndMerge(String filename) {
		// The loader reports back through the loader receiver with MERGE_AND_DELETE set, which
		// leads to mergeCache. Names marked not found, and the current name, are never requested.
		if (filename.length() <= 0) {
			return;
		}

		boolean notFound = false;
		SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sp != null) {
			notFound = sp.getBoolean("notfound_" + filename, false);
		}

		if (!notFound && !filename.equals(currentName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.pelbetra.hananattaki.extra.FILENAME", filename);
			loaderIntent.putExtra("com.pelbetra.hananattaki.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * Example: with currentName "a", selecting "b" registers and saves a's map, then switches to
	 * b's registered map or to a new empty one. Selecting "a" again does nothing.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		// without a previous file the current content is kept in the new cache
		if (cache != null) {
			if (filename.equals(currentName)) {
				return;
			} else if (currentName != null && currentName.length() > 0) {
				// The save runs asynchronously; registering a's map keeps it reachable by name
				// after cache is replaced below.
				registerCache(currentName, cache);   // put previous cache globally so its content can be persisted
				saveCache(currentName);
			} else {
				switchCache(filename, true);
				return;
			}
		}

		// Also reached when cache is null, for example after onDestroy.
		switchCache(filename, false);
	}

	/**
	 * The set holds each URI once, so repeated adds have no further effect.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	final void loadFile(String filename) {
		// Asking again for the name already loading does nothing. Different names replace
		// loadingFilename, so only the newest load's cancel or error results are reported.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.pelbetra.hananattaki.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loaderIntent);

		if (filename.equals(pendingName)) {
			pendingName = "";
		}
	}

	/**
	 * Forwards to the current map. Like the other setters below, it does nothing when there is no
	 * cache.
	 */
	public final void setFlag(String fromUri, boolean flag) {
		if (cache != null) {
			cache.setFlag(fromUri, flag);
		}
	}

	public final void setSize(String fromUri, int size) {
		if (cache != null) {
			cache.setSize(fromUri, size);
		}
	}

	public final void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
		if (cache != null) {
			cache.setSizeAndStatus(fromUri, size, status);
		}
	}

	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	/**
	 * Returns true if the URI is already pending, if its file already exists and overwriteFile is
	 * false, or if a download was queued. Returns false when offline or when there is no cache or
	 * URI. Only a queued download raises the foreground count, and a URI that is already pending
	 * adds no second one.
	 */
	public final boolean download(String fromUri, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent) {
		// A pending URI returns without raising foregroundCount a second time.
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// An existing file is reused only when the entry has a path and that file still
			// exists. A missing file falls through to a new download.
			if (!overwriteFile && cache.hasEntry(fromUri)) {
				String toPath = cache.getPath(fromUri);
				File f = new File(toPath);
				if (f.exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			if (NetworkUtils.isOnline()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The service enters the foreground before the download service is started. The
				// raised count is balanced when the pending URI finishes, is cancelled or fails.
				startForegroundNotification(notification);
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				String directory = cache.getDirectory();
				File d = new File(directory);
				// The result of mkdirs is ignored; an existing directory is fine.
				d.mkdirs();

				String toPath = cache.createPendingPath(fromUri);
				// Stored first, so the getFilePath call below returns this pending path.
				cache.setPath(fromUri, toPath);

				// start the download
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
				intent.putExtra("com.pelbetra.hananattaki.extra.TO_PATH", getFilePath(fromUri));
				intent.putExtra("com.pelbetra.hananattaki.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.pelbetra.hananattaki.extra.AUTOPLAY", autoplay);
				// The current name travels with the download so the receiver can tell whether a
				// broadcast belongs to the current file.
				intent.putExtra("com.pelbetra.hananattaki.extra.AUDIO_CACHE_FILENAME", currentName);
				intent.putExtra("com.pelbetra.hananattaki.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.pelbetra.hananattaki.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives OVERWRITE as false; overwriteFile only decides
				// whether the existing-file shortcut above is skipped.
				intent.putExtra("com.pelbetra.hananattaki.extra.OVERWRITE", false);
				ArrayList<String> forbiddenMimes = new ArrayList<String>();
				// HTML responses are refused as non-audio.
				forbiddenMimes.add("text/html");
				intent.putStringArrayListExtra("com.pelbetra.hananattaki.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimes);
				startService(intent);

				addPendingDownload(fromUri);
				return true;
			}
		}

		return false;
	}

	public final boolean downloadSimple(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Only queued or downloading entries are cancelled. The outcome arrives later as a CANCELLED
	 * broadcast handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.pelbetra.hananattaki.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.pelbetra.hananattaki.extra.FROM_URI", fromUri);
				intent.putExtra("com.pelbetra.hananattaki.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.pelbetra.hananattaki.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	public final boolean deleteDownload(String fromUri) {
		// Returns false without a cache, URI or entry, and also when offline. Otherwise it returns
		// true, even when the entry has no path and nothing is done.
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		} else if (!NetworkUtils.isOnline()) {
			return false;
		} else if (!cache.hasEntry(fromUri)) {
			return false;
		}

		// Captured so the deletion callback updates the map it was asked of.
		final AudioCacheMap deletingCache = cache;
		final String filePath = cache.getPath(fromUri);
		if (filePath != null && filePath.length() > 0) {
			File f = new File(filePath);
			if (f.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean success) {
						if (success) {
							// Runs after the background deletion and resets the entry in the
							// cache it was asked of, even if another one is current by then.
							deletingCache.setFlag(fromUri, false);
							deletingCache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, filePath);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				// no file to delete, just reset the entry
				cache.setFlag(fromUri, false);
				cache.setStatus(fromUri, CacheItem.Status.READY);
			}
		}

		return true;
	}

	/**
	 * When there is no cache, the accessors below return fallback values: CacheItem.empty(), false
	 * or "".
	 */
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	public final boolean isCached(String fromUri) {
		return (cache != null ? cache.isLoaded(fromUri) : false);
	}

	public final boolean hasEntry(String fromUri) {
		return (cache != null ? cache.hasEntry(fromUri) : false);
	}

	public final String getCacheDirectory() {
		return (cache != null ? cache.getDirectory() : "");
	}

	public final String getFilePath(String fromUri) {
		return (cache != null ? cache.getPath(fromUri) : "");
	}

	public final String getEntryPath(String fromUri) {
		return (cache != null ? cache.getEntryPath(fromUri) : "");
	}
}
