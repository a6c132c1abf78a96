/*
 * Declares the single callback through which a track's tags reach whoever asked.
 */
package com.elnobex.eno.songs;

/**
 * Receives the tags of a track on the main thread.
 */
interface TrackInfoListener
{
	void onTrackInfo (TrackInfo trackInfo);
}
