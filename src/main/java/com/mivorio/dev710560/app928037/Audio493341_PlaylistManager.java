/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: a load goes through loadPlaylist, an expand builds a PlaylistExpander from string-array
 * resources, and a save goes through savePlaylist. The last loaded or expanded playlist lives in a
 * static field, so it outlives the service instance. Every status change is also written to shared
 * preferences, so the static readStatus helpers can report progress to other components. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader or
 * expander.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493341_PlaylistManager extends IntentService {
	/**
	 * Action strings are built from ACTION_BASE, which getActionPrefix exposes, while the extra
	 * keys use their own literal prefix; senders must use these constants exactly, because
	 * onHandleIntent matches them with equals.
	 */
	private static final String ACTION_BASE
	= "com.mivorio.dev710560.app928037.Audio493341.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_BASE
	= "com.mivorio.dev710560.app928037.Audio493341.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String PREF_NAME = "com.mivorio.dev710560.app928037.Audio493341.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written only through setStatus; volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast in this class dereferences it, so all of them depend on
	 * onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist survives this service stopping; it is replaced on a successful load
	 * or expansion and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	public Audio493341_PlaylistManager() {
		super("Audio493341_PlaylistManager");
		
	}

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a saved playlist of any age is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD,
				null, context, Audio493341_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a saved playlist older than 86400000 ms (24 hours) is rejected
			// as STALE.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename skips loading and reports ERROR_LOADING through the
			// error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that did load is
				// discarded if the flag, the loader or the expander was cancelled in the meantime.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Couldn't load the playlist.
					final Intent notLoadedIntent = new Intent();
					// EXTRA_STATUS carries the status loadPlaylist left behind, for example STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (playlist != null) {
					// Success!
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Remember the playlist, independently of the Service
					// lifecycle
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static currentPlaylist, so an earlier load or
			// setCurrentPlaylist call must have supplied one; otherwise ERROR_EXPANDING is
			// broadcast.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = playlist.id;
				// Each array resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
				= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs EXTRA_SAVE_AFTER_EXPANDING set to true and a filename that isn't
				// empty; a missing filename passes this test and is then rejected by savePlaylist
				// with ERROR_SAVING.
				final boolean saveAfterExpanding
				= !"".equals(saveFilename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point ends the request at once with
				// CANCELLED_EXPANDING and the source playlist's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeDescriptions
							= res.getStringArray(trackTypesResId);
							// Metadata not passed to the constructor is copied from the source
							// playlist, so the expanded playlist keeps it.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							
							expandedPlaylist = expander.expand(
									files, titles, descriptions,
									trackTypeDescriptions)
									.build();
						}
					}
				}

				// Checked before success, so a cancelled expansion is reported as cancelled even
				// if expand still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Playlist expansion succeeded!
					setStatus(PlaylistStatus.EXPANDED);
					// Tell the audio service that a new playlist is available.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist makes later save and expand requests work on
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast has gone out, so receivers hear
					// of the expansion before the saved or error broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, saveFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it is
			// null or the filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Shared with onStartCommand and onDestroy, which set its state to CANCELLED from the main
	 * thread; savePlaylist also reuses this field for its writer.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Calls loadHeader and checks savedTimeMillis before createPlaylist builds anything. Example:
	 * with maxAgeMillisecs 86400000, a file saved 172800000 ms ago gives STALE and a null result;
	 * a saved time later than now gives a negative age, also STALE; maxAgeMillisecs 0 skips the
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadDate = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				// A cancelled loader that hasn't failed leaves the status at LOADING and returns
				// null, and onHandleIntent then reports the cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = loadDate - loader.savedTimeMillis;
					// Was it too old to be acceptable?
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0
									|| ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know this is a new playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Checks its input, then writes through a PlaylistLoader wrapped around the playlist and
	 * broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(final Playlist playlist,
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onStartCommand can mark it cancelled during the write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current status together with whichever of filename and playlist id are non-null;
	 * callers set the failure status first, so the broadcast carries it.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private static final String BROADCAST_PLAYLIST_EXPANDED
	= BROADCAST_BASE + "PLAYLIST_EXPANDED";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service doesn't
		// mark a write in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set only to true, in onStartCommand; volatile so the worker thread sees the change.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that isn't a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				PREF_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			String value = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(
				PREF_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSavedIntent = new Intent();

		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	/**
	 * Each change goes both to the volatile field, read by the broadcasts and onDestroy, and to
	 * shared preferences, read by the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Busy means SAVING or EXPANDING; LOADING is not counted.
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}
	
}
