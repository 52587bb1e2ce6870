/*
 * Saves a registered cache on an IntentService worker: startForeground goes first, the map is
 * looked up by file name in AudioCacheService, written to the private file, and the result
 * broadcast locally with the request's extras.
 */
package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String filename = intent.getStringExtra("com.pelbetra.hananattaki.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays ERROR when no cache is registered under the name or the write throws.
		String result = "ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileDownloader.broadcast(this, "com.pelbetra.hananattaki.AudioCacheSaver.broadcast." + result, intent);
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces the file's contents; the stream is closed in finally even if
		// writeTo throws.
		OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			cache.writeTo(out);
		} finally {
			out.close();
		}
	}

	// started with startForegroundService(), so it has to come to the foreground
	static void startForeground(android.app.Service service) {
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}
}
