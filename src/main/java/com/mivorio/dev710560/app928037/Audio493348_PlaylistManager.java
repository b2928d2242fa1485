/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can query the static isLoading,
 * isExpanding and isSaving checks without holding the service. The playlist last published by a
 * load or expand is kept in a static field: expand uses it as its template and save writes it out.
 * A cancel request is caught on the main thread in onStartCommand. There it sets a flag and marks
 * the active loader or expander cancelled, so the worker reports a cancellation instead of a
 * result.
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

public class Audio493348_PlaylistManager extends IntentService {
	
	/**
	 * Actions accepted by onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions for outcomes. Cancellations and failures use BROADCAST_ERROR with
	 * EXTRA_STATUS naming the status, except a load that returns no playlist, which uses
	 * PLAYLIST_NOT_LOADED.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED 	= "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 	= "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED 	= "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 				= "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager.broadcast.ERROR";

	/**
	 * Set in onCreate; LocalBroadcastManager delivers these broadcasts only within this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	private static final String EXTRA_FILENAME 					= "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID 				= "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS						= "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Also the name of the SharedPreferences file that holds the persisted status under the key
	 * STATUS.
	 */
	private static final String PREFS_NAME 						= "com.mivorio.dev710560.app928037.Audio493348.PlaylistManager";
	
	/**
	 * Mirrors the persisted status, and broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before they do. It is volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance; the broadcast helpers set it before sending,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	//These values are used to cancel load and expand operations:
	private volatile boolean cancelled; 
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio493348_PlaylistManager() {
		super("Audio493348_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static public String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum
	 * name, since putStatus writes value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(Audio493348_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	
    	return status;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file loads however old
	 * it is.
	 */
	static Intent createLoadIntent(Context appContext, String fileName) {

		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio493348_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is the one writing the file and is left unmarked so the write
		// can finish; otherwise an active loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// An empty or null name is rejected before any loader is created; the error
				// broadcast then carries ERROR_LOADING and, for null, no file name.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, or leaves
					// LOADING when the loader was cancelled.
					Playlist playlist  = loadPlaylist(fileName, maxFileAge);
					//Don't broadcast a load result if loading or expanding was cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(fileName, playlist);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached even if loadPlaylist returned a playlist and already notified
						// AudioService, when a cancel arrived during or after the load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the playlist last published by a load or expand; with none,
				// the request fails at once with ERROR_EXPANDING and no id.
				Playlist templatePlaylist = Audio493348_PlaylistManager.getCurrentPlaylist();
				String templatePlaylistId = null;
				if (templatePlaylist != null) {
					templatePlaylistId = templatePlaylist.id;
					// Each resource id falls back to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 

					Playlist playlist = null;

					//Cancellation was requested before expanding started
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id and title from the template, and the other
							// metadata is copied onto it below, so the built playlist keeps the
							// template's identity.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = templatePlaylist.description;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.author = templatePlaylist.author;
								expander.link = templatePlaylist.link;

								// Runs on this worker thread, while onStartCommand can cancel the
								// expander from the main thread.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded result, not the template playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						//Make playlist the current playlist and let the UI know it has been expanded.
						broadcastExpanded(fileName, playlist);
						
						//Save the expanded playlist if requested:
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING, each with its own
							// broadcast.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = Audio493348_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, whereas
			// onHandleIntent would queue the cancel behind the running request.
			if (ACTION_CANCEL.equals(action)) {
				//Request cancellation by setting a flag - the worker code will check the flag and terminate itself at the appropriate point, if one is encountered.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Loads the playlist file, unless it is older than maxFileAge (when maxFileAge is positive).
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxFileAge) {

		// This local shadows the field; it only carries an exception outcome to setStatus below.
		PlaylistStatus status;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before loadHeader, so time spent loading does not count toward the file's age.
				long now = System.currentTimeMillis();
				
				loader.loadHeader(this, playlistFilePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					// A negative age, meaning a saved time after now, also counts as stale.
					// Example: with maxFileAge 86,400,000 and a file saved 90,000,000 ms ago, age
					// is 90,000,000, so the result is STALE.
					if (maxFileAge > 0 && (age < 0 || age > maxFileAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the load here, before the caller checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returns null without changing status when the loader was cancelled; the caller
				// reports that.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}
		
		return playlist;
    }	
    
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist, a null or empty name and a failed write all end at ERROR_SAVING with an
    	// error broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field, so a cancel during the write marks this writing loader.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
			try {
				loader.writeFile(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    };
    
    //Save status after each state change:
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts; the persisted copy serves readStatus.
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Publishes the playlist as current before sending, so receivers calling getCurrentPlaylist
	 * see it; a null playlist sends nothing.
	 */
	private void broadcastLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio493348_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);			
		}
	}
	
	/**
	 * Same as broadcastLoaded, but the intent carries only the playlist id.
	 */
	private void broadcastExpanded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio493348_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);			
		}
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);			
	}
	
	/**
	 * Carries the status last set, plus the file name and playlist id only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value once
	 * setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	
	    	if (prefsEditor != null) {
	    		prefsEditor.putString(key, value.name());
	    		prefsEditor.commit();
	    	}
		}
	}
}
