/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: it loads a
 * saved playlist file, expands the current playlist from string-array resources, or saves it to a
 * file. Each step records a PlaylistStatus in the status field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is...Expanding helpers. Results go
 * out as local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE read, so those actions need a prior load or setCurrentPlaylist. A CANCEL
 * intent is caught in onStartCommand, before queuing, and flags the running loader and expander.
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

public class Audio493315_PlaylistManager extends IntentService {
	/**
	 * TAG doubles as the SharedPreferences file name and as the prefix of every action and
	 * broadcast string.
	 */
	private static final String TAG = "com.mivorio.dev710560.app928037.Audio493315.PlaylistManager";

	private static final String ACTION_LOAD = TAG + ".action.LOAD";
	private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	private static final String ACTION_SAVE = TAG + ".action.SAVE";
	private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status name is stored in the TAG preferences file.
	 */
	private static final String STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each intent and each service instance; EXPAND and SAVE both read
	 * their playlist from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Audio493315_PlaylistManager() {
		super("Audio493315_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493315_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null after recording why: ERROR_LOADING for a failed header
	 * or an I/O error, STALE when the file is too old, NOT_FOUND when it is missing; a cancelled
	 * header leaves the status for the caller to set. Example: with maxAgeMillis 86400000 and a
	 * file saved 90000000 ms ago, the age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return result;
		}

		try {
			long now = System.currentTimeMillis();

			playlistFile.loadHeader(this, fileName);

			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			long playlistAge = now - playlistFile.savedTimeMillis;
			// A negative age, meaning a save time later than now, also counts as stale; a
			// maxAgeMillis of 0 or less skips the check.
			if ((maxAgeMillis > 0) && ((playlistAge < 0) || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told of the load here, before onHandleIntent sets currentPlaylist
			// and broadcasts.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * persistStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			String value = STATUS;
			if (prefs.contains(value)) {
				result = PlaylistStatus.valueOf(prefs.getString(value, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * A convenience method that returns the string that all action strings
	 * should share.
	 *
	 * @return	The package name plus class name plus dot: "packagename.classname."
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty file name, or an IOException each ends in ERROR_SAVING and an
	 * error broadcast that carries the file name and no playlist id.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		String errorFileName = fileName;
		String errorPlaylistId = null;

		if ((playlistToSave == null) || (fileName == null) || "".equals(fileName)) {
			// No playlist or no filename to save to	
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.writeFile(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(fileName);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(errorFileName, errorPlaylistId);
	}

	/**
	 * Updates the field and the persisted copy together, so polling components and broadcasts
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus(STATUS, status);
	}

	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Persist the current status of a background task to private
	 * preferences for that task, so another component can query them later.
	 * @param key	The name for the key in the key/value pair in the preferences.
	 * @param value	The value to put in the key/value pair.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is on disk
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String errorFileName, String errorPlaylistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from the current status, so setStatus must run
		// before this call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (errorFileName != null) {
			i.putExtra(EXTRA_FILENAME, errorFileName);
		}

		if (errorPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}

		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel playlist loading
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel playlist expanding
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				String loadedPlaylistId = null;

				Playlist loadedPlaylist = null;

				if ((playlistFileName == null) || ("".equals(playlistFileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, loadedPlaylistId);	
				} else {
					loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Cancellation wins over any result: a playlist loaded before the flag was
					// seen is neither stored in currentPlaylist nor broadcast.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(playlistFileName, loadedPlaylistId);
					} else if (loadedPlaylist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers know why nothing loaded.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						localBroadcastManager.sendBroadcast(i);
					} else {

						if (loadedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							i.putExtra(EXTRA_FILENAME, playlistFileName);

							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							localBroadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever currentPlaylist holds; when it is null, the outer
				// else reports ERROR_EXPANDING with no ids.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlistToBack = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty file name and the extra set to true; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					boolean abort = false;

					// A CANCEL that arrived before this intent ran stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies id, title, description, image, author and link
							// from the source, so only the track data comes from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String [] files = resources.getStringArray(filesId);
								String [] titles = resources.getStringArray(titlesId);
								String [] descriptions = resources.getStringArray(descriptionsId);
								String [] trackTypes = resources.getStringArray(trackTypesId);

								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;

								// Each id must name a string array; expand takes the four arrays
								// and build returns the new playlist.
								playlistToBack = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel raised through expander.cancel() during expand discards
					// playlistToBack.
					if ((expander != null) && expander.isCancelled()) {
						abort = true;
					}

					if (abort) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlistToBack != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener, the broadcast and currentPlaylist all use the expanded
							// playlist.
							AudioService.onPlaylistExpanded(playlistToBack);
							if (playlistToBack != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlistToBack;
								i.putExtra(EXTRA_PLAYLIST_ID, playlistToBack.id);

								localBroadcastManager.sendBroadcast(i);
							}

							// Within this same intent, status moves from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlistToBack, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before currentPlaylist is read, so isSavingOrExpanding reports it
				// at once; savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);

				Playlist sourcePlaylist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sourcePlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, unlike onHandleIntent, so a cancel
		// reaches work already running on the worker thread instead of waiting in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// The cancel intent is still passed to super below, and onHandleIntent ignores CANCEL.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
