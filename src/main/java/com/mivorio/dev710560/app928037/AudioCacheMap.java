package com.mivorio.dev710560.app928037;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's items by track URL, with the files they name in one directory on external
 * storage. Items are made on first use. It is read and changed from the main thread and from the
 * loader, saver and updater services' threads, so every access to the items holds its lock; the
 * listeners are called outside it.
 */
public class AudioCacheMap
{
	/** Told when the map has deleted the file of one of its items. */
	public interface DeleteListener
	{
		void onFileDeleted(String url, String path, boolean success);
	}

	/** A map that stands for none. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile so a listener set on one thread is seen by the others without the lock.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(int initialCapacity, DeleteListener deleteListener)
	{
		items = new HashMap<String, CacheItem>(initialCapacity);
		this.deleteListener = deleteListener;
	}

	/** The cache's directory: the app's cache folder on external storage (no Context is at hand here). */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev710560.app928037/cache").getPath();
	}

	public synchronized boolean contains(String url)
	{
		return items.containsKey(url);
	}

	/** A copy of the item, or an empty item when the map has none for url. */
	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// A copy, so callers cannot change a live item without the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String url)
	{
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Sets the state and tells the status listener, even when the state was already this one. */
	public void setStatus(String url, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			obtain(url).state = state;
		}
		// Called outside the lock, and read once so one cleared by another thread between check
		// and call is never called as null.
		StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(url, state);
	}

	public void setProgress(String url, int progress, CacheItem.CacheState state)
	{
		// Progress and state are set under two holds of the lock, so another thread can see the
		// new progress with the old state.
		synchronized (this)
		{
			obtain(url).progress = progress;
		}
		setStatus(url, state);
	}

	public synchronized void setSize(String url, int size)
	{
		obtain(url).size = size;
	}

	public synchronized boolean isCached(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	public synchronized void setCached(String url, boolean cached)
	{
		obtain(url).cached = cached;
	}

	/** The item's file name in the directory, or empty when it has none. */
	public synchronized String getFileName(String url)
	{
		CacheItem item = items.get(url);
		return item != null ? item.fileName : "";
	}

	/** The item's file, or empty when it has none. */
	public synchronized String getFilePath(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	/**
	 * Gives the item this file name. A file it named before is no longer the item's: it is deleted
	 * in the background, and the delete listener told.
	 */
	public void setFileName(String url, String name)
	{
		String replaced;
		synchronized (this)
		{
			CacheItem item = obtain(url);
			replaced = item.fileName;
			item.fileName = name;
		}
		final String path = new File(getDirectory(), replaced).getPath();
		// An empty old name would make path the directory itself, so the length check keeps it
		// from being deleted.
		if (replaced.length() == 0 || replaced.equals(name) || !new File(path).exists())
			return;
		final String key = url;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onDeleted(boolean success)
			{
				// The listener is read when the delete finishes, not when the name was set.
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onFileDeleted(key, path, success);
			}
		}).execute(path);
	}

	/**
	 * A file name for url's download: the name the URL gives, numbered ("track-1.mp3") when a file
	 * of that name is in the directory or another item of the map has it. So two tracks never share
	 * a file, and a cached track downloaded again gets a new file.
	 */
	public synchronized String createFileName(String url)
	{
		String name = URLUtil.guessFileName(url, null, null);
		int dot = name.lastIndexOf('.');
		// A dot at index 0 is no extension: ".mp3" numbers as ".mp3-1". "archive.tar.gz" gives
		// "archive.tar-1.gz".
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// Every try numbers the original stem: "track.mp3", then "track-1.mp3", "track-2.mp3". The
		// name is not reserved, so until setFileName records it another call can return the same
		// one.
		for (int n = 1; isTaken(name, url); n++)
			name = stem + "-" + n + extension;
		return name;
	}

	private boolean isTaken(String name, String url)
	{
		if (new File(getDirectory(), name).exists())
			return true;
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (entry.getValue().fileName.equals(name) && !entry.getKey().equals(url))
				return true;
		return false;
	}

	/** Copies every item of other into this map, in place of this map's item for the same URL. */
	public void merge(AudioCacheMap other)
	{
		// Other is copied under its own lock first, so the two locks are never held together and a
		// map can merge itself.
		Map<String, CacheItem> copies = other.copyItems();
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	/** Writes the map as JSON, replacing file whole once it is written. */
	void writeTo(File file) throws IOException
	{
		// Written to a ".tmp" sibling and then renamed over file, so file holds either the old map
		// or the new one; a failed write leaves it as it was.
		File temporary = new File(file.getPath() + ".tmp");
		try
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : copyItems().entrySet())
			{
				CacheItem item = entry.getValue();
				// The state is saved by enum name and read with valueOf, so renaming a CacheState
				// constant makes saved files unreadable.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
						.put("cached", item.cached).put("size", item.size).put("progress", item.progress));
			}
			try (FileOutputStream out = new FileOutputStream(temporary))
			{
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		if (!temporary.renameTo(file))
			throw new IOException("cannot replace " + file);
	}

	/** A map read from a file that writeTo wrote, with no listeners; IOException when it is not one. */
	static AudioCacheMap readFrom(File file) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				text.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try
		{
			JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> urls = json.keys(); urls.hasNext(); )
			{
				String url = urls.next();
				JSONObject saved = json.getJSONObject(url);
				CacheItem item = map.obtain(url);
				item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
				item.fileName = saved.getString("fileName");
				item.cached = saved.getBoolean("cached");
				item.size = saved.getInt("size");
				item.progress = saved.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	private synchronized Map<String, CacheItem> copyItems()
	{
		Map<String, CacheItem> copies = new HashMap<String, CacheItem>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			copies.put(entry.getKey(), entry.getValue().copy());
		return copies;
	}

	/** The item for url, made when the map has none; the caller holds the lock or has the map alone. */
	private CacheItem obtain(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}
}
