/*
 * Reads the tags of a track packed in the app's assets on a background thread with
 * MediaMetadataRetriever, then hands five tag strings to the listener on the main thread.
 */
package com.mivorio.dev710560.app928037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
	private final TrackInfoTask.Listener listener;

	public AssetInfoTask(TrackInfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... assets)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset descriptor points into the packed app file, so the start offset and length
			// limit the read to this one track.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// a file the retriever cannot read has no tags
			return new String[5];
		}
		finally
		{
			try
			{
				retriever.release();
				// The descriptor is closed only after the retriever is released, on success and on
				// failure alike.
				assets[0].close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// After a failed read, all five entries are null.
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]);
	}
}
