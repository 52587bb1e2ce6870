/*
 * Runs on an IntentService worker thread: reads the named private file into an AudioCacheMap,
 * hands it to AudioCacheService.registerCache and broadcasts the outcome locally through
 * FileDownloader.broadcast, which copies the request's extras.
 */
package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME, registers it with AudioCacheService and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. MERGE_AND_DELETE goes back as given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
		// Stays LOADED only if reading and registering both finish without an IOException; a
		// missing file is told apart from other read errors.
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		FileDownloader.broadcast(this, "com.pelbetra.hananattaki.AudioCacheLoader.broadcast." + result, intent);
	}

	/**
	 * Shared with AudioCacheUpdater; the stream is closed in finally whether parsing succeeds or
	 * throws.
	 */
	static AudioCacheMap read(android.content.Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			return AudioCacheMap.readFrom(in);
		} finally {
			in.close();
		}
	}
}
