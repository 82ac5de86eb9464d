package com.qualcomm.denali.contextEngineService;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class for reading from position log file.
 */
public class PositionLogReader
{
	public static final Logger LOG = LoggerFactory.getLogger(PositionLogReader.class);

	/** Returns {@link java.util.Iterator} type for
	 * iterating over recorded locations in log file. */
	public static PositionLocationFromFile getLocations(Context context)
	{
		// Each call opens a new stream positioned at the start of the log.
		return new PositionLocationFromFile(context);
	}

	/**
	 * {@link java.util.Iterator} type to act as enumerator
	 * for position locations read from log file.
	 */
	public static class PositionLocationFromFile implements Iterator<PositionLocation>
	{
		/** File input stream from which to read and deserialize
		 * position locations */
		private DataInputStream inputStream = null;

		/**
		 * Buffer for deserializing position locations
		 */
		private LocationSerialHelper locationHelper = null;
		
		private Context context;

		/**
		 * input == true:  Android function openFileInput<br>
		 * input == false: Android function openFileOutput<br>
		 * multiProcess == true:  the output file is opened in append mode
		 */
		public Closeable openFile(String fname, boolean input, boolean multiProcess) throws FileNotFoundException
		{
			if(input) return context.openFileInput(fname);

			// MODE_APPEND keeps the existing content; MODE_PRIVATE replaces it.
			final int mode = ((multiProcess) ? Context.MODE_APPEND : Context.MODE_PRIVATE);

			return context.openFileOutput(fname, mode);
		}
		
		/** Opens for reading, specified position log file. */
		public PositionLocationFromFile(Context context)
		{
			this.context=context;
			try{
				// With input true, openFile returns the stream from openFileInput, so the cast
				// holds and multiProcess is ignored.
				final FileInputStream fis = (FileInputStream) openFile(
						"vupositionlog",
						true, // => read access
						true);
				inputStream = new DataInputStream(new BufferedInputStream(fis));
			} catch (FileNotFoundException e) {
				// inputStream stays null, so the iterator behaves as empty.
				LOG.debug("Unable to open log file: " + "vupositionlog");
			}
		}

		/** Performs cleanup. (Closes file if already open.) */
		@Override
		protected void finalize()
		{
			// Runs only when the garbage collector gets to it; call close() explicitly to release
			// the file promptly.
			close();
		}

		/**
		 * Returns <code>true</code> if there are more position log entries.
		 */
		@Override
		public boolean hasNext()
		{
			// Reads one record ahead and caches it, so repeated hasNext calls do not consume
			// entries.
			if(locationHelper == null) // => previous item has been consumed and not yet replaced
			{
				try
				{
					if (inputStream == null) { // Log file was not opened successfully
						locationHelper = null;
						return false;
					}
					locationHelper = new LocationSerialHelper();
					locationHelper.readData(inputStream);
				}
				catch (EOFException e)
				{
					locationHelper = null; // Clean up state
					// End of file closes the stream, and every later hasNext returns false.
					close(); // Clean up closes file
				}
				catch (IOException e)
				{
					LOG.error("File I/O error", e);
					locationHelper = null; // Drop the half-read entry
					close(); // A failed read ends the log as its end does
				}
			}

			return (locationHelper != null);
		}

		/** Returns next {@link PositionLocation} object in log
		 * stream (or <code>null</code> if none remaining).
		 */
		@Override
		public PositionLocation next()
		{
			PositionLocation location = null;
			if(hasNext())
			{
				location = locationHelper.location();
				// Once exhausted, next returns null instead of throwing.
				locationHelper = null; // Consume current entry
			}

			return location;
		}

		/** Removal is not supported by this enumerator; does nothing. */
		@Override
		public void remove()
		{
		}

		public void close()
		{
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					LOG.error("File I/O error", e);
				}

				// Clearing the field makes close idempotent and makes hasNext return false
				// afterwards.
				inputStream = null;
			}
		}
	}
	
}
