/*
 * Marks one URI as downloaded in a cache file from an IntentService worker, using the registered
 * map when there is one and reading the file otherwise, then writes the file back.
 */
package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a download in the cache file AUDIO_CACHE_FILENAME, which need not be the current one:
 * KEY is marked downloaded at PATH and the file is written. Broadcasts SAVED, or ERROR, with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED = "com.pelbetra.hananattaki.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Comes before the action check, so the service goes to the foreground even for an intent
		// it ignores, which returns without any broadcast.
		AudioCacheSaver.startForeground(this);
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pelbetra.hananattaki.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// A missing file throws FileNotFoundException, an IOException, so the result
				// becomes ERROR.
				cache = AudioCacheLoader.read(this, filename);
			}
			cache.setPath(key, intent.getStringExtra("com.pelbetra.hananattaki.extra.PATH"));
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cache);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		FileDownloader.broadcast(this, "com.pelbetra.hananattaki.AudioCacheUpdater.broadcast." + result, intent);
	}
}
