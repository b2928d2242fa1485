/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each status change goes through
 * setStatus, which keeps it in a field and commits it to shared preferences, so the static
 * isLoading-style helpers can read it without a service instance. Results reach other code through
 * local broadcasts, AudioService callbacks and the static currentPlaylist, which EXPAND and SAVE
 * read and which a successful LOAD or EXPAND replaces. CANCEL is acted on in onStartCommand on the
 * main thread by flagging the running loader or expander, and the worker checks those flags once
 * the load or expansion returns.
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
import com.mivorio.dev710560.app928037.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493321_PlaylistManager extends IntentService {

	// Current status; every change is also stored in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist lets other code set it,
	 * EXPAND and SAVE read it when their intent is handled, and a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Assigned on the worker thread in loadPlaylist and savePlaylist but marked cancelled from the
	 * main thread in onStartCommand and onDestroy, hence volatile; cancelled and expander are
	 * shared between the threads the same way.
	 */
	private volatile PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;

	public Audio493321_PlaylistManager() {
		super("Audio493321_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age loads;
		// an intent that lacks this extra gets the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio493321_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    /**
     * Returns a playlist only when the header reads without failure and the file is young enough;
     * every other outcome returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader is cancelled without failing, no status is set here, so it
     * stays LOADING until onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field, not a local, so onStartCommand can mark it cancelled while loadHeader
        // runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before loadHeader() so the time taken to read the file does not count toward
                // its age.
                long timeNow = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = timeNow - loader.savedTimeMillis;
                    // Worked example: with the one-day limit of 86400000 and a file saved 90000000
                    // ms ago, fileAge exceeds the limit and the result is STALE; a negative age,
                    // from a saved time later than now, is STALE too. A limit of 0 or less skips
                    // the test entirely.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Get playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads what setStatus committed, so it works from any context without the service
		// running; with no stored status it answers UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix shared by the action names of this service
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is wrapped in a new loader and written, ending in SAVED
	 * plus PLAYLIST_SAVED, or on IOException in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the loader field, but onDestroy leaves it alone while status is SAVING, so a
			// write in progress is not cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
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

	}

	/**
	 * Updating both keeps the in-process value, used by broadcastError and onDestroy, in step with
	 * the stored value that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent(
				"com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// afterwards already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast carries the current status name as its reason, so setStatus must be
	 * called first, as each caller here does; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent(
				"com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(BROADCAST_DATA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	public static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";

	/**
	 * Same string as EXTRA_FILENAME, so receivers read the filename from a broadcast with the key
	 * used on requests.
	 */
	public static final String BROADCAST_DATA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";

	public static final String BROADCAST_DATA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

	/** Data keys */
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Name of the preferences file that holds the status */
	public static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493321.PlaylistManager";

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every broadcast here goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so readers see LOADING for the whole
				// request, including a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Maximum file age that we will accept, one day by default
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);

				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because ACTION_CANCEL can set these flags from the
					// main thread while loadHeader() runs.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent(
									"com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent
									.addCategory("android.intent.category.DEFAULT");
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist gets this playlist.
							Audio493321_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(BROADCAST_DATA_FILENAME,
									filename);
							localIntent.putExtra(
									BROADCAST_DATA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// Reached, for example, after STALE, NOT_FOUND or ERROR_LOADING; the
						// status name goes in EXTRA_STATUS so receivers can tell these apart.
						Intent localIntent = new Intent(
								"com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent
								.addCategory("android.intent.category.DEFAULT");
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(BROADCAST_DATA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses currentPlaylist as it stands when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// Each resource id defaults to 0, which is not a valid resource, so the sender
					// must supply all four arrays for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested with no
					// filename; savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A CANCEL handled before this point skips the expansion without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs so onStartCommand and
							// onDestroy can cancel it meanwhile.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result is used, so anything built after a cancel is
					// dropped and reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, the static field and the broadcast all use the
							// expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent localIntent = new Intent(
										"com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory("android.intent.category.DEFAULT");
								Audio493321_PlaylistManager.currentPlaylist = expandedPlaylist;
								localIntent.putExtra(
										BROADCAST_DATA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							// Saving comes after the broadcast and moves the status on through
							// SAVING to SAVED or ERROR_SAVING, so EXPANDED is not the final stored
							// status when a save is requested.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, which
	 * lets CANCEL reach a load or expansion already in progress instead of waiting behind it. The
	 * CANCEL intent is still queued by super.onStartCommand, and onHandleIntent then does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
