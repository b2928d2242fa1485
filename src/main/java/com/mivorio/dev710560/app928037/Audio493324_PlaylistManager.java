/*
 * Background worker that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus in the status field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding queries can answer from other components without a reference to the
 * service. The static sCurrentPlaylist links the actions: a successful load or expand replaces it,
 * expand reads it as its source, and save writes it to a file. Cancellation arrives through
 * onStartCommand on the main thread, which flags the loader, the expander and the service; the
 * worker checks those flags after a load or expand finishes.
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

public class Audio493324_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by all service instances and callers of the static accessors; LOAD and EXPAND replace
	 * it on success, EXPAND and SAVE read it.
	 */
	private static Playlist sCurrentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the last status set; broadcastError and the NOT_LOADED broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;

	public Audio493324_PlaylistManager() {
		super("Audio493324_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist. A max age of 0 means the
	 * playlist is used regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493324_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
		// would fall back to a one-day limit of 86400000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads the playlist file. Returns null if it is missing, stale, could
	 * not be read or loading was stopped.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilisecs) {
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while loadHeader() runs
		// on this thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// Captured before the header is read, so the age below is measured from when the load
			// began.
			long timestamp = System.currentTimeMillis();
			playlistLoader.loadHeader(this, playlistFileName);
			// A cancelled load returns null without touching status, so the cancellation check in
			// onHandleIntent sets CANCELLED_LOADING; only a failed load is marked ERROR_LOADING
			// here.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// cancelled or failed, don't change any playlists
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// timestamp now holds the file's age: with a start time of 1,000,000,000 and
			// savedTimeMillis of 999,900,000 the age is 100,000 ms, inside a 86400000 limit, so
			// the playlist is fresh.
			timestamp -= playlistLoader.savedTimeMillis;
			// A max age of 0 or below skips the check; a saved time later than the start gives a
			// negative age, which also counts as stale.
			if (maxAgeInMilisecs > 0 && (timestamp < 0 || timestamp > maxAgeInMilisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The header passed both checks, so the full playlist is built and handed to
			// AudioService before the caller broadcasts it.
			Playlist p = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
			return p;
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the playlist status from shared prefs.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev710560.app928037.Audio493324.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored value is an enum name written by saveStatusPref; a name that matches no
			// constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This is the common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys lack the
	 * Audio493324 segment, so they do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	/**
	 * Synchronously (this is already the background thread) saves a
	 * playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast carrying whatever filename was given.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field with status SAVING, so onDestroy leaves this writer running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writeFile(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			} catch (IOException ex) {
				// The exception is printed and the method ends in ERROR_SAVING below; only a
				// completed write returns early.
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every change is written through to prefs, so readStatus in other components sees it.
		saveStatusPref("STATUS", newStatus);
	}

	/**
	 * Broadcasts to the local broadcast manager that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Stores the status under the given key by its enum name.
	 */
	private void saveStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app928037.Audio493324.PlaylistManager",
				Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so the pref is updated before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts to the local broadcast manager an error with the current
	 * status.
	 */
	private void broadcastError(String playlistFileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(
					EXTRA_FILENAME, playlistFileName);
		}
		if (playlistID != null) {
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	/**
	 * Read from prefs.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read from prefs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving, so both queries return true during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read from prefs.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, and every broadcast path in the worker uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a running writer is not marked cancelled, so a save can finish; a
		// pending or running load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING, then sends exactly one of ERROR, PLAYLIST_NOT_LOADED or
			// PLAYLIST_LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent always carry 0; the one-day default applies only
				// to intents built without the extra.
				final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMs);
					// This is tested before the null case because a cancelled load also returns
					// null; an expander cancelled earlier on this instance also leads to
					// CANCELLED_LOADING.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist == null) {
						// the status tells why (NOT_FOUND, STALE, etc.)
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						localBroadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the source for later EXPAND and SAVE
						// intents.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND rebuilds the current playlist from four string-array resources given by
				// ID, and can then save it.
				Playlist playlist = null;
				Resources res = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currentPlaylistID = currentPlaylist.id;
					// Missing ID extras default to 0.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the first test; if the flag is set, savePlaylist
					// then reports ERROR_SAVING.
					final boolean save = !"".equals(playlistFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null && (res = getResources()) != null) {
						// The expander keeps the current id and title; the other metadata is
						// copied below, and the tracks come from the arrays.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancellation during the expand takes precedence over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (playlist != null) {
						// Status, AudioService and sCurrentPlaylist are all updated before the
						// EXPANDED broadcast, so a receiver that calls getCurrentPlaylist sees the
						// new playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						if (playlist != null) {
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the broadcast, so the status moves on from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If nothing has been loaded or expanded yet, the current playlist is null and
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, so a cancel can reach a load or
		// expand still running on the worker thread.
		if (intent != null && Audio493324_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super below; when onHandleIntent receives
			// ACTION_CANCEL, it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
