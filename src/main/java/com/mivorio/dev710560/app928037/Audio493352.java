/*
 * Runs a screen that lists the audio tracks of one playlist and drives playback of them through a
 * bound AudioService, reusing playback controls (play, pause, previous, next, shuffle, repeat,
 * seek bar, times and title) inflated into the layout. The playlist is built from resource arrays
 * when it is fixed. When it is expandable, it is loaded, expanded and saved by
 * Audio493352_PlaylistManager, which hands results back through a static current playlist and
 * local broadcasts. Service state arrives the same way, but is applied only while the service
 * plays this screen's playlist. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both the local list and the service's list. A long press on a row opens a context menu
 * for track info, setting a ringtone, notification or alarm sound through a two-step permission
 * flow, sharing, and cache actions.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so every user action funnels into this class's playTrack, onClick and
 * onContextItemSelected.
 */
public class Audio493352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Inner, non-static receiver so it can reach the activity's views and fields directly; onStart
	 * registers it with the LocalBroadcastManager and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service's playlist is the same as this
			// screen's playlist, so playback started from another list never moves these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws NullPointerException when the state extra is missing and
				// IllegalArgumentException when it names no PlayerState constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

				switch (playerState) {
					// While a track prepares, the title is taken from the service, the pause
					// button is shown, blinking stops and the seek bar and time restart from zero.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();

							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						break;

					// A paused track shows the play button and makes the current time blink
					// through the BlinkTimer until stopBlinkingTime is called.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// seekBar is nulled in onStop, so a Stopped broadcast that arrives before
						// updatePlaybackUi runs again has to look the view up itself.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						// The title is blanked only when something other than the no-track text is
						// showing; a screen that already shows no-track keeps it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after each state change so their playing or paused marks
				// follow the player; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra goes straight into the seek bar, whose maximum
				// updatePlaybackUi set from the service's duration, so both use the same units; a
				// missing extra reads as 0.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String timeText = TimeFormat.format(newPosition);
					setCurrentTime(timeText);
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A real text is blanked
				// when the player is already stopped and the title is not no-track, so a late text
				// update cannot bring back a stopped track's name.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			} else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged; otherwise the message
				// replaces the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache events need no handling here.
		}
	}


	/**
	 * Receives the manager's replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
	 * loadExpandedPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because isSamePlaylist must
				// compare the service's list against the old local list; a service with no list
				// counts as using this one.
				boolean playerUsingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read before the swap, so the imported list takes over the modes the
				// user has now rather than those stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// getCurrentPlaylist hands over the playlist the manager produced. A null result means
				// there is nothing to swap in, and the current list stays unchanged.
				Playlist imported = Audio493352_PlaylistManager.getCurrentPlaylist();
				if (imported != null) {
					playlist = imported;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist gives the new list to the service only when the service has no
					// list or is on the same list, and keeps the service's current track selected
					// in it.
					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only a loaded list is saved again here; an expanded list is not, since
					// loadExpandedPlaylist already asks the manager to save after expanding.
					savePlaylist();

					// If the player was using the current playlist, replace the player's current
					// playlist with the newly-imported one.
					if (playerUsingCurrentPlaylist) {
						// The service drops its old instance for the imported one and restarts
						// from index 0 of its start position.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					// The blinking time is restored when the player is paused on this list, as it
					// would be after a Paused state broadcast.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that finds no usable saved file falls back to a full expansion from the
				// resource arrays; the reply then comes back as PLAYLIST_EXPANDED.
				loadExpandedPlaylist();
			} else if ("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerUsingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist imported = Audio493352_PlaylistManager.getCurrentPlaylist();
				if (imported != null) {
					playlist = imported;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the player was using the current playlist, replace the player's current
					// playlist with the newly-imported one.
					if (playerUsingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager handed over no playlist, so a failed
				// hand-off cannot leave the refresh action spinning.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only an expansion error ends the spinner; other error statuses leave the
						// refresh action as it is.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Registered in onStart for both ringtone results, but neither branch changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No feedback is shown for these results.
			} else if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action)) {
				// No feedback is shown for these results.
			}
		}
	}


	/**
	 * Returns "audio_event"; the callers discard the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Passed to AppDetails.getAppName when share text falls back to the app's name; no shown code
	 * changes it from -1.
	 */
	int sourceId = -1;


	private static boolean enabled = true;


	@Override
	protected boolean getHandleCustomWindowColor() {
// no need to handle window color here
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity classes come from a string-array resource, not from code.
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493352_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}


	/**
	 * Fetched in onCreate and used for every receiver registration and unregistration.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * pendingRequestCode holds the sound type request (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestCodeAlt the playlist index while the write-settings and storage permission
	 * steps run; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestCodeAlt = -1;

	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyToolbarColors in onCreate; normalColor keeps this start
	 * value only when it is called with -1 and the toolbar theme attribute resolves to 0.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBinding is set before bindService so onStart never issues a second bind while the
	 * first is still connecting; both flags are cleared together in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags both add the context-menu entries in onCreateTrackContextMenu and guard their
	 * handlers in onContextItemSelected; only sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference.get(); a null result leaves
			// audioService null, which every later use checks.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service with an empty list takes this one without auto-play. A service on the same
			// list is adopted instead, so the screen and the player share one instance and its
			// current index. A service busy with another non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track requested by the launching intent starts only if the player is stopped,
				// or paused on a different list; the request is consumed in every case so it fires
				// at most once.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed after the possible list swap, since getShuffleMode and
			// getRepeatMode can fall back to the playlist or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still holds the last instance until
			// onDestroy.
			serviceBound = false;
		}
	};


	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheBinding;


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Uses the same ServiceBinder reference pattern as the player connection.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The cache file is selected before the screen-specific file is merged into it, so the
			// merge lands in the selected file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio493352_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheService keeps its last value here; only the binding and flag are reset.
			cacheBinding = null;
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the system write-settings screen started by requestWriteSettingsPermission.
		// If the permission was granted and a request is pending, the storage permission step
		// follows; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestCodeAlt != -1) {
						setSoundWithPermission(pendingRequestCode, pendingRequestCodeAlt);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestCodeAlt = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Runs on the seek bar's message queue, refreshing the position and time once a second and
	 * rescheduling itself only while the service reports playing, so it stops on its own after a
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getCurrentPosition();
			// A position of -1 means the service has none; ProgressBar clamps the -1 passed to
			// setProgress to its lower bound and the time shows 0:00.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				String timeText = TimeFormat.format(currentPosition);
				setCurrentTime(timeText);
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};


	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;


	/**
	 * Each tick flips the current-time view's visibility. titleBlinkOn starts false, so the first
	 * tick hides the time; stopBlinkingTime makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private boolean titleBlinkOn = false;


	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; saved in the
	 * bundle and compared against the no-track string to decide whether the title may be replaced.
	 */
	private String statusText;


	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play always hands this list to the service first, then starts the playlist's
					// current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", selectedTrack);
					intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Pause and stop go to the service as started-service commands, so they work whether
			// or not the service is playing this list.
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// With the player on this list, the service moves to the previous track. Otherwise
				// only the local selection moves, and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				// Next follows the same split as previous, marking the local move as MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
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

				break;
		}
	}


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a list that the manager must expand; it decides
	 * whether the list is loaded, saved, refreshed on restart, and whether the refresh action is
	 * shown.
	 */
	private boolean playlistExpandable;

	/**
	 * refreshMenuItem is null until onCreateOptionsMenu runs. progressWhenReady records a spinner
	 * start requested before then, and needRefreshAction decides whether the refresh item is kept
	 * in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * State of the track info dialog; all of it is written to the bundle and read back in
	 * onCreate, so the dialog survives recreation with its scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	private Playlist playlist;
	/**
	 * The last stream URL for which metadata was shown; hasNewHtml compares against it and it is
	 * carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastHtml;

	private boolean autoPlayPending;

	/**
	 * The display rotation recorded in onCreate; -1 when no display was returned.
	 */
	private int rotation = -1;

	/**
	 * An index asked for by the launching intent's AutoPlayTrack extra; -1 means no request. It is
	 * consumed by refreshList or the service connection, whichever runs first with both the list
	 * and the service present.
	 */
	private int autoPlayTrack = -1;


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the playlist index (see onCreateTrackContextMenu), and the group id selects
		// the action. The numeric group ids must match those used when the menu is built.
		int index = item.getItemId();
		// An item id of -1 carries no track index, so the item goes to the superclass unhandled.
		if (index != -1) {
			Intent shareIntent;
			String shareText;

			switch (item.getGroupId()) {
				// Groups 14 and 15 both play the chosen track.
				case 14: // play track
				case 15:
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();

					break;

				case 16: // pause track
					// Pause and stop act only when the chosen row is the service's current track
					// on this same list; on any other row they do nothing.
					if ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent modified = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(modified);
					}
					break;

				case 17: // stop track
					if ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent modified = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(modified);
					}
					break;

				case 18: // reset track position
					// When the row is the player's current track, playback seeks to 0 and its
					// cached size is zeroed. For other rows only the cached size is zeroed, which
					// needs a bound cache service. The rows are redrawn only if one of these ran.
					boolean changed = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getItemUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 6: // track info
					// The item is parked in pendingItem and the loader dialog is shown;
					// onPrepareDialog then starts the matching info task for it.
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							pendingItem = infoItem;

							showDialog(Dialogs.TRACK_INFO_LOADER);
						}
					}
					break;

				case 1: // set as ringtone
					// When system settings are writable, the flow goes straight to the storage
					// permission step; otherwise write-settings permission is requested first and
					// onActivityResult resumes. Codes 1, 2 and 3 select ringtone, notification and
					// alarm.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2: // set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3: // set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4: // share
					if (shareEnabled) {
						shareIntent = null;

						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);

							if (shareItem != null) {
								// Share text describes the chosen row, and falls back to a
								// "listening to" line with the app name when the description comes
								// out empty.
								shareText = describeNowPlaying(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppDetails.getAppName(this, sourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 12: // add to cache
					if (playlist != null) {
						AudioItem addToCacheItem = playlist.getItem(index);
						// Only downloadable items that are not live streams are cached. A bound
						// cache service is called directly; otherwise a DOWNLOAD intent starts
						// AudioCacheService with auto-play off.
						if (addToCacheItem != null && addToCacheItem.isDownloadable() && !addToCacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(addToCacheItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", addToCacheItem.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 11: // download and play
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
							// Download-and-play wraps a PLAY intent for this index in a
							// PendingIntent that the cache service fires after the download. The
							// PLAY intent carries the playlist id, the manager prefix, the title,
							// and a second PendingIntent that reloads the saved playlist file.
							int requestCode = RequestCodes.next();

							Playlist capturedPlaylist = playlist;
							String capturedTitle = playItem.title;

							Intent autoPlayIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
							// capturedPlaylist is the playlist read just above, which is already
							// known to be non-null here.
							if (capturedPlaylist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", capturedPlaylist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493352_PlaylistManager.getPrefix());
							if (capturedTitle != null && !capturedTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", capturedTitle);
							}
							Intent loadIntent = Audio493352_PlaylistManager.buildLoadIntent(this, "Audio493352_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadPending);

							PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (autoPlayPending != null) {
								if (cacheService != null) {
									// The arguments are the URI, false and true, followed by the
									// auto-play intent, the same values the intent path spells out
									// as AUTOPLAY true.
									cacheService.startDownload(playItem.uri, false, true, autoPlayPending);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", playItem.uri);
									cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoPlayPending);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 13: // cancel download
					// Cancelling needs a bound cache service; with none bound the choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem removeFromCacheItem = playlist.getItem(index);
						if (removeFromCacheItem != null) {
							cacheService.cancelDownload(removeFromCacheItem.uri);
						}
					}
					break;

				case 19: // delete from cache
					if (playlist != null) {
						AudioItem deleteFromCacheItem = playlist.getItem(index);
						if (deleteFromCacheItem != null) {
							// Deletion calls a bound cache service directly, or else starts
							// AudioCacheService with a DELETE intent for the URI.
							if (cacheService != null) {
								cacheService.deleteCache(deleteFromCacheItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", deleteFromCacheItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					// Group ids not handled here go to the superclass.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio493352_activity_title);

		// The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
		// its own layout gives it. The stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Handle saved parameters
		boolean startingDownload = false;

		// startingDownload becomes true when the info dialog was open or an info lookup was
		// pending, which later forces a fresh playlist load.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			startingDownload = showingTrackInfo;
			lastHtml = bundle.getString("LastBad7Html");

			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startingDownload = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// play the track again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is not loading a playlist, an expandable playlist is loaded asynchronously, and the
		// reply arrives through PlaylistManagerReceiver. A fixed playlist is built directly from
		// the resource arrays.
		if ( ! Audio493352_PlaylistManager.isLoading(this)) {
			// Decided from the track type and file arrays; an expandable list sets
			// needRefreshAction so the refresh action appears in the menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493352_track_types, R.array.Audio493352_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is dropped to 0
				// when restored dialog state needs the list, so any saved copy counts as too old.
				long desiredAge = 24 * 60 * 60 * 1000; // One day, in milliseconds
				if (showingTrackInfo || startingDownload) {
					desiredAge = 0;
				}
				loadPlaylist(desiredAge);
			} else {
				// The fixed list is built in place from the four resource arrays under the key
				// "Audio493352/playlist_40", with the stored modes and this class as owner, and
				// shown at once with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio493352/playlist_40";
				Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio493352_track_files, R.array.Audio493352_track_titles, R.array.Audio493352_track_descriptions, R.array.Audio493352_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();
				playlist = withResources.build();

				refreshList();
			}
		} else {
			// While it is loading, the flags are recomputed only on a fresh start; on recreation the
			// bundle values are kept.
			if (bundle == null) {
				// On a fresh start during loading, the expandable flag is computed from the
				// resources, since there is no bundle value to restore.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio493352_track_types, R.array.Audio493352_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Checked again so the spinner starts only while loading is still in progress.
			if (Audio493352_PlaylistManager.isLoading(this)) {
				startRefreshSpinner();
			}
		}

		// Make sure the mechanism for changing the media volume is engaged so that hardware volume controls work correctly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content-area ad into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);

		{
			// WindowManager.getDefaultDisplay can return null, and rotation then stays -1.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				rotation = display.getRotation();
			}
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme;
		// onToolbarSwatchReady later calls it again with the swatch color.
		applyToolbarColors(-1);
	}


	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		// A toolbarColor of -1 means no swatch color was found, so the controls keep their
		// background; the theme color is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(themeColor);
	}


	/**
	 * normalColor tints active controls and text, and accentColor is a dimmed form of it used for
	 * shuffle and repeat while they are off. With color -1 the toolbar theme's primary text color
	 * is used, if the theme attribute resolves.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}

		// accentColor falls back to normalColor undimmed when the toolbar theme attribute resolves
		// to 0.
		accentColor = normalColor;
		int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), normalColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(normalColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(normalColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(normalColor);
		}
	}


	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills them in before
	 * each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case Dialogs.TRACK_INFO_LOADER: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the loader aborts the running info task, clears the pending
						// item and removes the dialog so the next showDialog builds it again.
						if (currentLoader != null) {
							currentLoader.cancel(true);
							currentLoader = null;
							pendingItem = null;
							removeDialog(Dialogs.TRACK_INFO_LOADER);
						}
					}
				});
				break;
			}

			case Dialogs.TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so the dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing visible, the share item is forced onto the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuVisible) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spinner asked for before the menu
		// existed is started now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Stored preference first, then the local playlist, then the service, then OFF. loadRepeatMode
	 * already returns OFF when nothing is stored, so the later fallbacks apply only when getPrefs
	 * yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL; loadShuffleMode's default means the
	 * fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		Intent shareIntent;
		String shareText;

		switch (item.getItemId()) {
			// This item always answers with the no-current-track toast and marks the click
			// handled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one they stay unhandled and go to the
				// superclass.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle choices do not set handled, so the superclass also receives these
				// items after the mode changes.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
				break;

			case R.id.refresh:
				saveListPosition();

				loadExpandedPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				shareText = "";

				// Share text comes from the loaded service track (title plus shareable URI).
				// Failing that it comes from the playlist's current row, and failing both it is a
				// "listening to" line with the app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppDetails.getAppName(this, sourceId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;

				break;

			// Stop from the menu sends the same stop command as the stop button and counts as
			// handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();

		// The first visible row is saved on every pause so refreshList can scroll back to it.
		saveListPosition();
		configChanging = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case Dialogs.TRACK_INFO:
				// Nothing is filled in unless the dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView;
				View heading;
				View line;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the "no title" string; every other field
					// below hides its heading, divider and text when empty.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the
						// description; scrolling earlier would have no content height to move
						// through.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case Dialogs.TRACK_INFO_LOADER:
				// A live stream loads stream metadata only when its URL differs from lastHtml, and
				// otherwise shows the dialog with empty metadata. Other items read tags from the
				// asset or from the remote URI.
				final AudioItem item = pendingItem;
				if (item != null) {
					AssetFileDescriptor assetFd;

					if (item.type.isLiveStream()) {
						boolean isNewHtml = hasNewHtml(item.uri);
						if (isNewHtml) {
							pendingItem = item;

							ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
								@Override
								public void onStreamMetadata(StreamMetadata metadata) {
									showTrackInfoDialog(item, metadata);
								}
							};
							// currentLoader holds the running task so the loader's cancel listener
							// and onDestroy can cancel it.
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							currentLoader = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfoDialog(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year) {
								// The callback may run off the main thread, so the dialog work is
								// posted through handler, which was created with the activity.
								currentLoader = null;
								pendingItem = null;

								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(Dialogs.TRACK_INFO_LOADER);

										// A tag title that is empty or missing falls back to the
										// playlist item's title; the stream field is blanked for
										// non-stream items.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(Dialogs.TRACK_INFO);
									}
								});
							}
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							currentLoader = assetTask;
							try {
								String fileName = item.uri;
								// Asset paths are folder plus "/" plus the item URI, e.g.
								// "Audio493352/playlist_40" and "a.mp3" give
								// "Audio493352/playlist_40/a.mp3". A playlist with a null or empty
								// folder uses the URI alone.
								String folderName = playlist != null ? playlist.folder : "Audio493352/playlist_40";
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}
								// openFd throws IOException for a missing asset or one stored
								// compressed; the catch clears the loader state and removes the
								// progress dialog.
								assetFd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException e) {
								e.printStackTrace();

								currentLoader = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(Dialogs.TRACK_INFO_LOADER);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							currentLoader = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, such as after a restore without one, the loader dialog
					// is only removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(Dialogs.TRACK_INFO_LOADER);
							}
						});
					}
				}
				break;
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the checked radio entry of the shuffle and repeat submenus from the current modes
		// each time the menu is about to show.
		MenuItem checkableItem = menu.findItem(R.id.shuffle_mode);
		if (checkableItem != null) {
			SubMenu submenu = checkableItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				checkableItem = submenu.findItem(id);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		checkableItem = menu.findItem(R.id.repeat_mode);
		if (checkableItem != null) {
			SubMenu submenu = checkableItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts at OFF, so any mode other than ONE_TRACK or ALL_TRACKS checks the "off"
				// entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				checkableItem = submenu.findItem(id);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1,
			// 2 and 4. The track index is taken from pendingRequestCodeAlt, and a denied or empty
			// result does nothing.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCodeAlt, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCodeAlt, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCodeAlt, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestCodeAlt = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists only, an EXPANDED status re-runs the expansion and a SAVED status
		// reloads with the same one-day age limit (86,400,000 ms) used in onCreate.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio493352_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The keys match those read in onCreate. The dialog's scroll offset is sampled only while
		// it is showing, and onCreate reads 0 when it was not saved.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}


	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start so a preference change made elsewhere is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
		// if it is not running.
		if ( ! serviceBound && ! serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when null; onStop unregisters and nulls them,
		// so each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called once more here because the service may already be bound and no broadcast is sent
		// for the current state.
		updatePlaybackUi();
	}


	@Override
	public void onStop() {
		super.onStop();
		// Blinking is stopped first so the time is left visible.
		stopBlinkingTime();

		// An expandable playlist is saved, unless the manager is saving or expanding it, before the activity
		// leaves the foreground.
		if (playlistExpandable && ! Audio493352_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is saving or expanding, so two writes of the
			// playlist file cannot run at once.
			savePlaylist();
		}

		// The cache sync task is cancelled because it reads the activity's fields and the list
		// would no longer be on screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// Unbinding also resets serviceBinding, which allows onStart to bind again next time.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping cached views forces fresh lookups later; a null titleView also lets
		// updatePlaybackUi retake the title from the service.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a click on no row, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each entry uses the playlist index as its item id and the action as its group id, the
	 * pairing onContextItemSelected decodes. Invalid indexes get no menu, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Records the request, then asks the user to confirm before opening the system write-settings
	 * screen for this package; the answer returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestCodeAlt = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
						// Declining or dismissing drops the pending request so a later result
						// cannot act on it.
						pendingRequestCode = -1;
						pendingRequestCodeAlt = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestCodeAlt = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestCodeAlt = -1;
			}
		});
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(Audio493352.this, adLayout, AdConfig.AdPosition.CONTENT);
	}


	@Override
	public void onDestroy() {
		// A running info task is cancelled so its callback cannot post dialog work to a destroyed
		// activity.
		if (currentLoader != null) {
			currentLoader.cancel(true);
			currentLoader = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * Second step of setting a sound: write external storage permission. Granted means the sound
	 * is set at once. Otherwise the request code itself is used as the permission request code, so
	 * onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestCodeAlt = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the user confirms first, and the
			// request then uses the stored pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio493352.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestCodeAlt = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestCodeAlt = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestCodeAlt = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
				// pending request is handled in result callback
			}
		} else {
			// Request codes map to sound types: 1 to 1, 2 to 2, and 3 to 4; getTypeLabel uses the
			// same type values.
			switch (requestCode) {
				case 1:
					setRingtone(position, 1);
					break;

				case 2:
					setRingtone(position, 2);
					break;

				case 3:
					setRingtone(position, 4);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestCodeAlt = -1;
		}
	}


	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; on older releases writing system settings
		// needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}


	private boolean hasPhoneService() {

		boolean phoneService = true;

		// A device counts as having phone service unless the telephony manager reports
		// PHONE_TYPE_NONE; a missing manager also counts as having it.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneService = false;
			}
		}

		return phoneService;
	}


	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.action.SAVE", null, this, Audio493352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493352_playlist.json");

		// The playlist is placed in the manager's static slot before the SAVE intent starts,
		// because the service reads the list from there rather than from the intent.
		Audio493352_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.action.LOAD", null, this, Audio493352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493352_playlist.json");
		// The manager gets the file name and the maximum age in milliseconds of a saved copy; the
		// reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}


	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493352_PlaylistManager.class);

		// An expander with the same key, modes and owner as the fixed-list path is built and
		// stored as the manager's current list. The intent passes the resource ids for the manager
		// to fill it and asks for a save afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio493352/playlist_40";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio493352_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493352_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493352_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493352_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493352_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493352_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}


	private void setRingtone(int index, int setType) {
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream. A phone radio is needed only for type 1 (ringtone); each failure shows its own
		// toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(setType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || setType != 1) {
							// The item, the playlist folder and the sound type go to
							// SetRingtoneService, whose result broadcasts SetRingtoneReceiver
							// handles.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", setType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(setType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}


	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Builds "title (album, artist, year)" from whichever parts are present and appends a
	 * shareable URI, e.g. title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)". With no title it uses the URI alone. The result is wrapped in the "listening to"
	 * string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;

						if (hasArtist) {
							nowPlaying += ", " + artist;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else /* hasYear */ {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated mode changes replace the text on screen
			// instead of queuing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Maps sound types 1, 2 and 4 to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelId;

		switch (type) {
			case 4:
				labelId = R.string.alarm_sound;
				break;

			case 2:
				labelId = R.string.notification_sound;
				break;

			case 1:
				labelId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelId);
	}


	private void setCurrentTime(final String time) {
		String text = time;

		// Looks up the view lazily and caches it; a layout without it makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static interface Dialogs {
		final int TRACK_INFO_LOADER = 3;
		final int TRACK_INFO = 2;
	}


	private boolean isPlayingCurrentPlaylist() {
		// Compares through isSamePlaylist, not by reference, so a reloaded copy of the same list
		// still counts as current.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	private void updatePlayPauseButtons(boolean fromService) {
		// Pause shows only when the caller says the player is active and it is on this list; in
		// every other case play shows, so exactly one of the two is visible.
		boolean playerCurrent = false;

		if (fromService && isPlayingCurrentPlaylist()) {
			playerCurrent = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void startRefreshSpinner() {
		// Without the menu item the request is remembered in progressWhenReady, and
		// onCreateOptionsMenu starts the spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}


	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}


	/**
	 * Background pass that brings each row's cache entry in line with the files on disk and the
	 * player's state, and redraws the list when anything changed. It reads the activity's fields
	 * from the worker thread through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493352 activity;


		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean cacheChanged = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheAvailable();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Only the player's current item on this same list is compared; otherwise the
					// comparison uses AudioItem.empty().
					boolean playerCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem serviceCurrent = null;
					if (playerCurrent) {
						serviceCurrent = activity.audioService.getCurrentItem();
					} else {
						serviceCurrent = AudioItem.empty();
					}

					int itemCount = currentPlaylist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrent = item.isSameTrack(serviceCurrent);

						if (activity.cacheService.containsItem(path)) {
							CacheItem cacheItem = activity.cacheService.getItem(path);
							// A cached entry whose file is missing, or with the cache unavailable,
							// loses its cached flag.
							if (cacheItem.cached) {
								// A flagged entry keeps its flag only if the cache is available
								// and its named file exists in the cache directory.
								boolean cached = false;
								if (cacheEnabled) {
									if (activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(fullPath);
											cached = cacheFile.exists();
										}
									}
								}
								if ( ! cached) {
									activity.cacheService.setItemFlag(path, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = false;
								if (cacheEnabled) {
									if (activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(fullPath);
											cached = cacheFile.exists();
										}
									}
								}
								if (cached) {
									activity.cacheService.setItemFlag(path, true);
								} else {
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued entries are downloaded only while auto-download is enabled,
							// and only for downloadable items that are not live streams.
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!playerCurrent || !isCurrent) {
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// The current track's entry follows the player: STREAMING or PLAYING while
						// it plays, PAUSED while it is paused.
						if (playerCurrent && isCurrent) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								} else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
								activity.cacheService.setItemStatus(path, cacheState);
								cacheChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file-existence checks run; playback states are
					// left alone.
					int itemCount = currentPlaylist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;

						if (activity.cacheService.containsItem(path)) {
							CacheItem cacheItem = activity.cacheService.getItem(path);
							if (cacheItem.cached) {
								boolean cached = false;
								if (cacheEnabled) {
									if (activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(fullPath);
											cached = cacheFile.exists();
										}
									}
								}
								if ( ! cached) {
									activity.cacheService.setItemFlag(path, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = false;
								if (cacheEnabled) {
									if (activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(fullPath);
											cached = cacheFile.exists();
										}
									}
								}
								if (cached) {
									activity.cacheService.setItemFlag(path, true);
								} else {
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// The Boolean result tells onPostExecute whether the rows need redrawing.
			return Boolean.valueOf(cacheChanged);
		}


		@Override
		protected final void onPostExecute(Object result) {
			Boolean show = (Boolean) result;
			// A cancelled task never touches the adapter, even if it finished its loop.
			if (!isCancelled()) {
				if (show && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected final void onCancelled() {
		}
	}


	private CacheSyncTask cacheSyncTask;


	/**
	 * Created when the activity is constructed, so posted work runs on that thread; the info
	 * callbacks rely on it to reach the UI.
	 */
	private final android.os.Handler handler = new android.os.Handler();


	private void setTotalTime(final String time) {
		String text = time;

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void setTrackTitle(final String title) {
		String text = title;

		// statusText is updated before the view lookup, so the saved state stays correct even when
		// the title view is absent.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	private AudioService audioService;
	AudioItem pendingItem;
	/**
	 * The running info lookup, cancelled by the loader dialog's cancel, by onDestroy and by a
	 * finished callback.
	 */
	TrackInfoTask currentLoader;


	/**
	 * Applies the mode to both the local list and the service's list. It saves the mode name under
	 * PLAYLIST_MODE and shows the toast only when a message is given; the menu path passes null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;

				// The service's list is not reshuffled when hasSameOrder reports it already
				// matches this list's order, as after the local shuffle when both fields hold one
				// instance.
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the mode is stored before the indicator and
				// toast code runs on.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no
			// ShuffleMode constant makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}


	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF when nothing is stored; an unknown name throws in valueOf.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}


	private void setRepeatMode(final Playlist.RepeatMode newMode, String toastMessage) {
		// The service receives the mode through its setter and the local list through its field;
		// the mode name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF shows the plain icon in the dimmed accent color. ONE_TRACK shows the repeat-one
			// icon and ALL_TRACKS the plain icon, both in normalColor, which the last
			// setColorFilter call leaves in place.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColorFromAttr(Audio493352.this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private SharedPreferences getPrefs() {
		// Modes live in a named preferences file, separate from the activity-private preferences
		// that hold the list position.
		return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
	}


	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is saved; NO_POSITION, such as for an empty list,
			// is stored as 0. The playlist's player state and current index are saved with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the saved row, or to row 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}


	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field; a layout
		// without one leaves the controls untouched.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// With no service, or a service on another list, the controls reset to an idle state:
		// disabled seek bar, 0:00 times, no-track title, play button shown.
		if (audioService == null || ! isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinkingTime();
			RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());

			// The service's title is applied only when the title view was dropped, nothing was set
			// yet, or no-track is showing, so a title set by a broadcast is not overwritten.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				String trackTitle = audioService.getNowPlayingText();

				setTrackTitle(trackTitle);
			}

			String timeText;

			int currentPosition = audioService.getCurrentPosition();
			// -1 from the service means no known position or duration, and the seek bar and times
			// then show zero.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				timeText = TimeFormat.format(currentPosition);
			} else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTime(timeText);

			int duration = audioService.getDuration();
			if (duration != -1) {
				timeText = TimeFormat.format(duration);
			} else {
				timeText = "0:00";
			}
			setTotalTime(timeText);

			if (audioService.isPlaying()) {
				// The progress loop starts only while playing; progressRunnable then keeps itself
				// going until playback stops.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is replaced on each call. A user drag seeks only while the player is on
		// this list, but the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The buttons follow the service's own playing flag, so a paused or loaded but idle track
		// shows play.
		updatePlayPauseButtons(audioService.isPlaying());
	}


	private void stopBlinkingTime() {
		// Blinking stops only when the time view has been found, and the view is forced visible so
		// a stop during the hidden phase cannot leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private boolean hasNewHtml(String url) {
		// True for any non-null URL other than the last one recorded, so a repeat request for the
		// same stream skips the network lookup.
		return (url != null && ! url.equals(lastHtml));
	}


	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as context and listener; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493352));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A pending auto-play request starts a track only if the player is stopped or paused
			// on another list. Without any request the method returns early and leaves
			// autoPlayPending as it is.
			if (autoPlayTrack >= 0) {
				boolean playerUsingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// A requested auto-play track starts only if the player is stopped, or paused on a
				// different playlist. The request is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && ! playerUsingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playerUsingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! playerUsingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}


	// Hands a newly loaded playlist to the player, keeping the player's current track selected.
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkThread();
				if (servicePlaylist != newPlaylist) {
					// A service on a different list is left alone, and the method returns before
					// setPlaylist, so the new list is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched in the new list, by item and then by
					// URI; e.g. index -1 with the item at position 5 of the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one past the end leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows drawn from the new list show the same playing
				// or paused mark.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	private void playTrack(int index) {
		AudioItem audioItem = null;
		if (playlist != null) {
			// The selection moves before the adapter is read; an index the adapter cannot resolve
			// returns early with the selection already changed.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			// The service gets this list with auto-play off before the PLAY command names the
			// index, so the index refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view makes updatePlaybackUi take the new track's title
			// from the service.
			titleView = null;

			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then refreshes the controls.
			if ( ! serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			// SHUFFLE keeps whatever drawable is showing and only switches to normalColor; the
			// other modes reset the icon and use the dimmed accent.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Clears the loader state at once, then on the handler's thread swaps the loader for the info
	 * dialog. Stream statistics go into the shoutcast field and artist, album and year are
	 * blanked, since streams carry none.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamMetadata) {
		currentLoader = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Dialogs.TRACK_INFO_LOADER);

					String delimiter;
					// With metadata, the song title is added below the item title after two line
					// separators, and the stream field lists status, listener counts, peak,
					// maximum and bitrate, one per line.
					if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						delimiter = System.getProperty("line.separator");
						if (streamMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + delimiter + delimiter + streamMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(streamMetadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delimiter +
										getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + delimiter +
										getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + delimiter +
										getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + delimiter +
										getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(Dialogs.TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}
}
