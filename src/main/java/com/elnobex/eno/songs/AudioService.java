package com.elnobex.eno.songs;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded. It plays nothing.
 */
final class AudioService
{
	static volatile Playlist playlist;
	
	private AudioService ()
	{
	}
	
	static void onPlaylistLoaded (Playlist loaded)
	{
		playlist = loaded;
	}
	
	static void onPlaylistExpanded (Playlist expanded)
	{
		playlist = expanded;
	}
}
