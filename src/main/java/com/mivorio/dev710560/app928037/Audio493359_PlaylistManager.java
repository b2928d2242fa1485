/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, each started by
 * an intent whose action shares a common prefix. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static query helpers
 * can read it from elsewhere; it reports the outcome through local broadcasts. A successful LOAD
 * becomes the process-wide current playlist, which EXPAND replaces with an expanded copy and SAVE
 * writes to a file. A CANCEL intent takes effect as soon as it arrives rather than waiting in the
 * queue, so the running job can be abandoned.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493359_PlaylistManager extends IntentService {

	/**
	 * Also names the shared preferences file that holds the persisted status.
	 */
	private static final String ACTIONPREFIX = "com.mivorio.dev710560.app928037.Audio493359.PlaylistManager";
	/**
	 * Extras use this prefix, which differs from the one used for actions and broadcasts.
	 */
	private static final String APPACTIONPREFIX = "com.mivorio.dev710560.app928037.PlaylistManager";
	private static final String EXTRA_FILE_NAME = APPACTIONPREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = APPACTIONPREFIX + ".extra.STATUS";

	public static String getActionPrefix() {
		return ACTIONPREFIX + ".";
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.LOADING ||
			loadStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.SAVING ||
			loadStatus == PlaylistStatus.EXPANDING;
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTIONPREFIX + ".action.LOAD",
				null, context, Audio493359_PlaylistManager.class);
		intent.putExtra(APPACTIONPREFIX + ".extra.FILENAME", filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a load started by
		// this intent accepts a file of any age.
		intent.putExtra(APPACTIONPREFIX + ".extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTIONPREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Static, so it is shared by every instance of the service and by any caller in the process;
	 * LOAD and EXPAND set it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist aPlaylist) { currentPlaylist = aPlaylist; }

		
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them.
	 */
	private volatile boolean cancelled;
	public Audio493359_PlaylistManager() {
		super("Audio493359_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is the one writing the file, so it is not
		// cancelled here; the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// flag a job the worker is already running; the intent is still passed on and reaches
			// onHandleIntent, where its branch does nothing.
			if ((ACTIONPREFIX + ".action.CANCEL").equals(action)) {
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
			final String action = intent.getAction();
			if ((ACTIONPREFIX + ".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(APPACTIONPREFIX + ".extra.FILENAME");
				// A missing extra defaults to one day, while zero (as set by createLoadIntent)
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(APPACTIONPREFIX + ".extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrives mid-load discards
				// even a loaded playlist, and CANCELLED_LOADING overwrites the status loadPlaylist
				// set.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent bRdIntent = new Intent();
						bRdIntent.setAction(ACTIONPREFIX + ".broadcast.PLAYLIST_LOADED");
						bRdIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio493359_PlaylistManager.setCurrentPlaylist(playlist);
						bRdIntent.putExtra(APPACTIONPREFIX + ".extra.FILENAME", filename);
						bRdIntent.putExtra(APPACTIONPREFIX + ".extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bRdIntent);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylist recorded, such as
					// NOT_FOUND, STALE or ERROR_LOADING.
					final Intent bRdIntent = new Intent();
					bRdIntent.setAction(ACTIONPREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
					bRdIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bRdIntent.putExtra(APPACTIONPREFIX + ".extra.STATUS", status.name());
					bRdIntent.putExtra(APPACTIONPREFIX + ".extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bRdIntent);
				}
			} 
			if ((ACTIONPREFIX + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio493359_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id;
				// Each id defaults to 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException; callers must pass all four arrays.
				final int filesResId = intent.getIntExtra(APPACTIONPREFIX + ".extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(APPACTIONPREFIX + ".extra.TITLES_RES_ID", 0);
				final int descrResId = intent.getIntExtra(APPACTIONPREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(APPACTIONPREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(APPACTIONPREFIX + ".extra.FILENAME");
				// An empty file name disables saving, but a missing one (null) passes this test
				// and later ends as ERROR_SAVING inside savePlaylist.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(APPACTIONPREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources rsrcs = this.getResources();
						if (rsrcs != null) {
							// The expander takes the current playlist's id, title and metadata, so
							// the expanded playlist keeps the same id.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = rsrcs.getStringArray(filesResId);
								String[] titles = rsrcs.getStringArray(titlesResId);
								String[] descrs = rsrcs.getStringArray(descrResId);
								String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
				}
				// A cancel seen here wins even when expand already built a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and before
						// PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent bRdIntent = new Intent();
							bRdIntent.setAction(ACTIONPREFIX + ".broadcast.PLAYLIST_EXPANDED");
							bRdIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio493359_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							bRdIntent.putExtra(APPACTIONPREFIX + ".extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(bRdIntent);
						}
						if (save) {
							// Runs after EXPANDED was broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			if ((ACTIONPREFIX + ".action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio493359_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(APPACTIONPREFIX + ".extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			if ((ACTIONPREFIX + ".action.CANCEL").equals(action)) {
			}
		}
	}
	/**
	 * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR for a null playlist, an
	 * empty or null file name, or an IOException that falls through to the end. The loader is kept
	 * in the field so onDestroy and CANCEL can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome returns null with
	 * the reason recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the header is read, so read time is not counted in the age.
				final long now = System.currentTimeMillis();
				playlistLoader.loadHeader(this, filename);
				// A cancelled or failed loadHeader leaves playlist null and sets the status to
				// CANCELLED_LOADING or ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					final long playlistAge = now - playlistLoader.savedTimeMillis;
					// For example, savedTimeMillis 1,000 and now 90,000,000 give an age of
					// 89,999,000, above the default 86,400,000, so the file is STALE; a negative
					// age from a save time in the future is STALE too.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be told apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * The field feeds broadcastError; the persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	private void writeStatus(String key, PlaylistStatus stati) {
		SharedPreferences sp = this.getSharedPreferences(ACTIONPREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, stati.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				e.commit();
			}
		}
	}

	private static final String ACTION_PLAYLIST_SAVED = ACTIONPREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTIONPREFIX + ".broadcast.ERROR";
	private void broadcastPlaylistSaved(String filename) {
		final Intent bRdIntent = new Intent();
		bRdIntent.setAction(ACTION_PLAYLIST_SAVED);
		bRdIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bRdIntent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(bRdIntent);
	}
	/**
	 * The STATUS extra is taken from the current field, so callers must set the failure status
	 * before calling; expandId is sent under the PLAYLIST_ID extra.
	 */
	private void broadcastError(String filename, String expandId) {
		final Intent bRdIntent = new Intent();
		bRdIntent.setAction(ACTION_ERROR);
		bRdIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bRdIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bRdIntent.putExtra(EXTRA_FILE_NAME, filename);
		if (expandId != null) bRdIntent.putExtra(APPACTIONPREFIX + ".extra.PLAYLIST_ID", expandId);
		broadcastManager.sendBroadcast(bRdIntent);
	}
}
