package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, in play order, with the current index and the shuffle and repeat
 * modes. Its id stays the same across builds, expansions, saves and loads, so that the screen,
 * its playlist manager and the playback service can tell it is the same list.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** How the manager expands the list's podcast entries: each one, automatically. */
	public enum ExpandMode
	{
		AUTOMATIC
	}

	/** Why the list moves on: the user asked, or the track ended. */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_END
	}

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/** What the playback service last did with this list, for the rows' play and pause marks. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Package-private so copyTo and the loader can read and fill it directly.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 until the first add; setCurrentIndex never sets it back to -1.
	 */
	private int currentIndex = -1;

	/** The item at index, or null when index is out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track, or null when the list is empty. */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, even on an empty list.
		return index != -1 && index == currentIndex;
	}

	/** The address of the track at index, or null when index is out of range. */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Where this very item stands in the list, or -1. */
	public int indexOf(AudioItem item)
	{
		// Matches by identity, not equals: an equal copy of a track gives -1.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	/** Where the first track with this address stands, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** The same list, built, expanded or loaded at another time: the same id. */
	public boolean isSamePlaylist(Playlist other)
	{
		// A list with a null id matches no list, itself included; contentEquals tests identity
		// first.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same order. */
	public boolean contentEquals(Object other)
	{
		// && binds tighter than ||: identity, or the same id together with the same order.
		return other == this || other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/** The same tracks in the same order, as after shuffling one shared list. */
	public boolean hasSameOrder(Playlist other)
	{
		// Unequal sizes fail before any track is compared.
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		return true;
	}

	/** Playlists are shared with the playback service and compared on the main thread only. */
	public static void checkThread()
	{
		// A thread with no Looper also fails, since myLooper is then null.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are compared on the main thread");
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The current track's index, or -1 when the list is empty. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An out-of-range index, -1 included, is ignored and the current track stays.
		if (isValidIndex(index))
			currentIndex = index;
	}

	/**
	 * Moves to the next track. Under ONE_TRACK a track's end stays on the track; under
	 * ALL_TRACKS the last track wraps to the first. False when there is no next track.
	 */
	public boolean moveToNext(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// Under ONE_TRACK a track's end reports success without moving, so the track plays again;
		// a manual skip still moves on.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
			return true;
		// With 3 tracks at index 2: ALL_TRACKS goes to 0; otherwise false, and the index stays 2.
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** Moves to the previous track; under ALL_TRACKS the first wraps to the last. */
	public boolean moveToPrevious()
	{
		if (items.isEmpty())
			return false;
		// At index 0 without ALL_TRACKS this returns false and the index stays 0.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/** Puts the tracks in a random order, the current track first and still current. */
	public void shuffle()
	{
		// The current track is taken out before shuffling: [a, b, c] with b current becomes b
		// first, then a and c in random order, at index 0.
		AudioItem current = getItem(currentIndex);
		if (current != null)
			items.remove(currentIndex);
		// On an empty list nothing moves and the index stays -1.
		Collections.shuffle(items, new Random());
		if (current != null)
		{
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/** True when a screen's tracks include a podcast feed, which its manager must expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// The types array sets the count; a missing file entry is passed as "".
		for (int i = 0; i < types.length; i++)
			if (AudioItem.Type.parse(types[i], i < files.length ? files[i] : "") == AudioItem.Type.PODCAST)
				return true;
		return false;
	}

	void add(AudioItem item)
	{
		items.add(item);
		// The first track added becomes current.
		if (currentIndex == -1)
			currentIndex = 0;
	}

	/** Copies this list's identity, details, modes, tracks and position into another. */
	void copyTo(Playlist other)
	{
		other.id = id;
		other.title = title;
		other.folder = folder;
		other.ownerClassName = ownerClassName;
		other.description = description;
		other.author = author;
		other.link = link;
		other.imageUrl = imageUrl;
		other.shuffleMode = shuffleMode;
		other.repeatMode = repeatMode;
		other.expandMode = expandMode;
		other.playerState = playerState;
		// Cleared first so none of the other list's old tracks remain; the AudioItem objects
		// themselves are shared, not copied.
		other.items.clear();
		other.items.addAll(items);
		other.currentIndex = currentIndex;
	}

	private static String entry(String[] values, int index)
	{
		// Short or null arrays give "" instead of throwing, so the four arrays may differ in
		// length.
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	/**
	 * Builds a screen's list, expanding each podcast feed into its episodes. The feeds are read
	 * over HTTP on the manager's worker thread; cancel() stops that from another thread.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/** The list's key, "ScreenName/playlist_N": its id, and the asset folder of its tracks. */
		public String playlistKey;

		/**
		 * Volatile: cancel() runs on another thread than expand().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;
		private boolean failed;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** A builder for a screen's list; the screen is its owner. */
		public PlaylistExpander(Context context)
		{
			// Only an Activity is recorded as owner; for other contexts, build takes the owner
			// from the key.
			if (context instanceof Activity)
				ownerClassName = context.getClass().getName();
		}

		/** Adds the tracks of a screen's four parallel arrays, as they are. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			String[] files = context.getResources().getStringArray(filesResId);
			String[] titles = context.getResources().getStringArray(titlesResId);
			String[] descriptions = context.getResources().getStringArray(descriptionsResId);
			String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++)
				add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.parse(entry(trackTypes, i), files[i])));
			return this;
		}

		/** Adds the tracks of these parallel arrays, each feed replaced by its episodes. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Only PENDING becomes RUNNING, so a cancel made before this call stays.
			if (state == PlaylistLoader.LoaderState.PENDING)
				state = PlaylistLoader.LoaderState.RUNNING;
			// A cancel is seen before each entry; tracks already added stay, but build then
			// returns null.
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
			{
				AudioItem.Type type = AudioItem.Type.parse(entry(trackTypes, i), files[i]);
				if (type != AudioItem.Type.PODCAST)
					add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				else
				{
					try
					{
						// A feed that fails marks the list failed, yet the remaining entries are
						// still read.
						addEpisodes(fetch(files[i]));
					}
					catch (IOException | XmlPullParserException e)
					{
						failed = true;
					}
				}
			}
			// A cancel during the loop stays CANCELLED rather than becoming DONE or FAILED.
			if (state == PlaylistLoader.LoaderState.RUNNING)
				state = failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/** The built list, or null when it was cancelled or a feed could not be read. */
		public Playlist build()
		{
			if (isCancelled() || failed)
				return null;
			Playlist playlist = new Playlist();
			copyTo(playlist);
			// The key is the id; it names the assets' folder and, by its first part, the screen.
			if (playlist.id == null)
				playlist.id = playlistKey;
			if (playlist.folder == null)
				playlist.folder = playlist.id;
			// "Radio/playlist_1" gives owner com.mivorio.dev710560.app928037.Radio; a key with no
			// '/' or starting with '/' gives none.
			if (playlist.ownerClassName == null && playlist.id != null && playlist.id.indexOf('/') > 0)
				playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
			return playlist;
		}

		public void cancel()
		{
			// Set before disconnecting, so the worker treats the broken read as a cancel.
			state = PlaylistLoader.LoaderState.CANCELLED;
			// Read once, since the worker may clear the field between the check and the call.
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private String fetch(String url) throws IOException
		{
			HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
			// Published before the cancel check: a later cancel can disconnect it, and an earlier
			// one is caught by the check.
			connection = open;
			try
			{
				if (isCancelled())
					throw new IOException("cancelled");
				// 30 s to connect, 60 s for each read.
				open.setConnectTimeout(30000);
				open.setReadTimeout(60000);
				if (open.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + open.getResponseCode() + " for " + url);
				InputStream in = open.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the read early; the partial text is still parsed, but build then
				// returns null.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					out.write(buffer, 0, n);
				in.close();
				// Always decoded as UTF-8, whatever encoding the feed declares.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				// Cleared so a later cancel cannot disconnect a connection that is already
				// finished.
				connection = null;
				open.disconnect();
			}
		}

		/**
		 * Reads an RSS feed: the channel's description, author, link and image become the
		 * list's, and each item with an enclosure becomes an episode to download and play.
		 */
		private void addEpisodes(String feed) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(feed));
			// show is the channel's title, which becomes each episode's album.
			String show = "", itemTitle = "", itemDescription = "", itemYear = "", enclosure = null;
			boolean inItem = false, inImage = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				// Null for text events; the tag tests are written constant-first so null never
				// matches.
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG)
				{
					if ("item".equals(tag))
					{
						// Each item's fields start over, so one episode never inherits another's
						// values.
						inItem = true;
						itemTitle = "";
						itemDescription = "";
						itemYear = "";
						enclosure = null;
					}
					else if ("image".equals(tag))
						inImage = true;
					else if ("enclosure".equals(tag) && inItem)
						enclosure = parser.getAttributeValue(null, "url");
					else if ("itunes:image".equals(tag) && !inItem)
						imageUrl = parser.getAttributeValue(null, "href");
					else if ("title".equals(tag) && inItem)
						itemTitle = parser.nextText().trim();
					else if ("title".equals(tag) && !inImage)
						show = parser.nextText().trim();
					else if ("pubDate".equals(tag) && inItem)
						itemYear = yearOf(parser.nextText());
					else if ("description".equals(tag))
					{
						String text = parser.nextText().trim();
						if (inItem)
							itemDescription = text;
						else
							description = text;
					}
					else if (("author".equals(tag) || "itunes:author".equals(tag)) && !inItem)
						author = parser.nextText().trim();
					else if ("link".equals(tag) && !inItem && !inImage)
						link = parser.nextText().trim();
					else if ("url".equals(tag) && inImage)
						imageUrl = parser.nextText().trim();
				}
				else if (event == XmlPullParser.END_TAG)
				{
					if ("item".equals(tag))
					{
						inItem = false;
						// An item with no enclosure adds nothing. Episodes take author and show as
						// they stand at the item's end, so channel values that come after the
						// items do not reach them.
						if (enclosure != null)
							add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.REMOTE,
									author != null ? author : "", show, itemYear));
					}
					else if ("image".equals(tag))
						inImage = false;
				}
			}
		}
	}

	/** The year of an RSS date such as "Tue, 10 Jun 2003 04:00:00 GMT", or "". */
	static String yearOf(String date)
	{
		// The first run of exactly four digits: "Tue, 10 Jun 2003 04:00:00 GMT" gives "2003";
		// "04:00" is too short and "20031" too long.
		java.util.regex.Matcher year = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(date);
		return year.find() ? year.group(1) : "";
	}

	/**
	 * Saves a playlist to a file in the app's internal storage, and loads one back whole with the
	 * time it was saved. A manager cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile and public: a manager cancels from another thread.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long savedTimeMillis;

		private final Playlist playlist;
		/**
		 * While RUNNING, this is what separates isSaving from isLoading.
		 */
		private boolean saving;
		private JSONObject loaded;

		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and the time it was saved. A missing file throws FileNotFoundException;
		 * a file that is not a saved playlist leaves the loader failed.
		 */
		public void loadHeader(Context context, String filename) throws IOException
		{
			// If cancelled before starting, nothing is read and loaded stays null.
			if (!start())
				return;
			String text;
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				text = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				// Any read error, FileNotFoundException included, marks the loader failed and then
				// reaches the caller.
				throw e;
			}
			try
			{
				loaded = new JSONObject(text);
				// A file without savedTimeMillis counts as not a saved playlist.
				savedTimeMillis = loaded.getLong("savedTimeMillis");
				finish(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				loaded = null;
				finish(LoaderState.FAILED);
			}
		}

		/** The playlist that loadHeader read, or null when none was read. */
		public Playlist createPlaylist(Context context)
		{
			if (loaded == null)
				return null;
			try
			{
				Playlist result = new Playlist();
				// JSONObject.put drops a key whose value is null, so a field saved as null is
				// absent and read back as null.
				result.id = loaded.optString("id", null);
				result.title = loaded.optString("title", null);
				result.folder = loaded.optString("folder", null);
				result.ownerClassName = loaded.optString("ownerClassName", null);
				result.description = loaded.optString("description", null);
				result.author = loaded.optString("author", null);
				result.link = loaded.optString("link", null);
				result.imageUrl = loaded.optString("imageUrl", null);
				// An unknown enum name throws IllegalArgumentException, which is caught below.
				result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
				result.expandMode = ExpandMode.valueOf(loaded.getString("expandMode"));
				JSONArray tracks = loaded.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// optString without a fallback gives "", so an artist, album or year saved as
					// null comes back as "".
					result.add(new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"),
							AudioItem.Type.valueOf(track.getString("type")), track.optString("artist"), track.optString("album"),
							track.optString("year")));
				}
				// A saved index out of range is ignored; the list stays at 0, or -1 if it is
				// empty.
				result.setCurrentIndex(loaded.getInt("currentIndex"));
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				// loaded is kept, so a later call parses the same text again.
				finish(LoaderState.FAILED);
				return null;
			}
		}

		/** Writes the playlist, replacing the file whole once it is written. */
		public void writeFile(Context context, String filename) throws IOException
		{
			// Set before start(), so isSaving holds as soon as the state is RUNNING.
			saving = true;
			start();
			File target = new File(context.getFilesDir(), filename);
			// Written to a side file and renamed over the target, so a failed write leaves the old
			// save whole.
			File temporary = new File(context.getFilesDir(), filename + ".tmp");
			try
			{
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("imageUrl", playlist.imageUrl);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("expandMode", playlist.expandMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				json.put("tracks", tracks);
				try (FileOutputStream out = new FileOutputStream(temporary))
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
			// renameTo reports failure by returning false, not by throwing.
			if (!temporary.renameTo(target))
			{
				finish(LoaderState.FAILED);
				throw new IOException("cannot replace " + target);
			}
			finish(LoaderState.DONE);
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isLoading()
		{
			return isRunning() && !saving;
		}

		public boolean isSaving()
		{
			return isRunning() && saving;
		}

		/** Marks the work begun, unless it was cancelled before it began. */
		private boolean start()
		{
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		/** Ends the work, unless it was cancelled meanwhile: a cancel stays. */
		private void finish(LoaderState end)
		{
			// Once cancelled, the state stays CANCELLED whatever the work ends with.
			if (state != LoaderState.CANCELLED)
				state = end;
		}
	}
}
