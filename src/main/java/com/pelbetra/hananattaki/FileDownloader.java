/*
 * IntentService that downloads one URI to a file at a time on its worker thread, answering each
 * step with a local broadcast that copies the request's extras. Cancel intents are taken in
 * onStartCommand on the main thread and recorded in cancelTimes, which the worker checks before
 * starting and between chunks. Any IOException deletes the partial file and broadcasts ERROR with
 * the exception's message.
 */
package com.pelbetra.hananattaki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and broadcasts locally
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras of the request.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.pelbetra.hananattaki.FileDownloader.";
	private static final String EXTRA = "com.pelbetra.hananattaki.extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/** URI -> time of its last cancel request; requests made up to that time are cancelled */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken here on the main thread, so that it reaches a download that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// A cancel with no TIMESTAMP uses the current time, so it covers every request
				// made before it.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		try {
			if (isCancelled(intent)) {
				broadcast(this, BROADCAST + "CANCELLED", intent);
				return;
			}
			broadcast(this, BROADCAST + "DOWNLOADING", intent);
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// Only 200 counts as success; any other code becomes an IOException and so an
				// ERROR broadcast.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Example: a Content-Type of text/html; charset=utf-8 is cut to text/html before
				// it is looked up in the UNACCEPTABLE_MIME_TYPES list.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException("Unacceptable type " + type + " of " + fromUri);
				}
				// A cancelled copy deletes the partial file and sends CANCELLED instead of
				// DOWNLOADED.
				if (!copy(connection, file, intent)) {
					file.delete();
					broadcast(this, BROADCAST + "CANCELLED", intent);
					return;
				}
			} finally {
				connection.disconnect();
			}
			broadcast(this, BROADCAST + "DOWNLOADED", intent);
		} catch (IOException e) {
			file.delete();
			Intent error = new Intent(intent);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			broadcast(this, BROADCAST + "ERROR", error);
		}
	}

	// false when the download was cancelled
	private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
		// getContentLengthLong gives -1 when the length is unknown, and that value is sent as
		// TOTAL_BYTES unchanged.
		long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
		file.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16384];
			// Cancel is checked after each read and before the write, so the chunk just read is
			// dropped.
			for (int n; (n = in.read(buffer)) >= 0; ) {
				if (isCancelled(intent)) {
					return false;
				}
				out.write(buffer, 0, n);
				done += n;
				// lastProgress starts at 0, so the first chunk always sends PROGRESS; after that
				// at most one goes out every 500 ms.
				if (System.currentTimeMillis() - lastProgress >= 500) {
					lastProgress = System.currentTimeMillis();
					Intent progress = new Intent(intent);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					broadcast(this, BROADCAST + "PROGRESS", progress);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		return true;
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// Example: a cancel at time 1000 covers a request stamped 900 or 1000 but not 1100; a
		// request without TIMESTAMP counts as 0, so any cancel of its URI stops it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	// sends action locally with the extras of the request; the cache services answer this way too
	static void broadcast(Context context, String action, Intent request) {
		// The copy drops the request's component and adds CATEGORY_DEFAULT, so receivers must list
		// that category in their filter.
		Intent intent = new Intent(request).setComponent(null).setAction(action).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
