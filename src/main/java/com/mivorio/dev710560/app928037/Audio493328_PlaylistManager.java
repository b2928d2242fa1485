/*
 * Loads a saved playlist, expands the current one from string-array resources, and saves it, all
 * on the IntentService worker thread. Each phase is recorded both in m_status and in private
 * SharedPreferences, and each outcome is sent as a local broadcast. onHandleIntent dispatches on
 * the intent action. A successful load or expand replaces the static s_currentPlaylist, and expand
 * and save both read it. CANCEL is handled in onStartCommand on the main thread: it sets volatile
 * flags and cancels the live loader or expander, and the worker checks these after each blocking
 * step. Other components read progress through the static status helpers, which read the persisted
 * value rather than the instance field.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app928037.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app928037.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493328_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev710560.app928037";
	/**
	 * MANAGER_PREFIX also names the preferences file, so the persisted status outlives any one
	 * service instance.
	 */
	private static final String MANAGER_PREFIX = PACKAGE_PREFIX + ".Audio493328.PlaylistManager";

	private static final String PREFS_NAME = MANAGER_PREFIX;
	public static final String PREFENCE_KEY_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = MANAGER_PREFIX + ".broadcast.ERROR";

	public static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_EXPAND = MANAGER_PREFIX + ".action.EXPAND";
	private static final String ACTION_LOAD = MANAGER_PREFIX + ".action.LOAD";
	private static final String ACTION_CANCEL = MANAGER_PREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE = MANAGER_PREFIX + ".action.SAVE";

	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, well inside int range, so the int arithmetic does not
	 * overflow before widening to long.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Static because an IntentService stops itself once its queue empties, and the playlist must
	 * survive into the next instance that expands or saves it.
	 */
	private static Playlist s_currentPlaylist;
	private LocalBroadcastManager m_broadcastManager;
	/**
	 * Volatile fields are written on one thread and read on another: onStartCommand and onDestroy
	 * run on the main thread, while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistLoader m_loader;
	private volatile PlaylistExpander m_expander;
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the rest of this service instance; a new instance starts with
	 * it false.
	 */
	private volatile boolean m_cancelled;

	public Audio493328_PlaylistManager() {
		super("Audio493328_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, not m_status, so callers need no reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() {
		return MANAGER_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}

	/**
	 * A max age of 0 disables the freshness check, so any readable saved playlist is accepted;
	 * without the extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Build the intent.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio493328_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get local broadcast manager.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, m_loader is the writer created by savePlaylist, so this check leaves its
		// state untouched.
		if (m_status != PlaylistStatus.SAVING) {
			// Cancel any outstanding loader operations unless saving.
			if (m_loader != null
					&& m_loader.isLoading()) {
				m_loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (m_expander != null
				&& (m_expander.isPending() || m_expander.isRunning())) {
			// Cancel any outstanding expander tasks.
			m_expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no status is written.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation so status readers see it at once; every
				// later branch overwrites it.
				setStatus(PlaylistStatus.LOADING);

				// Get parameters.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				if (filename == null || "".equals(filename)) {
					// No file to load from.  Notify listeners and exit.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Do the work.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// CANCEL may arrive while loadPlaylist blocks, so any of the three signals wins,
				// even over a playlist that loaded, and the FRESH status is replaced.
				if (m_cancelled
						|| (m_loader != null && m_loader.isCancelled())
						|| (m_expander != null && m_expander.isCancelled())) {
					// This thread has been interrupted.  Notify listeners
					// and exit.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Broadcast playlist loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so a receiver calling getCurrentPlaylist sees the
					// new playlist.
					s_currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					m_broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// m_status here holds STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist, which lets receivers tell a stale save from a missing file.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					m_broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or expand left; no file is read here.
				Playlist playlist = s_currentPlaylist;
				if (playlist == null) {
					// Nothing to expand.  Notify listeners and return.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get parameters.
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist later
				// rejects it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Do the work.
				Playlist expandedPlaylist = null;
				// A CANCEL handled before this point stops the work before any expander is
				// created.
				if (m_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before expand runs, so
						// onStartCommand and onDestroy can cancel it mid-run; it copies the header
						// fields of the current playlist.
						m_expander = new PlaylistExpander(playlist.id, playlist.title);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						PlaylistExpander expander = m_expander;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}

				// Checked after expand returns, so a cancel during expansion wins even if build
				// produced a playlist.
				if (m_expander != null && m_expander.isCancelled()) {
					// Expander operation has been interrupted.  Notify
					// listeners and return.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Order: record EXPANDED, notify AudioService, replace s_currentPlaylist and
					// broadcast, then save, so after a save the final status is SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast playlist expanded.
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						s_currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						m_broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save expanded playlist if requested to do so.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Build failed.  Notify listeners and return.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whichever playlist is current, loaded or expanded; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(
						s_currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			m_cancelled = true;
			if (m_loader != null) {
				m_loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			if (m_expander != null) {
				m_expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously, so a getStatus call made after setStatus returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string goes through valueOf, so
	 * it must match a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFENCE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The field feeds this instance's broadcasts, while the preference serves readers outside the
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		putStatus(PREFENCE_KEY_STATUS, status);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A fresh loader per load, kept in the field so cancellation reaches the one currently
		// running.
		m_loader = new PlaylistLoader();
		return m_loader != null ? loadPlaylist(filename, maxAgeMillisecs, m_loader) : null;
	}

	/**
	 * Age is the start time minus the saved time. With the one-day default of 86,400,000 ms and a
	 * save made 90,000,000 ms earlier, the age exceeds the limit, giving STALE and null. A
	 * negative age, a saved time after now, is also stale. A maxAgeMillisecs of 0 or less skips
	 * the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs, PlaylistLoader loader) {
		Playlist playlist = null;
		try {
			// Record start time for the freshness check.
			long startTime = System.currentTimeMillis();

			// Attempt to load the playlist from the given file.
			m_loader.loadHeader(this, filename);
			// A cancelled but not failed load leaves the status at LOADING; the caller's
			// cancellation check then sets CANCELLED_LOADING.
			if (!m_loader.isCancelled() && !m_loader.hasFailed()) {
				// Check freshness of playlist.
				long age = startTime - m_loader.savedTimeMillis;
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					// Playlist is stale.
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Playlist is fresh - use it.
					playlist = m_loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (m_loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// The FileNotFoundException catch must come first, because it is a subclass of
			// IOException and Java rejects a subclass catch placed after its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// m_loader now wraps the playlist for writing; with status SAVING, onDestroy leaves it
		// alone, but a CANCEL in onStartCommand still marks it cancelled.
		m_loader = new PlaylistLoader(playlist);
		try {
			m_loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast playlist saved.
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast playlist saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from m_status, so every caller calls setStatus first; the filename and
	 * playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_broadcastManager.sendBroadcast(broadcastIntent);
	}
}
