/*
 * Immutable pair of a cache record's status and its file path, built by ItemInfoLoader for the
 * activity.
 */
package com.elnobex.eno.songs;

/**
 * The audio cache's record of one item, as shown in the track info.
 */
final class ItemInfo
{
	final CacheItem.Status status;
	final String path;
	
	ItemInfo (CacheItem.Status status, String path)
	{
		this.status = status;
		this.path = path;
	}
}
