/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The static loadedPlaylist links
 * the actions: a successful load or expand stores it, and later expand and save intents read it.
 * Cancel is handled in onStartCommand on the main thread instead of waiting in the queue. There it
 * sets a flag and cancels the current loader or expander, so a running onHandleIntent notices.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493336_PlaylistManager extends IntentService
{

	private static final String BROADCAST_PLAYLIST_LOADED = Audio493336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio493336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio493336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio493336_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = Audio493336_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	private static final String ACTION_EXPAND = Audio493336_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = Audio493336_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = Audio493336_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio493336_PlaylistManager.getActionPrefix() + "action.CANCEL";

	private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app928037.Audio493336.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	 
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds the value last passed to setStatus. Error and not-loaded broadcasts copy it into
	 * EXTRA_STATUS, so setStatus must run before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so once cancelled, every later load or expand in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance between intents. broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist set it.
	 */
	private static Playlist loadedPlaylist;

	public Audio493336_PlaylistManager()
	{
		super("Audio493336_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while onHandleIntent is busy. Cancel intents are still queued by the superclass, but
	 * no branch in onHandleIntent matches them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// Always call superclass
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent != null)
		{

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked after loading returns and takes precedence, so a
					// playlist that finished loading while a cancel arrived is not broadcast as
					// loaded.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null)
					{
						this.broadcastPlaylistLoaded(playlistFilename, playlist);
					}
					else
					{
						this.broadcastPlaylistNotLoaded(playlistFilename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				final Playlist playlist = loadedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// Each of the four IDs must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException otherwise, including for
					// the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, but savePlaylist then
					// rejects it with ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is seeded with the playlist's details from its feed
								// before the resource arrays are added.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancelled state is checked before the built result, so a
					// cancel during expansion discards the expanded playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. The broadcast then stores the expanded
						// playlist as loadedPlaylist, and only after that is it optionally written
						// to the file.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						this.broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded. If nothing is held, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * The loader is left alone during a save, because savePlaylist reuses the loader field for the
	 * writer. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.putStatus(SHARED_PREF_STATUS, status);
	}

	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(name, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Null arguments simply omit their extras. Receivers always get the current status, which
	 * identifies which step failed or was cancelled.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The static action and broadcast names are built from this at class initialisation, so the
	 * prefix must stay a constant expression with no instance state.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.";
	}

	/**
	 * The playlist is stored as loadedPlaylist before sending, so a receiver can fetch it with
	 * getLoadedPlaylist while handling the broadcast.
	 */
	private void broadcastPlaylistLoaded(String playlistFilename, final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Reads only the header first, to check the file's age before building the playlist. Example:
	 * with maxAgeMillisecs 86,400,000 and a file saved 90,000,000 ms ago, the status becomes STALE
	 * and null is returned. A negative age, from a saved time later than now, is also stale, and a
	 * maxAgeMillisecs of 0 or less skips the check. In every failure case null is returned, and
	 * the status says why.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.loadHeader(this, playlistFilename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned. The caller's cancellation check then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long loaderFileAgeMillisec = now - loader.savedTimeMillis;
					if (maxAgeMillisecs > 0 && (loaderFileAgeMillisec < 0 || loaderFileAgeMillisec > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(SHARED_PREF_STATUS))
			{
				String prefsStatus = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(prefsStatus);
			}
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field points cancel and onDestroy at this writer instead of any
			// earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio493336_PlaylistManager.ACTION_LOAD, null, context, Audio493336_PlaylistManager.class);
		intent.putExtra(Audio493336_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so a saved file of any
		// age is loaded.
		intent.putExtra(Audio493336_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, which keeps its last value after the service stops.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
