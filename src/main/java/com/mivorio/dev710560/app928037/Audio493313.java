/*
 * Shows a list of audio tracks with a playback control bar and drives a separate playback service
 * by starting it with intents. Either the playlist is built at once from resource arrays, or, when
 * it is expandable, a playlist manager service loads or expands it and reports back through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the playback service and
 * registers three local receivers, and onStop undoes both. The connection callback settles which
 * Playlist object the activity and the service share. Shuffle and repeat modes are kept in shared
 * preferences and copied into both playlists, and per-track menu actions set sounds behind
 * permission prompts, share text, manage downloads and open a track-info dialog whose state
 * survives recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio493313 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Content view of the track-info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
	 * fills it, and onSaveInstanceState reads the current scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Index passed to AppDetails.getAppName when building the fallback share text.
	 */
	int labelIndex = -1;
	/**
	 * The fields from here to the description field hold the texts of the track-info dialog. They
	 * are set on the UI thread just before showDialog(2), saved in onSaveInstanceState and
	 * restored in onCreate, so the dialog can be rebuilt after recreation. A null or empty value
	 * hides that row's heading, rule and text in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 shows; non-null means a lookup is
	 * in flight. It is saved as a parcelable, so onCreate can tell that a lookup was interrupted
	 * and onPrepareDialog(3) can start it again from this field.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup for pendingItem, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it. Every result path clears it before showing the info dialog.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose metadata lookup gave nothing. It is written from the
	 * lookup callback, hence volatile. While it matches, the next info request for that stream
	 * skips the lookup and shows plain info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It selects the file-load path in onCreate, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist. refreshList or the
	 * service connection consumes it, whichever finds both present first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Shared by all instances; answers isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu shows it once refreshMenuItem is known, and the flag survives recreation
	 * through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh action; it is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when the title view was missing. Several places
	 * compare it with the no_track string to decide whether a real title is on screen.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheApi loadTask;
	/**
	 * The sound request parked while a permission is asked for: the request code 1-3 here and the
	 * playlist index in pendingAction. -1 in either means nothing is pending, and every path that
	 * finishes or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingAction = -1;
	/**
	 * Replaced with the stored player type at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and the dimmed tint for inactive indicators. applyThemeColors
	 * overwrites both initial values from the theme or the toolbar swatch.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * True from the bindService call on, so that onStart and playTrack do not bind a second time
	 * while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Switches for the track context menu. Only enabled actions get a menu entry, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Phase of the blinking time label; flips on each blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Lookup callbacks post through it to reach the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh start, or -1. It is played once
	 * the playlist and the service both exist, but only when the service is stopped or is paused
	 * on another playlist, so a running session is not cut off. After one check it is always reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private static boolean enabled = true;

	/**
	 * Binding to the playback service reconciles the activity's playlist with the one the service
	 * already holds. If the service has a non-empty playlist that matches ours, the service
	 * instance is adopted so both sides share one object and its current index. If the service has
	 * none, ours is handed over. In both cases startIndex is reset to 0 and auto-play is turned
	 * off so binding alone never starts playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceReference, and audioService is still
			// tested for null before each use below.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			Audio493313.this.audioService = (AudioService) serviceBinder.serviceReference.get();
			Audio493313.this.serviceBound = true;
			Audio493313.this.updatePlaybackUi();
			// Paused playback of this same playlist starts the blinking again; onStop stops it
			// whenever the activity leaves the screen.
			if (Audio493313.this.audioService != null && Audio493313.this.isPlayingCurrentPlaylist()
					&& Audio493313.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				Audio493313.this.startBlinking();
			}

			if (Audio493313.this.playlist != null && Audio493313.this.audioService != null) {
				Playlist servicePlaylist = Audio493313.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio493313.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio493313.this.playlist = servicePlaylist;
						Audio493313.this.audioService.startIndex = 0;
						Audio493313.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio493313.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio493313.this.audioService.setPlaylist(Audio493313.this.playlist);
					Audio493313.this.audioService.startIndex = 0;
					Audio493313.this.audioService.setAutoPlay(false);
				}

				// Auto-play runs here only when the service is idle or paused on another playlist.
				// The request is consumed either way, so it fires at most once.
				if (Audio493313.this.autoPlayTrack >= 0) {
					boolean samePlaylist = Audio493313.this.playlist
							.isSamePlaylist(Audio493313.this.audioService.getPlaylist());
					if (Audio493313.this.audioService.isStopped()
							|| Audio493313.this.audioService.isPaused() && !samePlaylist) {
						Audio493313.this.playTrack(Audio493313.this.autoPlayTrack);
					}
					Audio493313.this.autoPlayTrack = -1;
					Audio493313.this.autoPlayPending = false;
				} else if (Audio493313.this.autoPlayPending) {
					Audio493313.this.playTrack(0);
					Audio493313.this.autoPlayPending = false;
				}
			}

			Audio493313.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			Audio493313.this.serviceBound = false;
		}
	};
	/**
	 * On connect it keeps the cache service and calls selectFile before loadAndMerge with this
	 * activity's cache file. On disconnect it forgets the load task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			Audio493313.this.cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			Audio493313.this.cacheBound = true;
			Audio493313.this.cacheService.selectFile("audio_cache.dat");
			Audio493313.this.cacheService.loadAndMerge("Audio493313_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio493313.this.cacheBound = false;
			Audio493313.this.loadTask = null;
		}
	};
	// Toggles the current time label while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio493313.this.currentTimeView != null) {
				TextView view;
				if (Audio493313.this.blinkVisible) {
					view = Audio493313.this.currentTimeView;
					view.setVisibility(0);
				} else {
					view = Audio493313.this.currentTimeView;
					view.setVisibility(4);
				}

				// Flipping after each tick alternates VISIBLE (0) and INVISIBLE (4). INVISIBLE
				// keeps the label's space, so the control bar does not reflow while it blinks.
				Audio493313.this.blinkVisible = !Audio493313.this.blinkVisible;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself to the
	 * seek bar after 1000 ms as long as the service reports playing. When playback stops, the next
	 * run does not repost and the chain ends. A position of -1 shows as 0:00.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (Audio493313.this.audioService != null) {
				if (Audio493313.this.seekBar != null) {
					int position = Audio493313.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio493313.this.seekBar.setProgress(position);
						Audio493313.this.setCurrentTimeText(TimeFormat.format(position));
					} else {
						Audio493313.this.seekBar.setProgress(position);
						Audio493313.this.setCurrentTimeText("0:00");
					}

					if (Audio493313.this.audioService.isPlaying()) {
						Audio493313.this.seekBar.postDelayed(Audio493313.this.progressTicker, 1000L);
					}
				}
			}
		}
	};
	private AudioService audioService;
	private boolean serviceBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Builds share text for a track: the title with the non-empty artist, album and year in
	 * parentheses, then the URI when hasShareableUri holds. Without a title, only the URI is used.
	 * Title T, artist A, no album and year Y give "T (A, Y)"; no artist, album B and year Y give
	 * "T (B, Y)". The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							text = text + year;
						}
					} else {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}

					title = text + ")";
				}

				if (item.hasShareableUri()) {
					// A space goes between title and URI only when the title is non-empty.
					result = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					result = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, result);
	}

	/**
	 * Sets a ringtone, notification or alarm sound for a playlist index once storage may be
	 * written. The request is parked first so the permission result can finish it. If permission
	 * is missing, it either shows a rationale whose OK button asks for it or asks at once, and
	 * onRequestPermissionsResult then calls setSound. With permission already granted it calls
	 * setSound directly and clears the parked request.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingAction = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// -2 is the negative button and -1 the positive one; the negative
								// button, a cancel and any other value all drop the parked
								// request.
								switch (which) {
									case -2 :
										Audio493313.this.pendingRequestCode = -1;
										Audio493313.this.pendingAction = -1;
										break;
									case -1 :
										ActivityCompat.requestPermissions(Audio493313.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Audio493313.this.pendingRequestCode);
										break;
									default :
										Audio493313.this.pendingRequestCode = -1;
										Audio493313.this.pendingAction = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio493313.this.pendingRequestCode = -1;
								Audio493313.this.pendingAction = -1;
							}
						});
				return;
			}

			// Without a rationale to show, the request goes out directly; the parked fields stay
			// set until the permission result arrives.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		// Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm).
		switch (requestCode) {
			case 1 :
				this.setSound(itemIndex, 1);
				break;
			case 2 :
				this.setSound(itemIndex, 2);
				break;
			case 3 :
				this.setSound(itemIndex, 4);
				break;
			default :
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingAction = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
	 * its maximum-age extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.action.LOAD", null,
				this, Audio493313_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493313_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream and opens the info dialog. The lookup callback
	 * also reaches it, so the dialog work is posted to the main-thread handler. The pending lookup
	 * is cleared first, so cancelling the progress dialog afterwards finds no task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog dismisses the progress dialog and drops it, so the next request
					// builds a fresh one through onCreateDialog.
					Audio493313.this.removeDialog(3);
					String shoutcastText;
					// StreamMetadata.empty() is compared by identity, as a sentinel meaning "lookup
					// returned nothing".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// With a non-empty song title, the dialog title becomes the item title, a
						// blank line, then the song title.
						if (metadata.getSongTitle().length() > 0) {
							Audio493313.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							Audio493313.this.trackInfoTitle = item.title;
						}

						shoutcastText = new StringBuilder()
								.append(Audio493313.this.getString(metadata.streamStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(newline)
								.append(Audio493313.this.getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)))
								.append(newline)
								.append(Audio493313.this.getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners)))
								.append(newline)
								.append(Audio493313.this.getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners)))
								.append(newline)
								.append(Audio493313.this.getString(R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate)))
								.toString();
					} else {
						Audio493313.this.trackInfoTitle = item.title;
						shoutcastText = "";
					}

					Audio493313.this.trackInfoShoutcast = shoutcastText;
					// Stream info has no artist, album or year, so those rows are hidden.
					Audio493313.this.trackInfoArtist = "";
					Audio493313.this.trackInfoAlbum = "";
					Audio493313.this.trackInfoYear = "";
					Audio493313.this.trackInfoDescription = item.description;
					Audio493313.this.trackInfoScrollY = 0;
					Audio493313.this.showingTrackInfo = true;
					Audio493313.this.showDialog(2);
					Audio493313.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with the active tint for SHUFFLE and the inactive tint otherwise,
	 * resetting the icon for the other modes. It looks the view up on each call and does nothing
	 * when the control bar is absent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL :
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE :
					button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
				default :
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, saves it and shows
	 * message when non-empty. The service's playlist is shuffled only when hasSameOrder reports a
	 * different order from the freshly shuffled local one. The mode is stored by enum name under
	 * PLAYLIST_MODE, which loadShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Picks the single-track icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
	 * ALL_TRACKS end up with the active tint, OFF and any other mode with the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF :
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK :
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS :
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
				default :
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
	 * the mode name under REPEAT_MODE and shows message when non-empty. Options-menu calls pass
	 * null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel both go to clickListener, which tells them apart by the button value; back
		// or a touch outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Shows pause and hides play only while the service plays this activity's playlist; otherwise
	 * it shows play. GONE (8) lets the visible button take the shared slot. Both views are looked
	 * up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True when uri is non-null and differs from the last stream URI whose lookup failed; with no
	 * failure recorded, every non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Turns a cache file name into a path through the cache service and tests that path on disk.
	 * The result is false when the service is missing or the name is null or empty.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Parks the sound request and asks, through a confirm dialog, to open the system
	 * write-settings screen for this package. The screen is started for result 50, which
	 * onActivityResult checks before retrying. Declining or cancelling drops the parked request.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingAction = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2 :
								Audio493313.this.pendingRequestCode = -1;
								Audio493313.this.pendingAction = -1;
								break;
							case -1 :
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
								Audio493313.this.startActivityForResult(intent, 50);
								break;
							default :
								Audio493313.this.pendingRequestCode = -1;
								Audio493313.this.pendingAction = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio493313.this.pendingRequestCode = -1;
						Audio493313.this.pendingAction = -1;
					}
				});
	}

	/**
	 * Hands a loaded playlist to the service while keeping the track it is playing. A different
	 * playlist object that is not the same playlist returns early and is never set. For the same
	 * playlist, the service playlist's current index is kept when it points at the playing track.
	 * Otherwise the playing item is looked up in the new list, first as an item and then by URI.
	 * Example: the index points at track a while b plays, and b is at 3 in the new list, so the
	 * new current index becomes 3.
	 */
	private void placeInto(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.checkThread();
				if (current != newPlaylist) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// A track that was not found leaves -1, which isValidIndex rejects, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied in every case where the service had a playlist,
				// including when it is this same object.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one showing instead of waiting
	 * behind it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Recolours the control bar. A color of -1 is treated as no colour given, and the active tint
	 * then becomes the primary text colour of the toolbar theme if one resolves. The inactive tint
	 * is the active one dimmed through the same theme and is used only for the shuffle and repeat
	 * indicators.
	 */
	private void applyThemeColors(int color) {
		int theme;
		if (color == -1) {
			theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			this.activeTint = color;
		}

		this.inactiveTint = this.activeTint;
		theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme), this.activeTint);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}
	}

	/**
	 * Starts SetRingtoneService with the item, the playlist folder and the sound type (1, 2 or 4)
	 * as extras. It refuses with a toast when external storage is not mounted, when the playlist
	 * or item is missing, when the item is a live stream, or when a ringtone is asked for on a
	 * device without telephony.
	 */
	private void setSound(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getSoundTypeName(ringtoneType)), 1).show();
					} else if (!this.hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getSoundTypeName(ringtoneType)), 1).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays a playlist index: marks it current, gives the playlist to the service and sends the
	 * service's play action with the index. The item comes from the adapter, so before an adapter
	 * exists, or while the service is not connected, only the current index changes. titleView is
	 * cleared so that updatePlaybackUi re-finds it and shows the service's now-playing text.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			// When the service is not bound yet, it binds with the same intent and leaves the UI
			// refresh to onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, 1);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Returns the event name "audio_event".
	 */
	private static String getEventPrefix() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase());
		builder.append("_event");
		return builder.toString();
	}

	/**
	 * Maps a sound type to its display name. Only 1, 2 and 4 are accepted; 3 or any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case 1 :
				name = this.getString(R.string.ringtone);
				break;
			case 2 :
				name = this.getString(R.string.notification_sound);
				break;
			case 3 :
			default :
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			case 4 :
				name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	/**
	 * statusText is set even when the view is missing, so the text still reaches the saved state
	 * and later comparisons.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
	 * save it to the JSON file afterwards. An expander carrying the key, the current modes and the
	 * owner class is built and published through setCurrentPlaylist before the start request goes
	 * out. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio493313_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio493313/playlist_15";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio493313_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio493313_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio493313_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio493313_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio493313_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493313_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * restores the saved scroll row. With both a playlist and the service present it also serves a
	 * pending auto-play, autoPlayTrack first and track 0 otherwise, under the same
	 * idle-or-other-playlist rule as the service connection.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio493313));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// Without any auto-play request there is nothing more to do.
				if (!this.autoPlayPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Store for the shuffle and repeat modes under a fixed file name, separate from the
	 * activity-private getPreferences store that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", 0);
	}

	/**
	 * The stored preference wins. The fallbacks apply only when loadRepeatMode returns null, which
	 * happens only when getSharedPreferences gives null. A missing key reads as OFF, so a fresh
	 * install reports OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode; a missing key reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf needs the stored text to be a RepeatMode name, which is always what setRepeatMode
	 * writes.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(
						preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads back only the row saved by saveListPosition, defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state and current index, in the activity-private preferences.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * True when the service holds the same playlist as this activity according to isSamePlaylist.
	 * Most controls and every service broadcast are ignored otherwise, leaving playback of another
	 * playlist alone.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant the settings
		// permission at install, so they always pass.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// Phone type 0 is PHONE_TYPE_NONE, so only a device that reports no phone radio returns
		// false; a missing TelephonyManager counts as having one.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * The expanded refresh action view acts as the spinner. Before the options menu exists,
	 * progressPending records the request so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshSpinner() {
		boolean pending = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}

		this.progressPending = pending;
	}

	private void hideRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressPending = false;
	}

	/**
	 * Brings the control bar in line with the service. While our playlist is in the service it
	 * enables the bar, sets its maximum to the duration, fills the labels and title, starts the
	 * ticker when playing and installs the seek listener. Otherwise it resets to 0:00 and no_track
	 * and stops the blinking. The seek bar is looked up again on each call because onStop drops
	 * the reference.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when its view is unset or it shows nothing or
					// no_track, so a title from a broadcast stays.
					if (this.titleView == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTimeText(timeText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressTicker, 1000L);
					}
				} else {
					// Before a track has loaded, the bar stays enabled but at zero.
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek. Ticker and broadcast setProgress calls also reach
						// this listener, with fromUser false, and are ignored.
						if (fromUser && Audio493313.this.audioService != null) {
							if (Audio493313.this.isPlayingCurrentPlaylist()) {
								Audio493313.this.audioService.seekTo(progress);
							}

							Audio493313.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the JSON file. It runs
	 * after a load and from onStop.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.action.SAVE", null,
				this, Audio493313_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493313_playlist.json");
		Audio493313_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Stopping also forces the label visible, since the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		this.playTrack(index);
		getEventPrefix();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu. The group id names the action and the item id carries the
	 * playlist index, and onContextItemSelected reads both back. Group 6 is info, 1 ringtone (only
	 * with telephony), 2 notification, 3 alarm and 4 share. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio493313_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 50 comes back from the write-settings screen. The grant is checked again instead
		// of trusting resultCode. On success the parked request resumes through
		// setSoundWithPermission, which may still ask for storage permission.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingAction != -1) {
					this.setSoundWithPermission(this.pendingRequestCode, this.pendingAction);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play gives our playlist to the service and starts from its current index, or 0 when
			// there is no playlist.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(
						new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays our playlist, prev and next go to the service. Otherwise
			// they only move the local current index and redraw the list.
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(
						new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}

			if (this.playlist != null) {
				this.playlist.moveToPrevious();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				this.startService(
						new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}

			if (this.playlist != null) {
				this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}

			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (this.getRepeatMode()) {
				case OFF :
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Dispatches on the group id given when the menu was built, using the item id as the
		// playlist index.
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.pendingItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1 :
				if (this.ringtoneAllowed) {
					// The sound groups go straight to setSoundWithPermission when writing settings
					// is allowed, or through requestSettingsPermission first. The group number
					// doubles as the request code.
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(1, itemId);
					} else {
						this.requestSettingsPermission(1, itemId);
					}
				}
				break;
			case 2 :
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(2, itemId);
					} else {
						this.requestSettingsPermission(2, itemId);
					}
				}
				break;
			case 3 :
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(3, itemId);
					} else {
						this.requestSettingsPermission(3, itemId);
					}
				}
				break;
			case 4 :
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String text = this.describeTrack(item);
							// A zero-length text falls back to sharing the app name.
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to,
										AppDetails.getAppName(this, this.labelIndex));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 11 :
				// Download the track into the cache and play it once it is saved.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Two fresh request codes keep the play and load PendingIntents apart;
						// PendingIntents with equal intents and equal request codes would be the
						// same object.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
								Audio493313_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
						}

						Intent loadIntent = Audio493313_PlaylistManager.createLoadIntent(this,
								"Audio493313_playlist.json");
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service gets the download call directly. Otherwise a
							// DOWNLOAD intent carrying the autoplay flag and the play
							// PendingIntent starts the service.
							if (this.cacheService != null) {
								this.cacheService.startDownload(item.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
										pendingPlay);
								this.startService(downloadIntent);
							}

							getEventPrefix();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			case 12 :
				// Downloads without playing, either by intent or through the bound cache service.
				// Live streams and items that cannot be downloaded are skipped.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.cacheService == null) {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.cacheService.download(item.uri);
						}
					}
				}
				break;
			case 13 :
				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14 :
			case 15 :
				this.playTrack(itemId);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				break;
			case 16 :
				// Pause and stop act only when the item is the current track of the playlist the
				// service is playing, and they turn off the service's auto-play first.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(
							new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17 :
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18 :
				// Rewinds: when the item is the service's current track it seeks to 0. When the
				// cache service is bound it resets the item's stored size to 0. The list is
				// redrawn if either happened.
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19 :
				// Deletes the cached copy, by intent when the cache service is not bound.
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						} else {
							this.cacheService.deleteCache(item.uri);
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the control stub, wires the buttons, restores the dialog and menu state, then
	 * obtains the playlist. If the manager is already loading or expanding, only flags and the
	 * spinner are set and the playlist arrives by broadcast. Otherwise an expandable playlist is
	 * loaded from file asynchronously, and a fixed one is built from the resource arrays and shown
	 * at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio493313_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
		// relayout.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not repeat the
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		if (!Audio493313_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493313_track_types,
					R.array.Audio493313_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				long maxAge;
				// A zero maximum age is passed while a track-info dialog shows or is being
				// fetched, and one day (86,400,000 ms) otherwise.
				if (!this.showingTrackInfo && !gettingTrackInfo) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio493313/playlist_15";
				expander = expander.fromResources(this, R.array.Audio493313_track_files, R.array.Audio493313_track_titles,
						R.array.Audio493313_track_descriptions, R.array.Audio493313_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493313_track_types,
						R.array.Audio493313_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Audio493313_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}
		}

		// 3 is the music stream, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track-info dialog. Both OK and cancel clear showingTrackInfo, so it is not restored
			// after recreation.
			case 2 :
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								Audio493313.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Audio493313.this.showingTrackInfo = false;
							}
						}).create();
				break;
			case 3 :
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog; with no task left, the cancel changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio493313.this.pendingTask != null) {
							Audio493313.this.pendingTask.cancel(true);
							Audio493313.this.pendingTask = null;
							Audio493313.this.pendingItem = null;
							Audio493313.this.removeDialog(3);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded. Holding it lets the spinner methods
		// expand and collapse it, and a spinner asked for earlier is shown now.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info lookup and drops the service reference before the superclass
		// teardown.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh :
				// Refresh saves the scroll row first, since the expanded playlist is shown through
				// refreshList, which restores it.
				this.saveListPosition();
				this.expandPlaylist();
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all :
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off :
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single :
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share :
				String text = "";
				// Share prefers the service's now-playing text plus a shareable URI. With nothing
				// loaded it describes the playlist's current item, and with no text at all it
				// falls back to the app name.
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppDetails.getAppName(this, this.labelIndex))
						: text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off :
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items report unhandled, so the superclass also receives them.
				handled = false;
				break;
			case R.id.shuffle_mode_on :
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop :
				if (this.audioService != null) {
					this.startService(
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default :
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list row each time the activity leaves the foreground.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. For dialog 2, each of artist, album, year, stream status and
		// description shows its heading, rule and text only when non-empty. For dialog 3 it starts
		// the lookup for pendingItem: stream metadata for live streams, an asset read for assets
		// and a remote read otherwise. Each result closes dialog 3 and opens dialog 2.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (valueText != null) {
						valueText.setText(this.trackInfoArtist);
						valueText.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (valueText != null) {
						valueText.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (valueText != null) {
						valueText.setText(this.trackInfoAlbum);
						valueText.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (valueText != null) {
						valueText.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (valueText != null) {
						valueText.setText(this.trackInfoYear);
						valueText.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (valueText != null) {
						valueText.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (valueText != null) {
						valueText.setText(this.trackInfoShoutcast);
						valueText.setVisibility(0);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (valueText != null) {
						valueText.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(0);
					}

					if (line != null) {
						line.setVisibility(0);
					}

					if (valueText != null) {
						valueText.setText(this.trackInfoDescription);
						valueText.setVisibility(0);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after the new text has been laid out;
							// scrolling at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio493313.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(8);
					}

					if (line != null) {
						line.setVisibility(8);
					}

					if (valueText != null) {
						valueText.setVisibility(8);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are queried for stream metadata unless the last lookup for this URI failed.
					if (this.isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						ShoutcastInfoTask.Listener streamCallback = new ShoutcastInfoTask.Listener() {
							@Override
							public final void onStreamMetadata(StreamMetadata metadata) {
								if (metadata == null || metadata == StreamMetadata.empty()) {
									Audio493313.this.lastBadHtml = item.uri;
								}

								Audio493313.this.showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask loader = new ShoutcastInfoTask(streamCallback);
						this.pendingTask = loader;
						loader.execute(new String[]{item.uri});
						return;
					}

					// A stream whose last lookup failed gets the empty sentinel directly, so no
					// new lookup starts.
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				this.pendingItem = item;
				TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
						Audio493313.this.pendingTask = null;
						Audio493313.this.pendingItem = null;
						if (Audio493313.this.handler != null) {
							Audio493313.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio493313.this.removeDialog(3);
									// Empty tags fall back: an empty title takes the item title,
									// and a null album, artist or year becomes empty and so hides
									// its row.
									Audio493313.this.trackInfoTitle = title != null && title.length() > 0
											? title
											: item.title;
									Audio493313.this.trackInfoAlbum = album != null
											? album
											: "";
									Audio493313.this.trackInfoArtist = artist != null
											? artist
											: "";
									Audio493313.this.trackInfoYear = year != null
											? year
											: "";
									Audio493313.this.trackInfoShoutcast = "";
									Audio493313.this.trackInfoDescription = item.description;
									Audio493313.this.trackInfoScrollY = 0;
									Audio493313.this.showingTrackInfo = true;
									Audio493313.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetLoader = new AssetInfoTask(fileCallback);
					this.pendingTask = assetLoader;
					try {
						String fileName = item.uri;
						// The asset path is the playlist folder plus the item URI, using the same
						// fixed path as the playlist key when no playlist is loaded.
						String folder = this.playlist != null ? this.playlist.folder : "Audio493313/playlist_15";
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio493313.this.removeDialog(3);
									Audio493313.this.trackInfoTitle = item.title;
									Audio493313.this.trackInfoShoutcast = "";
									Audio493313.this.trackInfoArtist = "";
									Audio493313.this.trackInfoAlbum = "";
									Audio493313.this.trackInfoYear = "";
									Audio493313.this.trackInfoDescription = item.description;
									Audio493313.this.trackInfoScrollY = 0;
									Audio493313.this.showingTrackInfo = true;
									Audio493313.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask metadataTask = new RemoteInfoTask(fileCallback);
				this.pendingTask = metadataTask;
				metadataTask.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// again.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio493313.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the current shuffle and repeat modes each time the menu
		// opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK :
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						checkedId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the group number from setSoundWithPermission, so 1-3 map to sound
		// types 1, 2 and 4 as there. An empty grantResults, as on an interrupted request, counts
		// as denied. The parked request is cleared in every case.
		switch (requestCode) {
			case 1 :
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSound(this.pendingAction, 1);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSound(this.pendingAction, 2);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setSound(this.pendingAction, 4);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingAction = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable playlist is refreshed by the manager's last
		// status: EXPANDED expands again, and SAVED reloads the file with a one-day age limit.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio493313_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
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
		// Set when the framework retains state for recreation; onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only when non-null, so its presence alone tells onCreate that a
		// lookup was interrupted.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live scroll view only while the info dialog shows;
		// otherwise the saved bundle carries no offset and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the playback service unless it is bound or a bind is pending, then registers the
		// receivers for service state, ringtone results and playlist manager results. onStop
		// unregisters all three and sets them to null, so each start registers them once.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent with the bind intent, as the play button does.
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}

		IntentFilter filter;
		if (this.audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Called without waiting for the connection so the bar shows its reset state until
		// onServiceConnected refreshes it.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.stopBlinking();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio493313_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 is treated as none. The foreground colour is passed on even then, and
		// applyThemeColors treats -1 as a request to use the theme.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	// Reconciles the cache state of each playlist track with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads it without a check.
		 */
		Audio493313 activity;

		/**
		 * Runs on a worker thread and reads the activity's playlist and services directly. For
		 * each track the cache knows, a cached flag is cleared when the file is gone or the cache
		 * is unavailable. A DOWNLOADED entry gets the flag set when its file exists, or drops to
		 * NONE otherwise. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isServicePlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentItem);
							if (this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With the service present, queued tracks start downloading when
								// auto-download is on, and PLAYING or STREAMING entries that are
								// not the current track of the service's playlist become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.cacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrentTrack)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track of the service's playlist takes STREAMING, PLAYING
							// or PAUSED from the service state.
							if (isServicePlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										// A stopped service leaves the current track's state as it
										// was.
										continue;
									}

									service = this.activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}

								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service, only the cached flags are checked against the
					// files on disk.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED adopt the manager's playlist, reapply the
	 * stored modes, keep the service's track through placeInto, and refresh the list and
	 * indicators. LOADED also saves and refreshes the control bar. NOT_LOADED falls back to
	 * expanding from the resource arrays, and an ERROR carrying ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist field is replaced: the service takes the new
				// playlist only if it had none or held the same playlist as the old one.
				boolean attachToService = Audio493313.this.audioService != null
						&& (Audio493313.this.audioService.getPlaylist() == null
								|| Audio493313.this.audioService.getPlaylist().isSamePlaylist(Audio493313.this.playlist));

				Playlist.RepeatMode repeatMode = Audio493313.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio493313.this.getShuffleMode();
				Playlist loaded = Audio493313_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio493313.this.playlist = loaded;
					Audio493313.this.playlist.repeatMode = repeatMode;
					Audio493313.this.playlist.shuffleMode = shuffleMode;
					Audio493313.this.placeInto(Audio493313.this.playlist);
					Audio493313.this.refreshList();
					Audio493313.this.updateModeIndicators();
					Audio493313.this.savePlaylist();
					if (attachToService) {
						Audio493313.this.audioService.setPlaylist(Audio493313.this.playlist);
						Audio493313.this.audioService.startIndex = 0;
					}

					Audio493313.this.updatePlaybackUi();
					if (Audio493313.this.audioService != null && Audio493313.this.isPlayingCurrentPlaylist()
							&& Audio493313.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio493313.this.startBlinking();
					}
				}
				return;
			}

			if ("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio493313.this.expandPlaylist();
				return;
			}

			if ("com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean attachToService = Audio493313.this.audioService != null
						&& (Audio493313.this.audioService.getPlaylist() == null
								|| Audio493313.this.audioService.getPlaylist().isSamePlaylist(Audio493313.this.playlist));

				Playlist.RepeatMode repeatMode = Audio493313.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio493313.this.getShuffleMode();
				Playlist expanded = Audio493313_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio493313.this.playlist = expanded;
					Audio493313.this.playlist.repeatMode = repeatMode;
					Audio493313.this.playlist.shuffleMode = shuffleMode;
					Audio493313.this.placeInto(Audio493313.this.playlist);
					Audio493313.this.refreshList();
					Audio493313.this.updateModeIndicators();
					if (attachToService) {
						Audio493313.this.audioService.setPlaylist(Audio493313.this.playlist);
						Audio493313.this.audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				Audio493313.this.hideRefreshSpinner();
				return;
			}

			if (!"com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (status != null) {
					if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
						Audio493313.this.hideRefreshSpinner();
					}
				}
			}
		}
	}

	/**
	 * Copies service broadcasts into the control bar and ignores them all while the service plays
	 * a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio493313.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				// Preparing shows pause early and resets the time. Stopped blanks a real title but
				// keeps no_track. Playing runs a full updatePlaybackUi so the ticker restarts.
				// Paused starts the blinking. Every state change redraws the list.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing :
						if (Audio493313.this.audioService != null) {
							Audio493313.this.setTrackTitle(Audio493313.this.audioService.getNowPlayingText());
						}

						Audio493313.this.updatePlayPauseButtons(true);
						Audio493313.this.stopBlinking();
						if (Audio493313.this.seekBar != null) {
							Audio493313.this.seekBar.setProgress(0);
						}

						Audio493313.this.setCurrentTimeText("0:00");
						break;
					case Stopped :
						Audio493313.this.resetProgress();
						Audio493313.this.updatePlayPauseButtons(false);
						Audio493313.this.stopBlinking();
						if (Audio493313.this.statusText != null
								&& !Audio493313.this.statusText.equals(Audio493313.this.getString(R.string.no_track))) {
							Audio493313.this.setTrackTitle("");
						}
						break;
					case Playing :
						Audio493313.this.updatePlaybackUi();
						Audio493313.this.updatePlayPauseButtons(true);
						Audio493313.this.stopBlinking();
						break;
					case Paused :
						Audio493313.this.updatePlayPauseButtons(false);
						Audio493313.this.startBlinking();
						break;
					default :
						break;
				}

				RecyclerView.Adapter adapter = Audio493313.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio493313.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					Audio493313.this.seekBar.setProgress(position);
					Audio493313.this.setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// A non-empty text is blanked while the service is stopped and a real title
					// shows, matching the handling of the Stopped state.
					if (Audio493313.this.audioService != null
							&& Audio493313.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& Audio493313.this.statusText != null
							&& !Audio493313.this.statusText.equals(Audio493313.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					// A null or empty text shows no_track.
					text = Audio493313.this.getString(R.string.no_track);
				}

				Audio493313.this.setTrackTitle(text);
				return;
			}

			if (!"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; an error without a message leaves it
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio493313.this.setTrackTitle(message);
				}
			}
		}
	}
}
