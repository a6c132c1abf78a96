/*
 * Receives track info for a selected item and fills owner's info fields from it, or with empty
 * strings when trackInfo is null. It then updates the item info, marks it ready, refreshes the
 * views and replaces dialog 3 with dialog 2.
 */
package com.elnobex.eno.songs;

final class Audio271328InfoCallback implements TrackInfoListener
{
	final Audio271328 owner;
	final AudioItem item;
	Audio271328InfoCallback (Audio271328 owner, AudioItem selectedItem)
	{
		this.owner = owner;
		this.item = selectedItem;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		owner.removeDialog (3);
		owner.resetItemInfo ();
		owner.infoTitle = item.title;
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoDetails = trackInfo.details;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDetails = "";
		}
		
		owner.infoExtra = "";
		owner.infoSource = item.source;
		owner.updateItemInfo ();
		owner.infoReady = true;
		owner.refreshInfoViews ();

		owner.showDialog (2);
	}
}
