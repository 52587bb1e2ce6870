/*
 * Immutable answer of a track lookup; local decides whether onLookupResult reads tags from path.
 */
package com.pelbetra.hananattaki;

/**
 * Where a track's audio can be read from: a local file, whose tags can be read, or a stream.
 */
public class LookupResult {
	public final String path;
	public final boolean local;

	public LookupResult(String path, boolean local) {
		this.path = path;
		this.local = local;
	}
}
