/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * choosing the job by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved or error) carrying the filename, playlist id or
 * status. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests work on. Cancel requests are acted on in onStartCommand, which sets flags that
 * the queued work checks between steps.
 */
package com.mivorio.dev710560.app928037;

import static com.mivorio.dev710560.app928037.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493317_PlaylistManager extends IntentService
{
	private final static String PACKAGE                = "com.mivorio.dev710560.app928037.";

	private final static String NAME                   = "Audio493317";

	/**
	 * Actions and the preferences file name share this prefix, so for example the load action is
	 * PACKAGE + NAME + ".PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() { return PACKAGE+NAME+".PlaylistManager."; }

	public static final String ACTION_LOAD             = getActionPrefix()+"action.LOAD";
	public static final String ACTION_SAVE             = getActionPrefix()+"action.SAVE";
	public static final String ACTION_EXPAND           = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_CANCEL           = getActionPrefix()+"action.CANCEL";

	/**
	 * Extra keys use PACKAGE without NAME, unlike the action strings.
	 */
	public static final String EXTRA_FILENAME          = PACKAGE+"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS            = PACKAGE+"PlaylistManager.extra.STATUS";

	/**
	 * createLoadIntent sets the max age to 0; the four resource-id extras and SAVE_AFTER_EXPANDING
	 * are read by the expand branch, which defaults them to 0 and false.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS= PACKAGE+"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID     = PACKAGE+"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    = PACKAGE+"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID             = PACKAGE+"PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_ERROR                = getActionPrefix() + "broadcast.ERROR";

	/**
	 * The status is stored in this preferences file under STATUS as the enum constant's name.
	 */
	private final static String PREFS_NAME 			   = PACKAGE+NAME+".PlaylistManager";
	private final static String PREFS_STATUS_KEY         = "STATUS";

	/**
	 * Set in onCreate; every result and error is sent through it, so broadcasts stay inside the
	 * app process.
	 */
	private android.support.v4.content.LocalBroadcastManager          broadcastManager;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status             = UNKNOWN;
	
	/**
	 * Holds the most recent loader so that onStartCommand and onDestroy, on the main thread, can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader    = null;
	
	private volatile Playlist.PlaylistExpander expander   = null;

	/**
	 * Set by a cancel request in onStartCommand and checked after a load and before an expansion.
	 */
	private        volatile boolean          cancelled = false;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The status name is always attached; filename and playlist id are added only when non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	// Factory methods to assist with creating intents to send to this
	// service.
	//
	static Intent createLoadIntent(final Context context, String filename)
	{
		// Targets this service explicitly; a max age of 0 makes loadPlaylist skip its age test and
		// accept the saved copy however old it is.
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio493317_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load the locally persisted version
		return i;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper wrapper)
	{
		PlaylistStatus s = UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, UNKNOWN.name()));
			}
		}
		return s;
	}

	// Helper methods for getting the status
	//
	static boolean isExpanding(android.content.ContextWrapper wrapper)
	{
		return readStatus(wrapper) == EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so callers polling either
	 * helper see an expansion in progress.
	 */
	static boolean isLoading(android.content.ContextWrapper wrapper)
	{
		final PlaylistStatus s = readStatus(wrapper);
		return (s == LOADING) || (s == EXPANDING);
	}
	
	static boolean isSaving(android.content.ContextWrapper wrapper)
	{
		final PlaylistStatus s = readStatus(wrapper);
		return (s == SAVING) || (s == EXPANDING);
	}

	// Internal helper methods. These should only be called from onHandleIntent().
	// Updating the status should only be performed in this service. The UI should
	// only read it.
	//
	private void savePlaylist(Playlist playlist, final String filename)
	{
	    if ((playlist != null) && (filename != null) && !"".equals(filename))
	    {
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
            	} catch (final java.io.IOException ex) {
            		 ex.printStackTrace();
            }
	    }
	    setStatus(ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * Reads the header first to get the saved time, and builds the playlist only if it is young
	 * enough. A cancelled loader that has not failed leaves the status at LOADING and returns
	 * null, for the caller to detect.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long current_time = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long then = loader.savedTimeMillis;
					final long age = current_time - then;
					// With a max age of 86,400,000 (one day), a copy saved 25 hours ago gives an
					// age of 90,000,000, so it is STALE and null is returned; a negative age,
					// meaning a saved time later than now, is also STALE unless max age is 0 or
					// less.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex) {
				setStatus(NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
	    return playlist;
	}
	
	/**
	 * commit() writes synchronously, so pollers reading the preferences see the new status before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
	    status = newStatus;
	    saveStatus(PREFS_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus val)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, val.name());
				ed.commit();
			}
		}
	}

	@Override public void onCreate()
	{
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// SDK requires you to override this
	//
	@Override
	protected void onHandleIntent(final Intent intent)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
				// LOADING is stored before the filename is checked, so pollers see the request
				// started; a missing filename then turns it into ERROR_LOADING.
				setStatus(LOADING);
	        		
	        	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	    // With no extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
	        	    final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
	        	    if ( (filename == null) || "".equals(filename))
	        	    {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
	        	    	return;
	        	    }
	        	    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

					// A cancel flag, a cancelled loader, or a cancelled expander left from an
					// earlier expand request all report CANCELLED_LOADING, even if a playlist was
					// built.
					if (cancelled || 
					     ((loader != null) && loader.isCancelled()) ||
					     ((expander != null) && expander.isCancelled())) { 
						setStatus(CANCELLED_LOADING);		 
					     broadcastError(filename, null);
					     return;
					}

					if (playlist != null)
					{
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers can fetch
							// it through getCurrentPlaylist.
							currentPlaylist = playlist;				
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						// No playlist. Broadcast not_loaded so UI thread is informed of the current status...
						//
						final Intent i = new Intent();
					     i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					     i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here tells the UI why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else if (ACTION_EXPAND.equals(action))
				{
					setStatus(EXPANDING);
				
					// Works on the playlist from the last load or expansion; with none, the else
					// branch reports ERROR_EXPANDING without an id.
					final Playlist playlist = currentPlaylist;
					if (playlist != null) {
				    	    	final String pl_id = playlist.id; // Used for error broadcasts
				    	    	final int files_res_id        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    	    	final int titles_res_id       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    	    	final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    	    	final int track_types_res_id  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							final String save_filename    = intent.getStringExtra(EXTRA_FILENAME);
							// A null filename passes the empty-string test, so saving can still be
							// requested; savePlaylist then reports ERROR_SAVING.
							final boolean save_after_expanding = !"".equals(save_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							Playlist expanded_playlist    = null;
							if (cancelled)
							{
								setStatus(CANCELLED_EXPANDING);
								broadcastError(null, playlist.id);
								return;
							}
				    	    	if (playlist != null) {
					    	    	final android.content.res.Resources res = getResources();
					    	    	if (res != null) {
					    	    		// The expander starts from the playlist's id and title;
					    	    		// description, image URL, author and link are copied below
					    	    		// so the expanded playlist keeps them.
					    	    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					    	    		if (expander != null) {
					    	    			final String files[] = res.getStringArray(files_res_id);
					    	    	
											final String titles[] = res.getStringArray(titles_res_id);
					    	    	
					    	    			 final String descriptions[] = res.getStringArray(descriptions_res_id);
					    	    	 		
											final String track_types[] = res.getStringArray(track_types_res_id);
					    	    	 			
											// Copy these properties from the playlist
											expander.description = playlist.description;
											expander.imageUrl = playlist.imageUrl;
											expander.author = playlist.author;
											expander.link = playlist.link;
															       	                			                                    			                                		
																	expanded_playlist = expander.expand(files,
																		                  			 titles, 
																		                  			 descriptions, 
																		                  			 track_types) .build();
																}
					    	    	}
								}
								// A cancel that reached the expander through onStartCommand wins
								// over any result it produced.
								if ( (expander != null) && expander.isCancelled()) {
									setStatus(CANCELLED_EXPANDING);
									broadcastError(null, playlist.id);
									return;
				    	    		}

				    	    	// Order matters: status EXPANDED, hand-off to AudioService,
				    	    	// currentPlaylist replaced, broadcast, then the optional save,
				    	    	// which moves the status on to SAVED or ERROR_SAVING.
				    	    	if (expanded_playlist != null) 
				    	    	{
									setStatus(EXPANDED);
						
									// The audio service is given the expanded playlist.
									AudioService.onPlaylistExpanded(expanded_playlist);
						
									if (expanded_playlist != null) {
										final Intent i = new Intent();
										i.setAction(ACTION_PLAYLIST_EXPANDED);
										i.addCategory(Intent.CATEGORY_DEFAULT);
										currentPlaylist = expanded_playlist;
										i.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
										broadcastManager.sendBroadcast(i);
									}
				    	    		if (save_after_expanding) {
										savePlaylist(expanded_playlist, save_filename);
				    	    		}
				    	    	}
				    	    	else
				    	    	{
								setStatus(ERROR_EXPANDING); 				
								broadcastError(null, pl_id);
				    	    }
				    }
					else
					{
				    	    	final String pl_id = null;
							setStatus(ERROR_EXPANDING);
							broadcastError(null, pl_id);
				    }
				}
				else if (ACTION_SAVE.equals(action))
				{
					// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself.
					setStatus(SAVING);
	        	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	    final Playlist playlist = currentPlaylist;
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// Handled in onStartCommand
				}
				else
				{
					// Unknown action. Do nothing at the moment.
				}
			}
	}

	/**
	 * A loader is marked cancelled only when the status is not SAVING and it reports loading or
	 * saving; the expander is cancelled only while pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish.
		if ((status != SAVING) &&
			(loader != null) && 
		    (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread when each intent arrives, before the worker queue reaches it, so a
	 * cancel can reach a job that onHandleIntent is still running; the super call still queues the
	 * intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any work in progress and stop the service.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf(); // Causes onDestroy() to be called.
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio493317_PlaylistManager() {
		super("Audio493317_PlaylistManager");
	}

}
