/*
 * An IntentService that loads, expands and saves a playlist, handling one request at a time on its
 * worker thread and reporting each outcome through local broadcasts. Loading reads a saved header,
 * checks its age and stores the built playlist in the static currentPlaylist. Expanding builds a
 * new playlist from four string-array resources on top of currentPlaylist and can then save it.
 * Saving writes currentPlaylist to a file. Cancel requests are caught on the main thread in
 * onStartCommand, which flags and cancels the active loader or expander while the worker runs.
 * Each status change goes through setStatus, so the field and the persisted preference that the
 * static helpers read stay in step.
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

/**
 * playlist management service (load, expand and save)
 */
public class Audio493318_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name below; getActionPrefix exposes it to other
	 * classes.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev710560.app928037.Audio493318.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Mirrors the value persisted under PREF_STATUS; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance for as long as the process lives; load, expand,
	 * save and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio493318_PlaylistManager() {
		super(Audio493318_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		
		// Cancel loading
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}	
		
		// Cancel expanding
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander that the busy worker thread is still running.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			// If cancelling during loading
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// If cancelling during expanding
			if(expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();			
		}
        // The cancel intent is still queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// Load playlist
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default, and 0 or less turns the age check off
				// in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once, without touching the loader.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// If loading was cancelled, move to cancelled state
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						// loadPlaylist has already set FRESH and notified AudioService by this
						// point.
						currentPlaylist = playlist;
						
						// Send broadcast
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else // fail
					{
						// Reached for stale, not found, read errors and a failed or cancelled
						// loadHeader; the status extra tells the receiver which.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			
			// Expand playlist
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist expandedPlaylist;
				// A local snapshot keeps the base fixed even if setCurrentPlaylist changes the
				// static field during the expand.
				final Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null)
				{
					final String id = basePlaylist.id;
					// Each ID must name a string-array resource; a missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// here and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Returns before any expander is created, leaving status at
					// CANCELLED_EXPANDING.
					if(cancelled) // if cancelled, return null
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null) // else expand the playlist
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if(expander != null)
							{
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// Header metadata is copied from the base so the expanded playlist
								// keeps it; id and title go through the constructor.
								playlistExpander.description = basePlaylist.description;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.link = basePlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					
					// If expanding of the playlist is cancelled, move to cancelled state
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Update service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
						{
							// Send broadcast indicating the playlist has been expanded
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Save expanded playlist (if applicable)
						if(saveAfterExpanding)
						{
							// Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
							// after an expand with save the final status is the save's result, not
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// With no base playlist, the error broadcast carries neither a filename nor a
					// playlist ID.
					expandedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save playlist
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
			// Cancel
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Builds the playlist only when loadHeader neither failed nor was cancelled and the saved copy is
	 * fresh; returns null otherwise, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stays null on every path except a fresh, uncancelled, successful header load.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Time is taken before loadHeader so the age is measured against when the load began.
				final long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: savedTimeMillis 1,000 ms before now with maxAge 86,400,000 gives loadAge
					// 1,000, so the playlist is fresh.
					final long loadAge = now - loader.savedTimeMillis;  
					// With maxAge 0 or less, any age is accepted. Otherwise, for example,
					// savedTimeMillis 90,000,000 ms before now with maxAge 86,400,000 is STALE. A
					// negative loadAge, meaning a saved time later than now, is also STALE.
					if(maxAge <= 0L || (loadAge >= 0L && loadAge <= maxAge))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					// Failure and cancellation both return null; the status records which one
					// happened.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty inputs are reported through the error broadcast, and no file is written.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else // save
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing; onDestroy checks for SAVING so that it does not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					// SAVED is set only after writeFile returns without throwing.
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call that follows sees the new value.
		persistStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads status at send time, so callers must call setStatus before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);		
		}
		if(playlistID != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(Audio493318_PlaylistManager.ACTION_LOAD, null, context, Audio493318_PlaylistManager.class);
		i.putExtra(Audio493318_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 makes loadPlaylist skip the age check.
		i.putExtra(Audio493318_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // accept a saved playlist of any age
		return i;
	}
		
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; persistStatus only ever writes enum names.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here as well as in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
}
