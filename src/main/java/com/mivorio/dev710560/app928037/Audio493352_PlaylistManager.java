/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome
 * through local broadcasts and records progress as a PlaylistStatus in shared preferences, so
 * other components can query it through static methods. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE. Load and save go through a Playlist.PlaylistLoader, and expansion goes through a
 * Playlist.PlaylistExpander fed from string-array resources. The static currentPlaylist is shared
 * across actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE need a prior successful load or a setCurrentPlaylist call. CANCEL is handled on the
 * main thread in onStartCommand, which flags cancellation and marks the running loader and
 * expander while the worker is busy.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493352_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names; the EXTRA_ keys below are built from a different
     * literal prefix and do not use it.
     */
    static final String PREFIX = "com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.";

    // Name of the shared preferences in which the status is persisted
    static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493352.PlaylistManager";

    public Audio493352_PlaylistManager() {
        super("Audio493352_PlaylistManager");
    }
    
    public static String getPrefix() {
    	return PREFIX;
    }

    /**
     * Actions this service accepts. LOAD, EXPAND and SAVE run in order on the worker thread;
     * CANCEL takes effect in onStartCommand, before its queued copy reaches onHandleIntent, which
     * ignores it.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /**
     * Sent only through LocalBroadcastManager, so receivers must register with the same in-process
     * manager to get them.
     */
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when LOAD ends without a playlist and without cancellation; EXTRA_STATUS says why.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
     */
    final static String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent has no max-age
     * extra, because buildLoadIntent always sets 0.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS =
    		(1000L * 60L * 60L * 24L); //max 1 day
    
    // Preference key under which the status is persisted
    static final String STATUS_KEY = "STATUS";
    
    // Playlist currently being populated or being kept fresh
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in the class resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    
    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Created on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy. Each field keeps the last object created, so it can still hold the loader or
     * expander of an earlier action.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander; 
    
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Returns a LOAD intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service class, with a max age of 0, which turns the
        // staleness check off in loadPlaylist.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No max age by default
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   
        return intent;
    }
    
    /**
     * Static, so the playlist outlives a single service instance and is shared with any code in
     * the process that calls these accessors.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns a playlist only when the header loads and is fresh enough; otherwise returns null
     * and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). The loader is kept in
     * the field so that a CANCEL can mark it while loadHeader runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
                // Taken before reading the header so that the read time does not count toward the
                // playlist's age.
                long timeAtStart = System.currentTimeMillis();
                
    			loader.loadHeader(this, filename);
    			
    			if (!loader.isCancelled() && !loader.hasFailed()) {
                    // E.g. max age 86,400,000 and a save two hours ago gives age 7,200,000, which
                    // is fresh. A save time later than timeAtStart gives a negative age, which is
                    // stale unless max age is 0 or less.
                    long playlistAge = timeAtStart - loader.savedTimeMillis;
                    
                    // A positive max age marks playlists older than it (or dated in the future) as stale
                    if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; onHandleIntent then stores the playlist in
                        // currentPlaylist before broadcasting.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
    		} catch(FileNotFoundException e) {
    			// Checked before IOException because FileNotFoundException is a subclass and would
    			// otherwise be caught as a generic read error.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
                // Unknown error reading stream
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
    	}
    	
    	return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader wrapped around the playlist, stored in the field so that CANCEL can reach
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename) )  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
		// SAVING is set before the loader is created, so onDestroy, which skips loaders while
		// status is SAVING, will not mark this save as cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			// Status becomes SAVED and the broadcast is sent only after writeFile returns without an
			// IOException.
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /**
     * Returns true if the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Reads the persisted status, not the service's field, so callers need no binding and get
    	// the last status that was committed.
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string matches no constant. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistListStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences persistedData = 
                contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        
        if ((persistedData != null) && (persistedData.contains(STATUS_KEY))) {
            String statusString = persistedData.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistListStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistListStatus;
    }
    
    /**
     * The in-memory copy feeds the EXTRA_STATUS of the error and not-loaded broadcasts, so it must
     * be set before those are sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences persistedData = 
            getSharedPreferences(PREFS_NAME, 0);
        if (persistedData != null) {
            SharedPreferences.Editor editor = persistedData.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus from another
                // component sees the new value.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Obtained here rather than in the constructor because the service's Context is not usable
    	// until onCreate.
    	localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A pending or running loader is marked CANCELLED unless a save is under way, so a save
    	// in progress is not cut short when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) 
    			&& (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // A running expansion is cancelled even during SAVING, unlike the loader above.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	        // Runs on the main thread while onHandleIntent may be busy. The flag and the marked
	        // loader and expander are what the worker checks after its current step.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelRequested = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
    	}
    	
    	// The superclass queues every intent, CANCEL included, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Response to a message received via onStartCommand
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is persisted first, so isLoading reports true for the whole load.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default of one day applies only to intents that omit the extra.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	Playlist playlist = null;
	        	
	            if (filename != null && !"".equals(filename)) { 
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	            } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }

	            // If the load has been cancelled, don't report a result
	            if (cancelRequested 
	            		|| ((loader != null) && loader.isCancelled())
	            		|| ((expander != null) && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            } else {
	            	if (playlist != null) {
	                    if (playlist != null) {
	                        final Intent loadedIntent = new Intent();
	                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Stored before the broadcast, so receivers that call
	                        // getCurrentPlaylist see the new playlist.
	                        currentPlaylist = playlist;
	                        
	                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        localBroadcast.sendBroadcast(loadedIntent);
	                    }
	                } else {
	                    // No playlist was loaded (e.g. it was stale); report the status
	                    final Intent notLoadedIntent = new Intent();
	                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    // Carries whatever status loadPlaylist left, e.g. STALE when the saved
	                    // playlist is older than the max age.
	                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    
	                    localBroadcast.sendBroadcast(notLoadedIntent);
        		}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// EXPANDING is persisted first, so isExpanding, isLoading and isSavingOrExpanding
	        	// all report true during the work.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist sourcePlaylist = currentPlaylist;
	        	if (sourcePlaylist == null) {
	        		// Error - no current playlist
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	Playlist playlist = null;
	        	String playlistId = sourcePlaylist.id;
	        	// The caller must supply all four ids: 0 is not a valid resource id, and
	        	// getStringArray would throw Resources.NotFoundException, which nothing here
	        	// catches.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes the empty check, so with the flag set savePlaylist is
	        	// still called and reports ERROR_SAVING.
	        	boolean thenSave = !("".equals(filename))
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	            // Cancellation is checked both before the arrays are read and after expansion, so
	            // a CANCEL that arrives mid-expansion is reported too.
	            if (cancelRequested) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            	return;
	            } else if (sourcePlaylist != null) {
	            	Resources resources = getResources();
	            	if (resources != null) {
		                // Kept in the field so that onStartCommand and onDestroy can cancel it
		                // during expand.
		                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
		                                sourcePlaylist.title);
		                if (expander != null) {
		                	String[] files = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] types = resources.getStringArray(typesResId);
		                    
		                    // The expanded playlist inherits the source's metadata; only the
		                    // tracks come from the resource arrays.
		                    expander.description = sourcePlaylist.description;
		                    expander.imageUrl = sourcePlaylist.imageUrl;
		                    expander.author = sourcePlaylist.author;
		                    expander.link = sourcePlaylist.link;
		                    
		                    playlist = expander.expand(files, titles, descriptions, types).build();
		                }
	            	}
	            }
	            
	            // If the expansion has been cancelled, don't report a result
	            if ((expander != null) && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            } else if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// The expanded playlist replaces currentPlaylist only after AudioService has
	            	// been notified with it.
	            	AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = playlist;
                        
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcast.sendBroadcast(expandedIntent);
                    }
	            	// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
	            	// SAVED or ERROR_SAVING, and receivers get a separate saved or error
	            	// broadcast.
	            	if (thenSave) {
	            		savePlaylist(playlist, filename);
	            	} 
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
	            }
            } else if (ACTION_SAVE.equals(action)) {
	        	// SAVE writes whatever currentPlaylist holds; if nothing is loaded, savePlaylist
	        	// reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	
        		Playlist playlist = currentPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
    	}
    }
    
    /**
     * Sent only after writeFile has returned without an exception.
     */
    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(savedIntent);
    }
    
    /**
     * EXTRA_STATUS comes from the in-memory status, so every caller calls setStatus first to name
     * the failure. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcast.sendBroadcast(errorIntent);
    }
}
