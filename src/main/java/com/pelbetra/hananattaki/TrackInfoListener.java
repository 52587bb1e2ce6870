/*
 * Callback that receives a track's tags once they have been read.
 */
package com.pelbetra.hananattaki;

public interface TrackInfoListener {
	/** trackInfo is null when the track's tags could not be read */
	void onTrackInfo(TrackInfo trackInfo);
}
