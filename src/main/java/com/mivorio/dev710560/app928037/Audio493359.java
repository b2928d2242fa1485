/*
 * Runs a playlist screen whose controls drive a bound AudioService and whose track rows can be
 * played, downloaded, shared, set as a sound or inspected. The playlist is built from string-array
 * resources or comes from the Audio493359_PlaylistManager service, which answers load, expand and
 * save intents with local broadcasts; PlaylistManagerReceiver adopts the result and inlineAdopt
 * hands it to the service. AudioServiceReceiver updates seek bar, title, buttons and the blinking
 * time label only while the service is on this playlist. onStart binds and registers, onStop
 * undoes both, and track info lookups run as tasks whose state is saved across recreation.
 */
package com.mivorio.dev710560.app928037;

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
import android.graphics.Color;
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

/**
 * One instance serves as click, track-click and track-menu listener at once; refreshList passes
 * this three times into the PlaylistAdapter constructor.
 */
public class Audio493359 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

	/**
	 * Lowercased and joined by buildEventName, which gives "audio_event".
	 */
	private static final String EVENT_ACTION_PREFIX = "Audio";
	/**
	 * The three REQUEST_SET_ values serve both as runtime permission request codes and as the key
	 * setRingtoneWithPermission maps to a RingtoneManager type, so onRequestPermissionsResult
	 * switches on the same numbers.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Interval between progressUpdater runs while the player reports playing, and also the first
	 * delay after updateSeekAndControls posts it.
	 */
	private static final int DISPLAY_CHANGED_DELAY_MILLIS = 1000;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a stored ringtone request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_FOR_RINGTONE = 50;
	/**
	 * 24 h: 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the max age when the saved playlist is
	 * loaded in onCreate and onRestart; onCreate passes 0 instead while a track info dialog is
	 * shown or a lookup is pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * File name the playlist manager loads from and saves to; the same name goes into the load,
	 * expand and save intents.
	 */
	private static final String PLAYLIST_FILENAME = "Audio493359_playlist.json";
	/**
	 * Shuffle and repeat choices live in this named preferences file, while the list's scroll
	 * position goes to the activity's own getPreferences(0) file.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev710560.app928037.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Context menu group ids name the action and the item id carries the track index; Menu.FIRST
	 * is 1, so these are 1 to 4, and track info uses group Menu.FIRST + 5, that is 6.
	 */
	private static final int AUDIO1_TRACK_CONTEXT_MENU_RINGTONE = Menu.FIRST;
	private static final int AUDIO1_TRACK_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int AUDIO1_TRACK_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int AUDIO1_TRACK_CONTEXT_MENU_SHARE = 4;

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean ready = true;
	/**
	 * Static, so one checker serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
	 * for null because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so every start registers it exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop; the reconciliation it runs is described on
	 * PlaylistSyncTask.
	 */
	private PlaylistSyncTask syncTask;

	// track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read from the live view only when state is saved and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are written by fillTrackInfo or the lookup listeners, read by onPrepareDialog
	 * to show or hide each row, and carried across recreation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track info data
	AudioItem pendingTrack;
	/**
	 * pendingTrack holds the item whose info is being fetched and pendingTask the running lookup;
	 * onPrepareDialog sets both, showing a result or failing clears them, and the task is
	 * cancelled with interruption when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written by the stream info listener and read by isNewStreamUrl; volatile makes a write from
	 * another thread visible to that reader. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Set in onCreate from the track resources; when true the playlist goes through the manager
	 * service, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and clears the flag; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item; null until onCreateOptionsMenu runs, and null again when the refresh
	 * action is removed from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to expand the refresh item made before the menu existed;
	 * onCreateOptionsMenu replays it, and the flag survives recreation through the saved bundle.
	 */
	private boolean startProgressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept in the menu at all.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button or cancel clears it, and it is saved
	 * so onCreate loads the playlist with max age 0 after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private ShoutcastInfoTask trackInfoLoader;

	/**
	 * View references are looked up lazily and cached; onStop nulls titleView and seekBar so the
	 * next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppDetails.getAppName when the fallback share text is built.
	 */
	int shareIconIndex = -1;
	/**
	 * -1 means no ringtone request is waiting. Both values are set before any permission dialog,
	 * read back in onActivityResult and onRequestPermissionsResult, and every exit path resets
	 * them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * normalColor tints controls and the active indicator state, indicatorColor the inactive
	 * indicators. Both start equal and are replaced by applyToolbarColors.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * serviceBound follows the connection callbacks; bindRequested blocks a second bindService
	 * from onStart while a bind from onStart or playTrackAt is still pending. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Only actions whose flag is true are added to the track context menu, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity;
	 * showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read in onCreate; stays -1 when no display was returned.
	 */
	int displayRotation = -1;
	/**
	 * Track to start once the service is bound, read from the "AutoPlayTrack" extra only when
	 * there is no saved state, so a recreated activity does not start it again; reset to -1 after
	 * one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService from the binder and reconciles the service's playlist with this
	 * activity's one before any auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's serviceReference; a null result is covered by
			// the audioService checks that follow.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updateSeekAndControls();

			// resume blinking if the service is paused on this playlist
			if(audioService != null && isActivePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();

			// If the service already holds a non-empty list that is the same playlist, the
			// activity adopts the service's object so both share one current index and player
			// state; if the service holds nothing, it takes the activity's list. A service on a
			// different non-empty playlist is left alone.
			if(playlist != null && audioService != null)
			{
				// get the current playlist from the service, if possible
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play only starts a track when the service is stopped, or paused on another
				// playlist; a service already playing keeps going. The request is dropped either
				// way, so it fires at most once.
				if(autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			setCurrentPlaylistModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connect the cache service is asked to selectFile and then loadAndMerge with two
			// file names, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio493359_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Disconnect also drops trackInfoLoader; cacheService itself is not cleared here.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, which gives the paused
	 * blink; stopBlinking forces the label back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time label and re-posts itself every
	 * DISPLAY_CHANGED_DELAY_MILLIS while the service reports playing, so the loop ends by itself
	 * once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();

					String currentPositionText;
					// -1 means no position is known; the label then shows 0:00.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						currentPositionText = "0:00";
					}

					setCurrentTimeText(currentPositionText);

					boolean playing = audioService.isPlaying();
					if(playing)
						seekBar.postDelayed(progressUpdater, DISPLAY_CHANGED_DELAY_MILLIS);
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one track. Example: title "Song", album "Live", empty artist
	 * and year "1999" gives "Song (Live, 1999)"; if the item has a shareable uri, a space and the
	 * uri follow. Without a title the uri alone is used, and a null item leaves the description
	 * empty. The result always goes through the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				// The variable named shoutcast holds item.year.
				String shoutcast = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				// The parenthesised part lists album, artist and year in that order and skips
				// any that are empty, so no stray commas appear.
				if(hasAlbum || hasArtist || hasShoutcast)
				{
					String info = "";
					info += title + " (";
					if(hasAlbum)
					{
						info += album;
						if(hasArtist)
							info += ", " + artist;
						if(hasShoutcast)
							info += ", " + shoutcast;
					}
					else if(hasArtist)
					{
						info += artist;
						if(hasShoutcast)
							info += ", " + shoutcast;
					}
					else if(hasShoutcast)
					{
						info += shoutcast;
					}

					info += ")";
					title = info;
				}

				// add the stream address if necessary
				if(item.hasShareableUri())
				{
					if(title.length() > 0)
						title += " ";

					title += item.uri;
				}

				description = title;

			}
			else
			{
				// no title, use the address instead
				title = item.uri;
				if(title != null && title.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request first, because the rationale dialog's OK button and
	 * onRequestPermissionsResult read the stored values later. With storage write permission the
	 * sound is set at once; otherwise permission is requested, with a rationale dialog first when
	 * the platform says one is due.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// save params in case we need to go through a permissions request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// we do not have permission to write to external storage.  Request the permission
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show an explanation to the user
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code becomes the permission request code, so
								// onRequestPermissionsResult lands on the matching ringtone,
								// notification or alarm case.
								ActivityCompat.requestPermissions(Audio493359.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// clear pending params on cancel
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								// clear pending params
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// clear pending params
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				// no explanation necessary
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// permission granted
			int type;
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing but
			// still clears the pending values below.
			switch(requestCode)
			{
				case REQUEST_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					setRingtone(trackIndex, type);
					break;
				case REQUEST_SET_NOTIFICATION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(trackIndex, type);
					break;
				case REQUEST_SET_ALARM:
					type = RingtoneManager.TYPE_ALARM;
					setRingtone(trackIndex, type);
					break;
				default:
					break;
			}

			// clear pending params
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum
	 * age; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
	 * by PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long millisLimit)
	{
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.action.LOAD",
				null, this, Audio493359_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", millisLimit);
		startService(loadPlaylistIntent);
	}

	/**
	 * Fills the dialog fields for a stream. Metadata is compared by reference with the value
	 * StreamMetadata.empty() returns; for real metadata, details list status, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are cleared
	 * so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		String details;
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String delim = System.getProperty("line.separator");

			// Example: track "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + delim + delim + metadata.getSongTitle() : track.title;

			// A streamStatus of 0 picks the offline text and any other value the online text.
			details = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			details += delim + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			details += delim + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			details += delim + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			details += delim + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog work to handler, so removing the
	 * progress dialog, filling fields and showing the info dialog all run on the handler's thread
	 * even when a lookup callback calls this.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata metadata)
	{
		// clean up
		pendingTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(track, metadata);

					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStreamUrl(track.uri);
				}
			});
		}
	}

	/**
	 * Called by the tag callbacks (Audio493359TrackInfoLoadListener, Audio493359ShowTrackInfoRunnable) once a lookup is over: as in
	 * showTrackInfo, the pending task and track are cleared.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingTrack = null;
	}

	/** A new info dialog starts at the top, as in showTrackInfo. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL and any other mode show the plain shuffle icon in the dimmer indicatorColor;
	 * SHUFFLE only switches the tint to normalColor and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonShuffle != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					buttonShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then updates the
	 * indicator, stores the mode name under PLAYLIST_MODE_KEY and toasts a non-empty message. Menu
	 * items pass null, so only the indicator button toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String errorMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Every switch to SHUFFLE reshuffles, even when the list was already in shuffle
				// mode.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			boolean shuffled = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			if(shuffled)
			{
				// the activity playlist was shuffled above already
				boolean sameList = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if(!sameList)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Store the preferred shuffle mode
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if(errorMessage != null && errorMessage.length() > 0)
			showToast(errorMessage);
	}

	/**
	 * OFF and unknown modes show the repeat icon dimmed; ONE_TRACK switches to the repeat-one
	 * icon, and both ONE_TRACK and ALL_TRACKS use normalColor to mark repeat as on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iconRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(iconRepeat != null)
		{
			switch(repeatMode)
			{
				case OFF:
					iconRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iconRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					iconRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconRepeat.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					iconRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iconRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's list independently, so either may be
	 * absent; then updates the indicator, stores the mode name under REPEAT_MODE_KEY and toasts
	 * any non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String errorMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Store the preferred repeat mode
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if(errorMessage != null && errorMessage.length() > 0)
		{
			showToast(errorMessage);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on the button constant; the cancel
	 * listener covers dismissal by back key or outside touch, which fires neither button.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, okButtonListener)
				.setNegativeButton(android.R.string.cancel, okButtonListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing on this activity's
	 * playlist, play otherwise. Views are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isActivePlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not set or the name is null or empty; otherwise checks the
	 * file at the path the service gives. PlaylistSyncTask calls this off the main thread.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// false for the stream whose status page last failed
	private boolean isNewStreamUrl(String url)
	{
		// A null url also gives false, so onPrepareDialog shows empty metadata for such a stream.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then shows a confirm dialog explaining why settings access is needed; OK
	 * opens the system write-settings screen for this package with
	 * WRITE_SETTINGS_PERMISSION_FOR_RINGTONE, and onActivityResult later retries
	 * setRingtoneWithPermission with the stored values. Cancel, dismissal or any other button
	 * clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		permissionIntent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));

		// save params in case we need to go through a permissions request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// show an explanation to the user that we need permission to write settings in order to set the sound
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch(i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// launch settings activity
						startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_FOR_RINGTONE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// clear pending params
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						// clear pending params
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// clear pending params
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	// hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void inlineAdopt(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. When the service holds no list, the new
		// one is set directly with no index work.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Playlist.checkThread is called before the service's list is compared with this
				// activity's list.
				Playlist.checkThread();
				// When the service already holds this same list object, the current
				// index is left as it is and the new list is adopted as is.
				if(servicePlaylist != newPlaylist)
				{
					// A different playlist in the service is left untouched: the method returns
					// before setPlaylist.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only if it points at the item now playing;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by uri. Example: the service index says 3 but it plays the track found
					// at 5 in the new list, so the new list's current index becomes 5. With no
					// playing item or no match, the new list keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's player state whether or not its index changed.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			// Resetting startIndex stops the service from seeking into the new list with an
			// offset taken from the old one.
			audioService.startIndex = 0;
		}
	}

	private void showToast(String errorMessage)
	{
		// Null or empty messages are ignored.
		if(errorMessage != null && errorMessage.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(errorMessage);
				toast.show();
			}
		}
	}

	/**
	 * A WHITE text colour is treated as no swatch: normalColor then comes from the primary text
	 * colour of the toolbar_theme, if the theme defines one, and otherwise stays unchanged.
	 * indicatorColor is a dimmed normalColor when toolbar_theme exists, else equal to it. Every
	 * control found is then tinted; the shuffle and repeat icons keep indicatorColor until their
	 * update methods retint them.
	 */
	private void applyToolbarColors(int textColor)
	{
		if(textColor == Color.WHITE)
		{
			// check for toolbar_theme
			int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				normalColor = textColor;
			}
		}
		else
			normalColor = textColor;

		indicatorColor = normalColor;
		// check for toolbar_theme
		int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(normalColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if(currentView != null)
			currentView.setTextColor(normalColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null)
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null)
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if(totalView != null)
			totalView.setTextColor(normalColor);

	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for the ringtone type, that the device has phone service;
	 * each failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// getSoundTypeName only receives the three RingtoneManager types from this
						// method's callers.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String strText)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(strText);
	}

	/**
	 * Marks the track as current, hands the whole list to the service and sends a play intent with
	 * the index. The item is taken from the adapter, so nothing is sent when the adapter is
	 * missing or has no item there. If the service is not bound, the same intent is used to bind,
	 * with bindRequested set so onStart does not bind twice.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so setTrackTitle looks the view up again.
			titleView = null;

			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekAndControls();
		}
	}

	private void setCurrentTimeText(String strText)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(strText);
	}

	/**
	 * Returns "audio_event": "Audio" lowercased, then "_event".
	 */
	private static String buildEventName()
	{
		return EVENT_ACTION_PREFIX.toLowerCase() + "_" + "event";
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is kept even when the view is missing, because updateSeekAndControls, the
	 * receivers and onSaveInstanceState read it.
	 */
	private void setTrackTitle(String statusText)
	{
		this.statusText = statusText;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(statusText);
	}

	/**
	 * Registers a new playlist carrying the current shuffle and repeat modes as the manager's
	 * current playlist, then asks the manager to expand it from the four track resource arrays and
	 * save it to PLAYLIST_FILENAME. Success returns as PLAYLIST_EXPANDED, failure as ERROR; the
	 * refresh progress shown here is hidden on either.
	 */
	private void expandPlaylist()
	{
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio493359_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Audio493359/playlist_59";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio493359_PlaylistManager.setCurrentPlaylist(builder.build());

		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493359_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493359_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493359_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493359_track_types);

		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
	 * scroll position. With a playlist and a service it handles pending auto-play: autoPlayTrack
	 * first, else track 0 when pendingAutoPlay is set, each only when the service is stopped or
	 * paused on another playlist. Both requests are cleared afterwards; without the service they
	 * stay for onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493359));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if(playlist == null || audioService == null)
			return;

		if(autoPlayTrack >= 0)
		{
			boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else if(!pendingAutoPlay)
			return;
		else
		{
			boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying))
				playTrackAt(0);
		}

		pendingAutoPlay = false;
	}

	private SharedPreferences getPrefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		final int flags = 0;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, flags);
		return prefs;
	}

	/**
	 * The stored preference wins, with OFF as the default when nothing is stored; the playlist,
	 * service and OFF fallbacks apply only when the preferences object is null. A stored string
	 * naming no RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String strRepeatMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String strShuffleMode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(strShuffleMode);
		}
		return shuffleMode;
	}

	private void restoreListPosition()
	{
		// getPreferences(0) is this activity's private preferences file, separate from PREFS_FILE;
		// with nothing saved the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, so 0 is stored instead. Player state and current track
			// are stored alongside, only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
				index = 0;
			int currentTrack = -1;
			String strPlayerState = null;
			SharedPreferences prefs = getPreferences(0);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						strPlayerState = playlist.playerState.name();
						currentTrack = playlist.getCurrentIndex();
						editor.putString("playerState", strPlayerState);
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// true if the audio service is working on this activity's playlist
	private boolean isActivePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		// True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager
		// also counts as having phone service.
		boolean canSetRingtone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			canSetRingtone = false;
		}

		return canSetRingtone;
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction()
	{
		// If the menu is not created yet, the flag stays true and onCreateOptionsMenu calls this
		// again once refreshItem exists.
		startProgressPending = true;
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
	}

	private void hideRefreshAction()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressPending = false;
	}

	/**
	 * Re-fetches the seek bar each time because onStop clears it. On this activity's playlist it
	 * enables seeking, sets the maximum to the duration, fills the title only when none or the
	 * no-track text is shown, shows current and total times (0:00 for -1), starts progressUpdater
	 * while playing and sets the play or pause button. Otherwise every control returns to its idle
	 * state and the list is redrawn.
	 */
	private void updateSeekAndControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isActivePlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.isTrackLoaded())
				{
					int maxValue = audioService.getDuration();
					seekBar.setMax(maxValue);

					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					String currentPositionText = "0:00";
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormat.format(currentPosition);
					}
					else
						seekBar.setProgress(0);

					setCurrentTimeText(currentPositionText);

					int totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					if(totalTime != -1)
					{
						totalTimeText = TimeFormat.format(totalTime);
					}

					setTotalTimeText(totalTimeText);

					boolean playing = audioService.isPlaying();
					if(playing)
						seekBar.postDelayed(progressUpdater, DISPLAY_CHANGED_DELAY_MILLIS);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// the user adjusted the position - skip to the specified location in the current track
							if(isActivePlaylist())
							{
								audioService.seekTo(progress);
							}
							// The label follows the thumb even when the seek was not sent to the
							// service.
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager service reads the playlist from its static current-playlist slot, so the slot is
	 * set before the SAVE intent goes out.
	 */
	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.action.SAVE",
				null, this, Audio493359_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio493359_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void setCurrentPlaylistModes()
	{
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);

		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	private void stopBlinking()
	{
		// Only acts once currentTimeView has been looked up, and then forces the label visible
		// after stopping the timer.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackClick(int trackIndex)
	{
		// Negative indices from the adapter are ignored.
		if(trackIndex < 0)
			return;

		playTrackAt(trackIndex);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one item per enabled action, using the action as group id and the track index as item
	 * id, which is how onContextItemSelected decodes the choice. Ringtone also needs phone
	 * service, and track info is added only when the item exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(Menu.FIRST + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasPhoneService())
				menu.add(AUDIO1_TRACK_CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(AUDIO1_TRACK_CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(AUDIO1_TRACK_CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(AUDIO1_TRACK_CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio493359_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen's result is handled: with permission now granted and both
		// pending values set, the stored ringtone request resumes; without permission it is
		// dropped. Every result also reaches the superclass.
		if(requestCode == WRITE_SETTINGS_PERMISSION_FOR_RINGTONE)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// clear pending params
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;

		// Dispatches on view id. Play hands the list to the service and starts its current index,
		// or 0 with no playlist; prev and next go to the service when it is on this playlist and
		// otherwise only move the list's selection and redraw it. Shuffle toggles, and repeat
		// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
		int controlId = v.getId();
		if(controlId == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", startTrackIndex);
				intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(controlId == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(controlId == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(controlId == R.id.prev)
		{
			if(isActivePlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(controlId == R.id.next)
		{
			if(isActivePlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(controlId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(controlId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id picks the action and the item id is the track index; -1 goes to the
		// superclass. Groups 11 to 19 cover play after download, queued download, cancel download,
		// play, pause, stop, rewind and delete; every handled group returns true.
		int trackIndex = item.getItemId();		// groupId is used to indicate action, itemId - track #
		if(trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if(groupId == Menu.FIRST + 5)
		{
			// track info
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					// Only the pending track is set here; onPrepareDialog for the progress dialog
					// starts the lookup.
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch(groupId)
		{
			case AUDIO1_TRACK_CONTEXT_MENU_RINGTONE:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
				}
				break;

			case AUDIO1_TRACK_CONTEXT_MENU_NOTIFICATION_SOUND:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
				}
				break;

			case AUDIO1_TRACK_CONTEXT_MENU_ALARM_SOUND:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
				}
				break;

			case AUDIO1_TRACK_CONTEXT_MENU_SHARE:
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							String strText = describeItem(audioItem);
							if(strText.length() == 0)
								strText = getString(R.string.listening_to, AppDetails.getAppName(this, shareIconIndex));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, strText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
						startActivity(intent);
				}
				break;

			case 11:
			{
				// download the track and play it when done
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next(), so a new
						// play or load intent does not match and reuse an earlier one created with
						// the same code.
						int reqPlay = RequestCodes.next();
						Playlist currentPlaylist = playlist;

						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);

						// provide info for the playlist manager in case the playlist must be reloaded before playing
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493359_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio493359_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playPending = PendingIntent.getService(this, reqPlay, playIntent, 0);
						if(playPending != null)
						{
							// With a bound cache service the request goes straight to
							// startDownload with the play PendingIntent; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the uri, AUTOPLAY
							// true and the same PendingIntent.
							if(cacheService != null)
							{
								// add to the download queue (or replace existing request)
								cacheService.startDownload(audioItem.uri, false, true, playPending);
							}
							else
							{
								// start the cache service to download this track and start the player when the download is complete
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playPending);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				// queue download
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same two routes as the play-after-download case, but with AUTOPLAY false
						// and no play intent.
						if(cacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}

			case 13:
			{
				// cancel download
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrackAt(trackIndex);

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is working on; for any other row the choice does nothing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 18:
			{
				// rewind to the start of the track
				if(audioService != null && playlist != null)
				{
					// On the current track of the active playlist the service seeks to 0; whenever
					// a cache service exists the item's stored size is set to 0. The list is
					// redrawn only if one of these was done.
					boolean update = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if(cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						update = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						update = true;
					}

					if(update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
			{
				// delete
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Deleting goes through the bound cache service, or else a DELETE intent
						// starts it with the uri.
						if(cacheService == null)
						{
							// start the cache service to delete this track
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires click listeners, sets up the list and restores dialog and
		// title state, then obtains the playlist: built from resources, loaded from the manager's
		// saved file, or left to a manager job already running.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio493359_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id; onToolbarSwatchReady
			// later looks up R.id.music_controls.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore instance data after UI widget refs set
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a lookup was in
		// flight; either way the playlist is loaded below with max age 0.
		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending track means a lookup was interrupted by recreation.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation, for example after
		// rotation, does not start the track again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is idle, an expandable playlist is loaded from the saved file and a fixed
		// one is built from resources at once. If a load or expand is already running, its
		// broadcast will supply the playlist; the flags are recomputed only on a fresh start and
		// the refresh progress is shown while expanding.
		if(!Audio493359_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493359_track_types, R.array.Audio493359_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Example: with the info dialog restored, 0 is passed instead of 86,400,000.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audio493359/playlist_59";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio493359_track_files,
						R.array.Audio493359_track_titles, R.array.Audio493359_track_descriptions,
						R.array.Audio493359_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio493359_track_types,
					R.array.Audio493359_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio493359_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// Initial tint; WHITE makes applyToolbarColors take the toolbar theme's text colour when
		// one is set.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Track info: the view is inflated anew for each creation and kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo.
		// Progress: an indeterminate spinner whose cancel stops the running lookup with
		// interruption and removes the dialog so a new one is built next time; cancel does nothing
		// while no task is set.
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar when visible and removed otherwise; the
		// refresh item is kept only when needRefreshAction is set, and a progress request made
		// before the menu existed is replayed now.
		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressPending)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running lookup with interruption and drops the pending track and service
		// reference before the superclass finishes.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true so the superclass is skipped; the shuffle items leave retval
		// false, so super.onOptionsItemSelected also runs for them. Repeat items do nothing
		// without a playlist.
		boolean retval = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				saveListPosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;

			case R.id.share:
			{
				// Share text: the service's now-playing text, unless empty or the no-track text,
				// plus the stream uri for shareable items; without a loaded track, the description
				// of the list's current item; if still empty, the app name in the listening_to
				// sentence.
				String strText = "";

				if(audioService != null && audioService.isTrackLoaded())
				{
					// Audio service is active
					String title = audioService.getNowPlayingText();

					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						strText = getString(R.string.listening_to, title);
					}

					// for streams, add the stream address
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri())
					{
						if(strText.length() > 0)
							strText += " ";
						strText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// use the current track of the playlist
					strText = describeItem(playlist.getCurrentItem());
				}

				if(strText.length() == 0)
					strText = getString(R.string.listening_to, AppDetails.getAppName(this, shareIconIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, strText);
				startActivity(intent);
				retval = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				retval = true;
				break;

			default:
				break;
		}
		return (retval || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause so restoreListPosition has a recent position.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. For the info dialog each row's heading, divider and text are
		// shown together with the value, or all three hidden when it is null or empty. For the
		// progress dialog the right lookup for pendingTrack is started.
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted to the view's queue, so the scroll runs after this method
							// returns and the new text has been applied.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			// Lookup choice: a live stream whose uri differs from lastBadHtml gets a
			// ShoutcastInfoTask; a live stream that failed last time is shown at once with empty
			// metadata; an asset is read by AssetInfoTask; anything else goes to RemoteInfoTask
			// with the uri. Every branch returns, so the error runnable below runs only with no
			// pending track.
			final AudioItem track = pendingTrack;
			if(track != null)
			{
				if(track.type.isLiveStream())
				{
					if(isNewStreamUrl(track.uri))
					{
						pendingTrack = track;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio493359StreamInfoListener(this, track));
						pendingTask = task;
						task.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, StreamMetadata.empty());
					return;
				}

				pendingTrack = track;
				TrackInfoTask.Listener infoListener = new Audio493359TrackInfoLoadListener(this, track);

				if(track.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoListener);
					pendingTask = task;
					try
					{
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : "Audio493359/playlist_59";
						// Example: folder "Audio493359/playlist_59" and uri "a.mp3" give
						// "Audio493359/playlist_59/a.mp3"; a null or empty folder leaves the uri
						// alone, and without a playlist the fixed key serves as the folder.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the pending state is cleared and the
						// track is handed to a posted runnable instead of the task.
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if(handler != null)
						{
							handler.post(new Audio493359ShowTrackInfoRunnable(this, track));
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(infoListener);
				pendingTask = task;
				task.execute(new String[]{track.uri});
				return;
			}

			// Reached with no pending track, for example after a restore: closes the spinner and
			// toasts that no track info could be had.
			if(handler != null)
			{
				handler.post(new Audio493359TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items matching the current modes each time the menu is shown; repeat
		// falls back to the off item for any mode other than ONE_TRACK and ALL_TRACKS.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(itemId);
				if(item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(itemId);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Each ringtone case uses the track index stored before the request; an empty grantResults
		// array means the request was cancelled and nothing is set. The pending values are cleared
		// after any result, including codes passed to the superclass.
		switch(requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int trackIndex = pendingTrackIndex;
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// clear pending params (regardless)
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only for a manager-backed playlist: a last status of EXPANDED reruns the expansion and
		// SAVED reloads the file with the 24 h max age; any other status leaves the list as it is.
		// AdManager.refresh runs only in this case too.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus result = Audio493359_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (result == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the pending track, lastBadHtml, dialog fields, refresh flags and title so onCreate
		// can rebuild them. The scroll offset is read from the live view only while the info
		// dialog shows; otherwise no offset is saved and onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		if(pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// Binds AudioService with a START intent unless bound or a bind is pending, registers the
		// three local receivers, then redraws the controls; until onServiceConnected runs, the
		// controls may show the idle state.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind a service for playback, if necessary
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekAndControls();
	}

	@Override
	public void onStop()
	{
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the sync task, unbinds and unregisters every receiver. Cached views
		// are dropped and the refresh progress collapsed; audioService keeps its reference.
		super.onStop();
		stopBlinking();

		if(playlistExpandable && !Audio493359_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int colorRgb, int textColorRgb)
	{
		// A WHITE swatch leaves the control background as it is; the text colour is applied in
		// every case.
		if(colorRgb != Color.WHITE)
		{
			toolbarColor = colorRgb;
			LinearLayout mainContentLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(mainContentLayout != null)
				mainContentLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColorRgb);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Adopts playlists produced by the manager service. currentlyPlaying is computed against the
	 * old playlist before it is replaced, and is also true when the service holds no list. The
	 * user's stored modes override those in the loaded file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean currentlyPlaying = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					currentlyPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// save user-selected repeat and shuffle values
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// use the loaded playlist
				Playlist newPlaylist = Audio493359_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// inlineAdopt may leave the service on its own playlist; the explicit
					// setPlaylist below replaces it only when the service had none or the same
					// playlist.
					inlineAdopt(playlist);

					// reattach the playlist to the UI
					refreshList();
					setCurrentPlaylistModes();
					savePlaylist();

					// currentlyPlaying can only be true with a service, so audioService is not
					// null in this branch.
					if(currentlyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekAndControls();

					if(audioService != null && isActivePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			else if("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is expanded again from the resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED but without saving, since the expand intent
				// already asked the manager to save after expanding; the refresh progress is
				// hidden even when no playlist came back.
				boolean currentlyPlaying = false;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					currentlyPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// save user-selected repeat and shuffle values
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// use the expanded playlist
				Playlist newPlaylist = Audio493359_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					inlineAdopt(playlist);

					refreshList();
					setCurrentPlaylistModes();

					if(currentlyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// hide refresh action if shown
				hideRefreshAction();
			}
			else if("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev710560.app928037.Audio493359.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define; only ERROR_EXPANDING has an effect, hiding the refresh
					// progress.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is set and working on this activity's
			// playlist.
			if(!isActivePlaylist())
				return;

			// The state extra must name an AudioService.PlayerState; valueOf throws
			// IllegalArgumentException otherwise and NullPointerException when it is missing.
			// Preparing already shows the pause button and zeroes the time, Stopped resets the bar
			// and blanks the title unless it shows no-track, Playing refreshes everything, and
			// Paused shows play and starts blinking. The list is redrawn after every state.
			if("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
				switch(state)
				{
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinking();

						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updateSeekAndControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String strInfo = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; text arriving after the player stopped
				// is blanked unless the title already shows no-track.
				if(strInfo == null || strInfo.length() == 0)
				{
					strInfo = getString(R.string.no_track);
				}
				else
				{
					// the text may arrive after the player is stopped
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						strInfo = "";
					}
				}

				setTrackTitle(strInfo);
			}
			else if("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				// A player error replaces the title text; a broadcast without a message changes
				// nothing.
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// brings the cache states of the playlist's tracks in line with the files and the player
	final class PlaylistSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads playlist, cacheService and audioService
			// directly. Per track: a cached flag is cleared when storage is unavailable or the
			// file is gone; a DOWNLOADED entry without the flag gets it if the file exists, else
			// drops to NONE; QUEUED entries download when auto-download is on; PLAYING or
			// STREAMING entries not current on the active list become STOPPED. The current track
			// then takes its state from the player.
			boolean changed = false;
			if(playlist != null && cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null)
				{
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					// On another playlist currentItem is AudioItem.empty(); isCurrent is only used
					// together with active.
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop ends the loop
					// early.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if(track == null)
							continue;

						String uri = track.uri;
						boolean isCurrent = track.isSameTrack(currentItem);
						if(cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if(cacheItem.cached)
							{
								if(!(storageAvailable && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(storageAvailable && cachedFileExists(cacheItem.fileName))
									cacheService.setItemFlag(uri, true);
								else
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// state is read from cacheItem, the object fetched before the updates
							// above.
							CacheItem.CacheState state = cacheItem.state;
							if(networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if(track.isDownloadable() && !track.type.isLiveStream())
									cacheService.download(track.uri);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent))
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if(active && isCurrent)
						{
							if(audioService.isPlaying())
							{
								if(audioService.isStreaming())
									cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if(audioService.isPaused())
							{
								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player only the file checks run: tracks whose flag agrees with
					// the file are skipped by continue, and every other change sets changed.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if(track == null)
							continue;

						String uri = track.uri;
						if(cacheService.containsItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if(cacheItem.cached)
							{
								if(storageAvailable && cachedFileExists(cacheItem.fileName))
									continue;
								cacheService.setItemFlag(uri, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if(storageAvailable && cachedFileExists(cacheItem.fileName))
									cacheService.setItemFlag(uri, true);
								else
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Back on the main thread, the list is redrawn only if some entry changed and the task
			// was not cancelled.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
