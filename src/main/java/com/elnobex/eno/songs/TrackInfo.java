/*
 * Reads an audio file's artist, album and duration through MediaMetadataRetriever on a new thread,
 * then posts the result or the error runnable to the main looper. A missing tag becomes an empty
 * string. The retriever is released before anything is posted.
 */
package com.elnobex.eno.songs;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of an audio file. details holds the duration as m:ss, when the file tells it.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String details;
	
	private TrackInfo (MediaMetadataRetriever retriever)
	{
		artist = tag (retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag (retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String duration = tag (retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (duration.length () > 0)
		{
			// The duration tag is in milliseconds; "185500" gives 185 s and details "3:05". A tag
			// that is not numeric throws NumberFormatException, which read catches as a
			// RuntimeException.
			long seconds = Long.parseLong (duration) / 1000;
			details = String.format ("%d:%02d", seconds / 60, seconds % 60);
		}
		else
			details = "";
	}
	
	private static String tag (MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata (key);
		return value == null ? "" : value;
	}
	
	/**
	 * Reads the file's tags off the main thread, then hands them to the listener, or runs onError
	 * when they can't be read, on the main thread.
	 */
	static void read (final String path, final TrackInfoListener listener, final Runnable onError)
	{
		final Handler main = new Handler (Looper.getMainLooper ());
		new Thread (new Runnable ()
		{
			@Override
			public void run ()
			{
				TrackInfo info = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
				try
				{
					try
					{
						retriever.setDataSource (path);
						info = new TrackInfo (retriever);
					}
					finally
					{
						// Released even when setting the data source fails.
						retriever.release ();
					}
				}
				catch (RuntimeException | IOException e)
				{
					// A missing or unreadable file ends here, and onError runs in place of the
					// listener.
					info = null;
				}
				final TrackInfo result = info;
				// Either the listener or onError runs, never both, and always on the main thread.
				main.post (result == null ? onError : new Runnable ()
				{
					@Override
					public void run ()
					{
						listener.onTrackInfo (result);
					}
				});
			}
		}).start ();
	}
}
