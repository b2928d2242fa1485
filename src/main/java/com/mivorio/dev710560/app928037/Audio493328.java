/*
 * Runs a playlist screen for audio. It binds to AudioService for playback and keeps the seek bar,
 * time labels, title, play/pause buttons and list in step with the service. It does this through
 * local broadcasts and a progress poll that runs about once a second. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio493328_PlaylistManager; that
 * manager's LOADED and EXPANDED broadcasts replace the local playlist, give it the saved repeat
 * and shuffle modes and pass it to the service when that fits. Context menu entries set ringtone,
 * notification or alarm sounds through a write-settings step, a storage permission step and
 * SetRingtoneService, and they also share text, fill a track info dialog from background lookups
 * and drive cache downloads. Receivers are registered in onStart and unregistered in onStop, which
 * also unbinds the service and saves a manager-driven playlist.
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

import com.mivorio.dev710560.app928037.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio493328 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference, and since an AsyncTask
	 * can be executed only once, a later run needs a fresh instance.
	 */
	private Audio493328.CacheSyncTask cacheTask;
	/**
	 * Set by cacheConnection; while it is null the download and delete menu actions fall back to
	 * starting AudioCacheService with intents, while cancel and the size reset do nothing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Item whose track info dialog 3 is fetching; saved under GettingTrackInfo so a recreated
	 * activity knows a lookup was under way, and cleared whenever the lookup ends or is cancelled.
	 */
	private AudioItem pendingItem;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheApi pendingRequest;
	private Playlist playlist;
	private MenuItem refreshItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private final Handler handler = new Handler();
	/**
	 * Contents of the track info dialog (id 2), filled by showTrackInfo or the info callbacks,
	 * read in onPrepareDialog and carried across recreation in the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask infoTask;
	/**
	 * volatile so a value written on another thread is seen by the UI thread; isNewHtml compares a
	 * stream URI with it, and a match makes dialog 3 skip the stream lookup. Saved under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set when refresh progress is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the progress once it has the item. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes through Audio493328_PlaylistManager (load, expand, save) rather
	 * than straight from resources; it decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
	 * the no_track string to tell whether a real title is showing.
	 */
	private String statusText;
	private boolean configRetained;
	/**
	 * The menu type (1, 2 or 3) and playlist index waiting on a permission; -1 in either means
	 * nothing is pending. They are set before dialogs and requests so the later callbacks know
	 * what to apply, and are cleared on refusal, cancel or completion.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours keep this starting value until applyColorTheme replaces them; activeColor tints
	 * the transport controls and modes that are on, inactiveColor the modes that are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * audioBindRequested blocks a second bindService from onStart while a connection is pending;
	 * audioServiceBound becomes true on connect, and onStop clears both after unbinding.
	 */
	private boolean audioBindRequested = false;
	private boolean audioServiceBound = false;
	/**
	 * When set and no auto-play track is waiting, the next service connection or list refresh
	 * starts track 0.
	 */
	private boolean refreshPending;
	/**
	 * Gates for the ringtone, notification, alarm and share context entries, checked both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True while the track info dialog is up; cleared by its OK and cancel handlers and saved so a
	 * recreated activity shows it again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean blinkState = false;
	/**
	 * Display rotation read in onCreate; stays -1 if no default display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh create; -1 means none.
	 * It is used once, by onServiceConnected or refreshPlaylistList, whichever first has both a
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to AppDetails.getAppName for the fallback share text.
	 */
	int sourceId = -1;
	
	/**
	 * Binding callbacks for AudioService; on connect the activity and the service are brought to
	 * share one playlist, and any waiting auto-play or refresh is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is expected to be a ServiceBinder; the null checks below allow the
			// reference it holds to yield null.
			Audio493328.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio493328.this.audioServiceBound = true;
			// Runs before the playlist reconciliation, so the controls first show whatever the
			// service is already doing.
			Audio493328.this.refreshPlaybackUi();
			// A service paused on this playlist makes the elapsed time blink, just as a Paused
			// broadcast does.
			if (Audio493328.this.audioService != null && Audio493328.this.isPlayingPlaylist() && Audio493328.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (Audio493328.this.blinker != null) {
					Audio493328.this.blinker.start();
				}
			}
			// If the service already holds the same playlist, its instance replaces the local one
			// so both sides see one current index and state; if it holds none or an empty one, the
			// local playlist is handed over. A different non-empty service playlist is left alone.
			if (Audio493328.this.playlist != null && Audio493328.this.audioService != null) {
				final Playlist servicePlaylist = Audio493328.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio493328.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio493328.this.playlist = servicePlaylist;
						// startIndex is reset and auto-play turned off each time the service's
						// playlist is set or adopted from here, so playback only starts from an
						// explicit play request.
						Audio493328.this.audioService.startIndex = 0;
						Audio493328.this.audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio493328.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio493328.this.audioService.setPlaylist(Audio493328.this.playlist);
					Audio493328.this.audioService.startIndex = 0;
					Audio493328.this.audioService.setAutoPlay(false);
				}
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so playback already running is not interrupted. Example: autoPlayTrack
				// 2 while the service plays this playlist starts nothing, yet autoPlayTrack still
				// returns to -1.
				if (Audio493328.this.autoPlayTrack >= 0) {
					boolean samePlaylist = Audio493328.this.playlist.isSamePlaylist(Audio493328.this.audioService.getPlaylist());
					if (Audio493328.this.audioService.isStopped() || (Audio493328.this.audioService.isPaused() && !samePlaylist)) {
						Audio493328.this.playTrack(Audio493328.this.autoPlayTrack);
					}
					Audio493328.this.autoPlayTrack = -1;
					Audio493328.this.refreshPending = false;
				} else if (Audio493328.this.refreshPending) {
					Audio493328.this.playTrack(0);
					Audio493328.this.refreshPending = false;
				}
			}
			// Icons follow the saved modes, which getShuffleMode and getRepeatMode read before the
			// playlist's own values.
			Audio493328.this.updateShuffleIcon(Audio493328.this.getShuffleMode());
			Audio493328.this.updateRepeatIcon(Audio493328.this.getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			Audio493328.this.audioServiceBound = false;
		}
	};
	
	/**
	 * Callbacks for AudioCacheService; a disconnect also drops pendingRequest.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio493328.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio493328.this.cacheServiceBound = true;
			// Each connect selects audio_cache.dat and then merges Audio493328_cache.dat into the
			// service, in that order.
			Audio493328.this.cacheService.selectFile("audio_cache.dat");
			Audio493328.this.cacheService.loadAndMerge("Audio493328_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio493328.this.cacheServiceBound = false;
			Audio493328.this.pendingRequest = null;
		}
	};
	
	// Toggles the current time label so it blinks while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Before the label has been looked up, a tick leaves blinkState untouched.
			if (Audio493328.this.currentTimeView != null) {
				// Each tick flips blinkState, so the label alternates between visible and
				// invisible; stopBlinking forces it back to visible.
				if (Audio493328.this.blinkState) {
					Audio493328.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio493328.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio493328.this.blinkState = !Audio493328.this.blinkState;
			}
		}
	});
	
	/**
	 * Polls the service position about once a second. It reposts itself only while isPlaying is
	 * true, so the loop ends on its own at pause or stop, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio493328.this.audioService != null) {
				if (Audio493328.this.seekBar != null) {
					// -1 means the service has no position; the label then shows 0:00.
					final int position = Audio493328.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio493328.this.seekBar.setProgress(position);
						Audio493328.this.setCurrentTime(TimeFormat.format(position));
					} else {
						Audio493328.this.seekBar.setProgress(position);
						Audio493328.this.setCurrentTime("0:00");
					}
					if (Audio493328.this.audioService.isPlaying()) {
						// Posted through the seek bar, so the runnable runs on the UI thread
						// through the view's message queue.
						Audio493328.this.seekBar.postDelayed(Audio493328.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds share text: the title, then the non-empty artist, album and year in parentheses
	 * joined by ", ", then the URI when the item has a shareable one, all placed into the
	 * listening_to string. Example: title "Song", no artist, album "A", year "1999", shareable uri
	 * "u" gives "Song (A, 1999) u". A null item yields listening_to with an empty part.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		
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
					title += " (";
					
					if (hasArtist) {
						title += artist;
						
						if (hasAlbum) {
							title += ", " + album;
						}
						
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (!item.hasShareableUri()) {
					description = title;
				}
				else {
					if (title.length() > 0) {
						description = title + " ";
					}
					else {
						description = title;
					}
					
					description += item.uri;
				}
			}
			else {
				// With no title the URI alone is used, or nothing when the URI is empty too;
				// artist, album and year are then ignored.
				String url = item.uri;
				
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Applies a ringtone, notification or alarm change (type 1, 2 or 3) for trackIndex once
	 * storage write permission is held. type doubles as the runtime permission request code so
	 * onRequestPermissionsResult can pick the sound type; the pending fields are set first because
	 * the rationale dialog and the permission result arrive later.
	 */
	private void applySound(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored permissionRequestCode becomes the request code,
								// matching cases 1 to 3 in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio493328.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio493328.this.permissionRequestCode);
								break;
							}
							
							// Cancel, or any other button, drops the pending request so nothing is
							// applied later.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio493328.this.permissionRequestCode = -1;
								Audio493328.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio493328.this.permissionRequestCode = -1;
						Audio493328.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else {
			// Menu type 3 maps to sound type 4 for startSetRingtone, while 1 and 2 pass through;
			// any other type does nothing here.
			switch (type) {
				case 1: {
					this.startSetRingtone(trackIndex, 1);
					break;
				}
				case 2: {
					this.startSetRingtone(trackIndex, 2);
					break;
				}
				case 3: {
					this.startSetRingtone(trackIndex, 4);
					break;
				}
			}
			
			// Cleared on the direct path too, so a later write-settings result cannot apply the
			// same request again.
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks Audio493328_PlaylistManager to load Audio493328_playlist.json with maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra; the outcome arrives through PlaylistManagerReceiver, where
	 * PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.action.LOAD", null, this, Audio493328_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493328_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Receives a finished stream lookup. The lookup fields are cleared at once so a later
	 * recreation does not restart it; the dialog work is posted to handler, which was created with
	 * the activity and so runs on that thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes and discards progress dialog 3 before info dialog 2 is shown.
					Audio493328.this.removeDialog(3);
					String shoutcastInfo;
					// StreamMetadata.empty() is compared by reference, so only that exact instance
					// counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String name;
						// A non-empty song title goes under the item title after a blank line;
						// example: "Radio" and "Song" become "Radio", two line separators, then
						// "Song".
						if (metadata.getSongTitle().length() > 0) {
							String lineEnd = System.getProperty("line.separator");
							name = item.title + lineEnd + lineEnd + metadata.getSongTitle();
						} else {
							name = item.title;
						}
						Audio493328.this.trackInfoTitle = name;
						String status;
						// Any non-zero streamStatus is shown as online.
						if (metadata.streamStatus != 0) {
							status = Audio493328.this.getString(R.string.metadata_status_online);
						} else {
							status = Audio493328.this.getString(R.string.metadata_status_offline);
						}
						StringBuilder statsBuilder = new StringBuilder();
						statsBuilder.append(status);
						String lineEnd = System.getProperty("line.separator");
						statsBuilder.append(lineEnd);
						// The statistics block has five lines: status, current and unique
						// listeners, peak, maximum and bitrate, each separated by the system line
						// separator.
						status = Audio493328.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						statsBuilder.append(status);
						statsBuilder.append(lineEnd);
						status = Audio493328.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						statsBuilder.append(status);
						statsBuilder.append(lineEnd);
						status = Audio493328.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
						statsBuilder.append(status);
						statsBuilder.append(lineEnd);
						status = Audio493328.this.getString(R.string.metadata_bitrate, metadata.bitrate);
						statsBuilder.append(status);
						shoutcastInfo = statsBuilder.toString();
					} else {
						Audio493328.this.trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					Audio493328.this.trackInfoShoutcast = shoutcastInfo;
					// Streams carry no artist, album or year here, so those sections are emptied
					// and onPrepareDialog hides them.
					Audio493328.this.trackInfoArtist = "";
					Audio493328.this.trackInfoAlbum = "";
					Audio493328.this.trackInfoYear = "";
					Audio493328.this.trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					Audio493328.this.trackInfoScrollY = 0;
					Audio493328.this.showingTrackInfo = true;
					Audio493328.this.showDialog(2);
					Audio493328.this.isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Called by the tag callbacks (TrackInfoCallback, ShowItemRunnable) once a lookup is over: as in
	 * showTrackInfo, infoTask and pendingItem are cleared so a recreation does not restart it.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}
	
	/** A new info dialog starts at the top, as in showTrackInfo. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Builds the per-track menu. The track index is every entry's item id, and the group id picks
	 * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
	 * onContextItemSelected reads back. An invalid index or no playlist leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int i) {
		if (this.playlist != null && this.playlist.isValidIndex(i)) {
			final AudioItem item = this.playlist.getItem(i);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Info is offered only for a non-null item; otherwise the header falls back to the
				// generic title.
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs telephony; startSetRingtone repeats that check when the entry is
			// chosen.
			if (this.ringtoneAllowed && this.hasTelephony()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
	 * value reset the plain shuffle drawable with inactiveColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies mode to the local playlist and to the service's playlist, updates the icon, stores
	 * the name under PLAYLIST_MODE and toasts message only when it is non-empty; the options menu
	 * passes null for no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Turning shuffle on reorders at once; turning it off only changes the mode field
				// here.
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled separately only when there is no local playlist
			// or hasSameOrder reports a difference; when both fields hold one instance, that
			// instance was already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(mode);
		final SharedPreferences settings = this.getSettings();
		if (settings != null) {
			final SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getSavedShuffleMode reads the new mode.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
	 * is tinted inactiveColor and the other two activeColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field on its
	 * playlist; the choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);
		final SharedPreferences settings = this.getSettings();
		if (settings != null) {
			final SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * True for any non-null html that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by which; the cancel listener covers
	 * dismissal without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when play was requested and the service
	 * holds this playlist. Buttons are looked up lazily and a missing one is skipped.
	 */
	private void updatePlayPauseButtons(final boolean playRequested) {
		final boolean showPause = playRequested && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Checks whether the cache service has the given file on disk
	private boolean hasCachedFile(final String path) {
		// A null or empty path counts as absent; otherwise the service maps the name to a file
		// path and the file system is checked.
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Used when the app may not change system settings: the confirm dialog opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult then
	 * resumes through applySound.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
						Audio493328.this.startActivityForResult(intent, 50);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio493328.this.permissionRequestCode = -1;
						Audio493328.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener dialogInterfaceOnCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio493328.this.permissionRequestCode = -1;
				Audio493328.this.pendingTrackIndex = -1;
			}
		};
		
		this.showConfirmDialog(message, onClickListener, dialogInterfaceOnCancelListener);
		
	}
	
	// Keeps the service's playlist in step with a newly loaded or expanded one
	private void attachPlaylistToService(final Playlist newPlaylist) {
		// With no service or no new playlist nothing changes.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.checkThread() runs before the comparisons below, on every call where the
				// service already holds a playlist.
				Playlist.checkThread();
				if (servicePlaylist != newPlaylist) {
					// A service playlist that is not the same playlist keeps playing, and the new
					// one is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is carried over from the service. It is reused while it
					// still points at the service's current item; otherwise the item is looked up
					// in the new playlist, first as an item and then by URI. Example: service
					// index 3 but its track sits at 5 in the new list, so indexOf yields 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index outside the new playlist, such as -1 when the track is absent,
					// leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Also reached when the service already holds this very instance; then only the
				// player state is copied.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			// Reached as well when the service had no playlist, which simply receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Reuses one Toast created on first use, so each message replaces the text of that toast; null
	 * or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * color -1 means take the toolbar theme's primary text colour; if no toolbar theme resolves,
	 * activeColor keeps its previous value. inactiveColor is a dimmed form of activeColor when a
	 * theme is present, otherwise equal to it.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		final int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeRes), this.activeColor);
		}
		// Transport buttons, title and both time labels take activeColor; the shuffle and repeat
		// indicators start with inactiveColor until updateShuffleIcon or updateRepeatIcon tints a
		// mode that is on.
		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * trackIndex is a playlist index and soundType a sound type of 1, 2 or 4. Live streams cannot become a
	 * ringtone, and type 1 is refused on devices without telephony; the work is then done by
	 * SetRingtoneService.
	 */
	private void startSetRingtone(final int trackIndex, final int soundType) {
		// Checks run in order: storage mounted, playlist present, valid index with an item, then
		// the stream and telephony refusals; each failure shows a long toast instead of starting
		// the service.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					// describeSoundType throws for anything but 1, 2 or 4, so soundType must
					// already be mapped by the caller.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.describeSoundType(soundType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the sound type; its
						// outcome comes back as RINGTONE_SET or ERROR broadcasts.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.describeSoundType(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Caches the label after the first lookup; a missing view is skipped.
	 */
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * Starts the track at currentIndex: the index is set on the playlist in any case, the item is
	 * read through the adapter, and only with a non-null item and a service is the playlist handed
	 * over and a play intent carrying TRACK_INDEX sent.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		// recyclerView must already exist; onCreate sets it.
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(currentIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// Clearing titleView makes refreshPlaybackUi take the now-playing text for the title
			// again, since its condition checks for a null titleView.
			this.titleView = null;
			// If not yet bound, the same intent is used to bind and onServiceConnected refreshes
			// the controls; otherwise they are refreshed at once.
			if (!this.audioServiceBound) {
				this.audioBindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}
	
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps sound types 1, 2 and 4 to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String describeSoundType(final int soundType) {
		int labelId;
		switch (soundType) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
			
			case 1: {
				labelId = R.string.ringtone;
				break;
			}
			
			case 2: {
				labelId = R.string.notification_sound;
				break;
			}
			
			case 4: {
				labelId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(labelId);
	}
	
	/**
	 * statusText is updated before the view, so the text reaches the saved state even when the
	 * title view is missing.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}
	
	/**
	 * Rebuilds the playlist: a playlist from PlaylistExpander carrying the key, current modes and
	 * this class name is stored with setCurrentPlaylist, then an EXPAND request names the four
	 * resource arrays and the file to save, and refresh progress starts. PLAYLIST_EXPANDED or an
	 * ERROR with ERROR_EXPANDING later stops it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio493328_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio493328/playlist_26";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio493328_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493328_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493328_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493328_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493328_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493328_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position and runs any waiting auto-play or refresh.
	 */
	private void refreshPlaylistList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493328));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			this.restoreListPosition();
			// Without both a playlist and a service, the waiting auto-play track is kept for
			// onServiceConnected.
			if (this.playlist != null && this.audioService != null) {
				boolean samePlaylist;
				// Same rule as on connection: play only if the service is stopped, or paused on
				// another playlist.
				if (this.autoPlayTrack >= 0) {
					samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else {
					// Nothing waiting: return before refreshPending is touched.
					if (!this.refreshPending) {
						return;
					}
					samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						this.playTrack(0);
					}
				}
				this.refreshPending = false;
			}
		}
	}
	
	/**
	 * Named preferences file (mode 0, private) holding the shuffle and repeat choices; the list
	 * position uses getPreferences instead.
	 */
	private SharedPreferences getSettings() {
		return this.getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", 0);
	}
	
	/**
	 * Stored choice first, then the playlist, then the service, then OFF. getSavedRepeatMode
	 * already defaults to OFF whenever preferences exist, so the later sources are reached only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the last default; the saved value wins
	 * whenever preferences are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences settings = this.getSettings();
		Playlist.RepeatMode valueOf = null;
		if (settings != null) {
			valueOf = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return valueOf;
	}
	
	/**
	 * As with repeat, a stored string naming no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences settings = this.getSettings();
		Playlist.ShuffleMode valueOf = null;
		if (settings != null) {
			valueOf = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return valueOf;
	}
	
	/**
	 * Scrolls to the index stored by saveListPosition, or 0 if none was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state and current index in the activity's own preferences; without a layout manager nothing
	 * is written.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service and a playlist both exist and isSamePlaylist matches the
	 * service's; receivers and controls use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 there is no runtime check for changing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; phone type 0, PHONE_TYPE_NONE, means
	 * none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio493328_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio493328.parentLookup.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Only the "mounted" state counts; read-only storage does not.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view now if the menu exists, otherwise records the wish so
	 * onCreateOptionsMenu can do it.
	 */
	private void startRefreshProgress() {
		boolean startProgressWhenReady = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgressWhenReady = false;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}
	
	/**
	 * Collapses the item if present and drops any recorded wish.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Re-finds the seek bar each call because onStop nulls it. When the service is not playing
	 * this playlist every control resets (0:00, no_track, no blinking, list redrawn); otherwise
	 * the bar is enabled and a loaded track gives its duration as maximum and its position.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status text exists, or it shows no_track, so an error text
					// already shown stays.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormat.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormat.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					// Starts the once-a-second progress loop while playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Reinstalled on each refresh; only user drags seek, and only while this playlist
				// is the service's, though the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio493328.this.audioService != null) {
							if (Audio493328.this.isPlayingPlaylist()) {
								Audio493328.this.audioService.seekTo(progress);
							}
							Audio493328.this.setCurrentTime(TimeFormat.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Play/pause reflect whether the service is playing.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist travels through setCurrentPlaylist, set before the SAVE intent starts; the
	 * intent itself only names the file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.action.SAVE", null, this, Audio493328_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493328_playlist.json");
		Audio493328_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Needs both the timer and a cached time label; the label is left visible.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen. If writing is now allowed and
	 * a request is pending, applySound continues with the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.applySound(this.permissionRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// Play hands the local playlist to the service and plays its current index (0
				// without a playlist); with no service the tap does nothing.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex;
					if (this.playlist != null) {
						currentIndex = this.playlist.getCurrentIndex();
					} else {
						currentIndex = 0;
					}
					intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio493328.getEventName();
					this.getActivityTitleForAnalytics();
				}
				return;
				
			case R.id.pause:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return;
				
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return;
				
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the list is redrawn, without starting
			// playback.
			case R.id.prev:
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
				
			case R.id.next:
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
				
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			case R.id.indicator_shuffle:
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				return;
				
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
				return;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track index set when the menu was built; -1 goes straight to the
		// superclass.
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				
				// Sound entries check their allowed flag, then whether system settings may be
				// written; without that right the settings screen is requested first.
				case 1: {
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.applySound(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				
				case 2: {
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.applySound(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				
				case 3: {
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.applySound(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				
				// Share sends describeItem's text as plain text through ACTION_SEND; an empty text
				// is replaced by the listening_to string with the app name from AppDetails.
				case 4: {
					if (this.shareAllowed) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String string = this.describeItem(item);
								if (string.length() == 0) {
									string = this.getString(R.string.listening_to, AppDetails.getAppName(this, this.sourceId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", string);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				
				// Track info only records the item and shows dialog 3; onPrepareDialog then starts
				// the lookup.
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.pendingItem = item;
							this.showDialog(3);
						}
					}
					break;
				}
				
				// Download and play, only for downloadable items that are not live streams. A PLAY
				// PendingIntent naming this track, the playlist id and a load intent is passed as
				// the autoplay intent; started becomes true only once that PendingIntent exists.
				case 11: {
					boolean started = false;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Request codes come from RequestCodes.next(); with flags 0,
							// getService returns an existing PendingIntent whenever request code
							// and intent match one already registered.
							final int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = item.title;
							final Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493328_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
							}
							final Intent loadIntent = Audio493328_PlaylistManager.createLoadIntent(this, "Audio493328_playlist.json");
							// Wraps the manager's load intent for Audio493328_playlist.json so it
							// travels inside the play intent.
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A connected cache service starts the download directly;
								// otherwise the same request goes to AudioCacheService as a
								// DOWNLOAD intent.
								if (this.cacheService != null) {
									this.cacheService.startDownload(item.uri, false, true, autoplayIntent);
								} else {
									final Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(downloadIntent);
								}
								started = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					if (started) {
						Audio493328.getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				}
				
				// Download only, with AUTOPLAY false on the intent path.
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.cacheService == null) {
								final Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							} else {
								this.cacheService.download(item.uri);
							}
						}
					}
					break;
				}
				
				// Cancelling needs the connected cache service; without it the entry does nothing.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				
				// Both groups play the chosen track.
				case 14:
				case 15: {
					this.playTrack(itemId);
					Audio493328.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				
				// Pause and stop act only when the chosen track is the current one of the
				// service's playlist.
				case 16: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				
				case 17: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				
				// Restart: for the current track the service seeks to 0; in both branches the
				// cached size is reset to 0 when the cache service is connected, and the list is
				// redrawn only when one of these applied.
				case 18: {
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
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				// Delete uses the connected cache service or, without it, a DELETE intent.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService == null) {
								final Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							} else {
								this.cacheService.deleteCache(item.uri);
							}
						}
					}
					break;
				}
			}
			// Every recognised group returns true, even when its conditions let nothing happen.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio493328_activity_title);
		// Inflates the music controls into the stub; View.NO_ID keeps the inflated layout's own
		// id, and a null inflation result hides the stub.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler: it is used here and in several methods without a
		// null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoringTrackInfo;
		// Restores the track info fields; a saved pending item marks info as being restored even
		// if the dialog was not open, so the playlist load below, when it runs, uses a max age of
		// 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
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
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		// Intent extras are read only on a fresh start, so a recreation does not repeat auto-play.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded (max age 86400000 ms, 24
		// hours, or 0 while track info is showing or restoring) and shown once PLAYLIST_LOADED
		// arrives; a fixed playlist is built from the four resource arrays and shown now.
		if (!Audio493328_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493328_track_types, R.array.Audio493328_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio493328/playlist_26";
				final Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio493328_track_files, R.array.Audio493328_track_titles, R.array.Audio493328_track_descriptions, R.array.Audio493328_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistList();
			}
		} else {
			// The manager is still busy with an earlier load or expansion; its broadcast will
			// deliver the playlist, and refresh progress is shown if it is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493328_track_types, R.array.Audio493328_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio493328_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
		final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// Colours are applied last, once the control views exist; -1 takes them from the toolbar
		// theme.
		this.applyColorTheme(-1);
	}
	
	/**
	 * Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 is the
	 * track info view.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling aborts the running task and removes the dialog so it is built
						// anew next time; without a task the cancel only closes it.
						if (Audio493328.this.infoTask != null) {
							Audio493328.this.infoTask.cancel(true);
							Audio493328.this.infoTask = null;
							Audio493328.this.pendingItem = null;
							Audio493328.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			
			case 2: {
				// trackInfoView is kept for onPrepareDialog and onSaveInstanceState, which fill it
				// and read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Dismissal by OK or cancel clears showingTrackInfo, so the dialog is not
						// reopened after recreation.
						Audio493328.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio493328.this.showingTrackInfo = false;
					}
				}).create();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is always shown in the action bar (show-as-action
		// value 2) with its icon; otherwise it is removed.
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed; a progress wish recorded earlier starts now
		// that the item exists.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running info lookup and drops the service reference before the superclass
		// tears down.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			// Saves the scroll position first, then rebuilds the playlist through expandPlaylist.
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				Audio493328.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			// Repeat choices from the menu apply only with a playlist, and show no toast.
			case R.id.repeat_mode_all: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_off: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			// Share text order: the service's now-playing text plus its current item's shareable
			// URI, else describeItem of the playlist's current item, else the app name. Example:
			// now playing "Song" with shareable uri "u" gives listening_to("Song") followed by "
			// u".
			case R.id.share: {
				String shareText = "";
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppDetails.getAppName(this, this.sourceId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			
			// handled stays false after changing the mode, so the superclass also receives the
			// item.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Fills dialog 2: the title or track_has_no_title, then artist, album, year, stream
			// statistics and description; each section's heading, divider and text are shown only
			// when its value is non-empty.
			case 2: {
				if (this.showingTrackInfo && this.trackInfoView != null) {
					final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String text;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							text = this.trackInfoTitle;
						} else {
							text = this.getString(R.string.track_has_no_title);
						}
						titleText.setText(text);
					}
					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the view has handled the new
							// text, and the saved offset is applied then.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio493328.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			
			// Starts the lookup for pendingItem. Live streams go to ShoutcastInfoTask unless their
			// URI equals lastBadHtml, which shows the info at once with empty metadata; assets go
			// to AssetInfoTask, anything else to RemoteInfoTask. infoTask is kept so cancel and
			// onDestroy can stop it.
			case 3: {
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (this.isNewHtml(pendingItem.uri)) {
							this.pendingItem = pendingItem;
							final AudioItemCallback audioItemCallback = new AudioItemCallback(this, pendingItem);
							final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(audioItemCallback);
							this.infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { pendingItem.uri });
							return;
						}
						this.showTrackInfo(pendingItem, StreamMetadata.empty());
						return;
					}
					this.pendingItem = pendingItem;
					final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, pendingItem);
					if (pendingItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						this.infoTask = assetInfoTask;
						try {
							final String url = pendingItem.uri;
							// Asset paths are relative to the playlist folder, or to
							// "Audio493328/playlist_26" without a playlist. Example: folder "f"
							// and uri "a.mp3" give "f/a.mp3"; an empty folder leaves the uri
							// alone.
							final String folder = (this.playlist != null) ? this.playlist.folder : "Audio493328/playlist_26";
							String assetPath;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + url;
							} else {
								assetPath = url;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
							return;
						}
						catch (final IOException ex) {
							// An asset that cannot be opened clears the lookup state and posts
							// ShowItemRunnable for the item instead.
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new ShowItemRunnable(this, pendingItem));
							}
							return;
						}
					}
					final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
					this.infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { pendingItem.uri });
					return;
				}
				// No item to look up: an error runnable is posted.
				if (this.handler != null) {
					this.handler.post(new Audio493328TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}
	
	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem menuItem;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId;
				switch (this.getRepeatMode()) {
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem menuItem = repeatSubMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 come from applySound and map to sound types 1, 2 and 4; a refusal
	 * applies nothing. The pending fields are cleared afterwards in every case, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, 1);
				}
				break;
			}
			
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, 2);
				}
				break;
			}
			
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, 4);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-driven playlist is resynchronised: an EXPANDED status starts a new
		// expansion, SAVED a load with a 24-hour max age, and other statuses leave it alone.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio493328_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is stored only while a lookup runs; onCreate treats its presence as
		// info being restored.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the request flag holds until onStop, which resets it together with
		// audioServiceBound after unbinding.
		if (!this.audioServiceBound && !this.audioBindRequested) {
			this.audioBindRequested = true;
			// The START intent with PLAYER_TYPE 0 is used for binding; BIND_AUTO_CREATE creates
			// the service if needed.
			final Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered with the local broadcast manager only when
		// absent; onStop unregisters and nulls it, so registration follows the start/stop cycle.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Controls are refreshed at once with whatever service reference is still held;
		// onServiceConnected refreshes them again after binding.
		this.refreshPlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops blinking before the views are released below.
		this.stopBlinking();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio493328_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.audioServiceBound) {
			this.unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int textColor) {
		// -1 means no swatch; the controls background keeps its colour while the text colours
		// still follow textColor.
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColorTheme(textColor);
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onTrackClick(final int trackIndex) {
		// Negative indices are ignored.
		if (trackIndex < 0) {
			return;
		}
		this.playTrack(trackIndex);
		Audio493328.getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Follows AudioService broadcasts, but only while the service plays this playlist; all others
	 * are dropped before their action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio493328.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is missing or names no PlayerState.
				final AudioService.PlayerState value = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				switch (value) {
					// Stopped resets bar, time and buttons, stops blinking and blanks a real title
					// while leaving no_track in place.
					case Stopped:
						if (Audio493328.this.seekBar == null) {
							Audio493328.this.seekBar = (SeekBar)Audio493328.this.findViewById(R.id.seekbar);
						}
						if (Audio493328.this.seekBar != null) {
							Audio493328.this.seekBar.setProgress(0);
						}
						Audio493328.this.setCurrentTime("0:00");
						Audio493328.this.updatePlayPauseButtons(false);
						Audio493328.this.stopBlinking();
						if (Audio493328.this.statusText != null && !Audio493328.this.statusText.equals(Audio493328.this.getString(R.string.no_track))) {
							Audio493328.this.setTrackTitle("");
						}
						break;
						
					// Paused swaps to the play button and starts the elapsed-time blink.
					case Paused:
						Audio493328.this.updatePlayPauseButtons(false);
						if (Audio493328.this.blinker != null) {
							Audio493328.this.blinker.start();
						}
						break;
						
					// Preparing shows the new now-playing text and resets the position while the
					// pause button shows.
					case Preparing:
						if (Audio493328.this.audioService != null) {
							Audio493328.this.setTrackTitle(Audio493328.this.audioService.getNowPlayingText());
						}
						Audio493328.this.updatePlayPauseButtons(true);
						Audio493328.this.stopBlinking();
						if (Audio493328.this.seekBar != null) {
							Audio493328.this.seekBar.setProgress(0);
						}
						Audio493328.this.setCurrentTime("0:00");
						break;
						
					// Playing runs the full refresh, which also restarts the progress loop.
					case Playing:
						Audio493328.this.refreshPlaybackUi();
						Audio493328.this.updatePlayPauseButtons(true);
						Audio493328.this.stopBlinking();
						break;
						
					default:
						break;
				}
				// Every state change redraws the list so row states follow the player.
				final RecyclerView.Adapter adapter = Audio493328.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar only once it has been cached.
				if (Audio493328.this.seekBar != null) {
					final int intExtra = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					Audio493328.this.seekBar.setProgress(intExtra);
					Audio493328.this.setCurrentTime(TimeFormat.format(intExtra));
				}
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; a non-empty text arriving while the service is
				// stopped blanks a real title instead of showing it.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio493328.this.getString(R.string.no_track);
				}
				else if (Audio493328.this.audioService != null && Audio493328.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio493328.this.statusText != null && !Audio493328.this.statusText.equals(Audio493328.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio493328.this.setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
				// ERROR puts its message in the title when one is present.
				if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
					if (stringExtra != null) {
						Audio493328.this.setTrackTitle(stringExtra);
					}
				}
			}
		}
	}
	
	/**
	 * Takes playlists delivered by Audio493328_PlaylistManager and keeps the screen and the
	 * service in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// handToService is decided before this.playlist is replaced, so it compares the
				// service's playlist with the old local one: true when the service has none or the
				// same playlist.
				boolean handToService = false;
				if (Audio493328.this.audioService != null) {
					handToService = (Audio493328.this.audioService.getPlaylist() == null || Audio493328.this.audioService.getPlaylist().isSamePlaylist(Audio493328.this.playlist));
				}
				final Playlist.RepeatMode repeatMode = Audio493328.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio493328.this.getShuffleMode();
				// The delivered playlist is read from the manager's static slot and gets the saved
				// repeat and shuffle modes before it reaches the service.
				final Playlist currentPlaylist = Audio493328_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio493328.this.playlist = currentPlaylist;
					Audio493328.this.playlist.repeatMode = repeatMode;
					Audio493328.this.playlist.shuffleMode = shuffleMode;
					Audio493328.this.attachPlaylistToService(Audio493328.this.playlist);
					Audio493328.this.refreshPlaylistList();
					Audio493328.this.updateShuffleIcon(Audio493328.this.getShuffleMode());
					Audio493328.this.updateRepeatIcon(Audio493328.this.getRepeatMode());
					// A freshly loaded playlist is written back through savePlaylist.
					Audio493328.this.savePlaylist();
					// handToService can only be true when audioService was non-null at the check above, which
					// is why audioService is used here without another null check.
					if (handToService) {
						Audio493328.this.audioService.setPlaylist(Audio493328.this.playlist);
						Audio493328.this.audioService.startIndex = 0;
					}
					Audio493328.this.refreshPlaybackUi();
					// Resumes blinking when the service is paused on this playlist, as in
					// onServiceConnected.
					if (Audio493328.this.audioService != null && Audio493328.this.isPlayingPlaylist() && Audio493328.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio493328.this.blinker != null) {
						Audio493328.this.blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion.
				Audio493328.this.expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handToService = false;
				if (Audio493328.this.audioService != null) {
					handToService = (Audio493328.this.audioService.getPlaylist() == null || Audio493328.this.audioService.getPlaylist().isSamePlaylist(Audio493328.this.playlist));
				}
				final Playlist.RepeatMode repeatMode = Audio493328.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio493328.this.getShuffleMode();
				final Playlist currentPlaylist = Audio493328_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio493328.this.playlist = currentPlaylist;
					Audio493328.this.playlist.repeatMode = repeatMode;
					Audio493328.this.playlist.shuffleMode = shuffleMode;
					Audio493328.this.attachPlaylistToService(Audio493328.this.playlist);
					Audio493328.this.refreshPlaylistList();
					Audio493328.this.updateShuffleIcon(Audio493328.this.getShuffleMode());
					Audio493328.this.updateRepeatIcon(Audio493328.this.getRepeatMode());
					if (handToService) {
						Audio493328.this.audioService.setPlaylist(Audio493328.this.playlist);
						Audio493328.this.audioService.startIndex = 0;
					}
				}
				// Stops refresh progress even when the manager has no playlist to deliver.
				Audio493328.this.stopRefreshProgress();
			}
			else if (!"com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app928037.Audio493328.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the progress; valueOf throws for a STATUS naming no
				// PlaylistStatus.
				final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
						default: {
							break;
						}
						
						case ERROR_EXPANDING: {
							Audio493328.this.stopRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action)) {}
			}
		}
	}
	
	/**
	 * Reconciles cache entries with the current settings and player. Cached entries lose the cached
	 * flag when the cache is not available or the file is gone; uncached downloaded entries are
	 * flagged cached or reset to NONE the same way. Entries marked playing or streaming that are not the service's
	 * current item become STOPPED, and the current item takes the live state. Returns whether
	 * anything changed so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list the task reads; it must be assigned before
		 * execute because every callback dereferences it.
		 */
		Audio493328 owner;
		
		/**
		 * Runs off the UI thread and reads owner's fields directly; returns a Boolean that is true
		 * if any cache entry was changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// keepDownloaded is whether the cache is available at all; autoDownload enables
				// downloads of QUEUED entries.
				final boolean keepDownloaded = CacheSettings.isCacheAvailable();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					final boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					}
					else {
						// With the service on another playlist, AudioItem.empty() is compared
						// instead, and isCurrentPlaylist false already keeps the live-state update
						// below from running.
						currentItem = AudioItem.empty();
					}
					final int size = owner.playlist.size();
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean matches = item.isSameTrack(currentItem);
							if (owner.cacheService.containsItem(url)) {
								final CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.cached) {
									// A cached entry stays cached only while the cache is
									// available and its file exists.
									if (!(keepDownloaded && owner.hasCachedFile(cacheItem.fileName))) {
										owner.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A DOWNLOADED entry not yet flagged becomes cached when its
									// file is present, otherwise returns to NONE.
									if (keepDownloaded && owner.hasCachedFile(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								final CacheState state = cacheItem.state;
								// QUEUED entries are downloaded when auto-download is on, for
								// downloadable items that are not live streams.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !matches)) {
									// PLAYING or STREAMING left on an entry that is not the
									// service's current track becomes STOPPED.
									owner.cacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its entry as it
							// is.
							if (isCurrentPlaylist && matches) {
								CacheState status;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										status = CacheState.STREAMING;
									}
									else {
										status = CacheState.PLAYING;
									}
								}
								else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									status = CacheState.PAUSED;
								}
								owner.cacheService.setItemStatus(url, status);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service only the cached and DOWNLOADED reconciliation runs;
					// every entry reaching the end of the loop body counts as a change.
					final int size = owner.playlist.size();
					for (int j = 0; j < size && !this.isCancelled(); ++j) {
						final AudioItem item = owner.playlist.getItem(j);
						if (item != null) {
							final String url = item.uri;
							if (owner.cacheService.containsItem(url)) {
								final CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (keepDownloaded && owner.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloaded && owner.hasCachedFile(cacheItem.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService cacheService = owner.cacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws only when the task was not cancelled and reported a change, and only if
		 * owner.recyclerView is set.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
