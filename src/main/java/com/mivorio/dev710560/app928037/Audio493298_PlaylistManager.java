/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Cancel requests are handled at once
 * in onStartCommand on the main thread: it sets a flag and cancels the active loader or expander,
 * and the worker checks these after its current step. The loaded or expanded playlist lives in a
 * static field that outlives the service instance, is exposed through getCurrentPlaylist and
 * setCurrentPlaylist, and is what a save request writes. Every status change goes through
 * setStatus, which also stores it in shared preferences so the static isLoading, isExpanding and
 * isSaving helpers can read it without a running service.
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

public class Audio493298_PlaylistManager extends IntentService
{
	/**
	 * Shared by the incoming intent actions and the outgoing broadcast actions; getActionPrefix
	 * exposes it so receivers can match either.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.";
	/**
	 * Name of the shared preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PLAYLIST_PREFS = "com.mivorio.dev710560.app928037.Audio493298.PlaylistManager";
	
	// IntentService actions
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	// Extras used with IntentService actions
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts so receivers can tell
	 * failure kinds apart.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager" + ".extra.STATUS";
	
	// LocalBroadcastManager action strings
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so it survives the service stopping; written only by successful load and expand on
	 * the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, nothing in this class clears it, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio493298_PlaylistManager()
	{
		super("Audio493298_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the saved playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio493298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Setup the LocalBroadcastManager for sending status messages
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here rather than in onHandleIntent because the worker may still be busy
	 * with an earlier intent; super still queues the cancel intent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action))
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
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A running save is left alone so the file write can finish; loads and expansions are
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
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
	 * commit is synchronous, so preferences already show the new status before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(STATUS, status);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals wins, even if a playlist was built, and
					// currentPlaylist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the status
						// name in the broadcast says which one.
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local so a concurrent setCurrentPlaylist cannot swap the base
				// mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					// All four IDs must name string array resources; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the save flag and a non-empty name; a null name passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = (!"".equals(saveAfterFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Captured so that a cancel made before expansion and one made during it are
					// reported once each, not twice.
					final boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								// Description, image, author and link are copied from the base
								// playlist, and the four arrays supply the new tracks.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported even if build produced a playlist.
					if (!cancelledBeforeExpand && expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notify AudioService of the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast the expanded playlist and make it the current one
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
						// Runs within the same intent, so the status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfter)
						{
							savePlaylist(expandedPlaylist, saveAfterFilename);
						}
					}
					else if (!cancelledBeforeExpand)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand from.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist ends with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads only the header first and builds the full playlist only when it is fresh. Example:
	 * with maxAge 86,400,000 and a save 90,000,000 ms ago, age exceeds maxAge, the status becomes
	 * STALE and null is returned. A negative age, meaning the saved time is after now, also counts
	 * as stale. The new loader replaces the field, so a cancel or onDestroy acts on this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the header read so the read time does not add to the age.
				final long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// If playlist has expired, ignore it
					final long age = now - loader.savedTimeMillis;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
				{
					this.setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The new loader wraps the playlist and replaces the loader field, so onDestroy sees this
	 * save. A null playlist, a null or empty name, or a write IOException all end in ERROR_SAVING
	 * plus an error broadcast, and only a completed writeFile sets SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savingSucceeded = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					savingSucceeded = true;
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (!savingSucceeded)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxt.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void saveStatus(String prefName, PlaylistStatus status)
	{
		final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio493298_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		return isExpanding;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		boolean isSaving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSaving;
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
