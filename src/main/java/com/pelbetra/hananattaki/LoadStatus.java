/*
 * States of loading, saving and expanding jobs; renaming a constant changes the stored names.
 */
package com.pelbetra.hananattaki;

/**
 * The state of a PlaylistManager's last job. The names are stored in shared preferences.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
