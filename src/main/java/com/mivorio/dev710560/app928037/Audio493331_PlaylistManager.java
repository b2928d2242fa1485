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
 * An IntentService that loads, expands and saves playlists in the background.  Its status is persisted in the
 * shared preferences and results are reported with local broadcasts.
 * <p/>
 * Saving uses the Current Playlist.  Loading and Expanding set the Current Playlist to indicate completion.
 */
public class Audio493331_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum playlist age used when a Load intent carries no EXTRA_MAX_AGE: 86400000 ms
	 * is 24 hours (24 * 60 * 60 * 1000).
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000;

	/**
	 * Static so the Current Playlist outlives each service instance; IntentService stops itself
	 * after its queue empties, and callers read it through the static getter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a Cancel intent in onStartCommand and never reset here, so it only affects work
	 * still handled by this same instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio493331_PlaylistManager() {
		super("Audio493331_PlaylistManager");
	}

	/**
	 * Convenience method for creating a Load intent for this service.
	 *
	 * @param ctx      a Context to use to create the Intent
	 * @param filename the name of the playlist file to load
	 * @return an Intent for loading the named playlist file.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio493331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so files loaded through this
		// intent are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the Playlist from the named file.
	 *
	 * @param filename the name of the playlist file to load.
	 * @param maxAge   the maximum acceptable age of the playlist file, in milliseconds.  If the file is older than this,
	 *                 this method will return null (and set the PlaylistStatus to {@link PlaylistStatus#STALE}).
	 * @return the Playlist last loaded, or null if loading failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field, not a local, so onStartCommand and onDestroy can mark this loader
		// cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loadHeader() so the age is measured from when loading began, not from
				// after the file was read.
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// the loader was cancelled or failed
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.savedTimeMillis;
				// A maxAge of zero or less accepts any age. A negative age (file timestamp in the
				// future) counts as stale. Example: maxAge 86400000 and age 90000000 gives STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The service is told about the playlist before the broadcast goes out, and
					// before the cancellation check in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * You can get the current status of the PlaylistManager by calling this method.  The status message is persisted,
	 * so you can use this method to check the status of the PlaylistManager without having to wait for a broadcast,
	 * but note that the PlaylistManager may already have changed its status by the time this method call returns.
	 *
	 * @param ctx a ContextWrapper to access the app prefs with (Activity or Service)
	 * @return the last persisted status set by the PlaylistManager, or {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws if the stored string is no longer a PlaylistStatus name, for
				// example after an enum constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.";
	}

	/**
	 * Sets the Current Playlist, which is the playlist saved by the Save action.
	 *
	 * @param playlist the playlist to use as the Current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This method saves the given playlist to the named file.
	 *
	 * @param playlist the playlist to be saved.
	 * @param filename the name of the playlist file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is handled like a missing one. The error broadcast then carries no
		// EXTRA_FILENAME when filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Assigned to the shared field so a Cancel can reach it. onDestroy leaves a loader alone
		// while the status is SAVING, so writes are not interrupted.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * This method updates the status of the PlaylistManager, and persists this fact.  This allows you to query this
	 * status on demand.
	 *
	 * @param status the status to assign to this PlaylistManager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		//  persist the status so that I don't forget what happened last
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit() writes synchronously, so the status is on disk before the broadcast
				// that follows, and readStatus from another component sees it.
				editor.commit();
			}
		}
	}

	/**
	 * This method broadcasts the {@link #BROADCAST_ERROR} intent with the current status of the PlaylistManager.
	 *
	 * @param filename   the filename for the playlist that has encountered an error
	 * @param playlistId the ID of the playlist that has encountered an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before this call, so callers must run setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the Current Playlist, which is the Playlist that was last loaded, expanded or set by this app.
	 *
	 * @return the Current Playlist, or null if no Playlist is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Use this convenience method to check whether the PlaylistManager is currently expanding a playlist.
	 *
	 * @param ctx a ContextWrapper to access the app prefs with (Activity or Service)
	 * @return whether the PlaylistManager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Use this convenience method to check whether the PlaylistManager is currently loading a playlist.
	 *
	 * @param ctx a ContextWrapper to access the app prefs with (Activity or Service)
	 * @return whether the PlaylistManager is currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading and, in isSaving, as saving, because an expand may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Use this convenience method to check whether the PlaylistManager is currently saving a playlist.
	 *
	 * @param ctx a ContextWrapper to access the app prefs with (Activity or Service)
	 * @return whether the PlaylistManager is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy, so a half-written playlist file is not
		// left behind; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isLoading() || loader.isSaving())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the 24-hour default applies; createLoadIntent always sends
			// 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);

			// did the load (or an expand) get cancelled?  Then report it
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or ERROR_LOADING),
				// so receivers can tell why nothing loaded.
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(errorIntent);
				return;
			}

			// the playlist is good.  Make it available and notify the listeners
			if (playlist != null) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Replaced only after a successful, uncancelled load, so a failed load keeps the
				// previous Current Playlist.
				currentPlaylist = playlist;

				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			return;

		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			// A missing extra gives resource id 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// make a note of what to do with the result (saving is optional)
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which is not equal to "", so only an explicitly empty
			// name turns off saving here; savePlaylist still rejects null.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// carry the playlist's details over to the expanded playlist
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;

						Playlist.PlaylistExpander unmatchedPlaylist = expander.expand(files, titles, descriptions, trackTypes);
						expandedPlaylist = unmatchedPlaylist.build();
					}
				}
			}

			// did the expand get cancelled?  Then report it
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// the playlist expanded ok.  Make it available to the other components and notify them.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Set after the EXPANDED status and the service callback, but before the
				// broadcast, so receivers already see the expanded playlist.
				currentPlaylist = expandedPlaylist;

				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}

			// if the expansion worked, the user may have asked to save what they got.
			if (save) {
				// Runs only after a successful expand, because every failure path above returns
				// first.
				savePlaylist(expandedPlaylist, filename);
			}
			return;

		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current when this intent is handled, which may be the result of an
			// expand queued earlier.
			savePlaylist(currentPlaylist, filename);
			return;

		}
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here and not in onHandleIntent, because IntentService queues intents: a Cancel
		// placed in the queue would run only after the work it means to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();    // stop if the intent was a cancel (because it's not going to do anything else)
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
