/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static is-helpers without binding to the service. The loaded or expanded playlist is kept in one
 * static field, which expand and save read, so those requests only succeed after an earlier load
 * or expand has stored a playlist. Cancel requests are handled in onStartCommand on the main
 * thread, so they reach the current loader and expander while the worker is still busy.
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

public class Audio493309_PlaylistManager extends IntentService {

	/** Actions that this service responds to */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493309.PlaylistManager";
	/**
	 * Request actions; onHandleIntent ignores an intent with any other action.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/** Broadcasts that this service sends */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	/**
	 * The error and not-loaded broadcasts carry the current status name, plus the filename or
	 * playlist id when one is known.
	 */
	private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =   BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	/** Extras carried by the request intents and the broadcasts */
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; a load intent without
	 * this extra is held to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * Each of these extras names a string-array resource; a missing extra reads as 0, which is not
	 * a valid resource id.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/** A Local Broadcast Manager to broadcast internal messages */
	private LocalBroadcastManager mBroadcastManager;
	
	/** Set when a cancel request arrives; stops pending loads and expansions */
	private volatile boolean mCancelled;
	
	/**
	 * Mirrors the last value given to setStatus; the error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Static so that it outlives each service instance; it is set when a loaded or expanded
	 * broadcast is sent and read by expand and save requests.
	 */
	private static Playlist mPlaylist;
	
	public Audio493309_PlaylistManager() {
		super("Audio493309_PlaylistManager");
	}
	
	/**
	 * The trailing dot lets callers build or match action names by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	static Playlist getLoadedPlaylist() {
		return mPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are missing; reads the same preferences file
	 * and key that saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(stat);
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Load intents built here accept a file of any age; an intent without the max-age extra gets
	 * the one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio493309_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = never treated as stale
		return result;
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		mPlaylist = newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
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
				// A missing max-age extra means one day, ONE_DAY_IN_MILLISECS.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation seen after loading wins over a result, and the playlist is
					// not published.
					if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) || ((mExpander != null) && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					} 
					// A null result covers a stale, missing, unreadable or failed file; the status
					// loadPlaylist set says which, and the not-loaded broadcast carries it.
					if (pl != null) {
						sendPlaylistLoadedBroadcast(filename, pl);
					} else {
						sendPlaylistNotLoadedBroadcast(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist stored by the last load or expand.
				Playlist unexpandedPlaylist = getLoadedPlaylist();
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Kept so the error broadcasts can name the playlist even when expansion gives no
				// result.
				String unexpandedPlaylistId = unexpandedPlaylist.id; 
				Playlist pl = null;
				int audioResids = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResids = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResids = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResids = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =  intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one leaves it on, and savePlaylist
				// then ends with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						mExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (mExpander != null) {
							String[] audios = res.getStringArray(audioResids);
							String[] titles = res.getStringArray(titlesResids);
							String[] descriptions = res.getStringArray(descriptionsResids);
							String[] trackTypes = res.getStringArray(trackTypesResids);
							mExpander.description = unexpandedPlaylist.description;
							mExpander.imageUrl = unexpandedPlaylist.imageUrl;
							mExpander.author = unexpandedPlaylist.author;
							mExpander.link = unexpandedPlaylist.link;
							// The four arrays come from the resource ids in the intent; the header
							// fields of the unexpanded playlist are copied onto the expander
							// first.
							pl = mExpander.expand(audios, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over a built playlist.
				if ((mExpander != null) && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist first; the broadcast then stores it as the
					// loaded playlist, so a later save writes the expanded version.
					AudioService.onPlaylistExpanded(pl);

					sendPlaylistExpandedBroadcast(pl);
					if (saveAfterExpanding) {
						// On this path the final status is SAVED or ERROR_SAVING, and a saved or
						// error broadcast follows the expanded one.
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or filename ends in ERROR_SAVING inside savePlaylist.
				Playlist pl = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled; otherwise a loader that
		// is still loading or saving is.
		if (mStatus != PlaylistStatus.SAVING) {
			if ((mLoader != null) && (mLoader.isLoading() || mLoader.isSaving())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning() || mExpander.isCancelled())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the header first, then checks cancellation, failure and age before building the
	 * playlist. For example, with the one-day limit (86,400,000 ms) and a file saved 25 hours ago,
	 * age is 90,000,000 ms, so the result is STALE and null. A negative age, from a saved time
	 * later than now, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// Taken before the header read, so the time spent reading does not add to the age.
				final long currentTimeMillis = System.currentTimeMillis();
				mLoader.loadHeader(this, filename);
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					setStatus(mLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = currentTimeMillis - mLoader.savedTimeMillis;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = mLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, a null or empty filename, or a failed write all end as ERROR_SAVING with an
	 * error broadcast that names the filename.
	 */
	private void savePlaylist(Playlist toPlaylist, String filename) {
		boolean result = false;
		if ((toPlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces mLoader so that cancel and onDestroy act on the writer rather than on an
			// earlier reader.
			mLoader = new Playlist.PlaylistLoader(toPlaylist);
			if (mLoader == null)
				return;
			try {
				mLoader.writeFile(this, filename);
				result = true;
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component sees the new status
	 * at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		mStatus = newStatus;
		saveStatus("STATUS", mStatus);
	}
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports mStatus, so setStatus must be called before this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist pl) {
		if (pl != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast is sent, so receivers that call
			// getLoadedPlaylist get this one.
			setLoadedPlaylist(pl);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			mBroadcastManager.sendBroadcast(i);
		}
	}
	
	private void sendPlaylistNotLoadedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, mStatus.name());
		i.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(i);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(i);
	}
	
	private void sendPlaylistExpandedBroadcast(Playlist pl) {
		if (pl != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(pl);
			i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			mBroadcastManager.sendBroadcast(i);
		}
	}
	/**
	 * 86,400,000 ms, the default max age for load requests.
	 */
	final static long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;

}
