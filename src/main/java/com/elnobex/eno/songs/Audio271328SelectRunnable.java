package com.elnobex.eno.songs;

/**
 * Shows dialog 2 with only the item's title and source, without waiting for track info.
 */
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
		// The views are refreshed here with the cleared state. They are not refreshed again after
		// the new fields are set.
		owner.refreshInfoViews ();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
		owner.infoExtra = "";
		owner.infoSource = item.source;
		owner.updateItemInfo ();
		owner.infoReady = true;
		owner.showDialog (2);
	}
}
