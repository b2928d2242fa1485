/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each outcome is sent as a local broadcast. Each status is also written to
 * SharedPreferences, so the static helpers can read it from any ContextWrapper without binding to
 * the service. The loaded or expanded playlist lives in a static field read through getPlaylist,
 * so a load or setPlaylist must come before an expand or save. Cancel intents are acted on in
 * onStartCommand, before the worker thread reaches them.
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

public class Audio493305_PlaylistManager extends IntentService {
	/**
	 * The same string names the preferences file and forms the base of every action and broadcast
	 * name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app928037.Audio493305.PlaylistManager";
	public static final String ACTION_PREFIX = PREFERENCES_NAME
			+ ".";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_LOAD_EXPAND = ACTION_PREFIX
			+ "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_KEY_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_KEY_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader are kept in fields only so the main-thread cancel paths can reach
	 * the one in use.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private static Playlist sharedPlaylist;

	public Audio493305_PlaylistManager() {
		super("Audio493305_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; a stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				String statusString = preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a write in progress is not flagged cancelled;
		// loads are, and expansions are cancelled whether running or still pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which only applies it when the value
	 * is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio493305_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null, context, Audio493305_PlaylistManager.class);
		intent.putExtra(Audio493305_PlaylistManager.EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel is handled here on the calling thread because the worker runs intents one
			// after another, so it would otherwise wait behind the load or expand it should stop.
			if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which
				// fits in an int before widening.
				long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename ends the load at once with ERROR_LOADING; a null name
				// leaves the filename extra out of the error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Since && binds tighter than ||, any one of the three cancel signs is enough, so
				// a playlist loaded while a cancel came in is dropped as CANCELLED_LOADING.
				if (cancelled || playlistLoader != null
						&& playlistLoader.isCancelled()
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistBroadcast = new Intent();
						playlistBroadcast
								.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistBroadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast is sent, so a receiver
						// that calls getPlaylist finds the new one.
						sharedPlaylist = playlist;
						playlistBroadcast.putExtra(EXTRA_KEY_FILENAME,
								filename);
						playlistBroadcast.putExtra(EXTRA_KEY_PLAYLIST_ID,
								playlist.id);

						broadcaster.sendBroadcast(playlistBroadcast);
					}
				} else {
					// The status extra tells receivers why nothing came back: STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					Intent playlistBroadcast = new Intent();
					playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playlistBroadcast.putExtra(EXTRA_KEY_STATUS,
							status.name());
					playlistBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);

					broadcaster.sendBroadcast(playlistBroadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is shared; with none, the else branch
				// reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					// Each missing id extra defaults to 0, which is not a valid resource, so
					// getStringArray would throw; callers must pass all four ids.
					int filesResId = intent.getIntExtra(
							EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then turns it down with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current id and title, copies the
							// metadata across, and expand then build returns a new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files,
										titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that came in during expand is checked here, so the half-built
					// result is dropped.
					if (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set first, AudioService gets the playlist, the shared copy
						// is swapped and the broadcast sent; an optional save then moves the
						// status on to SAVING and SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist. The
						// shared playlist is replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							playlistBroadcast.putExtra(
									EXTRA_KEY_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcaster.sendBroadcast(playlistBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// The save writes the shared playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null for STALE, NOT_FOUND, ERROR_LOADING or a cancelled header read, each with its
	 * status already set. Example: with a limit of 86,400,000 ms and a save 90,000,000 ms before
	 * now, age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load gets a fresh loader, stored so the cancel paths can mark it CANCELLED.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				playlistLoader.loadHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The current time is taken before loadHeader, so the age is measured from the start
					// of the request.
					long age = nowMillis - (playlistLoader.savedTimeMillis);
					// A positive maximum age rejects old playlists and ones dated in the future
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Only a header that passes the age check has its playlist built and
						// handed to AudioService.
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					// A loader that was cancelled without failing leaves the status at LOADING.
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other I/O errors, so callers can tell it
				// from a broken one.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * After rejecting a null playlist or an empty or null name, the playlist is wrapped in a
	 * loader and written; success sends SAVED and failure sends ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The new loader takes the field's place so onDestroy can see it; onDestroy leaves it
		// alone while the status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			this.playlistLoader.writeFile(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are written together so in-process reads and the static helpers
	 * agree.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);

		broadcaster.sendBroadcast(playlistBroadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name goes along so receivers can tell a cancel from an error, while
		// filename and id are added only when known.
		broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);

	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes to disk synchronously, which is fine on the worker thread and
				// finishes before the next step begins.
				editor.commit();
			}
		}
	}

}
