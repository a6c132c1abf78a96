/*
 * Passes loaded item info to owner along with the item this callback was created for. On error,
 * only statuses -3 and -1 record the failed item id; other statuses are ignored.
 */
package com.elnobex.eno.songs;

final class Audio271328ItemCallback implements ItemInfoLoader.Callback
{
	final Audio271328 owner;
	final AudioItem item;
	
	Audio271328ItemCallback (Audio271328 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded (ItemInfo itemInfo)
	{
		owner.onItemInfoLoaded (item, itemInfo);
	}
	
	@Override
	public final void onError (String itemId, int status)
	{
		if (status == -3 || status == -1)
		{
			owner.failedItemId = itemId;
		}
	}
}
