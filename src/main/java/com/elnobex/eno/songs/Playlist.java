/*
 * Plain playlist data with two working subclasses. Storage fills itself from a file and writes
 * itself to a stream; Expander appends one track per resource entry. Both track progress in a
 * volatile state and stop adding tracks once that state is CANCELLED. build and the copy
 * constructor give a plain Playlist holding the same track objects in a new list.
 */
package com.elnobex.eno.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. Storage reads and writes one in an app-private file, and Expander builds
 * one from string arrays.
 */
public class Playlist
{
	/**
	 * Progress of a read or an expansion: PENDING until started, then RUNNING, ending in DONE,
	 * FAILED or CANCELLED.
	 */
	enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }
	
	String id;
	String name;
	String options = "";
	String metadata = "";
	String details = "";
	String extras = "";
	/**
	 * Copies add the same AudioItem objects, which are immutable, to their own list.
	 */
	final List<AudioItem> tracks = new ArrayList<> ();
	
	Playlist (String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	Playlist (Playlist from)
	{
		this (from.id, from.name);
		options = from.options;
		metadata = from.metadata;
		details = from.details;
		extras = from.extras;
		tracks.addAll (from.tracks);
	}
	
	Playlist (Storage storage, Context context)
	{
		this (storage);
	}
	
	/**
	 * A playlist file: a magic number, the time it was written, the six strings, then each track.
	 */
	static final class Storage extends Playlist
	{
		/**
		 * First int of every playlist file; a mismatch marks the read FAILED.
		 */
		private static final int MAGIC = 0x504c5354;
		
		/**
		 * Volatile, so a cancel written from another thread is seen by the read loop.
		 */
		volatile State state = State.PENDING;
		long timestamp;
		
		Storage ()
		{
			super ("", "");
		}
		
		Storage (Playlist playlist)
		{
			super (playlist);
		}
		
		boolean isCancelled ()
		{
			return state == State.CANCELLED;
		}
		
		/**
		 * Throws FileNotFoundException when there is no such file. Data that is not a playlist ends
		 * in FAILED; a cancel from another thread stops the read.
		 */
		void read (Context context, String name) throws IOException
		{
			// A Storage that is already CANCELLED stays so. The header is still read, but no
			// tracks are added.
			if (state == State.PENDING)
				state = State.RUNNING;
			// Opened outside the try, so a missing file throws straight to the caller and leaves
			// the state RUNNING.
			DataInputStream is = new DataInputStream (new BufferedInputStream (context.openFileInput (name)));
			try
			{
				if (is.readInt () != MAGIC)
				{
					state = State.FAILED;
					return;
				}
				timestamp = is.readLong ();
				id = is.readUTF ();
				name = is.readUTF ();
				options = is.readUTF ();
				metadata = is.readUTF ();
				details = is.readUTF ();
				extras = is.readUTF ();
				int count = is.readInt ();
				// Stops at a cancel, and a count of zero or less reads no tracks.
				for (int i = 0; i < count && !isCancelled (); i++)
					tracks.add (new AudioItem (is.readUTF (), is.readUTF (), is.readUTF (), is.readUTF ()));
				if (!isCancelled ())
					state = State.DONE;
			}
			catch (EOFException eofe)
			{
				// A file cut short ends FAILED, keeping whatever fields and tracks were read
				// before the end.
				state = State.FAILED;
			}
			finally
			{
				is.close ();
			}
		}
		
		void write (DataOutputStream os) throws IOException
		{
			// The write time is kept on this object as well as in the stream.
			timestamp = System.currentTimeMillis ();
			os.writeInt (MAGIC);
			os.writeLong (timestamp);
			for (String s : new String[] { id, name, options, metadata, details, extras })
				os.writeUTF (s == null ? "" : s);
			// The count comes first, so read knows how many tracks follow.
			os.writeInt (tracks.size ());
			for (AudioItem track : tracks)
			{
				os.writeUTF (track.title);
				os.writeUTF (track.source);
				os.writeUTF (track.description);
				os.writeUTF (track.trackType);
			}
		}
	}
	
	/**
	 * Builds a playlist of one track for each file, with the title, description and track type at
	 * the same index.
	 */
	static final class Expander extends Playlist
	{
		volatile State state = State.PENDING;
		
		Expander (String id, String name)
		{
			super (id, name);
		}
		
		void cancel ()
		{
			state = State.CANCELLED;
		}
		
		boolean isCancelled ()
		{
			return state == State.CANCELLED;
		}
		
		/**
		 * Each call appends, so calling twice adds every file twice. Example: files {a,b,c} with
		 * titles {A,B} give the titles A, B and "".
		 */
		Expander expand (String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == State.PENDING)
				state = State.RUNNING;
			// The files array sets the length; a cancel midway keeps the tracks added so far and
			// leaves the state CANCELLED.
			for (int i = 0; i < files.length && !isCancelled (); i++)
				tracks.add (new AudioItem (at (titles, i), files[i], at (descriptions, i), at (trackTypes, i)));
			if (!isCancelled ())
				state = State.DONE;
			return this;
		}
		
		Playlist build ()
		{
			// A plain copy, so later changes to the expander's track list do not reach it.
			return new Playlist (this);
		}
		
		private static String at (String[] values, int i)
		{
			// A shorter array gives an empty string for each missing position.
			return i < values.length ? values[i] : "";
		}
	}
}
