/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome as
 * a local broadcast. Callers send intents built from the ACTION_* and EXTRA_* constants, and
 * onHandleIntent dispatches on the action, keeping the loaded or expanded playlist in a static
 * field so later EXPAND and SAVE requests can work on it. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so static helpers can check progress without an
 * instance. A CANCEL intent is caught in onStartCommand, which sets a flag, marks the active
 * loader or expander cancelled and stops the service.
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

public class Audio493297_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, while extras use the separate EXTRA_PREFIX, so
	 * receivers must use these constants rather than rebuild the strings.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493297.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.";
 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX	+ "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX	+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX	+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS=EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493297.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
	 
	/**
	 * Static, so the playlist outlives this service instance, which the system destroys once its
	 * queue is empty; a later EXPAND or SAVE reads it from here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio493297_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	// Create and load a playlist from the specified file.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
			try {
				// Captured before the header is read, so the age is measured from the moment
				// loading began.
				long nowWhen = System.currentTimeMillis();
				loader.loadHeader(this, fileName);
				// A failed or cancelled loader gives no playlist and sets the matching status.
				if (loader.hasFailed() || loader.isCancelled()) {
					currentStatus = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
					setStatus(currentStatus);
					return playlist;
				}

				// Example: with a limit of 86,400,000 and a file saved 90,000,000 ms ago, the age
				// exceeds the limit and the result is STALE; a negative age, meaning a saved time
				// in the future, is also STALE.
				long ageMilliSecs = nowWhen - loader.savedTimeMillis;
				if (maxAgeMilliSecs > 0
						&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					currentStatus = PlaylistStatus.STALE;
					setStatus(currentStatus);
					return playlist;
				}
				// Only this fresh path builds the playlist and notifies AudioService; every other
				// path returns null with the reason held in the status.
				playlist = loader.createPlaylist(this);
				currentStatus = PlaylistStatus.FRESH;
				setStatus(currentStatus);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				currentStatus = PlaylistStatus.NOT_FOUND;
				setStatus(currentStatus);
			} catch (IOException e) {
				e.printStackTrace();
				currentStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(currentStatus);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				String statusText = pref.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				currentStatus = PlaylistStatus.valueOf(statusText);
			}
		}
		return currentStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio493297_PlaylistManager() {
		super("Audio493297_PlaylistManager");
	}

	static void  setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String outputFilename) {
		// A null playlist or a null or empty file name skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && outputFilename != null && !"".equals(outputFilename) ) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced with one that wraps the playlist, which is why onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// Also reached after an IOException from writeFile, because the successful path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS,newStatus);
	}

	private void broadcastSaved(String outputFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, outputFilename);
		broadcastManager.sendBroadcast(intent);
		
	}

	private void saveStatus(String statusKey, PlaylistStatus newStatus) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ( pref != null )
		{
			SharedPreferences.Editor edit = pref.edit();
			if ( edit != null)
			{
				edit.putString(statusKey, newStatus.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				edit.commit();
			}
		}
		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so each caller sets the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the preference rather than the field, so any component with a context can
	 * query them without the service running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent's broadcasts rely on this, which works because the service lifecycle runs
		// onCreate before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while it is loading and no save is under way; a
		// pending or running expander is cancelled either way.
		if ( status != PlaylistStatus.SAVING )
		{ // don't interfere if saving
			if ( loader != null ) { if ( loader.isLoading()  )	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
		}
		if ( expander != null ) { if ( expander.isPending() || expander.isRunning()  ) expander.cancel();}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so a bad request briefly
				// shows LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

				if ( fileName == null || "".equals(fileName) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// The load counts as cancelled if the service flag, the loader or the expander
				// reports it, and then a cancellation error is sent instead of a result.
				if (!cancelled && !(this.loader != null && this.loader.isCancelled()) && !(this.expander != null && this.expander.isCancelled())  ) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a load that succeeded and
							// was not cancelled.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set inside loadPlaylist, telling receivers whether
						// the file was missing, stale, cancelled or unreadable.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always works on the last loaded or expanded playlist; without one the
				// request ends with ERROR_EXPANDING and no playlist id.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still gives true here when the flag is set, because
					// "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if ( cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if ( inputPlaylist != null )
						{
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {
								String[] expandedFiles = res.getStringArray(filesResId);
								String[] expandedTitles = res.getStringArray(titlesResId);
								String[] expandedDescriptions = res.getStringArray(descriptionsResId);
								String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
								// Seeds the expander with the current playlist's details from its feed:
								// description, image, author and link.
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.author = inputPlaylist.author;
								expander.link = inputPlaylist.link;
								// The four arrays are passed in the same order as their resource
								// ids, and build produces the new playlist.
								playlist = expander.expand(expandedFiles,
										expandedTitles, expandedDescriptions,
										expandedTrackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if ( saveAfterExpanding ) {
							// The save runs on this worker thread right after expansion and sends
							// its own saved or error broadcast.
							savePlaylist(playlist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; a null playlist or
				// file name moves it on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as the intent arrives, so a load or expansion
				// already running on the worker thread can see the flag.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels the loader or
				// expander if they are still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	 
}
