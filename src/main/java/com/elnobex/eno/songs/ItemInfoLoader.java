/*
 * Wraps a cache handle that may be null and answers each lookup by posting a task to the main
 * looper. Both outcomes therefore arrive on the main thread and never inside load itself.
 */
package com.elnobex.eno.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Looks up an item's record in the audio cache and answers on the main thread, after the caller
 * has returned.
 */
final class ItemInfoLoader
{
	interface Callback
	{
		void onLoaded (ItemInfo itemInfo);
		
		/**
		 * status -1: the cache holds no record of the item; -3: no cache is bound.
		 */
		void onError (String itemId, int status);
	}
	
	private final AudioCacheManager cache;
	
	ItemInfoLoader (AudioCacheManager cache)
	{
		this.cache = cache;
	}
	
	void load (final String itemId, final Callback callback)
	{
		new Handler (Looper.getMainLooper ()).post (new Runnable ()
		{
			@Override
			public void run ()
			{
				// Checked when the task runs, against the cache captured at construction.
				if (cache == null)
					callback.onError (itemId, -3);
				else if (!cache.hasItem (itemId))
					callback.onError (itemId, -1);
				else
					callback.onLoaded (new ItemInfo (cache.getItem (itemId).status, cache.getPath (itemId)));
			}
		});
	}
}
