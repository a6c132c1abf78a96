/*
 * After closing dialog 3 and resetting the item info, sets only the item's title and source,
 * clears artist, album, details and extra, then marks the info ready and shows dialog 2.
 */
package com.elnobex.eno.songs;

final class Audio271328SelectRunnable implements Runnable
{
	final Audio271328 owner;
	final AudioItem item;
	
	Audio271328SelectRunnable (Audio271328 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
					
	@Override
	public final void run ()
	{
		owner.removeDialog (3);
		owner.resetItemInfo ();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
		owner.infoExtra = "";
		owner.infoSource = item.source;
		owner.updateItemInfo ();
		owner.infoReady = true;
		owner.refreshInfoViews ();
		owner.showDialog (2);
	}
}
