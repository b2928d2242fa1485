package com.mivorio.dev710560.app928037;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/** HTTP for FileDownloader: a connection with the server's answer, and its body written to a file. */
public final class HttpHelper
{
	/** What a download reports to, and asks whether to go on. */
	public interface ProgressCallback
	{
		/** How many bytes to read between two reports. */
		int getBufferSize();

		/** The bytes written so far; returning true stops the download. */
		boolean onProgress(long progressBytes);

		/** The body's length as the server gave it, 0 when it gave none. */
		void setTotalBytes(long totalBytes);
	}

	private HttpHelper()
	{
	}

	/**
	 * Sends a GET for url, with acceptHeader and requestProperties as headers when they are not
	 * null, and waits for the answer. Returns null when url is not an HTTP URL; throws IOException
	 * when the server cannot be reached or answers with a status other than 2xx.
	 */
	public static HttpURLConnection connect(String url, String acceptHeader, Map<String, String> requestProperties,
			int connectTimeoutMillis, int readTimeoutMillis) throws IOException
	{
		// A malformed url throws MalformedURLException, which is an IOException.
		URLConnection opened = new URL(url).openConnection();
		// An https URL gives an HttpsURLConnection, a subclass, so it passes here; a file: URL
		// gives null.
		if (!(opened instanceof HttpURLConnection))
			return null;
		HttpURLConnection connection = (HttpURLConnection) opened;
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (requestProperties != null)
			for (Map.Entry<String, String> property : requestProperties.entrySet())
				connection.setRequestProperty(property.getKey(), property.getValue());
		// getResponseCode sends the request, so every header must be set before this line.
		int status = connection.getResponseCode();
		// Integer division groups the statuses: 204 gives 2 and passes, 304 gives 3 and throws.
		if (status / 100 != 2)
		{
			String message = "HTTP " + status + " " + connection.getResponseMessage();
			// The connection is closed before the throw, as the caller gets no connection to
			// close.
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/** Whether the answer's content type, without its parameters, is one of mimeTypes. */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
	{
		String contentType = connection.getContentType();
		// No content type counts as acceptable. "text/html; charset=UTF-8" is compared as
		// "text/html", without regard to case.
		if (contentType == null)
			return false;
		int semicolon = contentType.indexOf(';');
		String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
		for (String unacceptable : mimeTypes)
			if (unacceptable.equalsIgnoreCase(mimeType))
				return true;
		return false;
	}

	/**
	 * Writes the answer's body to file, reporting to callback after each buffer of
	 * callback.getBufferSize() bytes and at the end. When callback asks to stop, or the transfer
	 * fails, the file is deleted: no partial file is left to pass for a whole one.
	 */
	public static void downloadTo(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
	{
		boolean whole = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			// A missing length (-1) is reported as 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			// getBufferSize must be above 0. An empty buffer reads nothing, so the loop would end
			// at once and an empty file would count as whole.
			byte[] buffer = new byte[callback.getBufferSize()];
			long written = 0;
			for (int filled; (filled = fill(in, buffer)) > 0; )
			{
				out.write(buffer, 0, filled);
				written += filled;
				// Stopping returns with whole still false, so the finally block deletes the
				// partial file.
				if (callback.onProgress(written))
					return;
			}
			whole = true;
		}
		finally
		{
			// The streams are already closed when this runs, so the file is deleted only after it
			// is closed.
			connection.disconnect();
			if (!whole)
				file.delete();
		}
	}

	/** Reads until buffer is full or the stream ends; returns the bytes read, 0 at the end. */
	private static int fill(InputStream in, byte[] buffer) throws IOException
	{
		int filled = 0;
		// read may return fewer bytes than asked, so reading goes on until the buffer is full or
		// the stream ends. With 8192 bytes and a 20000-byte body, this yields 8192, 8192, 3616 and
		// then 0.
		for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1; )
			filled += n;
		return filled;
	}
}
