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
 * Loads, expands and saves audio playlists in the background.
 */
public class Audio493325_PlaylistManager extends IntentService {
	/**
	 * Intent action to create the Intent to load a new playlist.
	 */ 
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.LOAD";
	
	/**
	 * Intent action to create the Intent to expand the expandable tracks in the current playlist.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent action to create the Intent to save the current playlist.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.SAVE";
	
	/**
	 * Intent action to create the Intent to cancel playlist loading or expansion.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent broadcast action for when a new playlist is successfully loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Intent broadcast action for when a new playlist fails to load.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Intent broadcast action for when a playlist is expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent broadcast action for when a playlist is saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Intent broadcast action for an error generating a playlist. 
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra key for the playlist filename.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra key for the maximum age (in milliseconds) of a cached playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra key for the string array resource ID for each track's file.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra key for the string array resource ID for each track's title.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra key for the string array resource ID for each track's description.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra key for the string array resource ID for each track's type.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra key for the status of the playlist manager (as a String).
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra key to signify that the playlist should be saved after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra key for the ID of the playlist being managed.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * SharedPreferences settings name for the manager's status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager";

	/**
	 * The preference key for where the manager's status is stored.
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * The current playlist being managed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * An object that can load and save playlists.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * An object that can expand expandable tracks in playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * App-local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current status of this manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Whether a cancellation request has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructs this service.
	 */
	public Audio493325_PlaylistManager() {
		super("Audio493325_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a new playlist.
	 * @param context the Context from which this is being called.
	 * @param filename the filename of the playlist to load.
	 * @return the Intent to load the desired playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493325_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist skip the staleness check, so an intent built here
		// always accepts a cached playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load the given playlist.
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMilliseconds the maximum age of the cached playlist; if positive and the cached
	 * playlist is older (or dated in the future), it isn't used (and null is returned).
	 * @return the loaded playlist, or null if none could be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		PlaylistStatus playlistLoadStatus = PlaylistStatus.UNKNOWN;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than from when the file finished reading.
				final long now = System.currentTimeMillis();
				this.loader.loadHeader(this, filename);
				// A cancel arriving from onStartCommand while loadHeader() runs is seen here; no status
				// is written, so onHandleIntent reports CANCELLED_LOADING.
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					if(!this.loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// A timestamp later than now gives a negative age, which is treated as stale just
				// like one older than the limit.
				final long age = now - this.loader.savedTimeMillis;
				// For example, with the one-day default a playlist stamped 25 hours ago has age
				// 90,000,000 ms, over 86,400,000, so it is stale.
				if((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = this.loader.createPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch(final FileNotFoundException e) {
				playlistLoadStatus = PlaylistStatus.NOT_FOUND;
			} catch(final IOException e) {
				e.printStackTrace();
				playlistLoadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks; success and staleness return early with
			// their own status already written.
			updateStatus(playlistLoadStatus);
		}
		return null;
	}
	
	/**
	 * Reads and returns the status of this manager.
	 * @param context the context from which this is being called.
	 * @return the status of this manager.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(PREFS_STATUS_KEY)) {
		  		// The contains check above means this default is used only if the value vanishes
		  		// between the two calls.
		  		final String statusName = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		  		// valueOf throws IllegalArgumentException if the stored name matches no current
		  		// PlaylistStatus constant.
		  		status = PlaylistStatus.valueOf(statusName);
		  	}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.";
	}

	/**
	 * Returns the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param value the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Saves the given playlist data to the filesystem.
	 * @param playlist the playlist to save.
	 * @param filename the filename of the playlist to save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean playlistSaveSuccessful = true;
		// A null or empty filename or a null playlist skips writing and goes straight to the
		// ERROR_SAVING broadcast.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.writeFile(this, filename);
				} catch(final IOException e) {
					e.printStackTrace();
					playlistSaveSuccessful = false;
				}
			} else {
				return;
			}
		} else {
			playlistSaveSuccessful = false;
		}
		if(playlistSaveSuccessful) {
			updateStatus(PlaylistStatus.SAVED);
			// Broadcast saved message.
			broadcastPlaylistSaved(filename);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Is a playlist currently loading or expanding?
	 * @param context  the Context to obtain preferences from.
	 * @return  true if a playlist is currently loading or expanding; false otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Status is read from preferences rather than the field, so callers outside this service
		// instance see the last stored value.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist currently saving or expanding (since the playlist is saved after expanding) ?
	 * @param context  the Context to obtain preferences from.
	 * @return  true if a playlist is currently saving or expanding; false otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand request may be followed by a save in the
		// same intent.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the status of this manager.
	 * @param status the current status.
	 */
	private void updateStatus(final PlaylistStatus status) {
		// The field is kept alongside the stored value so error broadcasts can report it without
		// reading preferences.
		this.status = status;
		storeStatus(PREFS_STATUS_KEY, status);
	}

	/**
	 * Stores the given status for this manager in the preference settings.
	 * @param statusName the preference key to store the status under.
	 * @param status the current status.
	 */
	private void storeStatus(final String statusName, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
			  	editor.putString(statusName, status.name());
			  	// commit() writes synchronously, so a status check made right after this returns
			  	// sees the new value.
			  	editor.commit();
			}
		}
	}

	/**
	 * Broadcast that a playlist has been saved.
	 * @param filename the filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that an error has occurred.
	 * @param filename the filename of the saved playlist, or null (if no playlist saved/loaded yet).
	 * @param playlistID the ID of the playlist, or null (if no playlist saved/loaded yet).
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever updateStatus last set, so callers must update it before
		// broadcasting an error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any unfinished loading or expanding.
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86,400,000 ms); only an explicit zero or
				// negative value disables the age check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the requested playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The loader or expander may have been cancelled from onStartCommand even if
					// this intent itself was not a cancel.
					if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							// Broadcast successful load message.
							if(playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared current playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast failure message.
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND, ERROR_LOADING or FRESH-less status so
							// receivers can tell why nothing loaded.
							intent2.putExtra(EXTRA_STATUS, this.status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(intent2);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String playlistID = playlist.id;
					// Zero is not a valid resource ID, so a missing extra makes getStringArray
					// below throw Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so the save flag alone
					// decides and savePlaylist then reports an error.
					final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// A new expander replaces any earlier one so that a cancel request
							// targets the expansion now running.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.expander != null) {
								// Grab the arrays of track info.
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Generate the playlist.
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if((this.expander != null) && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if(expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast successful expansion message.
							if(expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before broadcasting so
								// receivers reading getCurrentPlaylist see the new tracks.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the broadcast, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, newFilename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled here because onStartCommand runs on the main thread
				// while onHandleIntent may still be busy with the previous intent.
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any loader or
				// expander still running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
