package com.elnobex.eno.songs;

/**
 * One track of a playlist. The source (a URL) is also the track's key in the audio cache.
 */
final class AudioItem
{
	final String title;
	final String source;
	final String description;
	final String trackType;
	
	AudioItem (String title, String source, String description, String trackType)
	{
		this.title = title;
		this.source = source;
		this.description = description;
		this.trackType = trackType;
	}
	
	@Override
	public String toString ()
	{
		// Shown by the song list.
		return title;
	}
}
