/*
 * Declares only the listener type that AudioCacheMap.setStatus calls when an item's status
 * changes.
 */
package com.pelbetra.hananattaki;

/**
 * Implemented by the audio cache; its StatusListener hears of each change of an item's status.
 */
public interface AudioCacheStatus {

	interface StatusListener {
		void onStatusChanged(String file, CacheItem.Status status);
	}
}
