package com.mivorio.dev710560.app928037;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's /7.html page. A server that cannot be read, or a
 * page that is not a status page, is told to the listener's onError and gives
 * StreamMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	public interface Listener
	{
		void onStreamMetadata(StreamMetadata metadata);

		/**
		 * Before onStreamMetadata(StreamMetadata.empty()): the stream's address, with -1 when its
		 * status page cannot be read, -3 when what comes back is no status page.
		 */
		default void onError(String streamUri, int code)
		{
		}
	}

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... streamUris)
	{
		try
		{
			// A malformed address throws MalformedURLException, an IOException, so it is reported
			// as -1.
			URL stream = new URL(streamUris[0]);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// such servers send the audio itself instead of the page to a client that is no browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops the read early. AsyncTask then calls onCancelled instead of
				// onPostExecute.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					page.write(buffer, 0, n);
				return StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Runs on the background thread, unlike onStreamMetadata.
			listener.onError(streamUris[0], -1);
		}
		catch (IllegalArgumentException e)
		{
			// Integer.parseInt's NumberFormatException is an IllegalArgumentException too, so a
			// non-numeric field also gives -3.
			listener.onError(streamUris[0], -3);
		}
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		listener.onStreamMetadata(metadata);
	}
}
