/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step records its
 * progress as a status name in shared preferences, so other components can query it through the
 * static readers, and reports its outcome as a local broadcast. LOAD reads a saved file and
 * rejects it if stale. EXPAND rebuilds the shared current playlist from string-array resources and
 * may then save it. SAVE writes the current playlist to a file. CANCEL is handled on the main
 * thread in onStartCommand and sets flags that the worker checks once its long step returns.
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

public class Audio493354_PlaylistManager extends IntentService {

	private final static String actionBrdPrefix = "com.mivorio.dev710560.app928037.Audio493354.PlaylistManager.broadcast.";
	private final static String actionPrefix = "com.mivorio.dev710560.app928037.Audio493354.PlaylistManager.action.";
	private final static String SHARED_PREFS_KEY = "com.mivorio.dev710560.app928037.Audio493354.PlaylistManager";
	private final static String extraPrefix = "com.mivorio.dev710560.app928037.PlaylistManager.extra.";
	
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile; the
	 * persisted copy in preferences is what the static readers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;		
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Shared by every instance of the service; replaced only by a successful LOAD or EXPAND, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio493354_PlaylistManager() {
		super("Audio493354_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493354.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance and reflects the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_KEY, 0);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader is left alone while SAVING so that a file write in progress can finish, whereas an
     * expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
            	if (loader.isRunning() || loader.isPending()) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            }
    	}
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
        }
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the current work; the CANCEL intent is still passed to super and queued,
     * where onHandleIntent matches no action.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
        if (intent != null) {
        	String action = intent.getAction();
        	if ((actionPrefix + "CANCEL").equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    } 

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((actionPrefix + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one day; this is used when the
				// intent carries no age extra.
				final long maxSecsTillStale = 60 * 60 * 24 * 1000;
				final long maxMillisTillStale = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", maxSecsTillStale);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxMillisTillStale);
					// Cancellation is checked only after loadPlaylist returns, so a cancel during
					// loading reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(actionBrdPrefix + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why nothing was loaded.
						broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
						broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						currentPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(actionBrdPrefix + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
						broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((actionPrefix + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String id = null;
				// work on a snapshot, the static playlist may be replaced meanwhile
				final Playlist source = currentPlaylist;
				if (source != null) {
					id = source.id;
					// Each of the four ids must name a string array; getStringArray throws
					// Resources.NotFoundException for an id that does not resolve, including the
					// default 0.
					final int filesId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
					final int descsId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
					// A missing filename is null, which passes the empty-string test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descsId);
									String[] trackTypes = resources.getStringArray(typesId);
									expander.description = source.description;
									expander.imageUrl = source.imageUrl;
									expander.author = source.author;
									expander.link = source.link;
									// The expander is built with only the id and title, so the
									// remaining header fields are copied from the snapshot before
									// expanding.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A CANCEL arriving while expand runs makes isCancelled true, and the result
					// is then discarded rather than published.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Listeners receive the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(actionBrdPrefix + "PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on success, so a failed or
								// cancelled expansion leaves the snapshot's original in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so receivers see the
							// expansion before the status moves to SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No current playlist exists, so id is still null and the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if ((actionPrefix + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio493354_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns a playlist only when the header loads without cancel or failure and is fresh; every
	 * other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxMillisecsTillStale) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the header is read; savedTimeMillis comes from the
				// file.
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long plistAge = now - loader.savedTimeMillis;
					// A max age of 0 or less disables the check. With a max of 86,400,000 and a
					// file saved 90,000,000 ms ago, the playlist is STALE. A negative age, meaning
					// the saved time is after now, also counts as stale.
					if (maxMillisecsTillStale > 0 && (plistAge < 0 || plistAge > maxMillisecsTillStale)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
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
	 * Writes through a loader wrapping the playlist. Success broadcasts PLAYLIST_SAVED and returns
	 * early; a rejected argument or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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
	
	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_KEY, 0);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }
	}
	
	/**
	 * The STATUS extra is taken from the current field, so setStatus must run before this call;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionBrdPrefix + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", id);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionBrdPrefix + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraPrefix + "FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A max age of 0 disables the staleness check, so a saved playlist loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionPrefix + "LOAD", null, context, Audio493354_PlaylistManager.class);
		intent.putExtra(extraPrefix + "FILENAME", filename);
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
}
