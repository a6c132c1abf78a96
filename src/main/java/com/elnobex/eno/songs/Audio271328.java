/*
 * Launcher screen that lists the current playlist's tracks and shows a tapped track's tags and
 * cache record. On create it registers for the playlist manager's broadcasts, asks that service to
 * load the saved playlist, and both starts and binds the audio cache service. When no saved
 * playlist exists, one is built from resource arrays and expanded in the background. Tapping a
 * track shows the progress dialog, then either reads tags from the cached file or starts a
 * download. The package-visible info fields hold what the info dialog shows, and refreshInfoViews
 * copies them into its views once the dialog exists.
 */
package com.elnobex.eno.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher activity: lists the current playlist's tracks, and shows a chosen track's info in
 * dialog 2 (dialog 3 while the tags are read).
 */
public class Audio271328 extends Activity
{
	/**
	 * Name of the app-private playlist file. It is used both for the initial load and for the save
	 * after expanding.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Name of the cache file whose map the bound cache service is told to use.
	 */
	static final String CACHE_FILE = "audio_cache";
	
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoDetails = "";
	String infoExtra = "";
	String infoSource = "";
	/**
	 * Checked by onItemInfoLoaded, so the cache record is shown only once this is true;
	 * resetItemInfo clears it.
	 */
	boolean infoReady;
	/**
	 * updateItemInfo skips the cache lookup for a source equal to this value.
	 */
	String failedItemId;
	
	/**
	 * Null until the service connection arrives and again after a disconnect, so every use must
	 * check it first.
	 */
	AudioCacheService cache;
	private AudioItem selectedItem;
	private View infoView;
	private ArrayAdapter<AudioItem> songs;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// Any other registered action (loaded or expanded) refills the list from the manager's
			// current playlist.
			if (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals (intent.getAction ()))
			{
				// No saved playlist: start an empty one and expand it from the song arrays.
				Audio271328_PlaylistManager.setCurrentPlaylist (new Playlist.Expander ("songs", getString (R.string.app_name)).build ());
				// The arrays go by resource id, and the manager is asked to save the expanded
				// result to PLAYLIST_FILE.
				startService (new Intent (Audio271328_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, Audio271328.this, Audio271328_PlaylistManager.class)
					.putExtra (Audio271328_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files)
					.putExtra (Audio271328_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles)
					.putExtra (Audio271328_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
					.putExtra (Audio271328_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types)
					.putExtra (Audio271328_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
					.putExtra (Audio271328_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			}
			else
			{
				// Clearing first keeps tracks from appearing twice when both a loaded and an
				// expanded broadcast arrive.
				songs.clear ();
				songs.addAll (Audio271328_PlaylistManager.getCurrentPlaylist ().tracks);
			}
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection ()
	{
		@Override
		@SuppressWarnings ("unchecked")
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// The cast relies on the cache service being in this process and handing back a
			// ServiceBinder.
			cache = ((ServiceBinder<AudioCacheService>) binder).getService ();
			cache.setCurrentFile (CACHE_FILE, false);
		}
		
		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			cache = null;
		}
	};
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		handler = new Handler ();
		songs = new ArrayAdapter<> (this, android.R.layout.simple_list_item_1);
		ListView list = new ListView (this);
		list.setAdapter (songs);
		list.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				selectTrack (songs.getItem (position));
			}
		});
		setContentView (list);
		
		broadcastManager = LocalBroadcastManager.getInstance (this);
		// An intent's categories must all appear in the filter, so the default category is added
		// to match broadcasts that carry it.
		IntentFilter filter = new IntentFilter (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the result broadcast cannot arrive unheard.
		broadcastManager.registerReceiver (playlistReceiver, filter);
		startService (Audio271328_PlaylistManager.createLoadIntent (this, PLAYLIST_FILE));
		
		// Started as well as bound, so the service keeps running after this activity unbinds;
		// BIND_AUTO_CREATE creates it if needed.
		Intent cacheIntent = new Intent ("com.elnobex.eno.songs.AudioCache.action.START", null, this, AudioCacheService.class);
		startService (cacheIntent);
		bindService (cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy ()
	{
		// Undoes the registration and binding made in onCreate; the cache service stays started.
		broadcastManager.unregisterReceiver (playlistReceiver);
		unbindService (cacheConnection);
		super.onDestroy ();
	}
	
	/**
	 * A downloaded track shows its tags; any other is shown at once and downloaded.
	 */
	void selectTrack (AudioItem item)
	{
		// Remembered so that a callback arriving later for a different item can be told apart.
		selectedItem = item;
		showDialog (3);
		// A cache that is not bound yet counts as not downloaded. The track is then shown without
		// tags, and no download is requested.
		if (cache != null && cache.isDownloaded (item.source))
		{
			TrackInfo.read (cache.getPath (item.source), new Audio271328InfoCallback (this, item), new Audio271328ErrorRunnable (this));
		}
		else
		{
			// Posted to the main thread, so it runs after this method has returned.
			handler.post (new Audio271328SelectRunnable (this, item));
			// A download is asked for only once the cache is bound.
			if (cache != null)
				cache.download (item.source);
		}
	}
	
	/**
	 * Blanks every field and clears infoReady, so a late cache record is not shown against a newly
	 * chosen track.
	 */
	void resetItemInfo ()
	{
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoDetails = "";
		infoExtra = "";
		infoSource = "";
		infoReady = false;
	}
	
	/**
	 * Asks the cache for the chosen item's record, unless asking for it has failed before.
	 */
	void updateItemInfo ()
	{
		// Read once, so the check and the lookup use the same item.
		AudioItem item = selectedItem;
		// Example: once failedItemId holds source S, selecting S again skips the cache lookup
		// entirely.
		if (item != null && !item.source.equals (failedItemId))
			new ItemInfoLoader (cache).load (item.source, new Audio271328ItemCallback (this, item));
	}
	
	void onItemInfoLoaded (AudioItem item, ItemInfo itemInfo)
	{
		// Compared by identity. A record for a track that is no longer selected, or one that
		// arrives before infoReady is set, is dropped.
		if (item == selectedItem && infoReady)
		{
			// Gives the status name, a space and the cached file's path; a record with no file
			// name yields the status and a trailing space.
			infoExtra = itemInfo.status + " " + itemInfo.path;
			refreshInfoViews ();
		}
	}
	
	void refreshInfoViews ()
	{
		// infoView is null until dialog 2 is first created. Updates before that stay in the fields
		// and are applied in onCreateDialog.
		if (infoView == null)
			return;
		((TextView) infoView.findViewById (R.id.info_title)).setText (infoTitle);
		((TextView) infoView.findViewById (R.id.info_artist)).setText (infoArtist);
		((TextView) infoView.findViewById (R.id.info_album)).setText (infoAlbum);
		((TextView) infoView.findViewById (R.id.info_details)).setText (infoDetails);
		((TextView) infoView.findViewById (R.id.info_extra)).setText (infoExtra);
		((TextView) infoView.findViewById (R.id.info_source)).setText (infoSource);
	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		// Only ids 3 and 2 are built here; any other id goes to the default handling.
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog (this);
			progress.setIndeterminate (true);
			return progress;
		}
		if (id == 2)
		{
			// The inflated view is kept, so refreshInfoViews can update it while the dialog is
			// showing.
			infoView = getLayoutInflater ().inflate (R.layout.track_info, null);
			// Fills the new view with whatever the fields already hold.
			refreshInfoViews ();
			return new AlertDialog.Builder (this).setView (infoView).setPositiveButton (android.R.string.ok, null).create ();
		}
		return super.onCreateDialog (id);
	}
}
