package com.mivorio.dev710560.app928037;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of what a track is: a file's tags, or a stream's status. The screen keeps
 * the one running so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** A track's tags; any may be null when the file has none. */
	public interface Listener
	{
		void onTrackInfo(String title, String album, String artist, String year);

		/** The tags with the genre, for a screen whose track info shows it. */
		default void onTrackInfo(String title, String album, String artist, String year, String genre)
		{
			onTrackInfo(title, album, artist, year);
		}
	}

	/** Reads title, album, artist, year and genre from a retriever whose data source is set. */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		// Order matters: callers read title 0, album 1, artist 2, year 3, genre 4. A missing tag
		// comes back as null.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)};
	}
}
