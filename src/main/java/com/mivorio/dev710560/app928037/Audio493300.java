/*
 * Runs the screen for one audio playlist: a RecyclerView of tracks plus transport controls that
 * drive a bound AudioService through start intents and direct calls. In onCreate the playlist is
 * either built straight from resource arrays or requested from Audio493300_PlaylistManager, which
 * answers with local broadcasts; PlaylistManagerReceiver then installs it, aligns it with the
 * service's playlist and redraws the list. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progress poll while playing. Context-menu
 * actions set tracks as system sounds after permission steps, share them, fetch track info through
 * dialogs 3 and 2, and drive the audio cache. Shuffle and repeat choices are kept in shared
 * preferences and pushed to both the local and the service playlist.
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio493300 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string to decide whether a title may be replaced or blanked,
	 * and it is saved in the instance state so a recreated screen shows the same title.
	 */
	private String statusText;
	/**
	 * Contents of track-info dialog 2. onMetadataReady fills them and onPrepareDialog reads them;
	 * each is saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from the moment dialog 2 is shown until its OK button or a cancel clears it;
	 * onPrepareDialog fills the info view only while it is set.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Lowercases the activity name and adds a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	private View trackInfoView;
	private AudioService audioService;
	/**
	 * Passed to AppDetails.getAppName when a share message would otherwise be empty.
	 */
	int fallbackTextId = -1;

	/**
	 * Remember which sound action and which track are waiting on a permission answer, because the
	 * answer arrives later in a callback. Value -1 means nothing is waiting; every outcome path
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Maps a sound type to its localized name for error toasts. The types are 1, 2 and 4, the
	 * values setItemAsSound receives; request code 3 is translated to type 4 before reaching here.
	 * Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}

	private AudioCacheApi cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built directly from resource arrays; it decides whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;

	/**
	 * Vertical scroll offset of the info dialog's text; read from the view on save and applied
	 * again after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is set before dialog 3 is shown, cleared when metadata
	 * arrives or the fetch is cancelled, and saved as a parcelable so a recreated screen restarts
	 * the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; dialog 3's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last stream URL whose query returned no metadata. It is written from the fetch listener
	 * callback and read on the main thread, which is why it is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * autoPlayPending asks for track 0 to be played once both the list and the service are ready;
	 * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
	 * onPause.
	 */
	private boolean autoPlayPending, retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a spinner request made before the refresh menu item
	 * existed, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView, totalTimeView, currentTimeView;
	private ImageButton playButton, pauseButton;

	private Toast toast = null;
	/**
	 * baseColor tints the controls and activeColor the shuffle and repeat indicators;
	 * applyToolbarColors recomputes both from the toolbar theme or swatch, with activeColor a
	 * dimmed form of baseColor.
	 */
	private int baseColor = 0xdfffffff, activeColor = 0xdfffffff;
	/**
	 * serviceBound is set once the connection reports in; serviceBinding marks a bind already in
	 * flight, so onStart does not bind a second time while waiting.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. With the values set here,
	 * share is offered and the three sound actions are not.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility to apply on the next blink tick; it flips after every tick.
	 */
	private boolean m_blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is consumed at most once, by
	 * refreshList or the service connection, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getSettings() {
		return this.getSharedPreferences(
				"com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Because loadRepeatMode returns null only when the preferences
	 * object is null, the fallbacks (playlist, then service, then OFF) apply only in that case.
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
	 * Same order as getRepeatMode: saved preference, then the local playlist, then the service,
	 * then SEQUENTIAL.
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

	/**
	 * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored text is not
	 * the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSettings();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	/**
	 * Reads the PLAYLIST_MODE key that setShuffleMode writes; a missing key yields SEQUENTIAL, and
	 * an unknown name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSettings();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row index stored by saveListPosition in the activity's own preferences, or to
	 * row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index when
	 * there is a playlist. It is called from onPause and before a refresh expands the playlist.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION is returned when no row is fully visible, for example on an empty list, and
		// is stored as row 0.
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// commit writes synchronously, so the values are on disk before the screen is
				// paused.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns true whenever the service holds the same playlist as this screen, whether or not
	 * anything is playing. Most control paths use it to decide whether the service or the local
	 * playlist should act.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A blink tick may have left the time text invisible, so stopping the blink also forces the
	 * text back to visible.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the player area from the service. The seek bar is looked up again on every call
	 * because onStop clears the reference. When there is no service, or the service is on another
	 * playlist, every control is reset to the no-track state. Otherwise the bar's maximum is the
	 * duration, the position and times come from the service, and the one-second poll starts while
	 * playing.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isCurrentTrackPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));

			this.stopBlinking();

			// Redraws the rows so no track stays marked as current.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);
		int position;

		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());

			// The existing title is kept unless it is missing or still shows no_track, so text
			// already set by a broadcast is not overwritten.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(this.getString(R.string.no_track))) {
				this.setTrackTitle(audioService.getNowPlayingText());
			}

			// The service reports -1 when the position is unknown; that case shows 0:00 with the
			// bar at the start.
			position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			position = audioService.getDuration();
			this.setTotalTimeText((position != -1) ?
				TimeFormat.format(position) : "0:00");

			// Starts the polling chain; progressUpdater reposts itself only while the service
			// keeps playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A fresh listener replaces any earlier one each time this method runs.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek. The poll and the broadcasts call setProgress from code,
				// which reports fromUser as false, so they never loop back into seekTo.
				if (fromUser && audioService != null) {
					if (isCurrentTrackPlaying()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
		});

		this.updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service once a second. It reposts itself only while the service is playing, so the
	 * chain ends on pause or stop, and it does nothing once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio493300.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for a playlist item. With a title, any artist, album and year are added in
	 * parentheses separated by commas, for example title Intro with album Live gives "Intro
	 * (Live)". A shareable URI is added after a space. Without a title only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String itemDescription = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}

						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}

					s += ")";
					title = s;
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				itemDescription = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemDescription = item.uri;
				}
			}
		}

		// The description is always wrapped in the listening_to format string, even when it is
		// empty.
		return this.getString(R.string.listening_to, itemDescription);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Looks up the title view lazily and records the text in statusText even when the view is not
	 * found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// On return the permission is checked again; if it was granted, the saved action moves on
		// to the storage-permission step, otherwise the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
    
	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The visibility is taken from the flag before it flips, so successive ticks
				// alternate between visible and invisible.
				int visibility = (m_blinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				m_blinkVisible = !m_blinkVisible;
			}
		}
	});

	/**
	 * Second permission step for the sound actions: storage access. The request code (1, 2 or 3)
	 * is stored with the track so the dialog or onRequestPermissionsResult can finish the action.
	 * If a rationale is needed, a confirm dialog comes first; otherwise the system prompt is shown
	 * directly. With the permission already held, the action runs at once.
	 */
	private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.

				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat
												.requestPermissions(Audio493300.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
											break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed -- request the permission.
				ActivityCompat
					.requestPermissions(
						this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes are menu groups, not sound types. For example, alarm request code 3
			// becomes sound type 4 here.
			switch (requestCode) {
				case 1:
					this.setItemAsSound(trackIndex, 1);
					break;
				case 2:
					this.setItemAsSound(trackIndex, 2);
					break;
				case 3:
					this.setItemAsSound(trackIndex, 4);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 (M) this permission is granted at install time, so the check passes there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * First permission step: stores the pending action, then asks for confirmation. OK opens the
	 * system screen that lets this package write settings, with request code 50, and
	 * onActivityResult picks up the answer. Cancel or back clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(
											Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri
											.parse("package:com.mivorio.dev710560.app928037"));
									startActivityForResult(intent, 50);
									break;
							case DialogInterface.BUTTON_NEGATIVE:
						    default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * A device without a telephony service is treated as having a phone. PHONE_TYPE_NONE means no
	 * phone, and in that case the ringtone entry is hidden and ringtone type 1 is rejected.
	 */
	private boolean isPhoneAvailable() {
		boolean available = false;

		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			available = true;
		} else {
			int phoneType = telephony.getPhoneType();
			available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return available;
	}

	/**
	 * Request codes 1, 2 and 3 are the ones passed by setRingtoneAfterPermission; the granted
	 * action runs on pendingTrackIndex, the index saved before the prompt. An empty result array,
	 * which a cancelled prompt produces, skips the action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setItemAsSound(pendingTrackIndex, 1);
			}

			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setItemAsSound(pendingTrackIndex, 2);
			}

			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setItemAsSound(pendingTrackIndex, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// Reached for every request code, including those handed to super, so any answer ends the
		// pending sound action.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and a phone for ringtones. The first failure shows a toast and returns.
	 * Otherwise SetRingtoneService is started with the item, the playlist folder and the type, and
	 * its result comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist
				.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on
		// devices without a phone.
		if (!this.isPhoneAvailable() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
				"com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);

		this.startService(intent);
	}

	/**
	 * Asks the playlist manager to load the JSON playlist, passing a maximum age in milliseconds.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0
	 * while track info is involved and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.LOAD", null, this,
				Audio493300_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
				"Audio493300_playlist.json");

		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		this.startService(intent);
	}

	/**
	 * Returns true when the URL is present and differs from the last URL recorded as giving no
	 * metadata; a null URL returns false.
	 */
	private boolean hasNewBadHtml(String badUrl) {
		return badUrl != null && !badUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch and, on the main thread, swaps the progress dialog for the info
	 * dialog. Stream metadata adds the now-playing title after a blank line, plus one status line
	 * each for online state, listeners, peak, max and bitrate. Artist, album and year are blanked
	 * unless given.
	 */
	private void onMetadataReady(final AudioItem item, final StreamMetadata metadata) {
		this.onMetadataReady(item, metadata, "", "", "");
	}

	/**
	 * The task and pending-item fields are cleared at once on the calling thread, so a later
	 * cancel or instance save does not restart a fetch that has already finished. The UI work is
	 * posted to the main-thread handler.
	 */
	private void onMetadataReady(final AudioItem item, final StreamMetadata metadata,
			final String artist, final String album, final String year) {
		this.metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed, not only dismissed, so it is built afresh the next time
					// info is requested.
					removeDialog(3);
					
					String shoutcast;
					// Compared by identity with the shared empty instance that the fetch paths
					// pass when nothing was found.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						shoutcast = "";
						trackInfoTitle = item.title;
					} else {
						// For example, a stream titled Radio whose song title is Song gives
						// "Radio", two line separators, then "Song", so the song shows after a
						// blank line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + property() + property()
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero streamStatus counts as online; the status lines that follow
						// are joined with the platform line separator.
						shoutcast = getString(
								metadata.streamStatus != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline
						);

						shoutcast += property();
						shoutcast += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						shoutcast += property();
						shoutcast += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);

						shoutcast += property();
						shoutcast += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);

						shoutcast += property();
						shoutcast += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;

					// A new result always opens at the top of the text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewBadHtml(item.uri);
				}

				private String property() {
					return System.getProperty("line.separator");
				}
			});
		}
	}

	/**
	 * OFF uses the dimmed activeColor, while ALL_TRACKS and ONE_TRACK use the full baseColor;
	 * ONE_TRACK also switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int colorFilter = activeColor;
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv
						.setColorFilter(ThemeUtils.getColorFromAttr(this,
								R.attr.colorPrimary));
				colorFilter = baseColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				colorFilter = baseColor;
				break;
			default:
				iv.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, saves it under
	 * REPEAT_MODE (the key getRepeatMode reads), and shows the message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSettings();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the button with baseColor and leaves its drawable unchanged; SEQUENTIAL resets
	 * the shuffle icon and uses the dimmed activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int colorFilter = activeColor;
			switch (shuffleMode) {
			case SHUFFLE:
				colorFilter = baseColor;
				break;
			case SEQUENTIAL:
				ib.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;
			default:
				ib.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			ib.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is reshuffled on every SHUFFLE. The service copy is shuffled only when it
	 * is not already in the same order as this playlist, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSettings();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, the key loadShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Builds dialog 3, an indeterminate progress dialog shown while info is fetched, and dialog 2,
	 * the info view. Dialogs made here are kept and reused by showDialog until removeDialog drops
	 * them; onPrepareDialog fills them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(
					R.string.getting_track_info));

			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch and forgets the
							// pending item, so no info dialog follows later.
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}

					}
			);

			dialog = progressDialog;
			break;
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text and scroll views.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)			
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			
			break;
		default: 
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it copies the saved fields into the view. Each
	 * section with an empty value has its heading, divider line and text hidden, so only the
	 * fields that exist are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView tv = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			
			if (tv != null) {
				// A missing or empty title shows the track_has_no_title string instead of a blank
				// line.
				tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
					? this.getString(R.string.track_has_no_title)
					: trackInfoTitle);
			}
	    	
			View v;

			v = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);					
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			v = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	
		    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    	if (v != null)
		    		v.setVisibility(View.VISIBLE);
		    	if (albumLine != null)
		    		albumLine.setVisibility(View.VISIBLE);					
		    	if (tv != null) {
		    		tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
		    } else {
		    	if (v != null)
		    		v.setVisibility(View.GONE);
		    	if (albumLine != null)
		    		albumLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
		    }

		    v = trackInfoView.findViewById(R.id.year_heading);
		    View yearLine = trackInfoView.findViewById(R.id.year_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	
		    if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    	if (v != null)
		    		v.setVisibility(View.VISIBLE);
		    	if (yearLine != null)
		    		yearLine.setVisibility(View.VISIBLE);					
		    	if (tv != null) {
		    		tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
		    } else {
		    	if (v != null)
		    		v.setVisibility(View.GONE);
		    	if (yearLine != null)
		    		yearLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
		    }
		    	
		    v = trackInfoView.findViewById(R.id.shoutcast_heading);
		    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	
		    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    	if (v != null)
		    		v.setVisibility(View.VISIBLE);
		    	if (shoutcastLine != null)
		    		shoutcastLine.setVisibility(View.VISIBLE);					
		    	if (tv != null) {
		    		tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
		    } else {
		    	if (v != null)
		    		v.setVisibility(View.GONE);
		    	if (shoutcastLine != null)
		    		shoutcastLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
		    }
		    	
		    v = trackInfoView.findViewById(R.id.description_heading);
		    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
		    	
		    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    	if (v != null)
		    		v.setVisibility(View.VISIBLE);
		    	if (descriptionLine != null)
		    		descriptionLine.setVisibility(View.VISIBLE);					
		    	if (tv != null) {
		    		tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) 
							trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// the saved offset restores the reader's place after recreation.
						scrollView.post(new Runnable() {
						     @Override
						     public void run() { 
						         scrollView.scrollTo(0, trackInfoScrollY);  
						     } 
						});
					}
				}
		    } else {
		    	if (v != null)
		    		v.setVisibility(View.GONE);
		    	if (descriptionLine != null)
		    		descriptionLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
		    }
		} else if (id == 3) {
    		// Dialog 3 starts fetching metadata for pendingItem. Streams are queried only when
    		// their URL differs from the last one that gave no metadata; otherwise empty metadata is shown
    		// straight away. Assets are read from the playlist folder and everything else by URL.
    		// With no pending item the progress dialog is just removed.
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				if (this.hasNewBadHtml(item.uri)) {
        				pendingItem = item;
        				ShoutcastInfoTask remoteInfoTask = 
        						new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
					               @Override
					               public void onStreamMetadata(StreamMetadata metadata) {
	    			               		// A URL whose query gave no metadata is recorded, so
	    			               		// reopening info for that stream skips the network
	    			               		// query.
	    			               		if (metadata == null || metadata == StreamMetadata.empty()) {
	    			               			lastBadHtml = item.uri;
	    			               		}
        			               		onMetadataReady(item, metadata);
				                   }
				                 }
        		    	);
			               
        				this.metadataTask = remoteInfoTask;
        			       
        				// The query runs on a background task; its listener passes the result to
        				// onMetadataReady, which switches to the main thread itself.
        				remoteInfoTask.execute(new String[] { item.uri });
    				} else {
    	        		this.onMetadataReady(item, StreamMetadata.empty());
    	        	}
    			} else {
    				pendingItem = item;
    				TrackInfoTask.Listener resultHandler = 
				                 new TrackInfoTask.Listener() {
				                   @Override
				                   public void onTrackInfo(String title, String album, String artist, String year) {
				                    onMetadataReady(item, StreamMetadata.empty(), artist, album, year);
				                  }
				                 };
    				
    				String from = item.uri;
    				if (item.isAsset()) {
	    		    	String dir;
	    		    	// Asset paths are relative to the playlist folder. For example, folder
	    		    	// sounds and URI a.mp3 give "sounds/a.mp3"; with an empty folder the URI
	    		    	// is used alone. Without a playlist a fixed default folder is used.
	    		    	String folder = playlist != null ? playlist.folder : "Audio493300/playlist_6";
	    		    	if (folder != null && !"".equals(folder)) {
	    		    		dir = folder + "/";
	    		    	} else {
	    		    		dir = "";
	    		    	}
	    		    	
	    		    	String assetPath = dir + from;
	    		    	AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
	    		    	this.metadataTask = assetTask;
	    		        try {
	    		            // If the asset cannot be opened, the catch below clears the fetch
	    		            // state and still shows the dialog with empty metadata, so the
	    		            // progress dialog does not stay up.
	    		            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
	    		            assetTask.execute(new AssetFileDescriptor[] { afd });
	    		        } catch (IOException ex) {
	    		        	ex.printStackTrace();
	    		        	this.metadataTask = null;
	    		        	pendingItem = null;
	    		        	
	    			        if (handler != null) {
	    			        	handler.post(new Runnable() {
	    					        @Override
	    					        public void run() {
	    					        	onMetadataReady(item, StreamMetadata.empty());
	    					        }
	    				        });
	    			        }
	    		        }
    				} else {
    					// Any other item is read through its URL by a remote task, which uses the
    					// same result handler as assets.
    					RemoteInfoTask task = new RemoteInfoTask(resultHandler);
    					this.metadataTask = task;
    			        task.execute(new String[] { from });
    				}
    			}
    		} else if (handler != null) {
    			// With no pending item, for example after the fetch was cancelled, the progress
    			// dialog is simply removed.
    			handler.post(new Runnable() {
			        @Override
			        public void run() {
			        	removeDialog(3);
			        }
		        });
    		}
		}
	}

	/**
	 * Loads the content ad into the same layout slot that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected reads both back. Entries are added only for a valid index. Sound
	 * entries follow the enable flags, and the ringtone entry also requires a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && this.isPhoneAvailable()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the track index. An item id of -1 and
	 * unknown groups go to super. Cases that fill in intent share a single startService at the
	 * end, and every handled group returns true even if nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		AudioItem track = null;

		switch (item.getGroupId()) {
			// pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
			// start the fetch.
			case 6:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						pendingItem = track;
						this.showDialog(3);
					}
				}
				break;
			case 1:
				if (!ringtoneEnabled) {
					break;
				}

				// The sound actions need two grants in turn: write-settings first, then storage.
				// Both paths end in setItemAsSound.
				if (this.canWriteSettings()) {
					this.setRingtoneAfterPermission(1, index);
				} else {
					this.requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (!notificationEnabled) {
					break;
				}
				
				if (this.canWriteSettings()) {
					this.setRingtoneAfterPermission(2, index);
				} else {
					this.requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (!alarmEnabled) {
					break;
				}

				if (this.canWriteSettings()) {
					this.setRingtoneAfterPermission(3, index);
				} else {
					this.requestWriteSettingsPermission(3, index);
				}
				break;
			// Shares a text description of the chosen track. If describeTrack gives empty text,
			// the app name is used in the listening_to format instead.
			case 4: {
				if (!shareEnabled) {
					break;
				}

				String msg;
				Intent shareIntent = null;
							
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				} else {
					track = this.playlist.getItem(index);
					if (track != null) {
						msg = this.describeTrack(track);		
						if (msg.length() == 0) {
							msg = this.getString(
								R.string.listening_to, 
								AppDetails.getAppName(this, fallbackTextId));
						}
						
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				
				break;
			}
			// Download then play. A PLAY intent for this track and playlist is wrapped in a
			// PendingIntent that the cache fires once the file can be played, along with a second
			// PendingIntent that reloads the playlist file. If the cache service is not bound, a
			// DOWNLOAD intent starts it; otherwise the bound service is called directly.
			case 11: {
				if (playlist != null) {
					track = this.playlist.getItem(index);
					if (track != null && track.isDownloadable()) {
						if (!track.type.isLiveStream()) {
			    			String downloadKey = track.uri;
			    			// Each PendingIntent takes its own request code from
			    			// RequestCodes.next, so the two do not match each other and one does
			    			// not replace the other.
			    			int playRequestId = RequestCodes.next();
			    			
			    			Playlist currentPlaylist = this.playlist;
			    			String title = track.title;
			    			Intent playIntent = new Intent(
			    					"com.mivorio.dev710560.app928037.audio.action.PLAY", 
			    					null, this, AudioService.class);
			    			playIntent.putExtra(
			    					"com.mivorio.dev710560.app928037.extra.TRACK_INDEX", 
			    					index);

			    			playIntent.putExtra(
			    					"com.mivorio.dev710560.app928037.extra.PLAYER_TYPE",
			    					0);
			    			if (currentPlaylist != null) {
			    				playIntent.putExtra(
		    						"com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
		    						currentPlaylist.id
		    					);
			    			}
			    			
			    			playIntent.putExtra(
			    					"com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
		    					Audio493300_PlaylistManager.getActionPrefix());

			    			if (title != null && !title.isEmpty()) {
			    				playIntent.putExtra(
			    						"com.mivorio.dev710560.app928037.extra.TITLE",
			    						title);
			    			}

			    			Intent playlistLoadIntent = 
			    					Audio493300_PlaylistManager.createLoadIntent(
			    						this, "Audio493300_playlist.json");

							playIntent.putExtra(
			    					"com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
			    					PendingIntent.getService(
			    						this,
			    						RequestCodes.next(),
			    						playlistLoadIntent,
			    						0
			    					));

			    			PendingIntent whenPlayable = 
			    					PendingIntent.getService(
			    						this, playRequestId, playIntent, 0);

			    			// No PendingIntent means the play action could not be scheduled, so
			    			// nothing is downloaded.
			    			if (whenPlayable == null) {
			    		    	Toast.makeText(
			    		    		this, 
			    		    		R.string.error_unable_to_start_audio_service,
			    		    		Toast.LENGTH_LONG).show();
			    			} else {
			    		    	// A non-null cacheService means the cache connection is up, so the
			    		    	// download can be started with a direct call instead of an intent.
			    		    	if (cacheService == null) {
				    		    	intent = new Intent(
				    		    			"com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
				    		    			null, getApplicationContext(), 
				    		    			AudioCacheService.class);
				    		        
				    		    	intent.putExtra(
				    		    			"com.mivorio.dev710560.app928037.extra.FROM_URI",
				    		    			downloadKey);
				    		        
				    		    	intent.putExtra(
				    		    			"com.mivorio.dev710560.app928037.extra.AUTOPLAY", 
				    		    			true);
				    		        
				    		    	intent.putExtra(
				    		    			"com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
				    		    			whenPlayable);
				    		        
				    				this.startService(intent);
				    			} else {
				    				cacheService.startDownload(downloadKey,
			    						false, true, whenPlayable);
				    			}

			    				getEventName();
								this.getActivityTitleForAnalytics();
			    			}

			    			// Cleared so the shared startService after the switch does not send
			    			// the download intent a second time.
			    			intent = null;
						}
					}
				}
				
				break;
			}
			// Download without playing. When the cache service is not bound, the DOWNLOAD intent
			// built here is sent by the shared startService after the switch.
			case 12: {
				if (playlist != null) {
					track = this.playlist.getItem(index);
					if (track != null && track.isDownloadable()) {
						if (!track.type.isLiveStream()) {
				    		if (cacheService == null) {
				    		    	intent = new Intent(
				    		    			"com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
				    		    			null, getApplicationContext(), 
				    		    			AudioCacheService.class);
				    		        
				    		    	intent.putExtra(
				    		    			"com.mivorio.dev710560.app928037.extra.FROM_URI",
				    		    			track.uri
				    		    	);
				    		        
				    		    	intent.putExtra(
				    		    			"com.mivorio.dev710560.app928037.extra.AUTOPLAY", 
				    		    			false
				    		    	);
				    		        
				    			} else {
				    				cacheService.download(track.uri);
				    			}
						}
					}
				}
				
				break;
			}
			// Cancelling needs the bound cache service; with no binding the action does nothing.
			case 13: {
				if (playlist != null && cacheService != null) {
					track = this.playlist.getItem(index);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				
				break;
			}
			// Deletes the cached file, through a DELETE intent when unbound or a direct call when
			// bound.
			case 19:
				if (playlist != null) {
					track = this.playlist.getItem(index);
					if (track != null) {
						if (cacheService == null) {
			    		    	intent = new Intent(
			    		    			"com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
			    		    			null, getApplicationContext(), 
			    		    			AudioCacheService.class);
			    		        
			    		    	intent.putExtra(
			    		    			"com.mivorio.dev710560.app928037.extra.FROM_URI",
			    		    			track.uri
			    		    	);
			    			} else {
				    			cacheService.deleteCache(track.uri);			    				
			    			}
					}
				}
				
				break;
			// Groups 14 and 15 both start playback of the chosen index.
			case 14:
			case 15:
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, stop and restart act only when this playlist is the service's and the
				// index is the current one. Auto-play is switched off, so the action does not resume
				// playback.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				}
				break;
			// Stop uses the same guard as pause: the playlist must be the service's and the index
			// its current track.
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				}
				break;
			// Restart. For the current track of the service's playlist it seeks to 0 with
			// auto-play off. In both branches the cached size of the item is reset to 0 when the
			// cache service is bound, and the list is redrawn if anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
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
			default:
				return super.onContextItemSelected(item);
		}
		
		// Single send for the cases that built a service intent above.
		if (intent != null) {
			this.startService(intent);
		}
		
		return true;
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Shows pause only when playback is running and the service is on this playlist; in every
	 * other case play is shown. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && this.isCurrentTrackPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			int visibility = (isPlaying) ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			int visibility = (isPlaying) ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * A color of -1 means it is derived from the primary text color of the toolbar theme; if that
	 * theme does not resolve, baseColor keeps its old value. activeColor is then a dimmed form of
	 * baseColor when the theme resolves. Both colors are applied to the controls and the two
	 * indicators.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttributeResourceId(this, 
				R.attr.toolbar_theme);
			
			if (resId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
				baseColor = color;
			}
		} else {
			baseColor = color;
		}

		activeColor = baseColor;

		int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			activeColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, resId), baseColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track_title = (TextView) this.findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(baseColor);
		}

		TextView time_current = (TextView) this.findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(baseColor);
		}

		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator_shuffle = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator_repeat = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat
					.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time_total = (TextView) this.findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(baseColor);
		}
	}

	/**
	 * A header swatch of -1 leaves the control bar's background as it is; the icon swatch,
	 * possibly -1, goes to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerSwatch, int iconSwatch) {
		if (headerSwatch != -1) {
			toolbarColor = headerSwatch;

			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		this.applyToolbarColors(iconSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives this playlist to the service and starts at its current index. Pause and stop are
	 * sent as intents. Previous and next go to the service when it holds this playlist; otherwise
	 * only the local cursor moves and the list is redrawn. The indicators toggle shuffle and cycle
	 * repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		Intent intent = null;

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist first, so PLAY acts on the tracks shown here
				// and not on whatever the service held before.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());

				playIntent.putExtra(
						"com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

				this.startService(playIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
			}
		} else if (id == R.id.prev) {
			// Skipping goes through the service only when it holds this playlist; otherwise only
			// the local highlight moves and nothing plays.
			if (this.isCurrentTrackPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (this.isCurrentTrackPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// change.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}

		if (intent != null) {
			this.startService(intent);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value; the cancel
	 * listener covers back and outside taps, so the pending state is cleared on every exit.
	 */
	private void showConfirmDialog(String confirmMessage,
			android.content.DialogInterface.OnClickListener onSelected,
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(confirmMessage)
			.setPositiveButton(android.R.string.ok, onSelected)
			.setNegativeButton(android.R.string.cancel, onSelected)
			.setOnCancelListener(onCancel)
			.create();

		alert.show();
	}

	/**
	 * Moves the local cursor, then, if the adapter has the item and a service exists, gives the
	 * service this playlist with auto-play off and sends PLAY with the index. Without a binding it
	 * binds with the same intent and returns; the connection callback then refreshes the UI.
	 * Without a service only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Cleared so the next title update looks up the view again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.refreshPlayerState();
		}
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved fields, and reads
	 * AutoPlayTrack only on a fresh launch. It then picks the playlist source. If the manager is
	 * idle, an expandable playlist is loaded from file; a plain one is built from resource arrays
	 * with the saved modes and shown at once. If the manager is busy, only a spinner is shown
	 * while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio493300_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps the root id from its own layout
			// file.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) this.findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton indicator_shuffle = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setOnClickListener(this);
		}

		ImageButton indicator_repeat = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Bundle bundle = null;
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}

		boolean showingInfo = false;
		if (bundle != null) {
			boolean showing = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing;

			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");

			pendingItem = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");

			// A pending fetch counts as showing info, so the playlist load below uses a maximum
			// age of 0.
			showingInfo = showingInfo || pendingItem != null;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Only a fresh start reads the auto-play request, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		if (intent != null) {
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		if (!Audio493300_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio493300_track_types,
					R.array.Audio493300_track_files);

			if (this.playlistExpandable) {
				needRefreshAction = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is used while track info is
				// shown or pending.
				this.loadPlaylist(
					(this.showingTrackInfo || showingInfo) ? 0 :
						(24 * 60 * 60 * 1000)
				);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio493300/playlist_6";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(this, R.array.Audio493300_track_files,
								R.array.Audio493300_track_titles,
								R.array.Audio493300_track_descriptions,
								R.array.Audio493300_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				this.refreshList();
			}
		} else {
			if (bundle == null) {
				// The chained assignment sets both flags to the same result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio493300_track_types,
						R.array.Audio493300_track_files
				);
			}
			
			if (Audio493300_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
		// arrives.
		this.applyToolbarColors(-1);
	}

	/**
	 * Binds AudioService with a START intent unless bound or binding already, registers three
	 * local receivers (each only if not already registered), and redraws the player area. onStop
	 * undoes each of these steps.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		this.refreshPlayerState();
	}
	
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The sync
	 * task is cancelled, the service unbound and the receivers unregistered. Cached views are
	 * cleared so the next onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		if (this.playlistExpandable &&
			!Audio493300_PlaylistManager.isSavingOrExpanding(this)) 
		{
			this.savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			
			playlistManagerReceiver = null;
		}

		// Cleared here; setTrackTitle and refreshPlayerState look the views up again after a
		// restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * Cancels any metadata fetch so its result does not arrive after the activity is gone, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio493300_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}	
	
	/**
	 * Share is kept in the action bar with its icon. Refresh stays only when needRefreshAction is
	 * set, and a spinner asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
		        showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entry that matches the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		SubMenu sub;

		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int shuffleModeMiId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				mi = sub.findItem(shuffleModeMiId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeMiId;

				switch (repeatMode) {
				case ALL_TRACKS:
					repeatModeMiId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeMiId = R.id.repeat_mode_single;
					break;
				default:
					repeatModeMiId = R.id.repeat_mode_off;
				}

				mi = sub.findItem(repeatModeMiId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Shuffle entries leave consumed false, so super also sees them. Repeat entries count as
	 * consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.refresh: {
			this.saveListPosition();			
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			consumed = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}

			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}

			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}

			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			
			consumed = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				this.startService(intent);
			}

			consumed = true;
			break;
		}
		// Builds share text. The service's now-playing text is used unless it is no_track, with
		// the current item's shareable URI added after a space. Otherwise the playlist's current
		// item is described. If the text is still empty, the app name is used.
		case R.id.share: {
			String msg = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				msg = audioService.getNowPlayingText();
				if (msg != null && msg.length() > 0 &&
					!msg.equals(this.getString(R.string.no_track))) 
				{
					msg = this.getString(R.string.listening_to, msg);
				} else {
					msg = "";
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					
					msg += currentItem.uri;
				}
			} else if (playlist != null &&
				playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				msg = this.describeTrack(currentItem);
			}
			
			if (msg.length() == 0) {
				msg = this.getString(R.string.listening_to, 
						AppDetails.getAppName(this, fallbackTextId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			
			consumed = true;
			break;
		}
		default:
			break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * If the menu item exists, its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
	}

	private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
	}
	
	/**
	 * The playlist is handed to the manager through its static setter before the start intent is
	 * sent, so the save has something to read.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.SAVE", null, this,
			Audio493300_PlaylistManager.class);
		
		intent.putExtra(
			"com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
			"Audio493300_playlist.json");
		
		Audio493300_PlaylistManager.setCurrentPlaylist(playlist);
			
		this.startService(intent);
	}
	
	/**
	 * Sets a newly built playlist with the saved modes as the manager's current playlist, passes
	 * the resource array ids, and asks for a save after expanding. The reply comes as
	 * PLAYLIST_EXPANDED or ERROR; the spinner starts here and the reply stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio493300_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio493300/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio493300_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio493300_track_files);

		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio493300_track_titles);

		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio493300_track_descriptions);

		intent.putExtra(
				"com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio493300_track_types);

		intent.putExtra(
			"com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
			"Audio493300_playlist.json");

		intent.putExtra(
			"com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		this.startService(intent);
		this.showRefreshAction();
	}
		
    /**
     * Creates the adapter on first use, passing this activity in all three listener and context
     * slots; later calls only swap the playlist. Nothing happens before onCreate sets up the
     * recycler.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
    	
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this, 
					this, 
					this, 
					playlist,
					R.layout.audio_list_row_audio493300
				)
			);			
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		// Autoplay runs once the list and service are both present. A requested track wins over
		// the pending start at 0. It plays only when the service is stopped, or paused on another
		// playlist.
		this.restoreListPosition();		
		if (playlist != null && audioService != null) {
			int index = this.autoPlayTrack;
			if (index >= 0) {
				boolean sameAsService =
					playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
					(audioService.isPaused() && !sameAsService)) 
				{
					this.playTrack(index);
				}
				
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean sameAsService =
					playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
					(audioService.isPaused() && !sameAsService)) 
				{
					this.playTrack(0);
				}
			} else {
				// With no auto-play request there is nothing to clear.
				return;
			}
			
			this.autoPlayPending = false;
		}
	}

	/**
	 * Saves the list position on every pause, so the scroll is restored after the screen returns
	 * or is rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();		
		this.retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A negative index carries no track and is ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			// Do nothing.
			return;
		}

		playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Runs only for expandable playlists. If the manager's status is EXPANDED, the playlist is
	 * expanded again; if it is SAVED, it is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio493300_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys mirror those read in onCreate. The dialog's scroll offset is read from the live
	 * view so it can be restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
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
	 * Reconciles cache records with files on disk and with player state on a background thread,
	 * returning whether any record changed; onPostExecute then redraws the list unless cancelled.
	 * doInBackground dereferences activity, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493300 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if (!this.isCancelled() && b.booleanValue() &&
				activity.recyclerView != null) 
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			} else {
				// When isCacheAvailable is false, file existence is not checked, so cached flags
				// are cleared and DOWNLOADED records drop to NONE.
				boolean dontDeleteCache = CacheSettings.isCacheAvailable();
				boolean restartForSafeStreaming = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (playlistIsActive)
							? activity.audioService.getCurrentItem() 
							: AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String url = track.uri;
						boolean isCurrent = track.isSameTrack(currentTrack);
						if (activity.cacheService.containsItem(url)) {
							CacheItem item = activity.cacheService.getItem(url);

							// A record marked cached whose file is missing loses the flag. A
							// DOWNLOADED record is marked cached if its file exists and is reset
							// to NONE if it does not.
							if (item.cached) {
								boolean cacheFileExists = false;
								if (dontDeleteCache) {
									cacheFileExists = activity.isCachedFile(item.fileName);
								}
								
								if (!cacheFileExists) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = false;
								if (dontDeleteCache) {
									cacheFileExists = activity.isCachedFile(item.fileName);
								}								
								
								if (cacheFileExists) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(
										url, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
							
							CacheItem.CacheState state = item.state;
							// QUEUED downloads start again only when auto-download is on, and
							// never for live streams.
							if (restartForSafeStreaming && state == 
								CacheItem.CacheState.QUEUED) 
							{
								if (track.isDownloadable()) {
									if (!track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING || 
								state == CacheItem.CacheState.STREAMING) 
							{
								// PLAYING or STREAMING records that no longer match the service's
								// current track of this playlist are set to STOPPED.
								if (!playlistIsActive || !isCurrent) {
									activity.cacheService.setItemStatus(
										url, CacheItem.CacheState.STOPPED);
									
									changed = true;
								}
							}
						}

						// The current track's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves it unchanged.
						if (playlistIsActive && isCurrent) {
							CacheItem.CacheState state;							
							if (activity.audioService.isPlaying()) {
								state = (activity.audioService.isStreaming()) 
										? CacheItem.CacheState.STREAMING 
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								// Neither playing nor paused; nothing to update.
								continue;
							}
							
							activity.cacheService.setItemStatus(url, state);
							changed = true;
						}
					}
				} else {
					// Without the player service only the cached and DOWNLOADED records are
					// reconciled against the files.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String url = track.uri;
						if (activity.cacheService.containsItem(url)) {
							CacheItem item = activity.cacheService.getItem(url);
							if (item.cached) {
								boolean deleteFlagAndSave = true;
								
								if (dontDeleteCache) {
									if (activity.isCachedFile(item.fileName)) {
										deleteFlagAndSave = false;
									}
								}
								
								if (deleteFlagAndSave) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean deleteStateAndSave = false;
								
								if (dontDeleteCache) {
									if (activity.isCachedFile(item.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										deleteStateAndSave = true;									
									}
								} else {
									deleteStateAndSave = true;
								}
								
								if (deleteStateAndSave) {
									activity.cacheService.setItemStatus(
										url, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the player area from service broadcasts. Every broadcast is ignored while the
	 * service holds a different playlist. State changes also redraw the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentTrackPlaying()) {
				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");

				intent.getIntExtra(
						"com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
				switch (playerState) {
				// On stop, the title is blanked only if it does not already show no_track.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (statusText != null &&
						!statusText.equals(Audio493300.this.getString(
							R.string.no_track))) 
					{
						setTrackTitle("");
					}
					
					break;
				}
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					
					break;
				}
				// On pause, play is shown and the time text starts blinking.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkHandler != null) {
						blinkHandler.start();
					}

					break;
				// refreshPlayerState restarts the progress poll and resets the seek range for the
				// new state.
				case Playing:
					refreshPlayerState();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

				return;
			}

			// Empty text becomes no_track. If the service is stopped and the title shows something
			// other than no_track, the title is blanked instead.
			if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");

				if ((text == null || text.length() == 0)) {
					text = Audio493300.this.getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlayerState() ==
						AudioService.PlayerState.Stopped)
					{
						if (statusText != null &&
							!statusText.equals(Audio493300.this.
								getString(R.string.no_track))) 
						{
							text = "";
						}
					}
				}
				
				setTrackTitle(text);

				return;
			}

			if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// The service's error message replaces the track title.
			if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				final String error = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				
				if (error != null) {
					setTrackTitle(error);
				}

				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's current playlist with the saved modes, align it
	 * with the service, redraw the list and indicators, and give it to the service when that
	 * service was already on this playlist. LOADED also saves and refreshes the player area.
	 * NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean playlistIsActive = true;

			if ("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so a service holding no playlist still counts as
				// active; only a missing service or a different playlist makes it inactive.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistIsActive = false;
				}

				Playlist.RepeatMode repeatMode = Audio493300.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio493300.this.getShuffleMode();
				Playlist loadedPlaylist = Audio493300_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio493300.this.syncWithServicePlaylist(playlist);
					Audio493300.this.refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					Audio493300.this.savePlaylist();

					// Inactive whenever the service is missing, so audioService is non-null here.
					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio493300.this.refreshPlayerState();
					if (audioService != null && isCurrentTrackPlaying() &&
						audioService.getPlayerState() == 
							AudioService.PlayerState.Paused)
					{
						if (blinkHandler != null)
							blinkHandler.start();
					}
				}

				return;
			}
			
			if ("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio493300.this.expandPlaylist();
				return;
			}			

			if ("com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistIsActive = false;
				}

				Playlist.RepeatMode repeatMode = Audio493300.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio493300.this.getShuffleMode();
				Playlist expandedPlaylist = Audio493300_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio493300.this.syncWithServicePlaylist(playlist);
					Audio493300.this.refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				hideRefreshAction();
				return;
			}

			// Only ERROR broadcasts pass this test. valueOf throws if the STATUS extra is not a
			// PlaylistStatus name.
			if (!"com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app928037.Audio493300.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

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

	// Carries the service's current track and playback state over to a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkThread();
				if (audioServicePlaylist != newPlaylist) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If the service playlist's current index does not point at the service's
					// current item, the item is looked up in the new playlist, first as an item
					// and then by URI. When nothing is found the index stays -1, and the new
					// playlist keeps its own current index.
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
						!AudioItem.areSameTrack(audioServicePlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The player state is copied even when both references are the same object.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// The service takes the new playlist when it had none or had the same playlist; a
			// different playlist returned early above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Checks that the cache service is bound, that the name is not empty, and that the file exists
	 * at the path the cache service gives for it.
	 */
	private boolean isCachedFile(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * On connect, the cache file is selected first and only then is the named cache file merged
	 * into it. On disconnect, only the bound flag and the session are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio493300_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}

	};

	/**
	 * On connect, refreshes the player area and starts blinking if this playlist is paused. If the
	 * service already holds the same non-empty playlist, that object is adopted so both sides
	 * share one cursor and state; otherwise the service is given ours. Any pending auto-play then
	 * runs and the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			refreshPlayerState();
			
			if (audioService != null && 
				isCurrentTrackPlaying() && 
				audioService.getPlayerState() == 
					AudioService.PlayerState.Paused) 
			{
				if (blinkHandler != null)
					blinkHandler.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
			
				// Same rule as refreshList: the requested track plays only when the service is
				// stopped, or paused on another playlist.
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

			updateShuffleIndicator(Audio493300.this.getShuffleMode());
			updateRepeatIndicator(Audio493300.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
}
