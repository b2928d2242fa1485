/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by comparing
 * the intent action with strings built from getActionPrefix. A successful load or expand stores
 * its result in the static currentPlaylist, which later expand and save intents read. Each state
 * change goes through setStatus, which keeps it in a field and also writes it to shared
 * preferences, so the static readStatus helpers can report progress to other components. Cancel
 * intents are caught in onStartCommand on the main thread, where they flag whichever loader or
 * expander is running.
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

public class Audio493307_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio493307_PlaylistManager() {
		super("Audio493307_PlaylistManager");
	}
	/**
	 * With a maximum age of 0, loadPlaylist skips its age check, because that check only runs when
	 * maxAgeMillis > 0, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename ) {
		Intent i = new Intent(Audio493307_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio493307_PlaylistManager.class );
		i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename );
		i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Reads the saved header before building the playlist, so cancellation, failure and staleness
	 * are detected without a full load. Returns null on cancel, stale, missing file or I/O error;
	 * the status field records which one happened.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long lastModified;
				long currentTime = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				// A cancelled loader returns null without a status change; onHandleIntent then
				// sees loader.isCancelled() and reports the cancellation itself.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				lastModified = loader.savedTimeMillis;
                // Example: a header saved 25 hours ago with the one-day default gives delta
                // 90,000,000 > 86,400,000, so STALE. A negative delta (saved time later than now)
                // also counts as stale.
                long delta = currentTime - lastModified;
				if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch( FileNotFoundException fnfe ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer that savePlaylist created, so it is not
		// marked cancelled here.
		if( status != PlaylistStatus.SAVING ) { 
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null && ( expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			Playlist playlist = null;
			String action = intent.getAction();
			if( (getActionPrefix() + "action.LOAD").equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
 
				String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
				// Falls back to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the intent has
				// no age extra.
				long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );

				if( filename != null && !"".equals(filename)) {
					playlist = loadPlaylist( filename, maxPlaylistAgeMillis );
					// Checked after the load returns, because onStartCommand can set these flags
					// on the main thread at any time during the load.
					if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// With no cancellation, a null result means the status holds NOT_FOUND,
						// STALE or ERROR_LOADING. That status goes in the STATUS extra so
						// receivers can tell which case occurred.
						if( playlist == null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename );
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if( playlist != null ) {
								// Cache the playlist and announce that it has been loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers that call getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename );
								broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the current playlist from the string array resources named in the intent.
				final Playlist playlistAlias = getCurrentPlaylist();
				if( playlistAlias == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String id = playlistAlias.id;
				// Each resource id defaults to 0 when the extra is absent.
				int filesID = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesID = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsID = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesID = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
				Boolean savePlaylist = false;

				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if( ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) {
					savePlaylist = true;
				}
				
				Playlist expandedPlaylist = null;
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistAlias.id);
					expandedPlaylist = null;
					return;
				} else if( playlistAlias != null ) {
					Resources resources = getResources();
					if( resources != null ) {
						
						// Stored in the field, not a local, so onStartCommand and onDestroy can
						// cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(playlistAlias.id, playlistAlias.title);
						if (expander != null) {
							String[] breaks = resources.getStringArray(filesID);
							String[] titles = resources.getStringArray(titlesID);
							String[] descriptions = resources.getStringArray(descriptionsID);
							String[] trackTypeNames = resources.getStringArray(trackTypesID);
							Playlist.PlaylistExpander currentExpander = expander;
							// Copies the header metadata of the current playlist, so the expanded
							// playlist keeps its description, image, author and link.
							currentExpander.description = playlistAlias.description;
							currentExpander.imageUrl = playlistAlias.imageUrl;
							currentExpander.author = playlistAlias.author;
							currentExpander.link = playlistAlias.link;
							expandedPlaylist = currentExpander.expand(breaks, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// Cancellation wins over a result, even if expand returned a playlist before the
				// cancel flag was seen.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if( expandedPlaylist != null ) {
						Intent expandedPlaylistBroadcastIntent = new Intent();
						expandedPlaylistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE intent
						// writes the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						expandedPlaylistBroadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
						broadcastManager.sendBroadcast(expandedPlaylistBroadcastIntent);
					}
					
					// Saving runs synchronously after the expanded broadcast and sets its own
					// SAVING, SAVED or ERROR_SAVING status and broadcast.
					if( savePlaylist ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			} else if( (getActionPrefix()+ "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the shared current playlist. If that playlist or the filename is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME"));
				return;
			} else if( (getActionPrefix()+ "action.CANCEL").equals(action)) {
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()) ) {
			cancelled = true;
			Playlist.PlaylistLoader ldr = loader;
			if( ldr != null ) {
				ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			Playlist.PlaylistExpander ex = expander;
			if( ex != null ) {
				ex.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493307.PlaylistManager.";
	}

	/**
	 * Every status change is persisted as well, so the static helpers below see the latest state
	 * without holding a reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493307.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return retStatus;
	}

	/**
	 * These helpers read the persisted status, so any component with a context can query progress
	 * without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return( status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

    /**
     * Replaces the loader field with a writer built from the playlist. Every path that does not
     * reach the successful return falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
    	if( playlist != null && filename != null && !"".equals(filename) ) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
        	if( loader != null ) {
                try {
					loader.writeFile(this, filename);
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
	 * commit() writes synchronously, so a readStatus call made right after setStatus sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493307.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename );
        broadcastManager.sendBroadcast(broadcastIntent);		
	}

	static void setCurrentPlaylist( Playlist playlist ) {
    		currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * The current status always goes in the STATUS extra. Filename and playlist id are added only
	 * when non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError( String filename, String playlistID ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) {
	        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename );
        }
        if (playlistID != null) {
        	broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlistID );
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
