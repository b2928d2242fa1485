package com.mivorio.dev710560.app928037;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a web address, or in a file. */
public class RemoteInfoTask extends TrackInfoTask<String, String[]>
{
	private final TrackInfoTask.Listener listener;

	public RemoteInfoTask(TrackInfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Web addresses go through the headers overload. Anything else is opened as a local
			// path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// an address the retriever cannot read has no tags
			return new String[5];
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// The array always has five entries, but any of them may be null.
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]);
	}
}
