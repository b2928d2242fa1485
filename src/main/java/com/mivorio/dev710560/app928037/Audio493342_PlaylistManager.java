/*
 * Runs playlist work on an IntentService worker thread. It loads a playlist file with an age
 * check, expands the current playlist from string-array resources, and saves a playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so static
 * helpers such as readStatus can report progress without the service instance. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist and handed to AudioService. A cancel intent is
 * acted on in onStartCommand on the main thread, by flagging the service and cancelling the active
 * loader or expander; the worker checks them when its step ends.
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

public class Audio493342_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.";
	// Extras use a prefix without the audio activity's name.
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * The action prefix without its trailing dot, used as the name of the preferences file that
	 * stores the status.
	 */
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	// Default "max age" of a playlist file before it's considered stale.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one
																				// day

	// Max age of -1 = never stale.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	public Audio493342_PlaylistManager() {
		super("Audio493342_PlaylistManager");
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared anywhere here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives a single service instance; it is set after a successful load
	 * or expansion, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the status saved by setStatus, or UNKNOWN if none has been stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes a max age of 0, and loadPlaylist only tests age when the max age is above 0, so loads
	 * started with this intent never come back STALE.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio493342_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * commit blocks until the value is written, so a readStatus call made afterwards sees the new
	 * status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field, which feeds the status extra of broadcasts, in step with the stored copy
	 * that the static readers see.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Returns a playlist only if the header loads, the loader is neither cancelled nor failed, and
	 * the file is fresh. Every other path returns null after setting a status, except
	 * cancellation, which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				// Skip loading if the loader was cancelled or failed.
				if(loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// For example, with the one-day default a file saved 25 hours ago gives 90,000,000
				// > 86,400,000 and is STALE, while one saved 2 hours ago loads as FRESH.
				long fileAge = now - loader.savedTimeMillis;
				/* Take into account the fact that the device's clock might've
				   been set back since the file was last modified. */
				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to AudioService.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so the PLAYLIST_NOT_LOADED broadcast reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Without them, or if writeFile throws
	 * IOException, it ends in ERROR_SAVING with an error broadcast; on success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !((String) "").equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The writer is kept in loader, and onDestroy skips cancelling loader while the status
			// is SAVING.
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this manager, so it has to be set before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	   // During a save the loader field holds the file writer, so it is left alone; otherwise an
	   // active load is marked CANCELLED.
	   if(status != PlaylistStatus.SAVING) { 
	       // Cancel playlist loading
	       if (loader != null && (loader.isRunning() || loader.isPending())) {
	           loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	       }
	   }
       // Cancel expansion
       if (expander != null && (expander.isRunning() || expander.isPending())) {
           expander.cancel();
       }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so a load, expand and save queued
		// together run in that order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMilliSecs);

					// Make sure neither the service, the loader nor the expander has been cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Stale, missing or failed loads arrive here as null and are sent as
						// PLAYLIST_NOT_LOADED with the status name, for example STALE.
						if (newPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist find
							// the new playlist.
							currentPlaylist = newPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The status is replaced before broadcastError copies it into the status
						// extra.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The modular playlist that needs expanding.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// ID of the modular playlist used as a key for errors.
					String id = playlist.id;
					// New playlist expanded from the source playlist.
					Playlist expandedPlaylist = null;
					// Get resources for the lists of filenames, titles, descriptions
					// and track types from the client and the file name that the
					// playlist is saved to when it's done.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty destination turns saving off. A null one leaves the choice to the
					// extra, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpand = "".equals(destFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						// The user has cancelled this expansion, so exit here.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a cancel handled on the
							// main thread can reach it through expander.cancel.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// These fields are copied from the source playlist so the expanded
								// playlist keeps them.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check whether the expansion was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,id);
						return;
					}
					
					if(expandedPlaylist != null) {
						// The status is set before AudioService and receivers hear of the result,
						// and currentPlaylist is replaced before the broadcast, so receivers find
						// the expanded list.
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast a notification that the new playlist is ready.
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
						// Saving comes after the expanded broadcast, so PLAYLIST_SAVED or the save
						// error follows PLAYLIST_EXPANDED.
						if(saveAfterExpand) {
							// Save the expanded playlist to destFilename.
							savePlaylist(expandedPlaylist, destFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast the error to the UI
						broadcastError(null,id);
					}
				} else {
					// With no current playlist the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; a null playlist ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save playlist to filename.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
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
				// Stopping the service leads to onDestroy, which runs its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Copies the current status name, so callers must set the status first. Filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
