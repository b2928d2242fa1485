/*
 * Runs playlist work on the single worker thread of an IntentService: a LOAD intent reads a
 * playlist file and checks its age, an EXPAND intent builds a larger playlist from the shared
 * current playlist plus four resource string arrays, and a SAVE intent writes the current playlist
 * to a file. Each step records a status both in the volatile field and under the key "STATUS" in
 * shared preferences, so other components can poll it through the static helpers at the end.
 * Outcomes go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can flag a job that is
 * already running on the worker.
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

public class Audio493300_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.SAVE";

	// Broadcast messages
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.ERROR";

	// Extras - in
	/**
	 * Name of the playlist file to load from or save to.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras - out
	private static final String STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread and mark them
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance; set when a load or expansion is
	 * broadcast or through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
	 * this extra gets the one-day default (24*60*60*1000 = 86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio493300_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	public Audio493300_PlaylistManager() {
		super("Audio493300_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and sets the
	 * status to match except on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before the header is read, so a slow read does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			loader.loadHeader(this, filename);
			Playlist playlist = null;
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// On cancel the status stays LOADING here; onHandleIntent then sees the cancelled
			// loader and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, age
			// exceeds the limit and the result is STALE; a negative age, from a saved time later
			// than now, is also STALE.
			long age = now - loader.savedTimeMillis;
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Works from any context without the service running; returns UNKNOWN when the preferences are
	 * null or hold no "STATUS" key, and a stored name that is no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager", 0);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.";
	}

	/**
	 * commit writes synchronously, so the stored status follows the same order as the calls.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued for onHandleIntent. A CANCEL marks the
	 * current loader and expander cancelled and stops the service; the intent is still passed to
	 * super and queued, where onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist in the file specified
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority: even when loadPlaylist returned a playlist, a
					// cancel reports CANCELLED_LOADING instead of the loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status sent here is the one loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below name the playlist that expansion started
				// from.
				String oldPlaylistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, which passes this test; savePlaylist then reports
				// ERROR_SAVING.
				boolean saveExpandedPlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(
									filenames,
									titles,
									descriptions,
									trackTypes
							).build();
						}
					}
				}
				// Checked before the result, so a cancel during expansion reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Given the expanded playlist, as are the broadcast and the saved copy.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to the file specified
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Success sets SAVED, broadcasts and returns early; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, which onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current playlist is replaced before sending, so receivers that call getCurrentPlaylist
	 * see the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus state) {
		// Mode 0 is Context.MODE_PRIVATE; this is the same preferences name that getStatus reads.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager", 0);
		SharedPreferences.Editor editor;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel any load in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel any expansion in progress
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the stored status, so they report the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
