/*
 * Classifies one location string in the background and reports the outcome on the main thread.
 * doInBackground picks the result and stores any error message and code in fields. onPostExecute
 * then reads those fields, so each task looks at exactly one location, the first argument, and
 * runs once.
 */
package com.pelbetra.hananattaki;

import android.os.AsyncTask;

import java.io.File;

/**
 * Finds, off the main thread, where a track's audio can be read from its location: an http(s) URL
 * is streamed, anything else is a local file (a plain path or a file: URI). The listener hears on
 * the main thread, through onResult, a LookupResult, or null after onError (ERROR_NOT_FOUND when
 * no such file can be read, ERROR_BAD_LOCATION when the location can't be used).
 */
public class TrackLookup extends AsyncTask<String, Void, LookupResult> {

	public interface LookupListener {
		void onResult(LookupResult lookupResult);

		void onError(String message, int code);
	}

	public static final int ERROR_NOT_FOUND = -1;
	public static final int ERROR_BAD_LOCATION = -3;

	private final LookupListener listener;
	private String errorMessage;
	private int errorCode;

	public TrackLookup(LookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected LookupResult doInBackground(String... locations) {
		String location = locations[0];
		if (location == null || location.isEmpty()) {
			errorMessage = "No location";
			errorCode = ERROR_BAD_LOCATION;
			return null;
		}
		if (location.startsWith("http://") || location.startsWith("https://")) {
			return new LookupResult(location, false);
		}
		String path = location.startsWith("file://") ? location.substring(7) : location;
		if (path.contains(":")) {
			errorMessage = "Unsupported location " + location;
			errorCode = ERROR_BAD_LOCATION;
			return null;
		}
		if (!new File(path).canRead()) {
			errorMessage = "Cannot read " + path;
			errorCode = ERROR_NOT_FOUND;
			return null;
		}
		return new LookupResult(path, true);
	}

	@Override
	protected void onPostExecute(LookupResult result) {
		if (result == null) {
			listener.onError(errorMessage, errorCode);
		}
		// This also runs after onError, so a failed lookup reaches the listener twice, the second
		// time as onResult(null).
		listener.onResult(result);
	}
}
