/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so other components can poll progress through the static read helpers. A
 * loaded or expanded playlist is kept in a static shared field, and EXPAND and SAVE take their
 * input from it, so a successful LOAD (or setSharedPlaylist) must come first. CANCEL intents are
 * handled in onStartCommand on the main thread: they set a flag and cancel the current loader or
 * expander while the worker is still busy.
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

public class Audio493353_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file; the status is stored in it under KEY_STATUS as an enum
	 * constant name.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev710560.app928037.Audio493353." + "PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms is 24 hours, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
	/**
	 * Mirrors the last status written to preferences; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; later LOAD and EXPAND requests then report
	 * cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance between requests; it is the input of both
	 * EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	public Audio493353_PlaylistManager( ) {
		super( "Audio493353_PlaylistManager" );
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file built by this intent is
	 * never rejected as STALE.
	 */
	static Intent createLoadIntent( Context context, String fileName ) {
		Intent intent = new Intent( ACTION_LOAD,	null, context, Audio493353_PlaylistManager.class );
			intent.putExtra( Audio493353_PlaylistManager.EXTRA_FILENAME, fileName );
			intent.putExtra( Audio493353_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L );
		return intent;
	}

	/**
	 * Returns the playlist or null, and on null leaves the reason in status. Example: with
	 * maxAgeMillis 86,400,000 and a header saved 25 hours ago, age is 90,000,000, which is over
	 * the limit, so status becomes STALE and null is returned; a saved time later than now gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillis )
	{
		Playlist playlist = null;
				loader = new Playlist.PlaylistLoader();

				if ( loader != null )
				{
					try {
						// The age is measured from before loadHeader, so a slow load does not make
						// the file look older.
						long now = System.currentTimeMillis();
						loader.loadHeader( this, fileName );
						// If the loader was cancelled but did not fail, no status is set here, so
						// it stays LOADING and null is returned.
						if ( ! loader.isCancelled() && ! loader.hasFailed() )
						{
							long age = now - loader.savedTimeMillis;
							if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) )
							{
								playlist = loader.createPlaylist( this );
								setStatus( PlaylistStatus.FRESH );
								AudioService.onPlaylistLoaded( playlist );
							}
							else
							{
								setStatus( PlaylistStatus.STALE );
							}
						}
						else if ( loader.hasFailed() )
						{
							setStatus( PlaylistStatus.ERROR_LOADING );
						}
					} catch ( FileNotFoundException e ) {
						setStatus( PlaylistStatus.NOT_FOUND );
					} catch ( IOException e ) {
						e.printStackTrace();
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences( PREFS_KEY, Context.MODE_PRIVATE );

		if ( prefs != null && prefs.contains( KEY_STATUS ) )
		{
			status = PlaylistStatus.valueOf(
					prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}


	/**
	 * Matches the start of every action and broadcast string in this class, but not the extra
	 * keys, which lack the Audio493353 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app928037." + "Audio493353.PlaylistManager.";
	}

	/**
	 * Stores the playlist shared with the callers of this service.
	 */
	static void setSharedPlaylist( Playlist playlist )
	{
		Audio493353_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name falls through to ERROR_SAVING plus an error
	 * broadcast; a successful write returns early so that tail runs only on failure.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		if ( playlist != null && fileName != null && ! "".equals( fileName ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );

			if ( loader != null )
			{
				try {
					loader.writeFile( this, fileName );
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( fileName );
					return;
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * Writes the field and the preferences together, so the static queries from other components
	 * see the same value this instance broadcasts.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		putStatus( KEY_STATUS, status );
	}

	private void broadcastSaved( String fileName )
	{
		Intent saved = new Intent();
		saved.setAction( ACTION_PLAYLIST_SAVED );
		saved.addCategory( Intent.CATEGORY_DEFAULT );
		saved.putExtra( EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( saved );
	}

	/**
	 * commit writes synchronously, which blocks the worker thread rather than the main thread,
	 * because setStatus is called only from onHandleIntent paths.
	 */
	private void putStatus( String name, PlaylistStatus status )
	{
		SharedPreferences prefs =
			getSharedPreferences( PREFS_KEY, Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( name, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field, so callers call setStatus before this; the
	 * file name and id extras are added only when non-null.
	 */
	private void broadcastError( String fileName, String id )
	{
		Intent error = new Intent();
		error.setAction( ACTION_ERROR );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra( EXTRA_STATUS, status.name() );

		if ( fileName != null )
		{
			error.putExtra( EXTRA_FILENAME, fileName );
		}

		if ( id != null )
		{
			error.putExtra( EXTRA_PLAYLIST_ID, id );
		}
		broadcastManager.sendBroadcast( error );
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, since an expand replaces the shared playlist.
	 */
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end by saving the result.
	 */
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, which needs it for every
		// broadcast.
		broadcastManager =
			android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a write already under way can
		// run to its end.
		if ( status != PlaylistStatus.SAVING &&
				loader != null && ( loader.isPending() || loader.isRunning() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so requests are handled strictly in the order they were
	 * queued.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) ) {
				// Set before the file name is checked, so isLoading reports true for the whole
				// request.
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				long maxAgeMillis =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS );

				if ( fileName != null && ! "".equals( fileName ) )
				{
					Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

					// Cancellation is checked after the load returns, because a CANCEL arriving
					// mid-load only flips flags on the main thread.
					if ( ! cancelled && ( loader == null || ! loader.isCancelled() )
						&& ( expander == null || ! expander.isCancelled() ) )
					{
						if ( playlist != null ) {
							if ( playlist != null )
							{
								Intent loaded = new Intent();
								loaded.setAction( ACTION_PLAYLIST_LOADED );
								loaded.addCategory( Intent.CATEGORY_DEFAULT );

								setSharedPlaylist( playlist );
								loaded.putExtra( EXTRA_FILENAME, fileName );
								loaded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( loaded );
							}
						} else {
							// The status extra carries the reason set in loadPlaylist: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent notLoaded = new Intent();
							notLoaded.setAction( ACTION_PLAYLIST_NOT_LOADED );
							notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
							notLoaded.putExtra( EXTRA_STATUS, status.name() );
							notLoaded.putExtra( EXTRA_FILENAME, fileName );
							broadcastManager.sendBroadcast( notLoaded );
						}
					}
					else
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					}
				}
				else
				{
					//file name is missing or empty
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				// Set first, so isExpanding, isLoading and isSaving all report true while the
				// resource arrays are read and expanded.
				setStatus( PlaylistStatus.EXPANDING );
				Playlist sourcePlaylist = getSharedPlaylist();
				if ( sourcePlaylist != null )
				{
					Playlist playlist = null;
					String id = sourcePlaylist.id;
					int namesResId =
						intent.getIntExtra( EXTRA_FILES_RESOURCE_ID, 0 );
					int titlesResId =
						intent.getIntExtra( EXTRA_TITLES_RESOURCE_ID, 0 );
					int descsResId =
						intent.getIntExtra( EXTRA_DESCRIPTIONS_RESOURCE_ID, 0 );
					int typesResId =
						intent.getIntExtra( EXTRA_TRACK_TYPES_RESOURCE_ID, 0 );
					String fileName =
						intent.getStringExtra( EXTRA_FILENAME );
					// An empty file name turns saving off; a null name keeps the flag as sent, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = "".equals( fileName ) ? false :
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false );

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else
					{
						if ( sourcePlaylist != null )
						{
							Resources resources = getResources();

							if ( resources != null )
							{
								expander =
										new Playlist.PlaylistExpander(
												sourcePlaylist.id, sourcePlaylist.title );

								if ( expander != null )
								{
									String[] fileNames =
											resources.getStringArray( namesResId );
									String[] titles =
											resources.getStringArray( titlesResId );
									String[] descriptions =
											resources.getStringArray( descsResId );
									String[] trackTypes =
											resources.getStringArray( typesResId );

									// The expanded playlist keeps the source id, title,
									// description, image URL, author and link; only the tracks
									// come from the four resource arrays.
									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.link = sourcePlaylist.link;
									playlist =
											playlistExpander
													.expand(
													fileNames,
													titles,
													descriptions,
													trackTypes )
													.build();
								}
							}
						}
					}

					// The expander can be cancelled from onStartCommand during expand, and that
					// takes precedence over any result.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else
					{
						if ( playlist != null )
						{
							setStatus( PlaylistStatus.EXPANDED );
							// AudioService is told before the broadcast goes out and before the
							// shared playlist is replaced.
							AudioService.onPlaylistExpanded( playlist );
							if ( playlist != null )
							{
								Intent expanded = new Intent();
								expanded.setAction( ACTION_PLAYLIST_EXPANDED );
								expanded.addCategory( Intent.CATEGORY_DEFAULT );
								setSharedPlaylist( playlist );
								expanded.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id );
								broadcastManager.sendBroadcast( expanded );
							}

							// A save after expansion moves the status from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if ( saveAfter )
							{
								savePlaylist( playlist, fileName );
							}
						}
						else
						{
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, id );
						}
					}
				}
				else
				{
					//no playlist to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					//impossible to tell which id
					broadcastError(  null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// Saves whatever is currently shared; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getSharedPlaylist(),
						intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts at once even while
	 * onHandleIntent is busy. The CANCEL intent is still passed on to super, reaches
	 * onHandleIntent later and does nothing there.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;

				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
