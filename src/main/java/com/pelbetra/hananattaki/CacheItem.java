/*
 * Mutable record held by AudioCacheMap; its defaults are an empty path, not loaded, size 0 and
 * READY.
 */
package com.pelbetra.hananattaki;

/**
 * One entry of an AudioCacheMap: where the file of a URI is, whether it is there (flag), its size
 * and the state of its download.
 */
public class CacheItem {

	/**
	 * The names are written by AudioCacheMap.writeTo and read back with valueOf, so renaming a
	 * constant makes saved files fail to load.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean flag;
	public int size;
	public Status status = Status.READY;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
