/*
 * Closes dialog 3 and shows a long toast with the track-info failure message, using owner as the
 * toast's context.
 */
package com.elnobex.eno.songs;

import android.widget.Toast;

final class Audio271328ErrorRunnable implements Runnable
{
	final Audio271328 owner;		
	Audio271328ErrorRunnable (Audio271328 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run ()
	{
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
