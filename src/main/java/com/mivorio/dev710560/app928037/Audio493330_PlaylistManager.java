/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and announces each outcome through local broadcasts. Every stage is stored with
 * setStatus in both a volatile field and SharedPreferences, so other components can poll it
 * through readStatus and the is… helpers without binding to the service. The static sharedPlaylist
 * carries results between requests: a load stores it, an expand reads and replaces it, and a save
 * writes it to a file. Cancel requests are handled in onStartCommand on the main thread. There
 * they set flags and loader or expander state, which the worker checks after each long step.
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

public class Audio493330_PlaylistManager extends IntentService {
	/**
	 * Serves as the namespace for every action and broadcast. With its trailing dot removed it
	 * also becomes the preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Package-visible so receivers can read the status name carried by error and not-loaded
	 * broadcasts.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
	 * absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only the cancel action sets this, and nothing shown clears it. It is checked after a load
	 * and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last status written by setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so that it carries a playlist from one request to the next, and from
	 * setSharedPlaylist callers to later expand and save requests.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio493330_PlaylistManager() {
		super("Audio493330_PlaylistManager");
	}

	@SuppressWarnings("unused")
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493330_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// always request a fresh playlist
		intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
		return intent;
	}
	
	@SuppressWarnings("unused")
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMsecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// The time is taken before loadHeader(), so the age counts from when the load began.
					long age = now - loader.savedTimeMillis;
					// Example: with a max of 86400000 and a header saved 90000000 ms before now,
					// age exceeds the max, so the result is STALE and null. A negative age,
					// meaning a saved time later than now, is also stale.
					if (maxPlaylistAgeMsecs > 0 && (age < 0L || age > maxPlaylistAgeMsecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
	    return ACTION_PREFIX;
	}
	

	/**
	 * Lets other code supply the playlist that later expand and save requests act on.
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Audio493330_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * A null playlist or empty filename gives ERROR_SAVING plus an error broadcast. Otherwise the
	 * playlist is wrapped in a loader and written. SAVING is set first so that onDestroy leaves
	 * the write running.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so status polling from other components
	 * matches what broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which stage failed. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("unused")
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read only the stored status, so they work from any ContextWrapper without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	@SuppressWarnings("unused")
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	@SuppressWarnings("unused")
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, so every broadcast helper can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone. A pending or running load or expansion is marked
		// cancelled so the worker stops at its next check.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxPlaylistAge = intent
				.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
	
					// Cancellation wins over any result. A playlist loaded just before a cancel
					// arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
	
						if (playlist != null) {
	
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers that call
								// getSharedPlaylist see the new playlist.
								sharedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
	
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = sharedPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id that does not exist.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs the extra set to true and a filename that is not empty. A null
				// filename passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				// A cancel that arrived before this point stops the expand before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								// The expander keeps the source playlist's id and title, copies
								// its other metadata, and builds a new playlist from the four
								// resource arrays.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	
				// Checked again after expand because onStartCommand can cancel the expander while
				// it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
	
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and any save that follows writes this expanded version.
							sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever sharedPlaylist currently holds. If it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
