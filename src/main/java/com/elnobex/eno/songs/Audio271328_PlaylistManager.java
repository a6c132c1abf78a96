/*
 * Loads playlists, expands them from resource arrays and saves them on the IntentService worker
 * thread, one queued intent at a time. Each outcome goes out as a local broadcast carrying a
 * status name, filename or playlist id. Every step is recorded by setStatus both in a volatile
 * field and in shared preferences, so the static query methods can read it from any context
 * without a service instance. A loaded or expanded playlist is kept in a static field that later
 * expand and save requests read. Cancel requests are handled in onStartCommand on the main thread
 * and reach running work through the volatile fields.
 */
package com.elnobex.eno.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager extends IntentService
{
	//################################
	// Constants -- Public
	
	//################
	// Actions
	private static final String ACTION_PREFIX = "com.elnobex.eno.songs.Audio271328.PlaylistManager.";
	
	/**
	 * Each action string selects a branch of onHandleIntent; the cancel action is also handled in
	 * onStartCommand, and its onHandleIntent branch does nothing.
	 */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_LAST = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them; every broadcast built below adds CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//################
	// Extra keys
	private static final String EXTRA_PREFIX = "com.elnobex.eno.songs.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long in milliseconds; when absent, the load uses DEFAULT_MAX_AGE of 24*60*60*1000
	 * = 86,400,000 ms, and a value of 0 or less accepts a stored playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	//################
	// Time related constants
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Preferences file that holds the last status under PREF_STATUS; it outlives the service
	 * instance, so a status written by an earlier run is returned until the next setStatus.
	 */
	private static final String PREFS_NAME = "com.elnobex.eno.songs.Audio271328.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	
	//################################
	// Member variables -- Private
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them and mark them cancelled.
	 */
	private volatile Playlist.Storage playlistFile;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel request and not cleared anywhere in this class, so it stays true for
	 * intents the same service instance handles afterwards.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it lives beyond a single service instance; it is set by a successful load or
	 * expand and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	
	//################################
	// Methods -- Constructors
	
	public Audio271328_PlaylistManager ()
	{
		super ("Audio271328_PlaylistManager");
		// NOTE
        // A constructor is required, and must call the super IntentService(String)
        // constructor with a name for the worker thread.
	}
	
	//################################
	// Methods -- Public
	static Intent createLoadIntent
	(
		Context context,
		String filepath
	)
	{
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
		Intent i = new Intent (ACTION_LOAD_PLAYLIST, null, context, Audio271328_PlaylistManager.class);
		i.putExtra (EXTRA_FILENAME, filepath);
		i.putExtra (EXTRA_MAX_AGE, 0L);

		return i;
	}
	
	//################
	// Queries
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		Audio271328_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return Audio271328_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * ContextWrapper while the service is stopped and can return a status left by an earlier run.
	 */
	static boolean isExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper cw)
	{
		PlaylistStatus status = readStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
	
	//################
	// Events
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Created before any intent is handled, because every result path sends its broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy ()
	{
		// A save in progress is left unmarked here; a pending or running read is marked CANCELLED,
		// and a pending or running expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.state == Playlist.Storage.State.PENDING || playlistFile.state == Playlist.Storage.State.RUNNING))
				playlistFile.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel ();
		super.onDestroy ();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so a cancel reaches the job already running instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_LAST.equals (action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.Storage.State.CANCELLED;
				if (expander != null)
					expander.cancel ();
				// stopSelf also asks the service to stop, and the cancel intent is still passed to
				// super below.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent (Intent intent)
	{
		// A null intent carries no action, so it is ignored.
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.LOADING);
			String filename = intent.getStringExtra (EXTRA_FILENAME);
			// When the extra is absent the default of one day applies; createLoadIntent always
			// sets 0.
			long maxAge = intent.getLongExtra (EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
			Playlist playlist = null;
			// A null or empty filename skips reading, sets ERROR_LOADING and broadcasts the error
			// with the filename as given.
			if (filename != null && !("".equals (filename)))
			{
				// Load it
				playlist = loadPlaylist (filename, maxAge);
				// The cancel test runs first, so a cancel during the read reports
				// CANCELLED_LOADING even if loadPlaylist returned a playlist.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled ()) || (expander != null && expander.isCancelled ()))
				{
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (filename, null);
				}
				// Send intent to report status
				else if (playlist != null)
				{
					Intent loadedIntent = new Intent ();
					loadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist; loadPlaylist has already set the
					// status to FRESH.
					currentPlaylist = playlist;
					loadedIntent.putExtra (EXTRA_FILENAME, filename);
					loadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast (loadedIntent);
				}
				else
				{
					Intent notLoadedIntent = new Intent ();
					notLoadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra (EXTRA_STATUS, status.name ());
					notLoadedIntent.putExtra (EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast (notLoadedIntent);
					
				}
			}
			else
			{
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
			// playlist partway through this branch.
			Playlist currPlaylist = currentPlaylist;
			if (currPlaylist != null)
			{
				playlistId = currPlaylist.id;
				// Each resource id defaults to 0 when absent, so callers must supply all four for
				// getStringArray below to find the arrays.
				int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// Saving after expansion needs a filename other than the empty string and
				// EXTRA_SAVE_AFTER_EXPANDING set to true; a null filename passes this test and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !("".equals (filename));
				if (save)
					save = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Expand it
				if (cancelled)
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, currPlaylist.id);
				}
				else if (currPlaylist != null)
				{
					Resources resources = getResources ();
					if (resources != null)
					{
						// The new expander is stored in the field so onStartCommand and onDestroy
						// can cancel it while expand runs.
						expander = new Playlist.Expander (currPlaylist.id, currPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray (filesResId);
							String[] titles = resources.getStringArray (titlesResId);
							String[] descriptions = resources.getStringArray (descriptionsResId);
							String[] trackTypes = resources.getStringArray (trackTypesResId);
							// Options, metadata, details and extras are copied over so the built
							// playlist keeps those of the playlist being expanded.
							expander.options = currPlaylist.options;
							expander.metadata = currPlaylist.metadata;
							expander.details = currPlaylist.details;
							expander.extras = currPlaylist.extras;
							// The four arrays are passed in file, title, description and
							// track-type order; expand runs on this worker thread, and its result
							// is built into the new playlist.
							playlist = expander.expand (files, titles, descriptions, trackTypes).build ();
						}
					}
				}
				// Catches an expansion cancelled through the expander while this service's own
				// flag is still false, and reports CANCELLED_EXPANDING instead of a result.
				if (!cancelled && expander != null && expander.isCancelled ())
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
				}
				// Send intent to report status
				else if (playlist != null)
				{
					// The status is EXPANDED here; if the save below runs, it moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus (PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded (playlist);
					Intent expandedIntent = new Intent ();
					expandedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// As with loading, currentPlaylist is replaced before the broadcast, so
					// receivers read the expanded playlist.
					currentPlaylist = playlist;
					expandedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast (expandedIntent);
					if (save)
						savePlaylist (playlist, filename);
				}
				// A cancel before the expand was reported above.
				else if (!cancelled)
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
			}
			else
			{
				// There is no current playlist to expand, so the error carries neither a filename
				// nor an id.
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.SAVING);
			// Saves the static current playlist; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL_LAST.equals (action))
		{
			
		}
	}
	
	//################################
	// Methods -- Private
	
	private Playlist loadPlaylist
	(
		String filename,
		long maxAge
	)
	{
		Playlist playlist = null;
		// Stored in the field before reading, so a cancel from onStartCommand or onDestroy can
		// mark this read cancelled.
		playlistFile = new Playlist.Storage ();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis ();
				playlistFile.read (this, filename);
				// A read that was cancelled without failing returns null and leaves the status at
				// LOADING; onHandleIntent then reports it as CANCELLED_LOADING.
				if (playlistFile.isCancelled () || playlistFile.state == Playlist.Storage.State.FAILED)
				{
					// Cancelled or failed while reading: nothing to return
					if (playlistFile.state == Playlist.Storage.State.FAILED)
						setStatus (PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - playlistFile.timestamp;
					// Accepts when maxAge is 0 or less, or when 0 <= age <= maxAge. Example: with
					// maxAge 86,400,000 and a timestamp 7,200,000 ms before now, age is 7,200,000,
					// giving FRESH; a timestamp later than now gives a negative age and STALE.
					if (maxAge <= 0 || !(age < 0 || age > maxAge))
					{
						playlist = new Playlist (playlistFile, this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded (playlist);
					}
					else
					{
						setStatus (PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// a missing file gives NOT_FOUND, and any other read error gives ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		// Rejects the save before touching playlistFile, so an earlier read's storage object stays
		// in the field.
		if (playlist == null || filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		
		// With the status at SAVING, onDestroy leaves playlistFile unmarked during the write.
		setStatus (PlaylistStatus.SAVING);
		
		// Replacing the field points a later cancel from onStartCommand at this save rather than
		// at an earlier read.
		playlistFile = new Playlist.Storage (playlist);
		if (playlistFile == null) return;

		try
		{
			playlistFile.state = Playlist.Storage.State.RUNNING;
			DataOutputStream os = null;
			try
			{
				// openFileOutput with MODE_PRIVATE writes to the app's private files directory and
				// replaces any file of that name.
				os = new DataOutputStream (new BufferedOutputStream (openFileOutput (filename, MODE_PRIVATE)));
				playlistFile.write (os);
				playlistFile.state = Playlist.Storage.State.DONE;
			}
			catch (IOException ioe)
			{
				// The state is marked FAILED and the exception is rethrown to the outer catch,
				// which sets ERROR_SAVING and broadcasts the error.
				playlistFile.state = Playlist.Storage.State.FAILED;
				throw ioe;
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.flush ();
					}
					finally
					{
						// close sits in its own finally, so the stream is closed even when flush
						// throws.
						os.close ();
					}
				}
			}
			// SAVED and the saved broadcast follow only when the write, flush and close all
			// finished without an IOException.
			setStatus (PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent ();
			savedIntent.setAction (BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra (EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast (savedIntent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	
	static PlaylistStatus readStatus (ContextWrapper cw)
	{
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains (PREF_STATUS))
				status = PlaylistStatus.valueOf (sharedPrefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	}
	
	private void setStatus (PlaylistStatus status)
	{
		// The field serves broadcastError and onDestroy in this instance, and the preferences copy
		// serves readStatus from any context.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit ();
			if (editor != null)
			{
				editor.putString (PREF_STATUS, status.name ());
				// commit writes synchronously, so the status is persisted before the next step;
				// this runs on the worker thread, not the main thread.
				editor.commit ();
			}
		}
	}
	
	private void broadcastError (String filename, String id)
	{
		Intent errorIntent = new Intent ();
		errorIntent.setAction (BROADCAST_ERROR);
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status name is taken from the field, so callers set the error status before calling
		// this.
		errorIntent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null)
			errorIntent.putExtra (EXTRA_FILENAME, filename);
		if (id != null)
			errorIntent.putExtra (EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast (errorIntent);
	}
}
