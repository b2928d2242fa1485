/*
 * Runs as a background service that loads, expands and saves one playlist on a worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent picks the branch by action: LOAD
 * reads a header through a Playlist.PlaylistLoader and checks its age before building the
 * playlist, EXPAND builds a larger playlist from four string-array resources with a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist is
 * shared by these branches and by callers of getCurrentPlaylist and setCurrentPlaylist, so EXPAND
 * and SAVE act on whatever the last load, expand or setter left there. Status changes go through
 * setStatus, which persists the enum name in private shared preferences so the static queries can
 * read it from any context. CANCEL is handled in onStartCommand by flagging the service and
 * cancelling the live loader and expander.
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

public class Audio493347_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix, which getActionPrefix also
	 * returns.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Preference key under which setStatus stores the PlaylistStatus name and from which
	 * readStatus parses it back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	/**
	 * Private, so only createLoadIntent sets it, always to 0; the 86400000 default in
	 * onHandleIntent applies only to LOAD intents built without this extra.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

	static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = ACTION_PREFIX
			+ "broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio493347_PlaylistManager() {
		super("Audio493347_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
	 * whatever its saved time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio493347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; the
	 * status set here tells which, except on cancel, where none is set and onHandleIntent sets
	 * CANCELLED_LOADING. On success the status becomes FRESH and AudioService is told before
	 * returning.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus readStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaderTime = loader.savedTimeMillis;
					// Age is measured from the time taken before loadHeader, so slow loading does not
					// count toward staleness.
					long playlistAge = currentTime - loaderTime;

					// With a max age of 86400000 and a file saved 25 hours earlier, the age is
					// 90000000, which exceeds the limit, so the result is STALE and null; a
					// negative age, meaning a saved time in the future, is also stale.
					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						readStatus = PlaylistStatus.STALE;
						setStatus(readStatus);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				readStatus = PlaylistStatus.NOT_FOUND;
				setStatus(readStatus);
			} catch (IOException e) {
				e.printStackTrace();
				readStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(readStatus);
			}
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored string matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// Must be the same preferences name that writeStatus uses, or the static queries would
		// never see stored statuses.
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_KEY)) {
				String statusString = pref.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				readStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return readStatus;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching any file. The loader field is reused as the writer, and the SAVING status
	 * keeps onDestroy from cancelling it mid-write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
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
	}

	/**
	 * commit writes synchronously, so a static readStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status is current, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the status field, so they work without a
	 * service instance; isLoading counts EXPANDING as loading, and isBusy counts SAVING and
	 * EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio493347_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio493347_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audio493347_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone while the status is SAVING, whereas a pending or
		// running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns; the expander test may
				// also see an expander left over from an earlier EXPAND.
				Playlist playlist = loadPlaylist(filename, maxAge);
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((this.expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent
								.setAction(Audio493347_PlaylistManager.PLAYLIST_LOADED_ACTION);
						localIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the newly loaded playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(
								Audio493347_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// A null result is reported with the status loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent localIntent = new Intent();
					localIntent
							.setAction(PLAYLIST_NOT_LOADED_ACTION);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				// Expanding needs a current playlist; without one the branch ends in
				// ERROR_EXPANDING with no playlist id.
				if (playlist != null) {
					final String playlistId = playlist.id;
					Resources resources = null;
					String[] stringList1 = null;
					String[] stringList2 = null;
					String[] stringList3 = null;
					String[] stringList4 = null;
					boolean saveExpandedPlaylist = false;
					String filename = null;
					// Each id defaults to 0 when absent, and all four are passed to
					// getStringArray, so each must name a string-array resource.
					final int stringListResourceId1 = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int stringListResourceId2 = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int stringListResourceId3 = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int stringListResourceId4 = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					saveExpandedPlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander != null) {
								stringList1 = resources
										.getStringArray(stringListResourceId1);
								stringList2 = resources
										.getStringArray(stringListResourceId2);
								stringList3 = resources
										.getStringArray(stringListResourceId3);
								stringList4 = resources
										.getStringArray(stringListResourceId4);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded = expander.expand(stringList1, stringList2,
										stringList3, stringList4).build();
							}
						}
					}

					// A cancel that arrives during expand wins over the result, so the expanded
					// playlist is dropped and the stored status becomes CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast use the expanded one.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent localIntent = new Intent();
							localIntent
									.setAction(Audio493347_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
							localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							localIntent.putExtra(
									Audio493347_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// Runs after the EXPANDED broadcast; savePlaylist then moves the stored
						// status on to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which first checks the
				// playlist and filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
