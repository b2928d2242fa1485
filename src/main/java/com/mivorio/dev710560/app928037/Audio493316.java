/*
 * Shows one audio playlist as a scrolling list under a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, time and title labels), with playback carried out by a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded, saved and
 * expanded by the Audio493316_PlaylistManager service. Those results come back as local broadcasts
 * to PlaylistManagerReceiver, which adopts the new playlist and syncs it into the audio service.
 * Playback changes reach the screen through AudioServiceReceiver broadcasts and a one-second
 * progress runnable. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the service and receiver fields are valid only between the
 * two. Track context menus add track info dialogs, ringtone, notification and alarm setting behind
 * a two-step permission flow, sharing, and cache downloads.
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

/**
 * The activity itself is the click listener for every control-bar button, and the adapter calls
 * back into it for row taps and row context menus, so all user actions funnel into onClick,
 * onTrackClick and onContextItemSelected.
 */
public class Audio493316 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so all instances of this activity share one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen, handled in onActivityResult. It is kept
	 * apart from the storage-permission request codes 1, 2 and 3, which onRequestPermissionsResult
	 * reads as ringtone kinds.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int toolbarColor;
	/**
	 * Mirrors the text last put in the title label so it survives recreation, and so code can tell
	 * whether the label still shows the no_track string.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * serviceBound is true once onServiceConnected has run; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi serviceCallback;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled in onStop so a background pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
	 * the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields below are filled either by fillStreamTrackInfo or by the TrackInfoTask
	 * listener, read by onPrepareDialog, and written to and restored from the instance-state
	 * bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only while the "getting info" progress
	 * dialog is pending, and a restored non-null value makes onCreate reload the playlist with a
	 * zero max age.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * Stream URI that isNewBadHtml compares against; when a live stream's URI equals it,
	 * onPrepareDialog shows empty metadata instead of starting a network lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, onStop saves the playlist and onRestart reloads or re-expands it through the
	 * playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. When it is true at connection time or after a list refresh,
	 * track 0 gets played and the flag is cleared.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean changingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu reads it and expands the action view then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu at all; it is set when the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppDetails.getAppName as the fallback title for share text.
	 */
	int fallbackTitleId = -1;
	/**
	 * These two fields carry a ringtone request across the asynchronous permission and settings
	 * screens. A value of -1 means nothing is pending, and every completion, denial or cancel path
	 * puts them back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both colours keep this initial value until applyThemeColor runs from onCreate or
	 * onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
	 * acted on once, by whichever of onServiceConnected or refreshPlaylistView first sees both a
	 * playlist and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the binder's serviceReference yields the service. If the service has no
	 * playlist, this playlist is handed to it; if it already holds the same playlist, the activity
	 * adopts the service's instance, so the current index and player state seen by the adapter are
	 * the ones the service updates.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackViews();
			// A paused track of this playlist is shown by blinking the current-time label.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing loaded (null or size 0), so it takes this playlist with
				// start index 0 and autoplay off, which means nothing starts playing by itself.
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

				// Auto-play starts only if the service is stopped, or paused on some other
				// playlist; a paused track of this same playlist is left paused. For example, with
				// autoPlayTrack 3 and the service stopped, track 3 is played and the field goes
				// back to -1.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared "audio_cache.dat" file first and then merges this
	 * screen's own cache file into it; the merge relies on a file already being selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio493316_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// serviceCallback is dropped together with the connection.
			serviceCallback = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. blinkVisible holds the
	 * state for the next tick, so the first tick after it is false hides the label.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service and posts itself again after 1000 ms
	 * for as long as the service reports playing. The loop ends by itself on pause or stop, and
	 * updatePlaybackViews restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position, so the label shows "0:00" instead of a
				// formatted time.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				// if still playing, update progress periodically
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for one item: the title, then a bracketed list of whichever of album,
	 * artist and year are non-empty, then the URI if it is shareable. For example, title "Song",
	 * empty album, artist "Band" and year "1999" give "Song (Band, 1999)". With an empty title the
	 * URI alone is used, and for a null item an empty string is placed into the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title = title + ", " + artist;
						if (hasYear)
							title = title + ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Records the request first, because the permission answer arrives later in
	 * onRequestPermissionsResult. The request type (1 ringtone, 2 notification, 3 alarm) doubles
	 * as the permission request code, so the callback knows which kind to set.
	 */
	private void setRingtoneWithPermission(int requestType, int itemIndex) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The OK button starts the system permission request using the stored type as its
				// code; Cancel, or any other button, forgets the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio493316.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing the rationale dialog without choosing a button also forgets the
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			// Returning here leaves the pending fields set for the permission callback to use.
			return;
		}
		// Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch(requestType) {
			case 1:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request was carried out at once, so nothing is left pending.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, treating a copy older than
	 * maxAgeMillis as stale. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.LOAD", null, this, Audio493316_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493316_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Prepares the info dialog fields for a live stream. Real metadata yields the item title, a
	 * blank line and the current song title, plus a status block of online state, listeners, peak,
	 * maximum and bitrate. Missing or empty metadata gives the bare title with no status block.
	 * Artist, album and year are cleared so onPrepareDialog hides those rows.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String info;
		// The empty marker is compared by reference, so only the exact object from
		// StreamMetadata.empty() counts as "no metadata".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			info = getString((metadata.streamStatus != 0) ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from info-task callbacks. The fetch bookkeeping is cleared at once, while the dialog
	 * work is posted to the UI thread, where the progress dialog is removed before the info dialog
	 * is shown with its scroll position reset.
	 */
	protected void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DialogId.TRACK_INFO_GETTING);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogId.TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * In SHUFFLE the current drawable is kept and tinted with the active colour. SEQUENTIAL, and
	 * any other mode, restores the standard icon with the dimmed colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local playlist and, separately, on the service's playlist, reshuffling
	 * the service copy only when there is no local playlist or hasSameOrder reports the two
	 * differ. The mode name is then stored with a synchronous commit, so getShuffleMode reads it
	 * back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
	 * the plain icon active. An unknown mode sets the dimmed tint itself and returns before the
	 * common tint at the end.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, and saves the mode
	 * name synchronously so later getRepeatMode calls see it. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(REPEAT_MODE_PREF, repeatMode.name());
				prefsEdit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The same listener serves both buttons, so each caller tells them apart by the `which`
	 * argument; the cancel listener covers back-press and outside-touch dismissal.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener listener,
								  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause shows only when playback is running and the service is playing this playlist; in every
	 * other case the play button shows. The buttons are looked up lazily because their cached
	 * fields can be null.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * checks the path the cache service gives for that file.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Stores the request, then offers to open the system "modify system settings" screen for this
	 * package. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS, where the
	 * stored values let the request resume.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	// Brings the service's playlist in line with a freshly loaded or expanded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkThread();
				if (servicePlaylist != loadedPlaylist) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrack = loadedPlaylist.indexOf(currentItem);
							if (serviceTrack == -1)
								serviceTrack = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							serviceTrack = -1;
						}
					}

					// update the currently playing track
					if (loadedPlaylist.isValidIndex(serviceTrack)) {
						loadedPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The player state is copied only when the service already had a playlist. Either
				// way the loaded playlist then becomes the service's playlist, starting at index
				// 0.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * textColor -1 means "derive from the toolbar theme"; if that theme attribute is missing,
	 * activeColor keeps its previous value. The inactive colour is a dimmed version of the active
	 * colour when a toolbar theme exists, and equals it otherwise. Transport buttons, the title
	 * and the time labels get the active colour, while the shuffle and repeat indicators start
	 * dimmed.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleLabel = (TextView)findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(activeColor);
		}

		TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * and telephony present when the kind is TYPE_RINGTONE. Only if all pass is SetRingtoneService
	 * started with the item, the playlist folder and the ringtone kind; each failure shows its own
	 * toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		boolean hasExternalStorage = isExternalStorageMounted();
		if (hasExternalStorage) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String itemTypeString = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(Audio493316.this, getString(R.string.unable_to_set_live_stream, itemTypeString), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio493316.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String itemTypeString = getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(Audio493316.this, getString(R.string.unable_to_set_no_external_storage, itemTypeString), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the playlist cursor before anything else, then takes the item from the adapter; an
	 * out-of-range position leaves no item and returns. Without a connected service only the
	 * cursor moves. Otherwise the service gets this playlist and a play intent with the index, is
	 * bound if not yet bound, and the views refresh.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
		if (item == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
			// Sent with startService as well as bound, so playback can go on after the activity
			// unbinds in onStop.
			startService(intent);

			// Clearing the cached label makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackViews();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager kind to its label. Any other value throws IllegalArgumentException,
	 * and callers pass only the three constants checked here.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int itemTypeLabelId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				itemTypeLabelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				itemTypeLabelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				itemTypeLabelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(itemTypeLabelId);
	}

	/**
	 * statusText is updated even when the label view cannot be found, so the text can still be
	 * saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Publishes an empty playlist shell (key, saved modes and owner class) as the manager's
	 * current playlist, then starts the EXPAND action with the four resource-array ids and asks
	 * for the result to be saved. The refresh spinner is shown until PLAYLIST_EXPANDED, or an
	 * ERROR broadcast with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		// Start expanding this playlist
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493316_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.playlistKey = "Audio493316/playlist_17";

		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio493316_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493316_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493316_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493316_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493316_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493316_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter; later calls only swap its playlist. The saved scroll
	 * position is then restored, and any pending auto-play or refresh is resolved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493316));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: play only when the service is stopped or paused
			// on another playlist, then consume autoPlayTrack.
			if (autoPlayTrack >= 0) {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh this returns early, so refreshPending keeps its value.
				if (!refreshPending)
					return;
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes. List position and track index go to
	 * the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved lookup falls back to OFF, so the playlist, service and OFF fallbacks are reached
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name of the enum.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeString = preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	/**
	 * Same pattern as the repeat mode, with SEQUENTIAL as the stored default; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			String modeString = preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}

	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

	/**
	 * Keys in the activity-private preferences written by saveListPosition. Only LIST_INDEX_KEY is
	 * read back in this class, by restoreListPosition.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAY_STATE_KEY = "playerState";
	private static final String TRACK_INDEX_KEY = "currentTrack";

	/**
	 * Scrolls to the saved first row, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first completely visible row. -1, which the layout manager returns when no row is
	 * fully visible, as with an empty list, is stored as 0. The playlist's player state and
	 * current index are saved alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preedit = preferences.edit();
				if (preedit != null) {
					preedit.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						preedit.putString(PLAY_STATE_KEY, playlist.playerState.name());
						preedit.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}
					preedit.commit();
				}
			}
		}
	}

	/**
	 * The seek bar field may have been nulled by onStop, so it is looked up again before being
	 * reset to 0.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * False whenever the service or the local playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view at once when the menu item exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu can expand it later.
	 */
	private void showRefreshAction() {
		boolean startLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up fresh on every call because onStop nulls it. When the service is
	 * absent or playing another playlist, the whole control bar is reset to "no track". Otherwise
	 * max, position and total time come from the service, the title is set only if none is shown
	 * yet, and the progress loop starts while playing.
	 */
	private void updatePlaybackViews() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);

		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when no label is cached, no text is stored, or the
			// no_track text is showing, so a title already set by a broadcast is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int currentSeekPosition = audioService.getCurrentPosition();
			String currentTimeText;
			if (currentSeekPosition != -1) {
				seekBar.setProgress(currentSeekPosition);
				currentTimeText = TimeFormat.format(currentSeekPosition);
			} else {
				seekBar.setProgress(0);
				currentTimeText = "0:00";
			}
			setCurrentTimeText(currentTimeText);
			String totalTimeText;
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				totalTimeText = TimeFormat.format(totalTime);
			} else {
				totalTimeText = "0:00";
			}
			setTotalTimeText(totalTimeText);
			if (audioService.isPlaying()) {
				// still playing, update progress periodically
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener is installed on every call. Only user drags (fromTouch) seek, and they
		// reach the service only when it is playing this playlist; the time label follows the drag
		// in every case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromTouch) {
				if (fromTouch && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseVisibility(audioService.isPlaying());
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is published through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.SAVE", null, this, Audio493316_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493316_playlist.json");
		Audio493316_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both icons follow the saved modes, not the playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The label is made visible again after the timer stops, because a tick may have left it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as the -1 RecyclerView reports for rows without a position, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected reads back. The ringtone
	 * entry also needs a device with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493316_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached, using the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the stored request is retried if the permission is
	 * now granted and both pending values are set; the retry still goes through the
	 * storage-permission step. A denial clears the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 if there is no
	 * playlist. Previous and next go to the service only when it is playing this playlist;
	 * otherwise they move the local cursor and redraw the rows. Shuffle toggles between its two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		Intent actionIntent;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index sent is the playlist cursor, which onClick's previous and next
				// branches may have moved while nothing was playing.
				actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				startService(actionIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
		}
	}

	/**
	 * The item id is the row position and the group id picks the action. An id of -1 and unknown
	 * groups go to the superclass, and every handled group returns true, even when its checks made
	 * it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		Intent intent;
		int groupId = item.getGroupId();
		switch(groupId) {
			// Only the item is stored here; showing the progress dialog triggers onPrepareDialog,
			// which starts the actual info fetch.
			case 6: // track info
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DialogId.TRACK_INFO_GETTING);
					}
				}
				break;
			case 1: // ringtone
				// The system write-settings grant is checked first and the storage permission
				// second, with both steps carrying the same type and index.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;
			case 4: // share
				// Share text comes from buildNowPlayingText, with the app name used if that text
				// is empty. The chooser-less ACTION_SEND intent is started only when an item was
				// found.
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								String displayTitle = AppDetails.getAppName(this, fallbackTitleId);
								nowPlayingText = getString(R.string.listening_to, displayTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Builds a play intent for the service, with the track index, playlist id, manager
			// prefix, title and a nested PendingIntent that reloads the playlist. It is wrapped in
			// a PendingIntent so the cache service can start playback when the download finishes.
			// Two separate RequestCodes.next() values keep the two PendingIntents from being
			// matched as one.
			case 11: // download to cache, then play
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent explicitIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
						explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemIndex);
						explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", playlist.id);
						explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493316_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty())
							explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);

						// Lets the service reload this playlist
						Intent loadPlaylistIntent = Audio493316_PlaylistManager.createLoadIntent(this, "Audio493316_playlist.json");
						explicitIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, explicitIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY and the PendingIntent is sent to start it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", pendingIntent);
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
			case 12: // download to cache
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					// Only downloadable, non-live items are queued; a bound service is called
					// directly, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one this does nothing.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // rewind to the start
				// For the current track the service seeks to 0 and the cached item size is reset.
				// For any other row only the cache size is reset, and only when the cache service
				// is bound. Rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // remove from cache
				// A bound cache service deletes directly; otherwise a DELETE intent for the URI is
				// sent.
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Setup runs in this order: inflate the control bar and wire its buttons, set up the list,
	 * restore saved state, then pick the playlist source. When the manager is idle, an expandable
	 * playlist is loaded from its saved file, and a fixed one is built from resources and shown at
	 * once. When the manager is busy, its broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio493316_activity_title);

		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
		if (stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own root id instead of taking a new
			// one.
			stubView.setInflatedId(View.NO_ID);
			View inflatedView = stubView.inflate();
			if (inflatedView == null) {
				stubView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip full relayouts.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean refreshRequested = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Check if we are waiting to get track info
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was interrupted by recreation forces a fresh playlist load below.
			if (pendingTrackItem != null)
				refreshRequested = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		if (!Audio493316_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493316_track_types, R.array.Audio493316_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms. It drops to 0 when a track-info dialog was
				// open or an info fetch was pending.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				if (showingTrackInfo || refreshRequested)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.playlistKey = "Audio493316/playlist_17";
				Playlist.PlaylistExpander builder = playlistBuilder.fromResources(this,
						R.array.Audio493316_track_files,
						R.array.Audio493316_track_titles,
						R.array.Audio493316_track_descriptions,
						R.array.Audio493316_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable check sets both flags; after recreation the
				// restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio493316_track_types, R.array.Audio493316_track_files);
			}
			// See if a refresh request is pending
			if (Audio493316_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Force hardware volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyThemeColor(-1);
	}

	/**
	 * TRACK_INFO inflates the view that onPrepareDialog fills each time the dialog is shown; OK or
	 * cancel clears showingTrackInfo, so it is not reopened after recreation. TRACK_INFO_GETTING
	 * is an indeterminate progress dialog whose cancel stops a running info task and forgets the
	 * pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DialogId.TRACK_INFO:
				LayoutInflater infoInflater = LayoutInflater.from(Audio493316.this);
				trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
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
			case DialogId.TRACK_INFO_GETTING:
				ProgressDialog progressDialog = new ProgressDialog(Audio493316.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DialogId.TRACK_INFO_GETTING);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned as an action with its icon, or removed when sharing is hidden. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner that was asked for
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide share option if necessary
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Cancels any info fetch so its callback does not show dialogs on a finished activity, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share text comes from the service when a track is loaded: its now-playing text, unless it is
	 * no_track, plus the current item's URI if shareable. Without a loaded track it comes from the
	 * playlist's current item, with the app name as a last fallback. The shuffle cases leave
	 * consumed false, so the superclass also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String statusTitle = audioService.getNowPlayingText();
					if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, statusTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					String displayTitle = AppDetails.getAppName(this, fallbackTitleId);
					nowPlayingText = getString(R.string.listening_to, displayTitle);
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sharingIntent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and current track even if the activity is not
		// resumed again.
		saveListPosition();
		changingConfig = false;
	}

	private static class DialogId {
		/**
		 * Ids for the managed dialogs opened with showDialog and handled in onCreateDialog and
		 * onPrepareDialog.
		 */
		static final int TRACK_INFO = 2;
		static final int TRACK_INFO_GETTING = 3;
	}

	/**
	 * For TRACK_INFO it fills the title, using track_has_no_title when empty, and shows each of
	 * artist, album, year, stream status and description together with its heading and divider
	 * only when its text is non-empty. For TRACK_INFO_GETTING it starts the fetch for
	 * pendingTrackItem with a task chosen by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DialogId.TRACK_INFO) {
			// Skipped when the dialog is being shown without fresh info or before its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll to saved position after dialog is visible
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the dialog has laid out its content;
						// an immediate scrollTo could be clamped to zero.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		} else if (id == DialogId.TRACK_INFO_GETTING) {
			final AudioItem infoItem = pendingTrackItem;
			if (infoItem != null) {
				// Live streams get a stream-metadata lookup unless their URI matches lastBadHtml,
				// in which case the dialog opens at once with empty metadata.
				if (infoItem.type.isLiveStream()) {
					if (isNewBadHtml(infoItem.uri)) {
						pendingTrackItem = infoItem;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onStreamMetadata(StreamMetadata metadata) {
								showTrackInfo(infoItem, metadata);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfo(infoItem, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = infoItem;
				// The shared callback for asset and remote lookups clears the fetch state, closes
				// the progress dialog, fills the fields (falling back to the item title when none
				// was found), and opens the info dialog.
				TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(DialogId.TRACK_INFO_GETTING);
						trackInfoTitle = (title != null && title.length() > 0) ? title : infoItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = infoItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DialogId.TRACK_INFO);
					}
				};
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					infoTask = assetTask;
					try {
						String uri = infoItem.uri;
						String assetFolder = playlist != null ? playlist.folder : "Audio493316/playlist_17";
						// The asset path joins folder and URI. For example, folder
						// "Audio493316/playlist_17" and URI "a.mp3" give
						// "Audio493316/playlist_17/a.mp3"; a null or empty folder leaves the URI
						// alone.
						String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						// Removal is posted instead of done here, because this code runs while the
						// progress dialog is being prepared for display.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DialogId.TRACK_INFO_GETTING);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{infoItem.uri});
				return;
			}
			// No pending item means nothing to fetch, so the progress dialog is closed again.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DialogId.TRACK_INFO_GETTING);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio entries that match the saved shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuItemId);
				if (shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(repeatMenuItemId);
				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone kind stored by setRingtoneWithPermission. An empty grant
	 * array means the request was cancelled, so nothing is set. The pending request is cleared on
	 * every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, while
	 * SAVED reloads the saved file with a 24-hour max age (86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio493316_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		changingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's live scroll offset is read before saving, so a reopened dialog returns to
	 * the same place. Each key here is the one onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * playerType is refreshed first. The service is bound once, using the START action with player
	 * type 0. The three local receivers are registered only if not already present, and
	 * updatePlaybackViews draws the bar from whatever service state exists; before the connection
	 * completes, that is the "no track" state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		boolean needRegistration = audioServiceReceiver == null;
		if (needRegistration) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		needRegistration = setRingtoneReceiver == null;
		if (needRegistration) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		needRegistration = playlistManagerReceiver == null;
		if (needRegistration) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Runs before the service connects on a first start, so it shows the reset state until
		// onServiceConnected calls it again.
		updatePlaybackViews();
	}

	/**
	 * Order matters: blinking stops first, the playlist is saved only if the manager is not
	 * already saving or expanding, then the cache task is cancelled, the service unbound and all
	 * receivers removed. Cached view references are dropped so they are looked up again after
	 * restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		if (playlistExpandable && !Audio493316_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister audio service broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone service broadcast receiver
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager broadcast receiver
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour was found, so the control bar keeps its background; the
		// text colour still goes to applyThemeColor, where -1 means "derive from the theme".
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the new playlist, apply the
	 * saved modes and sync it with the service; LOADED also saves it and refreshes the playback
	 * views. NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. For example, a null service gives
				// false, a service with no playlist gives true, and a service playing the old
				// local playlist gives true, while a service on some other playlist gives false.
				boolean syncService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio493316_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Apply settings to loaded playlist and use that in place of original
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistState();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackViews();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio493316_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner never stays up
				// after an expansion.
				hideRefreshAction();
			} else if (!"com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into view updates, ignoring all of them while the service is not
	 * playing this playlist. STATE_CHANGED sets the buttons, blinking and title for each state and
	 * then redraws the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates
	 * the title, and ERROR shows the message in the title label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only update the UI if it's this playlist that's playing
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state string.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackViews();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and a real title is
				// shown, the title is blanked instead of updated.
				if (titleText == null || titleText.length() == 0)
					titleText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					titleText = "";
				}
				setTrackTitle(titleText);
			} else if (!"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with live
	 * playback, then returns whether anything changed. onPostExecute redraws the list on the UI
	 * thread. With a service connected it also queues retries and updates play status; without one
	 * it only reconciles the cached flag. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio493316 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheAvailable();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used so no item
					// matches as the current track.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// An entry marked cached loses that mark if the cache is unavailable or
									// its file is gone; a downloaded but unmarked entry is marked
									// cached or reset to NONE.
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheItemStatus = cacheItem.state;
								// With auto-download on, queued entries are sent for download
								// again, but only for downloadable, non-live items.
								if (queueEnabled && cacheItemStatus == CacheItem.CacheState.QUEUED) {
									// Try to download a queued item again if it's a file, not a stream
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (playingThisPlaylist && isCurrentItem) {
								// Update current item's status
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry whose file still exists is left alone; otherwise
								// its flag is cleared. An uncached entry is looked at only if
								// DOWNLOADED, and then it is marked cached when its file exists or
								// reset to NONE when it does not.
								if (cacheItem.cached) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows are redrawn only if the pass finished without cancellation and actually changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
