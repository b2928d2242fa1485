/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, seek, previous, next,
 * shuffle and repeat controls that drive a bound AudioService. onCreate either builds the playlist
 * directly from resource arrays or asks the playlist manager service to load it, expand it and
 * save it; the results come back as local broadcasts that replace the playlist field and pass it
 * to the audio service. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. A requested auto-play track is
 * started either when the adapter is refreshed or when the service connects, whichever has both
 * the playlist and the service. Context menu actions show track info through a progress dialog and
 * a lookup task, set sounds behind the write-settings and storage permission steps, share, and
 * control downloads through AudioCacheService.
 */
package com.mivorio.dev710560.app928037;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio493358 extends MivorioActivity implements	View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the "material"
	 * parent is reachable.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog. The getting-info dialog starts its lookup from
	 * onPrepareDialog, and the info dialog fills its views from the trackInfo fields there.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean initialFlag = true;

	/**
	 * True when the playlist goes through the manager service (load, expand, save); false when
	 * onCreate builds it straight from the resource arrays. It is kept in the instance state, and
	 * it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter or onServiceConnected starts track 0 and then clears it.
	 * onCreate resets it on every creation.
	 */
	private boolean playlistLoadPending;

	/**
	 * Set when a configuration-change instance is retained, and reset in onPause.
	 */
	private boolean retained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved under "StatusText" so a recreated
	 * activity shows the same line, and it is compared with the no_track string to decide whether
	 * a service title may overwrite it.
	 */
	private String statusText;
	private TextView titleView;
	/**
	 * Looked up lazily and cached. updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton, pauseButton;

	// Whether should refresh playlist
	private boolean refreshNeeded;

	// The refresh action menu item
	private MenuItem refreshMenuItem;
	// Whether should start progress when ready
	private boolean progressStartPending;

	// Track info to be used by dialog
	boolean showingTrackInfo;

	// HTML that does not contain track info
	volatile String lastBadHtml;

	// Dialog views
	private View trackInfoView;

	// Track info (value from saved instance state)
	int trackInfoScrollY;

	// Track contents of track info
	String trackInfoTitle;
	/**
	 * The trackInfo strings are filled by showTrackInfo and round-trip through the instance state,
	 * so a dialog rebuilt after rotation shows the same text without a new lookup.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The track for which we are getting info
	AudioItem pendingTrack;

	// Progress seekbar
	private SeekBar seekBar;
	/**
	 * Cached by setCurrentTimeText. progressBlinker toggles this view's visibility while playback
	 * is paused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Service binding
	private AudioCacheApi trackInfoHolder;

	// Source to use if unable to determine app name
	int fallbackSourceId = -1;

	// Pending action from view click
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds the chosen sound action (1 to 3) and the playlist
	 * index across the write-settings screen, the rationale dialog and the permission callback.
	 * Both are reset to -1 once the action runs or is declined.
	 */
	private int pendingRequestKind = -1;

	// Player and stream type
	private PlayerType streamType = PlayerType.STREAM;

	// Toast for notifications
	private Toast toast = null;

	// Toolbar and control colors
	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xDF, which is 223 of 255, about 87% opaque. applyThemeColors replaces
	 * both values once theme colors are known.
	 */
	private int activeColor = 0xDFFFFFFF;	// Default to soft white
	private int inactiveColor = 0xDFFFFFFF;

	// Bound services
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

	// Service binding flags
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared on unbind, so a second onStart or playTrack call does not
	 * bind again while the first binding is still connecting. serviceBound becomes true only in
	 * onServiceConnected.
	 */
	private boolean serviceBinding = false;

	// Menu actions
	private boolean ringtoneAllowed = false;
	/**
	 * These flags control which context menu entries are added. With these defaults only Share
	 * appears among the sound and share actions, and onContextItemSelected checks the same flags
	 * again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every progressBlinker tick to alternate the time label between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main looper
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int rotationValue = -1;

	/**
	 * A swatch of -1 means no swatch: the primary text color of the toolbar theme is used instead,
	 * and the previous activeColor is kept if the theme attribute cannot be resolved.
	 * inactiveColor is a dimmed activeColor when a toolbar theme exists, otherwise the same color.
	 */
	private void applyThemeColors( int swatch) {
		if ( swatch == -1) {
			// Default to toolbar text color in menu/dialog/shade swatch is -1
			int toolbarTheme = ThemeUtils.resolveAttributeResourceId( this, com.mivorio.dev710560.app928037.R.attr.toolbar_theme);
			if ( toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme));
			}
		} else {
			activeColor = swatch;
		}

		// Without a toolbar theme, the dim step below is skipped and inactive indicators look the
		// same as active ones.
		inactiveColor = activeColor;

		// Check if should make inactive color alternate
		int toolbarTheme = ThemeUtils.resolveAttributeResourceId( this, com.mivorio.dev710560.app928037.R.attr.toolbar_theme);
		if ( toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getDimmedColor( ThemeUtils.createThemedContext( this, toolbarTheme), activeColor);
		}

		ImageView iv = (ImageView) findViewById( com.mivorio.dev710560.app928037.R.id.play);
		if (iv != null) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(com.mivorio.dev710560.app928037.R.id.pause);
		if (iv != null) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(com.mivorio.dev710560.app928037.R.id.track_title);
		if (tv != null) {
			tv.setTextColor( activeColor);
		}

		tv = (TextView) findViewById(com.mivorio.dev710560.app928037.R.id.time_current);
		if (tv != null) {
			tv.setTextColor( activeColor);
		}

		iv = (ImageView) findViewById( com.mivorio.dev710560.app928037.R.id.prev);
		if (iv != null) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById( com.mivorio.dev710560.app928037.R.id.next);
		if (iv != null) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat get the inactive color here as a baseline; updateShuffleIcon and
		// updateRepeatIcon then recolor them for the current mode.
		iv = (ImageView) findViewById( com.mivorio.dev710560.app928037.R.id.indicator_shuffle);
		if ( iv != null) {
			iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById( com.mivorio.dev710560.app928037.R.id.indicator_repeat);
		if ( iv != null) {
			iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(com.mivorio.dev710560.app928037.R.id.time_total);
		if (tv != null) {
			tv.setTextColor( activeColor);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so a preference change made elsewhere takes effect when the activity
		// returns.
		streamType = PodcastPreferences.getPlayerType( this);

		// Bind to the service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed. The connection
			// callback, not this call, sets audioService.
			Intent serviceIntent = new Intent( "com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Instantiate receivers
		if ( audioReceiver == null) {
			// Register for broadcasts
			IntentFilter filter = new IntentFilter( "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			// All three receivers register with LocalBroadcastManager, so they only receive
			// broadcasts sent through that manager inside this process. broadcastManager is set in
			// onCreate, which must run first.
			filter.addAction( "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction( "com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction( "com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction( "com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);

			// Each receiver is created only when its field is null, and onStop unregisters it and
			// nulls the field, so repeated start and stop cycles never register twice.
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null) {
				broadcastManager.registerReceiver( audioReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null) {
			// Register for broadcasts
			IntentFilter filter = new IntentFilter( "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction( "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null) {
			// Register for broadcasts
			IntentFilter filter = new IntentFilter( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null) {
				broadcastManager.registerReceiver( playlistReceiver, filter);
			}
		}

		// On the first start audioService is usually still null, so this shows the idle state;
		// onServiceConnected calls it again once the service is known.
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Restores the time label to visible in case the blinker left it hidden.
		stopProgressBlink();

		// Saves only expandable playlists, and skips the save while the manager is already saving
		// or expanding, so two jobs do not write the JSON file at once.
		if ( playlistExpandable) {
			if ( !Audio493358_PlaylistManager.isSavingOrExpanding( this)) {
				savePlaylist();
			}
		}

		// Stop synchronizing playlist and cache
		if ( cacheTask != null) {
			// cancel(true) lets the sync loop stop at its next isCancelled check.
			cacheTask.cancel( true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver( audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver( ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null) {
			broadcastManager.unregisterReceiver( playlistReceiver);
			playlistReceiver = null;
		}

		// Clear referenced widgets
		titleView = null;
		// Together with titleView, forces fresh view lookups after restart. A null seekBar also
		// ends the progressUpdater loop.
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Wi-Fi-only devices report PHONE_TYPE_NONE. When no TelephonyManager is available at all, the
	 * device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
		if ( tm != null) {
			int type = tm.getPhoneType();
			return type != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * Below API 23 (M) the write-settings permission is granted at install, so there is nothing to
	 * check.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite( this);
		} else {
			return true;
		}
	}

	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState());
	}

	/**
	 * Uses the activity-scoped preferences, separate from getAppPreferences. A missing "listIndex"
	 * gives 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences( MODE_PRIVATE);
		if ( preferences != null) {
			int indexValue = preferences.getInt("listIndex", 0);

			if ( layoutManager != null) {
				layoutManager.scrollToPosition( indexValue);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the player state and current track when a playlist
	 * exists. commit() writes synchronously, so the values are on disk before the activity can be
	 * killed after onPause.
	 */
	private void saveListPosition() {
		if ( layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list;
			// 0 is stored instead.
			if ( firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences preferences = getPreferences( MODE_PRIVATE);
			if ( preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null) {
					editor.putInt("listIndex", firstIndex);
					if ( playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause so the scroll position survives even when onStop is never reached.
		saveListPosition();

		retained = false;
	}

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		// Get the local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance( this);

		// Ensure visible even if action bar isn't
		setToolbarTitle( com.mivorio.dev710560.app928037.R.string.Audio493358_activity_title);

		// Inflates the control panel into the stub. setInflatedId(NO_ID) keeps the id declared in
		// the layout file, which onToolbarSwatchReady later uses to find the panel as
		// music_controls.
		ViewStub stub = (ViewStub) findViewById( com.mivorio.dev710560.app928037.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource( com.mivorio.dev710560.app928037.R.layout.music_controls);
			stub.setInflatedId( View.NO_ID);
			View buffer_panel = stub.inflate();
			if ( buffer_panel == null) {
				stub.setVisibility( View.GONE);
			}
		}

		// The play and pause buttons are cached in fields; prev, next, shuffle and repeat are only
		// given click listeners, since onClick matches them by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener( this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this);
		}

		ImageButton button = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.prev);
		if (button != null) {
			button.setOnClickListener( this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.next);
		if (button != null) {
			button.setOnClickListener( this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.indicator_shuffle);
		if ( button != null) {
			button.setOnClickListener( this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.indicator_repeat);
		if ( button != null) {
			button.setOnClickListener( this);
		}

		// Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev710560.app928037.R.id.recycler);
		// Size changes come from the data, not from the RecyclerView's own bounds, so layout can
		// skip remeasuring it.
		recyclerView.setHasFixedSize( true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager( this);
		recyclerView.setLayoutManager( layoutManager);

		// Whether track info is being shown or fetched
		boolean trackInfoActive;
		// Restores the track-info state. A saved pendingTrack means a lookup was in flight, which
		// also counts as active even if the dialog flag was false.
		if ( savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrack != null) {
				trackInfoActive = true;
			}

			// Hang on to track info in case activity is recreated
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore previous status message
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved status text before any service broadcast arrives.
			if ( statusText != null) {
				setTrackTitle( statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh creation, so a rotation does not replay an
		// auto-play request. A missing AutoPlayTrack gives -1, meaning none.
		if ( intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
			intent.getBooleanExtra( "fromNotification", false);
		}

		// Reached on every creation. When the manager is not already loading, the code below
		// decides how to get the playlist; when it is loading, the activity waits for its
		// broadcast.
		playlistLoadPending = false;

		// See if need to load playlist
		if ( !Audio493358_PlaylistManager.isLoading( this)) {
			// Check if playlist should be expandable
			playlistExpandable = Playlist.isExpandable( this, com.mivorio.dev710560.app928037.R.array.Audio493358_track_types, com.mivorio.dev710560.app928037.R.array.Audio493358_track_files);

			// See if playlist has been saved on device
			if ( playlistExpandable) {
				refreshNeeded = true;
				// Max age is one day, 86,400,000 ms, on a normal start, and 0 when a track-info
				// dialog or lookup is being restored.
				loadPlaylist( !showingTrackInfo && !trackInfoActive ? DAY_IN_MILLISEC : 0L);
			} else {
				// Otherwise load from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
				// Non-expandable path: the playlist is assembled synchronously from the four
				// resource arrays, under the same key and with the same shuffle, repeat and owner
				// settings that expandPlaylist uses.
				expander.playlistKey = "Audio493358/playlist_44";
				Playlist.PlaylistExpander trackExpander = expander.fromResources( this, com.mivorio.dev710560.app928037.R.array.Audio493358_track_files, com.mivorio.dev710560.app928037.R.array.Audio493358_track_titles, com.mivorio.dev710560.app928037.R.array.Audio493358_track_descriptions, com.mivorio.dev710560.app928037.R.array.Audio493358_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();

				// The adapter is attached right away because no manager broadcast will follow on
				// this path.
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already loading. On a fresh creation, expandability is recomputed and
			// the refresh item is requested; after recreation, the saved flags from the bundle
			// stand.
			if ( savedInstanceState == null) {
				// Need to refresh versus restore
				playlistExpandable = Playlist.isExpandable( this, com.mivorio.dev710560.app928037.R.array.Audio493358_track_types, com.mivorio.dev710560.app928037.R.array.Audio493358_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Restore progress indicator
			if ( Audio493358_PlaylistManager.isExpanding( this)) {
				// Puts the refresh spinner back if an expansion outlived the previous instance. If
				// the menu does not exist yet, it is queued through progressStartPending.
				startRefreshAnimation();
			}
		}

		// Make sure the audio routes to music stream type
		setVolumeControlStream( AudioManager.STREAM_MUSIC);

		// Hardware volume keys now change the music stream while this activity is in front.
		AdManager.loadAd( this, (LinearLayout) findViewById( com.mivorio.dev710560.app928037.R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		// Remember current rotation
		Display disp = ((WindowManager) getSystemService( WINDOW_SERVICE)).getDefaultDisplay();
		if ( disp != null) {
			// Records the display rotation at creation time.
			rotationValue = disp.getRotation();
		}

		// Applies the default theme colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView( com.mivorio.dev710560.app928037.R.layout.audio_main);
	}

	// Retain the activity for rotation, etc.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being carried across a configuration change. onPause resets
		// the flag.
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Used to track currently executing task
	TrackInfoTask infoTask;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState( savedInstanceState);

		// Save task arguments if task running
		if ( pendingTrack != null) {
			// The item is saved so onCreate can see that a lookup was running and keep the dialog
			// path active.
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown. Otherwise
		// the key is left out and onCreate reads its default of 0.
		if ( showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.scrollview);
			if ( scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear);
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString( "StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
		// again and skips the load; a SAVED status reloads with the one-day max age; any other
		// status does nothing.
		if ( playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio493358_PlaylistManager.readStatus( this);
			if ( status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if ( status == PlaylistStatus.SAVED) {
				loadPlaylist( DAY_IN_MILLISEC);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd( this, (LinearLayout) findViewById( com.mivorio.dev710560.app928037.R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy() {
		// Stops a running info lookup and drops the references before the activity goes away, so
		// late callbacks find nothing pending.
		if ( infoTask != null) {
			infoTask.cancel( true);
			infoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick( int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if ( index < 0) {
			return;
		}

		playTrack( index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the playlist index; onContextItemSelected decodes both. Nothing
		// is added for an invalid index.
		if ( playlist != null && playlist.isValidIndex( index)) {
			// Set the context menu header
			AudioItem item = playlist.getItem( index);
			if (item != null) {
				menu.setHeaderTitle( item.title);

				// Add Track Info menu action
				menu.add( 6, index, 0, com.mivorio.dev710560.app928037.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle( com.mivorio.dev710560.app928037.R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the ringtone check in setAsSound.
			if ( ringtoneAllowed && hasTelephony()) {
				menu.add( 1, index, 0, com.mivorio.dev710560.app928037.R.string.audio_context_menu_ringtone);
			}

			if ( notificationAllowed) {
				menu.add( 2, index, 0, com.mivorio.dev710560.app928037.R.string.audio_context_menu_notification_sound);
			}

			if ( alarmAllowed) {
				menu.add( 3, index, 0, com.mivorio.dev710560.app928037.R.string.audio_context_menu_alarm_sound);
			}

			if ( shareAllowed) {
				menu.add( 4, index, 0, com.mivorio.dev710560.app928037.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song", no
	 * album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable uri is appended
	 * after a space. Without a title, the uri is used alone. The result is always wrapped in the
	 * listening_to string, even when empty.
	 */
	private String formatTrackLabel( AudioItem item) {
		String labelText = "";
		if ( item != null) {
			String title = item.title;
			if ( title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				if ( gotAlbum || gotArtist || gotYear) {
					title += " (";
					if ( gotAlbum) {
						title += album;
						if ( gotArtist) {
							title += ", " + artist;
						}
						if ( gotYear) {
							title += ", " + year;
						}
					} else if ( gotArtist) {
						title += artist;
						if ( gotYear) {
							title += ", " + year;
						}
					} else if ( gotYear) {
						title += year;
					}
					title += ")";
				}

				labelText = title;
				if ( item.hasShareableUri()) {
					if (labelText.length() > 0) {
						labelText += " ";
					}

					labelText += item.uri;
				}
			} else if ( item.uri != null && item.uri.length() > 0) {
				labelText = item.uri;
			}
		}

		// Use Listening to... instead of more specific pattern
		labelText = getString(com.mivorio.dev710560.app928037.R.string.listening_to, labelText);

		return labelText;
	}

	@Override
	public void onRequestPermissionsResult( int resultCode, String[] permissions, int[] grantResults) {
		// The request code is the sound action constant passed to requestPermissions, and
		// pendingRequestKind holds the playlist index. Only the first result is checked because
		// one permission is requested. The pending fields are cleared on every path, including the
		// pass-through to super.
		switch ( resultCode) {
			case AUDIO_CONTEXT_ACTION_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestKind, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case AUDIO_CONTEXT_ACTION_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestKind, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case AUDIO_CONTEXT_ACTION_ALARM:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestKind, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult( resultCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestKind = -1;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast and stops. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound( int index, int action) {
		if ( !isExternalStorageMounted()) {
			Toast.makeText( this, getString(com.mivorio.dev710560.app928037.R.string.unable_to_set_no_external_storage, getSoundTypeName(action)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if ( playlist != null) {
			if ( playlist.isValidIndex( index)) {
				item = playlist.getItem( index);
			}
		} else {
			Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if ( item != null) {
			// Disallow setting live stream as sound
			if ( item.type.isLiveStream()) {
				Toast.makeText( this, getString(com.mivorio.dev710560.app928037.R.string.unable_to_set_live_stream, getSoundTypeName(action)), Toast.LENGTH_LONG).show();
				return;
			}

			// Disallow setting as ringtone on WiFi-only device
			if ( !hasTelephony() && action == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent( this, SetRingtoneService.class);
			intent.putExtra( "com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra( "com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra( "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", action);

			startService( intent);
		} else {
			Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws. Every caller in this
	 * class passes one of the three.
	 */
	private String getSoundTypeName(int soundType) {
		int textRes;
		switch ( soundType) {
			case RingtoneManager.TYPE_ALARM:
				textRes = com.mivorio.dev710560.app928037.R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				textRes = com.mivorio.dev710560.app928037.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textRes = com.mivorio.dev710560.app928037.R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + soundType);
		}

		return getString( textRes);
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than in the
	 * intent, so it must be set before startService. The service writes it to
	 * "Audio493358_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.SAVE", null, this, Audio493358_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493358_playlist.json");
		Audio493358_PlaylistManager.setCurrentPlaylist( playlist);
		startService( intent);
	}

	private void expandPlaylist() {
		// The intent for the PlaylistManager service
		Intent intent = new Intent( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493358_PlaylistManager.class);

		// Builds a playlist shell with the key, modes and owner only. The manager fills it from
		// the four resource array ids in the extras, and SAVE_AFTER_EXPANDING makes it write the
		// result to the same JSON file that loadPlaylist reads.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
		expander.playlistKey = "Audio493358/playlist_44";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio493358_PlaylistManager.setCurrentPlaylist( expander.build());
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev710560.app928037.R.array.Audio493358_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev710560.app928037.R.array.Audio493358_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	com.mivorio.dev710560.app928037.R.array.Audio493358_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",	com.mivorio.dev710560.app928037.R.array.Audio493358_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493358_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner is stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		if ( recyclerView == null) {
			return;
		}

		// The adapter is created on the first call; later calls swap the playlist into it so the
		// RecyclerView keeps its adapter.
		if ( recyclerView.getAdapter() == null) {
			// Send the adapter to the RecyclerView
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, com.mivorio.dev710560.app928037.R.layout.audio_list_row_audio493358));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// With a pending auto-play, playback starts only when the service is stopped, or paused
		// on a different playlist, so a playing track is not interrupted.
		if ( playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 while the service is paused on a different playlist plays
			// track 3; paused on this same playlist does nothing. Either way the request is
			// consumed. When the service is not connected yet, onServiceConnected handles the
			// request instead.
			if ( autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack( autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if ( playlistLoadPending) {
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack( 0);
				}
			} else {
				// With no pending request, the method returns without touching
				// playlistLoadPending.
				return;
			}

			playlistLoadPending = false;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter starts an
	 * expansion from resources.
	 */
	private void loadPlaylist( long milliseconds) {
		Intent intent = new Intent( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.LOAD", null, this, Audio493358_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493358_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService( intent);
	}

	// Hand a freshly loaded playlist to the service, keeping its current track and state
	private void syncServicePlaylist( Playlist newPlaylist) {
		// If the service holds no playlist, the new one is handed over directly. If it holds a
		// playlist with a different identity, the method returns early and the service keeps its
		// own playlist.
		if ( audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null) {
				Playlist.checkThread();
				if ( servicePlaylist != newPlaylist) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist)) {
						return;
					}

					// Keeps the service's index while it still points at the service's current
					// item. Otherwise the item is searched for in the new list, first by item and
					// then by uri. Example: the current item was at 5 and now sits at 7, so
					// indexOf gives 7. A -1 result is not a valid index, so the new list keeps its
					// own index.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSameTrack( servicePlaylist.getItem( index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null) {
							index = newPlaylist.indexOf( currentItem);
							if ( index == -1) {
								index = newPlaylist.indexOfUri( currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if ( newPlaylist.isValidIndex( index)) {
						newPlaylist.setCurrentIndex( index);
					}
				}

				// The player state is copied so the adapter shows the same playing or paused
				// status for the new list.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist( newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private int autoPlayTrack = -1;
	private void playTrack( int index) {
		if ( playlist != null) {
			// The selection moves first so the adapter and the service agree on the index. The
			// item comes from the adapter, which must already be attached.
			playlist.setCurrentIndex( index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null) {
			item = adapter.getItem( index);
		}

		if ( item != null && audioService != null) {
			// Insure service loads our current playlist
			audioService.setPlaylist( playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay( false);

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra( "com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
			startService( intent);

			// Clears the cached title view so the next setTrackTitle looks it up again.
			titleView = null;

			// If not yet bound, binding with the play intent lets onServiceConnected update the
			// display; otherwise the display is refreshed now.
			if ( !serviceBound) {
				serviceBinding = true;
				bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is queued and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * App-wide named preferences hold the shuffle and repeat modes. They are separate from the
	 * activity-scoped getPreferences file that holds list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * saves the enum name under "PLAYLIST_MODE" and shows the descriptor. Options-menu callers
	 * pass null, so no toast appears for them.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String descriptor) {
		if ( playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if ( audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;

				// The service copy is reshuffled only when hasSameOrder reports that its order
				// differs from the activity's just-shuffled playlist, or when the activity has no
				// playlist.
				if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if ( playlist != null) {
						if ( !servicePlaylist.hasSameOrder( playlist)) {
							servicePlaylist.shuffle();
						}
					} else {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon( shuffleMode);

		// Instantiate Preferences interface
		SharedPreferences appSettings = getAppPreferences();
		if ( appSettings != null) {
			SharedPreferences.Editor editor = appSettings.edit();
			if ( editor != null) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( descriptor != null && descriptor.length() > 0) {
			showToast( descriptor);
		}
	}

	/**
	 * readSavedShuffleMode returns null only when the preferences object is null. Because
	 * getString defaults to SEQUENTIAL, the fallbacks below apply only in that case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if ( shuffleMode == null) {
			if ( playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		// Instantiate Preferences interface
		SharedPreferences appSettings = getAppPreferences();

		// valueOf throws if the stored text is not a ShuffleMode constant name.
		return appSettings != null ?
				Playlist.ShuffleMode.valueOf( appSettings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Unlike shuffle, repeat goes to the service through setRepeatMode rather than by editing the
	 * service's playlist. It is saved under "REPEAT_MODE".
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String descriptor) {
		if ( audioService != null) {
			audioService.setRepeatMode( repeatMode);
		}

		if ( playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon( repeatMode);

		// Instantiate Preferences interface
		SharedPreferences appSettings = getAppPreferences();
		if ( appSettings != null) {
			SharedPreferences.Editor editor = appSettings.edit();
			if ( editor != null) {
				editor.putString( "REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( descriptor != null && descriptor.length() > 0) {
			showToast( descriptor);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if ( repeatMode == null) {
			if ( playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		// Instantiate Preferences interface
		SharedPreferences appSettings = getAppPreferences();

		// valueOf throws if the stored text is not a RepeatMode constant name; a missing key gives
		// OFF.
		return appSettings != null ?
				Playlist.RepeatMode.valueOf( appSettings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * One Toast is reused, so rapid shuffle or repeat taps replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast( String message) {
		if ( message != null && message.length() > 0) {
			if ( toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. The
		// cancel listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder( this).setMessage( message).setPositiveButton( android.R.string.ok, clickListener).setNegativeButton( android.R.string.cancel, clickListener).setOnCancelListener( cancelListener).create().show();
	}

	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.indicator_shuffle);
		if ( ib != null) {
			int color;
			// SEQUENTIAL restores the plain drawable and dims it. SHUFFLE keeps the current
			// drawable and only applies the active color.
			switch ( shuffleMode) {
				case SEQUENTIAL:
					ib.setImageDrawable( getResources().getDrawable( com.mivorio.dev710560.app928037.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					ib.setImageDrawable( getResources().getDrawable( com.mivorio.dev710560.app928037.R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ib.setColorFilter( color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(com.mivorio.dev710560.app928037.R.id.indicator_repeat);
		if (iv != null) {
			int color;

			// OFF is dimmed. ONE_TRACK and ALL_TRACKS use the active color and differ by drawable,
			// repeat-one versus plain repeat.
			switch ( repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app928037.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app928037.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app928037.R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter( ThemeUtils.getColorFromAttr( this, com.mivorio.dev710560.app928037.R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app928037.R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter( color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void stopProgressBlink() {
		// Stops the blinker and makes the time label visible again, since a tick may have left it
		// invisible.
		if ( progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();

			currentTimeView.setVisibility( View.VISIBLE);
		}
	}

	private void setTrackTitle( String text) {
		// statusText is recorded even when the view cannot be found, so the text can still be
		// saved and restored.
		statusText = text;
		if ( titleView == null) {
			titleView = (TextView) findViewById( com.mivorio.dev710560.app928037.R.id.track_title);
		}
		if ( titleView != null) {
			titleView.setText( text);
		}
	}

	private void setCurrentTimeText( String text) {
		if ( currentTimeView == null) {
			currentTimeView = (TextView) findViewById( com.mivorio.dev710560.app928037.R.id.time_current);
		}
		if ( currentTimeView != null) {
			currentTimeView.setText( text);
		}
	}

	private void setTotalTimeText( String text) {
		if ( totalTimeView == null) {
			totalTimeView = (TextView) findViewById( com.mivorio.dev710560.app928037.R.id.time_total);
		}
		if ( totalTimeView != null) {
			totalTimeView.setText( text);
		}
	}

	private void resetProgress() {
		if ( seekBar == null) {
			seekBar = (SeekBar) findViewById( com.mivorio.dev710560.app928037.R.id.seekbar);
		}
		if ( seekBar != null) {
			seekBar.setProgress( 0);
		}
		setCurrentTimeText( "0:00");
	}

	@Override
	public void onClick( View view) {
		if ( view != null) {
			int id = view.getId();
			// Play pushes this playlist to the service and plays its current index, or 0 when
			// there is no playlist.
			if ( id == com.mivorio.dev710560.app928037.R.id.play) {
				if ( audioService != null) {
					audioService.setPlaylist( playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra( "com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
					startService( intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.pause) {
				if ( audioService != null) {
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.stop) {
				if ( audioService != null) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.prev) {
				// When the service plays this playlist, the service moves tracks. Otherwise only
				// the local selection moves and the list is redrawn, without starting playback.
				if ( isPlayingCurrentPlaylist()) {
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if ( playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.next) {
				if ( isPlayingCurrentPlaylist()) {
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass()));
				} else if ( playlist != null) {
					playlist.moveToNext( Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then
				// ONE_TRACK, then ALL_TRACKS, then back to OFF.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.mivorio.dev710560.app928037.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.mivorio.dev710560.app928037.R.string.audio_shuffle_is_off));
				}
			} else if ( id == com.mivorio.dev710560.app928037.R.id.indicator_repeat) {
				switch ( getRepeatMode()) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.mivorio.dev710560.app928037.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.mivorio.dev710560.app928037.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( com.mivorio.dev710560.app928037.R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore if not playing first playlist
			if ( !isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra( "com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra( "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is null or not a PlayerState constant
				// name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName);
				switch (state) {
					// Preparing shows the service title and the pause button and zeroes the
					// progress. Stopped resets the progress and blanks any title other than
					// no_track. Playing refreshes the whole display, which restarts
					// progressUpdater. Paused starts the blinking time label.
					case Preparing:
						if (audioService != null) {
							setTrackTitle( audioService.getNowPlayingText());
						}
						updatePlayPauseButtons( true);

						stopProgressBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons( false);

						stopProgressBlink();

						if ( statusText != null && !statusText.equals( getString(com.mivorio.dev710560.app928037.R.string.no_track))) {
							setTrackTitle( "");
						}
						break;

					case Playing:
						updatePlaybackState();

						updatePlayPauseButtons( true);
						stopProgressBlink();
						break;

					case Paused:
						updatePlayPauseButtons( false);
						if ( progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so rows can show the new playing
				// status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updatePlaybackState sets from getDuration.
					int position = intent.getIntExtra( "com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ( "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action)) {
				String trackInfo = intent.getStringExtra( "com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A real text that arrives while the
				// service is stopped and a track line is still showing blanks the line instead.
				if ( trackInfo == null || trackInfo.length() == 0) {
					trackInfo = getString(com.mivorio.dev710560.app928037.R.string.no_track);
				} else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals( getString( com.mivorio.dev710560.app928037.R.string.no_track))) {
					trackInfo = "";
				}

				setTrackTitle( trackInfo);
			} else if ( !"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals( action)
					&& "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				// The error text replaces the track title; a missing message leaves the title
				// unchanged.
				String error = intent.getStringExtra( "com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if ( error != null) {
					setTrackTitle( error);
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals( action)) {
				"com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals( action);
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
				// Compared against the old playlist before the field is replaced. A connected
				// service with no playlist also counts as the same.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist));

				// Maintain repeat and shuffle modes from before
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio493358_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode());
					updateRepeatIcon( getRepeatMode());

					// Saved again right after loading, with the modes just applied.
					savePlaylist();

					if ( samePlaylist) {
						audioService.setPlaylist( playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackState();

					// The blinker is started again because the service may already have been
					// paused before the broadcast arrived.
					if ( audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if ( progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ( "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist));

				// Maintain repeat and shuffle modes from before
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio493358_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode());
					updateRepeatIcon( getRepeatMode());

					// Same steps as for a load, except that there is no save here, because the
					// expansion was requested with SAVE_AFTER_EXPANDING.
					if ( samePlaylist) {
						audioService.setPlaylist( playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ( !"com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)
					&& "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.broadcast.ERROR".equals( action)) {
				// The status extra names a PlaylistStatus constant, and valueOf throws on any
				// other text. Only ERROR_EXPANDING has an effect: it stops the spinner.
				String value = intent.getStringExtra( "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if ( value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf( value);

					switch ( status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//
	// Set state of play and pause buttons
	//
	private void updatePlayPauseButtons( boolean play) {
		// The play argument means the service is playing. The pause button shows only when that is
		// true and the service also holds this playlist.
		boolean playing = play && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.play);
		}
		if (playButton != null) {
			if ( playing) {
				playButton.setVisibility( View.GONE);
			} else {
				playButton.setVisibility( View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev710560.app928037.R.id.pause);
		}
		if (pauseButton != null) {
			if ( playing) {
				pauseButton.setVisibility( View.VISIBLE);
			} else {
				pauseButton.setVisibility( View.GONE);
			}
		}
	}

	/**
	 * Compares playlist identity, not player state, so it is true even while the service is paused
	 * or stopped on this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist());
	}

	private CacheSyncTask cacheTask;

	// Update the display for the current audio state
	private void updatePlaybackState() {
		// Monitor seekbar
		seekBar = (SeekBar) findViewById( com.mivorio.dev710560.app928037.R.id.seekbar);

		if ( seekBar != null) {
			if ( audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// The maximum comes from the track duration, so progress values are positions in
				// the same units. Example: a duration of 180000 with position 90000 puts the thumb
				// at the middle. A position of -1 means unknown and shows 0:00.
				if ( audioService.isTrackLoaded()) {
					// Seek bar position
					seekBar.setMax( audioService.getDuration());

					// Track title
					if ( titleView == null || statusText == null || statusText.equals( getString( com.mivorio.dev710560.app928037.R.string.no_track))) {
						setTrackTitle( audioService.getNowPlayingText());
					}

					// Current position
					int position = audioService.getCurrentPosition();
					String time;
					if ( position != -1) {
						seekBar.setProgress( position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress( 0);
						time = "0:00";
					}

					setCurrentTimeText(time);

					position = audioService.getDuration();
					if ( position != -1) {
						time = TimeFormat.format(position);
					} else {
						time = "0:00";
					}
					setTotalTimeText( time);

					// Start updating display
					if ( audioService.isPlaying()) {
						// Starts the one-second refresh loop; progressUpdater reposts itself while
						// the service is playing.
						seekBar.postDelayed( progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// OnSeek change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls from the
						// updater do not loop back into the service.
						if (fromUser) {
							if (audioService != null) {
								if ( isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons( audioService.isPlaying());
			} else {
				// Idle display: disabled bar, zero times, no_track title and the play button.
				seekBar.setEnabled( false);
				seekBar.setProgress( 0);

				updatePlayPauseButtons( false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle( getString( com.mivorio.dev710560.app928037.R.string.no_track));

				stopProgressBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Connect to the audio service and update the track position
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder wraps a reference to the service; get() returns the instance used for all
			// later direct calls.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackState();

			if ( audioService != null && isPlayingCurrentPlaylist()) {
				if ( audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if ( progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. If the service already holds the same
				// playlist, the activity adopts the service's instance, so both share one object
				// and one current index.
				if ( servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist( playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay( false);
				} else if ( playlist.isSamePlaylist( servicePlaylist)) {
					playlist = servicePlaylist;

					// Will resume where we left off
					audioService.startIndex = 0;
					audioService.setAutoPlay( false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Same auto-play rule as in refreshPlaylistAdapter. A pending load, by contrast,
				// starts track 0 unconditionally here.
				if ( autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
					if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack( autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistLoadPending = false;
				} else if ( playlistLoadPending) {
					playTrack( 0);
					playlistLoadPending = false;
				}
			}

			// Icons are refreshed because the mode getters may now fall back to the service's
			// values.
			updateShuffleIcon( getShuffleMode());
			updateRepeatIcon( getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder service) {
			// After binding, the default cache file is selected first, then this playlist's cache
			// file is loaded and merged into it.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Set the default cache file
			cacheService.selectFile( "audio_cache.dat");

			// Load cache
			cacheService.loadAndMerge( "Audio493358_cache.dat");
		}

		@Override
		public void onServiceDisconnected( ComponentName name) {
			// Also drops trackInfoHolder when the cache service goes away.
			cacheBound = false;
			trackInfoHolder = null;
		}
	};

	//
	// Toggle state of progress timer display when paused
	//
	private BlinkTimer progressBlinker = new BlinkTimer( new Runnable( ) {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible while playback is paused.
			if ( currentTimeView != null) {
				currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Update the progress timer with the audio playback position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service is playing. The loop ends when
			// playback stops, when the service is gone, or when onStop nulls seekBar.
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if ( position != -1) {
					seekBar.setProgress( position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress( position);
					setCurrentTimeText("0:00");
				}
				if ( audioService.isPlaying()) {
					seekBar.postDelayed( progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's entries for every playlist item with files on disk and with
	 * the current playback. The caller must set activity before execute. The loops check
	 * isCancelled on each item, so cancel(true) ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493358 activity;

		@Override
		protected Object doInBackground( Object... params) {
			boolean updateNeeded = false;
			if ( activity.playlist != null && activity.cacheService != null) {
				boolean keepOffline = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist());
					// When the service plays another playlist, isCurrentTrack is judged against an
					// empty item, so playing statuses are reset for all items.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					AudioItem audioItem;
					for ( int k = 0; k < itemCount && !isCancelled(); ++k) {
						audioItem = activity.playlist.getItem(k);
						if (audioItem != null) {
							String uri = audioItem.uri;

							// Is it in the cache?
							boolean isCurrentTrack = audioItem.isSameTrack( currentItem);
							boolean inCache = activity.cacheService.containsItem(uri);
							if ( inCache) {
								CacheItem cacheItem = activity.cacheService.getItem( uri);
								// A pinned item loses its pin when offline caching is unavailable
								// or its file is missing. A DOWNLOADED item gains a pin when the
								// file exists, and otherwise drops to NONE.
								if ( cacheItem.cached) {
									boolean fileReady = keepOffline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File( activity.cacheService.getFilePath( cacheItem.fileName)).exists();
									if ( !fileReady) {
										// Remove file from cache if pin is gone
										activity.cacheService.setItemFlag( uri, false);
										updateNeeded = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileReady = keepOffline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File( activity.cacheService.getFilePath( cacheItem.fileName)).exists();
									if ( fileReady) {
										activity.cacheService.setItemFlag( uri, true);
									} else {
										// Reset status if can't be cached
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloads resume for downloadable,
								// non-live items. A PLAYING or STREAMING status left on an item
								// that is no longer current becomes STOPPED.
								if ( autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Resume download
									if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download( audioItem.uri);
									}
								} else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if ( !samePlaylist || !isCurrentTrack) {
										// Reset status if no longer playing
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}

							// Even if not in cache, set status to reflect current state
							if ( samePlaylist && isCurrentTrack) {
								if ( activity.audioService.isPlaying()) {
									if ( activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING);
									}
								} else if ( activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}

								updateNeeded = true;
							}
						}
					}
				} else {
					AudioItem audioItem;
					int itemCount = activity.playlist.size();
					// Without a service only the file checks run. An item whose pin and file are
					// both fine, or that is neither pinned nor DOWNLOADED, does not request a
					// redraw.
					for (int k = 0; k < itemCount && !isCancelled(); ++k) {
						audioItem = activity.playlist.getItem(k);
						if (audioItem != null) {
							String uri = audioItem.uri;

							// Is it in the cache?
							boolean inCache = activity.cacheService.containsItem(uri);
							if ( inCache) {
								CacheItem cacheItem = activity.cacheService.getItem( uri);
								if ( cacheItem.cached) {
									boolean fileReady = keepOffline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File( activity.cacheService.getFilePath( cacheItem.fileName)).exists();
									if ( !fileReady) {
										// Remove file from cache if pin is gone
										activity.cacheService.setItemFlag( uri, false);
									} else {
										continue;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileReady = keepOffline && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File( activity.cacheService.getFilePath( cacheItem.fileName)).exists();
									if ( fileReady) {
										activity.cacheService.setItemFlag( uri, true);
									} else {
										// Reset status if can't be cached
										activity.cacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								updateNeeded = true;
							}
						}
					}
				}
			} else if ( activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return updateNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( Object result) {
			boolean updateNeeded = Boolean.valueOf( (Boolean) result);
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if ( !isCancelled() && updateNeeded) {
				if ( activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( com.mivorio.dev710560.app928037.R.menu.audio_list_options_menu, menu);

		// Remove share action if not allowed; otherwise move it to action bar
		if ( shareMenuEnabled) {
			MenuItem item = menu.findItem( com.mivorio.dev710560.app928037.R.id.share);
			if ( item != null) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon( com.mivorio.dev710560.app928037.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem( com.mivorio.dev710560.app928037.R.id.share);
		}

		// The refresh item exists only for playlists that need refreshing. A spinner queued by
		// startRefreshAnimation before the menu existed starts now.
		if ( refreshNeeded) {
			refreshMenuItem = menu.findItem( com.mivorio.dev710560.app928037.R.id.refresh);
			if ( progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( com.mivorio.dev710560.app928037.R.id.refresh);
		}

		return super.onCreateOptionsMenu( inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist index set in onCreateTrackContextMenu, and the group id
		// selects the action. Handled groups return true even when their guard conditions skip the
		// work.
		int index = menuItem.getItemId();
		if ( index != -1) {
			switch ( menuItem.getGroupId()) {
				case 6:	// Track info
					if ( playlist != null) {
						AudioItem item = playlist.getItem( index);
						if ( item != null) {
							// Only the track is recorded here; showDialog leads to
							// onPrepareDialog, which starts the lookup for pendingTrack.
							pendingTrack = item;
							this.showDialog( DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 1:	// Ringtone
					if ( ringtoneAllowed) {
						// Sound actions first check the write-settings permission, then go through
						// the storage permission step in setSoundWithPermission.
						if ( canWriteSettings()) {
							setSoundWithPermission( AUDIO_CONTEXT_ACTION_RINGTONE, index);
						} else {
							showWriteSettingsRationale(AUDIO_CONTEXT_ACTION_RINGTONE, index);
						}
					}
					break;

				case 2:	// Notification sound
					if ( notificationAllowed) {
						if ( canWriteSettings()) {
							setSoundWithPermission( AUDIO_CONTEXT_ACTION_NOTIFICATION, index);
						} else {
							showWriteSettingsRationale(AUDIO_CONTEXT_ACTION_NOTIFICATION, index);
						}
					}
					break;

				case 3:	// Alarm sound
					if ( alarmAllowed) {
						if ( canWriteSettings()) {
							setSoundWithPermission( AUDIO_CONTEXT_ACTION_ALARM, index);
						} else {
							showWriteSettingsRationale(AUDIO_CONTEXT_ACTION_ALARM, index);
						}
					}
					break;

				case 4:	// Share
					if (shareAllowed) {
						Intent intent = null;

						int resourceId = -1;

						// Start sharing item
						if (playlist != null) {
							AudioItem item = playlist.getItem( index);
							if (item != null) {
								String shareText = formatTrackLabel( item);

								if (shareText.length() == 0) {
									// Use activity title
									shareText = getString(com.mivorio.dev710560.app928037.R.string.listening_to, AppDetails.getAppName(this, fallbackSourceId));
								}

								intent = new Intent( android.content.Intent.ACTION_SEND);
								intent.setType( "text/plain");
								intent.putExtra( android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								resourceId = com.mivorio.dev710560.app928037.R.string.error_could_not_get_selected_item;
							}
						} else {
							resourceId = com.mivorio.dev710560.app928037.R.string.error_no_playlist;
						}

						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 11:	// Download and play
					if ( playlist != null) {
						AudioItem item = playlist.getItem( index);
						if ( item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// The play intent asks the service to play this index once the
							// download completes. Each PendingIntent gets its own RequestCodes
							// value so the system keeps them distinct rather than reusing one. A
							// nested PendingIntent reloads the playlist JSON for the service.
							int actionId = RequestCodes.next();

							Playlist itemPlaylist = playlist;
							String playerTitle = item.title;

							// Create intent to send to Player service on completion of download
							Intent playIntent = new Intent( "com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
							playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
							if ( itemPlaylist != null) {
								playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493358_PlaylistManager.getActionPrefix());
							if ( playerTitle != null && !playerTitle.isEmpty()) {
								playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.TITLE", playerTitle);
							}
							Intent playlistLoadIntent = Audio493358_PlaylistManager.createLoadIntent( this, "Audio493358_playlist.json");
							playIntent.putExtra( "com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService( this, actionId, playIntent, 0);
							if ( autoPlayIntent != null) {
								// When the cache service is not bound, the same request is sent as
								// a DOWNLOAD intent with the auto-play PendingIntent.
								if ( cacheService != null) {
									cacheService.startDownload( item.uri, false, true, autoPlayIntent);
								} else {
									Intent intent = new Intent( "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra( "com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
									intent.putExtra( "com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
									intent.putExtra( "com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService( intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText( this, com.mivorio.dev710560.app928037.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:	// Download
					if ( playlist != null) {
						AudioItem item = playlist.getItem( index);
						if ( item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if ( cacheService != null) {
								cacheService.download( item.uri);
							} else {
								Intent intent = new Intent( "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
								intent.putExtra( "com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);

								startService( intent);
							}
						}
					}
					break;

				case 13:	// Cancel download
					if ( playlist != null) {
						if ( cacheService != null) {
							AudioItem item = playlist.getItem( index);
							if ( item != null) {
								cacheService.cancelDownload( item.uri);
							}
						}
					}
					break;

				case 14:
				case 15:
					// Stream the item
					playTrack( index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:	// Pause
					// Pause and stop act only on the current track of the playlist the service
					// holds.
					if ( audioService != null && playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay( false);
						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:	// Stop
					if ( audioService != null && playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay( false);
						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:	// Restart from the beginning
					if ( audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track, playback seeks to 0. In both branches the cached
						// item size is reset to 0, and the list is redrawn only if something
						// changed.
						if ( playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex( index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay( false);
							audioService.seekTo( 0);
							if ( cacheService != null) {
								cacheService.setItemSize( playlist.getItemUri( index), 0);
							}
							changed = true;
						} else if ( cacheService != null) {
							cacheService.setItemSize( playlist.getItemUri( index), 0);
							changed = true;
						}

						if ( changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:	// Delete download
					if ( playlist != null) {
						AudioItem item = playlist.getItem( index);
						if ( item != null) {
							if ( cacheService != null) {
								cacheService.deleteCache( item.uri);
							} else {
								Intent intent = new Intent( "com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra( "com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);

								startService( intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected( menuItem);
			}

			return true;
		}

		return super.onContextItemSelected( menuItem);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem) {
		boolean handled = true;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch ( menuItem.getItemId()) {
			case com.mivorio.dev710560.app928037.R.id.stop:
				if ( audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
					startService( intent);
				}
				break;

			case com.mivorio.dev710560.app928037.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev710560.app928037.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case com.mivorio.dev710560.app928037.R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				// Shuffle choices leave handled false, so super also receives the event and its
				// result is returned.
				setShuffleMode( shuffleMode, null);
				handled = false;
				break;

			case com.mivorio.dev710560.app928037.R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode( shuffleMode, null);
				handled = false;
				break;

			case com.mivorio.dev710560.app928037.R.id.repeat_mode_off:
				// Repeat choices apply only when a playlist exists; otherwise super handles the
				// item.
				if ( playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;

					// Update settings and UI
					setRepeatMode( repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case com.mivorio.dev710560.app928037.R.id.repeat_mode_single:
				if ( playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					// Update settings and UI
					setRepeatMode( repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case com.mivorio.dev710560.app928037.R.id.repeat_mode_all:
				if ( playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					// Update settings and UI
					setRepeatMode( repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case com.mivorio.dev710560.app928037.R.id.refresh:
				// Start refresh activity
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case com.mivorio.dev710560.app928037.R.id.share:
				// Start sharing current track
				String shareText = "";
				// Share text comes from the service's now-playing text plus a shareable uri,
				// otherwise from the selected item's label, otherwise from the app name.
				if ( audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( com.mivorio.dev710560.app928037.R.string.no_track))) {
						shareText = getString(com.mivorio.dev710560.app928037.R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1) {
					// Share currently selected text
					shareText = formatTrackLabel( playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					// Use activity title
					shareText = getString(com.mivorio.dev710560.app928037.R.string.listening_to, AppDetails.getAppName(this, fallbackSourceId));
				}

				Intent intent = new Intent( android.content.Intent.ACTION_SEND);
				intent.setType( "text/plain");
				intent.putExtra( android.content.Intent.EXTRA_TEXT, shareText);
				startActivity( intent);
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected( menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu) {
		MenuItem menuItem = menu.findItem( com.mivorio.dev710560.app928037.R.id.shuffle_mode);
		if ( menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null) {
				// Checks the submenu radio items that match the saved modes each time the menu is
				// shown.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev710560.app928037.R.id.shuffle_mode_off : com.mivorio.dev710560.app928037.R.id.shuffle_mode_on;

				menuItem = subMenu.findItem( id);
				if ( menuItem != null) {
					menuItem.setChecked( true);
				}
			}
		}

		menuItem = menu.findItem( com.mivorio.dev710560.app928037.R.id.repeat_mode);
		if ( menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null) {
				int id;
				switch ( getRepeatMode()) {
					case ALL_TRACKS:
						id = com.mivorio.dev710560.app928037.R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id =  com.mivorio.dev710560.app928037.R.id.repeat_mode_single;
						break;

					default:
						id = com.mivorio.dev710560.app928037.R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem( id);
				if ( menuItem != null) {
					menuItem.setChecked( true);
				}
			}
		}

		return super.onPrepareOptionsMenu( menu);
	}

	@Override
	protected  boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected  boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the "material" parent is reachable.
		boolean parentReachable = themeChecker.isReachable( this, "material");
		return parentReachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		String[] names = getResources().getStringArray( com.mivorio.dev710560.app928037.R.array.activity_000_classes);
		return names;
	}

	@Override
	protected void onToolbarSwatchReady( int toolbarSwatch, int bodySwatch) {
		// A toolbar swatch of -1 leaves the panel background alone. The body swatch is passed on,
		// where -1 selects the theme default.
		if ( toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;

			LinearLayout ll = (LinearLayout) findViewById( com.mivorio.dev710560.app928037.R.id.music_controls);
			if ( ll != null) {
				ll.setBackgroundColor( toolbarColor);
			}
		}

		applyThemeColors( bodySwatch);
	}

	@Override
	protected  String getActivityTitleForAnalytics() {
		// Use string value for analytics
		return getString( com.mivorio.dev710560.app928037.R.string.Audio493358_activity_title);
	}

	@Override
	protected  String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected  Dialog onCreateDialog( int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
			case DIALOG_GETTING_TRACK_INFO:
				// The cancel listener stops the lookup and removes the dialog, so the next
				// showDialog builds it anew and starts a fresh lookup. It does nothing while no
				// task is running.
				ProgressDialog progress = new ProgressDialog( this);
				dialog = progress;
				progress.setMessage( getString( com.mivorio.dev710560.app928037.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from( this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = factory.inflate(com.mivorio.dev710560.app928037.R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder( this)
						.setTitle( com.mivorio.dev710560.app928037.R.string.track_info_dialog_title)
						.setView( trackInfoView)
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a closed dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog( dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected  void onPrepareDialog( int dialogId, Dialog dialog) {
		super.onPrepareDialog( dialogId, dialog);

		switch ( dialogId) {
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams are queried for stream metadata unless this uri was already
				// recorded as giving no info, in which case the dialog shows empty metadata at
				// once. Other items are read from an asset descriptor or from their remote uri.
				if ( pendingTrack != null) {
					if ( pendingTrack.type.isLiveStream()) {
						boolean newHtml = isNewHtml( pendingTrack.uri);
						if ( newHtml) {
							AudioItem item = pendingTrack;
							pendingTrack = item;
							AudioLoadCallback callback = new AudioLoadCallback( this, item);
							infoTask = new ShoutcastInfoTask( callback);
							infoTask.execute( new String[]{ item.uri});
						} else {
							showTrackInfo( pendingTrack, StreamMetadata.empty());
						}
					} else {
						AudioItem item = pendingTrack;
						pendingTrack = item;
						AudioInfoCallback callback = new AudioInfoCallback( this, item);
						if ( item.isAsset()) {
							infoTask = new AssetInfoTask( callback);

							// Open the asset file
							try {
								String name = item.uri;

								// Example: with no playlist the folder is
								// "Audio493358/playlist_44", and an item uri of "a.mp3" opens
								// "Audio493358/playlist_44/a.mp3". An empty or null folder uses
								// the name alone.
								String folder = playlist != null ? playlist.folder : "Audio493358/playlist_44";
								if ( folder != null && !"".equals( folder)) {
									folder += ("/" + name);
								} else {
									folder = name;
								}

								AssetFileDescriptor fd = getAssets().openFd( folder);
								infoTask.execute( new AssetFileDescriptor[]{ fd});
							} catch ( IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingTrack = null;
								if ( handler != null) {
									handler.post( new ResetAudioTask( this, item));
								}
							}
						} else {
							infoTask = new RemoteInfoTask( callback);
							infoTask.execute( new String[]{ item.uri});
						}
					}
				} else if ( handler != null) {
					// With no pending track, for example after recreation without one, an error
					// notifier is posted instead.
					handler.post( new TrackInfoErrorNotifier( this));
				}
				break;

			case DIALOG_TRACK_INFO:
				// Each optional section, with its heading, divider and text, is shown only when
				// its string is non-empty. A missing title falls back to the no-title text.
				if ( showingTrackInfo && trackInfoView != null) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.title_text);
					if ( tv != null) {
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText( trackInfoTitle);
						} else {
							tv.setText( getString( com.mivorio.dev710560.app928037.R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.artist_heading);
					View view = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if ( heading != null) {
							heading.setVisibility( View.VISIBLE);
						}

						if ( view != null) {
							view.setVisibility( View.VISIBLE);
						}

						if ( tv != null) {
							tv.setText( trackInfoArtist);
							tv.setVisibility( View.VISIBLE);
						}
					} else {
						if ( heading != null) {
							heading.setVisibility( View.GONE);
						}

						if ( view != null) {
							view.setVisibility( View.GONE);
						}

						if ( tv != null) {
							tv.setVisibility( View.GONE);
						}
					}

					heading = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.album_heading);
					view = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.album_line);
					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if ( heading != null) {
							heading.setVisibility( View.VISIBLE);
						}

						if ( view != null) {
							view.setVisibility( View.VISIBLE);
						}

						if ( tv != null) {
							tv.setText( trackInfoAlbum);
							tv.setVisibility( View.VISIBLE);
						}
					} else {
						if ( heading != null) {
							heading.setVisibility( View.GONE);
						}

						if ( view != null) {
							view.setVisibility( View.GONE);
						}

						if ( tv != null) {
							tv.setVisibility( View.GONE);
						}
					}

					heading = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.year_heading);
					view = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.year_line);
					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0) {
						if ( heading != null) {
							heading.setVisibility( View.VISIBLE);
						}

						if ( view != null) {
							view.setVisibility( View.VISIBLE);
						}

						if ( tv != null) {
							tv.setText( trackInfoYear);
							tv.setVisibility( View.VISIBLE);
						}
					} else {
						if ( heading != null) {
							heading.setVisibility( View.GONE);
						}

						if ( view != null) {
							view.setVisibility( View.GONE);
						}

						if ( tv != null) {
							tv.setVisibility( View.GONE);
						}
					}

					heading = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.shoutcast_heading);
					view = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if ( heading != null) {
							heading.setVisibility( View.VISIBLE);
						}

						if ( view != null) {
							view.setVisibility( View.VISIBLE);
						}

						if ( tv != null) {
							tv.setText( trackInfoShoutcast);
							tv.setVisibility( View.VISIBLE);
						}
					} else {
						if ( heading != null) {
							heading.setVisibility( View.GONE);
						}

						if ( view != null) {
							view.setVisibility( View.GONE);
						}

						if ( tv != null) {
							tv.setVisibility( View.GONE);
						}
					}

					heading = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.description_heading);
					view = trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.description_line);
					tv = (TextView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if ( heading != null) {
							heading.setVisibility( View.VISIBLE);
						}

						if ( view != null) {
							view.setVisibility( View.VISIBLE);
						}

						if ( tv != null) {
							tv.setText( trackInfoDescription);
							tv.setVisibility( View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( com.mivorio.dev710560.app928037.R.id.scrollview);
							if ( scrollView != null) {
								// Posted so the saved offset is applied after the dialog's layout.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ( heading != null) {
							heading.setVisibility( View.GONE);
						}

						if ( view != null) {
							view.setVisibility( View.GONE);
						}

						if ( tv != null) {
							tv.setVisibility( View.GONE);
						}
					}
				}
				break;

			default:
				break;
		}
	}

	private boolean isNewHtml( String uri) {
		// True when the uri is non-null and differs from the last uri recorded as having no track
		// info.
		return uri != null && !uri.equals( lastBadHtml);
	}

	void showTrackInfo( final AudioItem item, final StreamMetadata info) {
		// The task fields are cleared at once; the dialog work is posted to the main-thread
		// handler.
		infoTask = null;
		pendingTrack = null;

		if ( handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GETTING_TRACK_INFO);
					// StreamMetadata.empty() is compared by reference, so only that exact object
					// counts as no info.
					if ( info != null && info != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: item "Radio One" with song "Tune" gives "Radio One", a blank
						// line, then "Tune". Listener counts and bitrate are stacked on separate
						// lines under the status line.
						if ( info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero streamStatus value shows the online status.
						String shoutcast = getString( info.streamStatus != 0 ? com.mivorio.dev710560.app928037.R.string.metadata_status_online
								: com.mivorio.dev710560.app928037.R.string.metadata_status_offline);

						shoutcast += eol + getString( com.mivorio.dev710560.app928037.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += eol + getString( com.mivorio.dev710560.app928037.R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += eol + getString(com.mivorio.dev710560.app928037.R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += eol + getString(com.mivorio.dev710560.app928037.R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Artist, album and year are blanked, so only the title, stream and
					// description sections can show, and scrolling starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO);

					isNewHtml( item.uri);
				}
			});
		}
	}

	/**
	 * Called by the tag callbacks (AudioInfoCallback, ResetAudioTask) once a lookup is over: as in
	 * showTrackInfo, infoTask and pendingTrack are cleared so a recreation does not restart it.
	 */
	void clearTrackInfoDialog() {
		infoTask = null;
		pendingTrack = null;
	}

	/** A new info dialog starts at the top, as in showTrackInfo. */
	void updateTrackInfoButtons() {
		trackInfoScrollY = 0;
	}

	// Permission request codes for the sound actions
	private static final int AUDIO_CONTEXT_ACTION_RINGTONE = 1;
	/**
	 * The values 1, 2 and 3 match the context menu group ids for ringtone, notification and alarm.
	 */
	private static final int AUDIO_CONTEXT_ACTION_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_ACTION_ALARM = 3;

	private void setSoundWithPermission( int action, int index) {
		// The choice is stored first because the permission result callback receives only the
		// request code, not the index.
		pendingRequestCode = action;
		pendingRequestKind = index;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog( getString(com.mivorio.dev710560.app928037.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which) {
								switch ( which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code, so onRequestPermissionsResult sees
										// the same action constant.
										ActivityCompat.requestPermissions(Audio493358.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestKind = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestKind = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);

				// action is an app-defined int constant. The callback method gets the
				// result of the request.
				return;
			}
		} else {
			// Permission already held, so the sound is set right away and the pending choice
			// cleared.
			switch ( action) {
				case AUDIO_CONTEXT_ACTION_RINGTONE:
					setAsSound( index, RingtoneManager.TYPE_RINGTONE);
					break;

				case AUDIO_CONTEXT_ACTION_NOTIFICATION:
					setAsSound( index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case AUDIO_CONTEXT_ACTION_ALARM:
					setAsSound( index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestKind = -1;
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		// After the system write-settings screen returns, the check runs again. If writing is now
		// allowed, the stored action resumes through the storage permission step; otherwise it is
		// dropped. Every result still reaches super.
		if ( requestCode == M_WRITE_SETTINGS_REQUEST_CODE) {
			// Check for permission
			if ( canWriteSettings()) {
				if ( pendingRequestCode != -1 && pendingRequestKind != -1) {
					setSoundWithPermission( pendingRequestCode, pendingRequestKind);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestKind = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data);
	}

	/**
	 * Stores the choice, then, if the user agrees, opens the system write-settings page for this
	 * package; onActivityResult picks it up with request code 50.
	 */
	private void showWriteSettingsRationale( int action, int index) {
		pendingRequestCode = action;
		pendingRequestKind = index;
		showConfirmDialog( getString(com.mivorio.dev710560.app928037.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which) {
					switch ( which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
							startActivityForResult( intent, M_WRITE_SETTINGS_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestKind = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestKind = -1;
				}
			});
	}

	/**
	 * Set and cleared by cacheConnection.
	 */
	boolean cacheBound;

	private static final int M_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed to loadPlaylist on normal starts.
	 */
	private static final long DAY_IN_MILLISEC = 86400000L;
}
