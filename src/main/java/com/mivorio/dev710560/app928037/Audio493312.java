/*
 * Runs an Android screen that lists one playlist's audio tracks and plays them through a bound
 * AudioService. The playlist comes either straight from resource arrays or, when it is expandable,
 * from Audio493312_PlaylistManager. This activity sends that manager LOAD, EXPAND and SAVE
 * intents, and the manager replies with local broadcasts that replace the playlist field and push
 * it into the service. Playback commands go to the service as start intents, and
 * AudioServiceReceiver turns the service's broadcasts into seek bar, time, title and play/pause
 * updates. onStart binds the service and registers the receivers, and onStop undoes both, so
 * broadcasts are handled only between those two calls. The context menu leads to a track-info
 * dialog, to sharing, and to a permission chain that ends in SetRingtoneService.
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
 * Acts as the click listener for the music-control buttons and as both listeners of
 * PlaylistAdapter. refreshAdapter passes this activity to the adapter constructor three times, so
 * row taps arrive in onTrackClick and row menus arrive in onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio493312 extends MivorioActivity 
			implements View.OnClickListener, 
						PlaylistAdapter.TrackClickListener,
						PlaylistAdapter.TrackMenuListener {
	
	private static boolean initialized = true;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker
		= new MivorioActivity.ParentChecker();
	
	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog builds a dialog for each id
	 * and onPrepareDialog fills it in. Id 3 is the indeterminate progress dialog, and preparing it
	 * starts the info lookup whose result opens dialog 2.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	
	/**
	 * Passed to AppDetails.getAppName to build the fallback "listening to" share text when a track
	 * yields no description.
	 */
	int defaultSourceId = -1;
	
	/**
	 * One Toast is reused by showToast, so a quick run of shuffle/repeat taps replaces its text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * foregroundColor and tintColor start from a fixed value and are replaced in onCreate by
	 * applyToolbarColors(-1), then again whenever onToolbarSwatchReady fires; the repeat and
	 * shuffle indicators read them when they redraw.
	 */
	private int foregroundColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The ringtone request that is waiting for a permission answer: the menu group (1 ringtone, 2
	 * notification, 3 alarm) and the playlist index. A value of -1 means no request is waiting.
	 * They must survive the asynchronous rationale dialog, the system permission prompt and the
	 * write-settings screen, and every outcome of those flows resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBindRequested is set as soon as bindService is called, so a second onStart or
	 * playTrack does not bind again while the first bind is still pending. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries exist and are checked again when an entry is
	 * chosen. With the values set here, a row menu offers only track info (when the item exists)
	 * and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean cacheServiceBound;
	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread. The info-task callbacks post through it so that
	 * dialog and field updates run on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, only on a fresh start.
	 * Whichever comes first, the service connection or refreshAdapter, uses it once and resets it
	 * to -1.
	 */
	private int autoPlayIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Builds "audio_event" by lower-casing "Audio" and adding the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Links the bound AudioService to this screen. When the connection arrives, it syncs the
	 * controls, reconciles the service's playlist with the one shown here, serves any auto-play
	 * request, and redraws the shuffle/repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service that may yield null, which is why the
			// code below checks audioService before using it.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			// If the service is paused on this playlist, blinking starts again at once, because no
			// STATE_CHANGED broadcast arrives for a pause that happened while this screen was
			// unbound.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// There are three cases. If the service has no playlist or an empty one, it is given
			// ours. If it holds the same logical playlist, its instance replaces ours and the
			// adapter follows it, so the row of the playing track matches the service's current
			// index. Any other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// The service has no playlist yet; hand it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					// Use the service's instance of the same playlist.
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);			
					PlaylistAdapter adapter 
						= (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// A pending auto-play starts only if the service is stopped, or paused on a
				// different playlist. For example, if the launch asks for track 3 while the
				// service is paused on this same playlist, nothing plays, so the paused position
				// is kept. Either way the request is used up.
				if (autoPlayIndex >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Redrawn after every connection. The mode comes from saved preferences before the
			// playlist or the service, so the indicators show the user's last choice.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays set until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection it chooses the cache's data file and merges this screen's own cache file into
	 * it, so cacheService is usable from then on.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio493312_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheHandle is dropped together with the binding.
			cacheHandle = null;
		}
	};

	/**
	 * Looks up the total-time view once and keeps it. A layout without that view leaves the text
	 * unset instead of throwing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView 
				= (TextView)findViewById(R.id.time_total);				
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state; a read-only mount or a missing card counts as not
	 * mounted, and setAsRingtone then shows its no-storage toast.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView 
				= (TextView)findViewById(R.id.time_current);				
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * These cached views are looked up lazily. onStop nulls titleView and progressBar so that they
	 * are found again after the layout is recreated.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each tick shows or hides the current-time text according to blinkVisible, then flips it.
	 * Paused states start this timer, and stopBlinking ends it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Stopping the timer alone could leave the label hidden halfway through a blink, so it is
	 * forced back to VISIBLE.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs in the background and brings the cache service's records for each playlist track in
	 * line with the files on disk and with the player. It returns a Boolean telling whether
	 * anything changed, and onPostExecute redraws the list only when it did. The activity field
	 * must be set before execute, because doInBackground dereferences it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493312 activity;
	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A cached flag is kept only while autoClean is true and the item's file still
				// exists. A DOWNLOADED record with its file is promoted to cached; without the
				// file it falls back to NONE.
				boolean autoClean = CacheSettings.isCacheAvailable();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentPlaylistPlaying 
						= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty placeholder item stands in for
					// the current item, so isSameTrack never receives null.
					AudioItem currentItem = currentPlaylistPlaying 
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled, for example by onStop,
					// which keeps a dead screen's task from finishing the whole list.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							boolean isCurrentItem 
								= item.isSameTrack(currentItem);
							if (activity.cacheService.containsItem(cacheKey)) {
								CacheItem cacheItem
									= activity.cacheService.getItem(cacheKey);
								// A cached entry stays cached only while the cache is
								// available and its file still exists.
								if (cacheItem.cached) {
									// It's cached. 
									// Do we still have the file?
									if (!autoClean || !activity
										.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Do we still have the file?
									boolean havePermanentFile
										= autoClean && activity
											.isCacheFilePresent(cacheItem.fileName);
									if (havePermanentFile) {
										// just mark it as cached
										activity.cacheService.setItemFlag(cacheKey, true);
									} else {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState
									= cacheItem.state;
								// With auto-download on, a QUEUED track is handed to download
								// again so the queue keeps moving. Live streams and items that
								// cannot be downloaded are skipped.
								if (queueEnabled 
									&& cacheState == CacheItem.CacheState.QUEUED) {
									// Make sure it's still downloading
									if (item.isDownloadable()
									&& !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylistPlaying || !isCurrentItem)) {
									// Item is incorrectly marked as playing
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current track gets its state from the service:
							// STREAMING or PLAYING while it plays, depending on isStreaming, and
							// PAUSED while paused. A stopped player leaves the record as it was.
							if (currentPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(cacheKey, 
											activity.audioService.isStreaming() 
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									changed = true;		
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}							
							}
						}
					}
				} else {
					// No player service
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (activity.cacheService.containsItem(cacheKey)) {
								CacheItem cacheItem
									= activity.cacheService.getItem(cacheKey);
								if (cacheItem.cached) {
									// It's cached. 
									// Do we still have the file?
									if (!autoClean || !activity
										.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(cacheKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Do we still have the file?
									boolean havePermanentFile
										= autoClean && activity
											.isCacheFilePresent(cacheItem.fileName);
									if (havePermanentFile) {
										// just mark it as cached
										activity.cacheService.setItemFlag(cacheKey, true);
									} else {
										activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The boolean is auto-boxed into the Object result that onPostExecute casts back to
			// Boolean.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			// A task cancelled after doInBackground finishes still reaches here, so the
			// isCancelled check prevents redrawing a list that is being torn down.
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter 
					= activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Handles the player broadcasts that onStart subscribes to. Nothing is done unless the service
	 * holds this screen's playlist, so playback of another playlist does not disturb these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
				String stateString
					= intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state
					= AudioService.PlayerState.valueOf(stateString);
				switch (state) {
				// A new track is being prepared: the now-playing text is shown, the pause button
				// appears, blinking stops, and the position goes back to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// The seek bar is looked up again here, because onStop may have cleared it. The
				// title is blanked unless it already shows the "no track" text, so that message
				// stays on screen.
				case Stopped:
					if (progressBar == null) {
						progressBar 
							= (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updatePlayerControls reloads duration, position and title and restarts the
				// one-second progress loop, which ended when playback stopped.
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				// Paused: the play button shows and the time label blinks until a later state
				// calls stopBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;

				default:
					break;
				}
				// Every state change redraws the list so the rows can show the new play state of
				// the current track.
				RecyclerView.Adapter adapter 
					= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text 
					= intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
											&& statusText.equals(getString(R.string.no_track)) == false) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {	
			} else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
				String text 
					= intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Last text given to setTrackTitle. The Stopped and now-playing branches compare it with the
	 * "no track" string, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * The text is stored even when the title view is not found, so a later updatePlayerControls or
	 * restore can still use it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView 
				= (TextView)findViewById(
							R.id.track_title);				
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Applies the results of the playlist manager's LOAD and EXPAND work. LOADED and EXPANDED both
	 * install the manager's current playlist, NOT_LOADED falls back to a fresh expansion, and
	 * EXPANDED or an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Worked out before the playlist field changes: the service keeps following this
				// screen if it had no playlist or held the one being replaced.
				boolean keepState
					= audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
								.isSamePlaylist(playlist));
				// The modes are read before the swap so that the loaded playlist takes on the
				// user's current repeat and shuffle settings instead of whatever was saved with
				// it.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio493312_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// The service is updated before the adapter redraws, so the current-track
					// index carried over from the player is already set when the rows are bound.
					updateAudioServiceAfterExpand(playlist);
					refreshAdapter();	
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());	
					// A loaded playlist is written back right away. The EXPANDED branch does not
					// save, because the expand request already asks the manager to save after
					// expanding.
					savePlaylist();		
					if (keepState) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) { 
				// No saved copy could be loaded (for example, none or too old), so the playlist is
				// rebuilt from its sources.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) { 
				boolean keepState
					= audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio493312_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					updateAudioServiceAfterExpand(playlist);
					refreshAdapter();	
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (keepState) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			} else if ("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String stringExtra 
					= intent.getStringExtra(
						"com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect: it stops the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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
	
	protected RecyclerView recyclerView;  
    protected LinearLayoutManager layoutManager;

    /**
     * The one preferences file that holds the persisted REPEAT_MODE and PLAYLIST_MODE. It is
     * separate from the activity-private preferences used for the list position.
     */
    private SharedPreferences getSettingsPrefs() {
    	return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * When no mode has been saved, the default is OFF. The null return happens only if no
     * preferences object is available, and getRepeatMode then falls back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
    	SharedPreferences prefs = getSettingsPrefs();
    	if (prefs != null) {
        	return Playlist.RepeatMode.valueOf(
        		prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	} else {
    		return null;
    	}
    }

    private Playlist.ShuffleMode loadShuffleMode() {
    	SharedPreferences prefs = getSettingsPrefs();
    	if (prefs != null) {
        	return Playlist.ShuffleMode.valueOf(
	        		prefs.getString("PLAYLIST_MODE", 
	        			Playlist.ShuffleMode.SEQUENTIAL.name()));
    	} else {
    		return null;
    	}
    }
    
    /**
     * Order of precedence: saved preference, then the screen's playlist, then the service, then
     * SEQUENTIAL. The later sources are used only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = loadShuffleMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }
    
    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = loadRepeatMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		} else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
    }
    
    /**
     * Scrolls to the index that saveListPosition stored in getPreferences, or to 0 if none is
     * stored.
     */
    private void restoreListPosition() {
    	// Restore the item position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
        		layoutManager.scrollToPosition(index);
        	}
        }    	
    }
    
    /**
     * Stores the first row that is fully visible, or 0 when no row is fully visible (NO_POSITION).
     * It also stores the playlist's player state and current index. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
        	int firstVisibleItem 
			= layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisibleItem == RecyclerView.NO_POSITION) {
    			firstVisibleItem = 0;
    		}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
    	}
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterward. An empty playlist with the fixed key and the current modes is installed in the
     * manager first. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh action shows progress until then.
     */
    private void expandPlaylist() {
    	Intent intent 
    		= new Intent("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.action.EXPAND", 
    			null, getApplicationContext(), 
    			Audio493312_PlaylistManager.class);

    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // "Audio493312/playlist_" + 14 gives "Audio493312/playlist_14", the same key that onCreate
        // uses when it builds the playlist straight from resources.
        expander.playlistKey = "Audio493312/playlist_" + 14;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode(); 
        expander.repeatMode = getRepeatMode(); 
        expander.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio493312_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", 
        	R.array.Audio493312_track_files);        
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", 
        	R.array.Audio493312_track_titles);        
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        	R.array.Audio493312_track_descriptions);        
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        	R.array.Audio493312_track_types);        
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", 
        	"Audio493312_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
        	true);        
        // The refresh progress starts after the service call. If the options menu does not exist
        // yet, showRefreshAction only records that progress is pending.
        startService(intent);
        
        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * its playlist after that, then scrolls back to the saved row. If the service is bound, it
     * also serves a pending auto-play index or refresh, with the same stopped-or-paused-elsewhere
     * rule as the service connection.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
        	return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio493312));
        } else {
        	PlaylistAdapter adapter 
        		= (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }
        
        restoreListPosition();

        if (playlist != null && audioService != null) {
        	if (autoPlayIndex >= 0) {
				boolean newPlaylistEqualsCurrent
					= playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() 
        		|| (audioService.isPaused() && !newPlaylistEqualsCurrent)
        		) {
        			playTrack(autoPlayIndex);
        		}
        		autoPlayIndex = -1;
        	} else if (refreshPending) {
				boolean newPlaylistEqualsCurrent
					= playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() 
        		|| (audioService.isPaused() && !newPlaylistEqualsCurrent)
        		) {
        			playTrack(0);
        		}
        	} else {
        		// Nothing is pending, so refreshPending is left untouched.
        		return;
        	}
    		refreshPending = false;
        }        
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the service's
     * current track. If the service holds a different playlist, it is left alone. If it holds
     * another instance of this playlist, the new instance takes the player's current index, found
     * again by item and then by URI because reordering can move it. For example, if the playing
     * item was at index 2 before and sits at index 5 in the new order, the new playlist's index
     * becomes 5.
     */
    private void updateAudioServiceAfterExpand(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist 
				= audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkThread();
				// If the service already holds our playlist,
				// don't attempt any changes to the track index.
				if (audioServicePlaylist != newPlaylist) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newCurrentIndex 
						= audioServicePlaylist.getCurrentIndex();
					if (newCurrentIndex == -1
							|| !AudioItem.areSameTrack(
									audioServicePlaylist.getItem(newCurrentIndex),
									audioService.getCurrentItem())) {
						// The current track may be out of order now.
						// Find the player's current item in the new playlist.
						AudioItem currentItem 
							= audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex 
								= newPlaylist.indexOf(currentItem);
							// When item equality fails, matching by URI still finds the track even
							// if its other fields changed during expansion.
							if (newCurrentIndex == -1) {
								newCurrentIndex 
									= newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					// A result of -1 or any other invalid index leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(newCurrentIndex)) {
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				// The player state is copied even when the instance is the same, so
				// saveListPosition records the live state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
    	}
    }
    
    /**
     * True when progress was requested before the refresh menu item existed. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationRetained;
    
    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu is
     * inflated there is no item, so the request is deferred.
     */
    private void showRefreshAction() {
    	boolean deferred;
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		deferred = false;
    	} else {
    		deferred = true;
    	}
    	startProgressPending = deferred;
    }
    
    /**
     * Collapsing the item also cancels any deferred request, so a later menu inflation does not
     * start progress again.
     */
    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressPending = false;
    }

    /**
     * State of the track-info dialog. All of it is saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog and its scroll position survive recreation. pendingItem marks a
     * lookup still in progress, and pendingTask is the task doing it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    
    /**
     * The last stream URL whose Shoutcast lookup returned no metadata. It is volatile so that a
     * write from any thread is seen by the next read, and it is saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadUrl;
    
    /**
     * True for a non-null URL different from the last failed one. A stream that just failed is
     * therefore shown at once with empty metadata, instead of being looked up again.
     */
    private boolean isNewBadUrl(String url) {
    	return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. With metadata, the title
     * becomes the item title, a blank line, then the song title, and the Shoutcast section lists
     * online status, listeners, peak, max and bitrate, one per line. For example, "Radio" with
     * song "Tune" gives "Radio", an empty line, "Tune". Artist, album and year are cleared because
     * streams do not supply them.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    	String shoutcastText;
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		trackInfoTitle = metadata.getSongTitle().length() > 0
    			? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
    			: item.title;
    		shoutcastText = new StringBuilder()
    			.append(getString(metadata.streamStatus != 0
    				? R.string.metadata_status_online
    				: R.string.metadata_status_offline))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_current_listeners,
    				Integer.valueOf(metadata.currentListeners),
    				Integer.valueOf(metadata.uniqueListeners)))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_peak_listeners,
    				Integer.valueOf(metadata.peakListeners)))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_max_listeners,
    				Integer.valueOf(metadata.maxListeners)))
    			.append(lineSeparator)
    			.append(getString(R.string.metadata_bitrate,
    				Integer.valueOf(metadata.bitrate)))
    			.toString();
    	} else {
    		trackInfoTitle = item.title;
    		shoutcastText = "";
    	}
    	trackInfoShoutcast = shoutcastText;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup. The pending markers are cleared at once, and the dialog swap is posted to the
     * UI thread, so this can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	pendingTask = null;
    	pendingItem = null;
    	if (mainHandler != null) {
    		mainHandler.post(new Runnable() {
    			@Override
    			public final void run() {
    				removeDialog(TRACK_INFO_PROGRESS_DIALOG);
    				fillTrackInfo(item, metadata);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(TRACK_INFO_DIALOG);
    				isNewBadUrl(item.uri);
    			}
    		});
    	}
    }
    
    /**
     * Compares playlists only, so it is also true while the service is paused or stopped on this
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
    	return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a missing service or an empty name; otherwise the name is resolved through the
     * cache service's file path and checked on disk.
     */
    private boolean isCacheFilePresent(String path) {
    	return cacheService != null && path != null && path.length() > 0
    		&& new File(cacheService.getFilePath(path)).exists();
    }

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * Source ids 1, 2 and 3 map to the RingtoneManager types. With permission already granted, it
	 * acts at once and clears the pending request. Otherwise it asks, using the source id as the
	 * request code, so that onRequestPermissionsResult can choose the type and read the item from
	 * pendingItemIndex.
	 */
	void setAsSoundWithPermission(int requestSourceId, int index) {
		pendingRingtoneType = requestSourceId;
		pendingItemIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat
			.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED) {
			switch (requestSourceId) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingItemIndex = -1;
			pendingRingtoneType = -1;
		} else {
			// If the user has denied the permission before, an explanation dialog comes first, and
			// only OK goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission)) {
				showPermissionDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
							DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio493312.this, 
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingItemIndex = -1;
								pendingRingtoneType = -1;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingItemIndex = -1;
							pendingRingtoneType = -1;
						}
					}
				);				
				// Asynchronous... come back after pending stuff handled
			} else {
				ActivityCompat.requestPermissions(this, 
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, requestSourceId);
			}
		}
	}

    /**
     * Request codes 1 to 3 come from setAsSoundWithPermission and set the stored item as the
     * matching sound when permission is granted. An empty result array means the prompt was
     * dismissed. The pending request is cleared after every code, including codes passed to super.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	
	        default: {
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
	        }
	    }
	    pendingItemIndex = -1;
	    pendingRingtoneType = -1;
	}

	/**
	 * One listener serves both buttons, and its which argument tells OK from Cancel. The cancel
	 * listener covers dismissal by back or an outside tap.
	 */
	private void showPermissionDialog(
			String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

    /**
     * The playlist this screen shows. It may be a different instance from the service's, and the
     * two are matched with isSamePlaylist.
     */
    private Playlist playlist;
	/**
	 * needRefreshAction keeps the refresh menu item and is true only for expandable playlists.
	 * playlistExpandable is set when the source arrays need expanding. Both are saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheHandle;
	
	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, then saves it, so
	 * getRepeatMode returns it from then on. The toast is shown only for a non-empty message; menu
	 * selections pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
    	if (playlist != null) {
    		playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getSettingsPrefs();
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

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
	 * a different instance. Turning shuffle on shuffles ours, then shuffles the service's copy
	 * only if its order differs from ours. Two references to one object therefore get one shuffle,
	 * not two. The mode is then drawn and saved.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The local playlist here hides the field, so this.playlist is the screen's copy and
		// playlist is the service's copy.
		Playlist playlist 
			= (this.audioService != null)
				? this.audioService.getPlaylist()
				: null;
    	if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE
				&& (this.playlist != null 
					? !playlist.hasSameOrder(this.playlist)
					: true)) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSettingsPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE", 
					newMode.name()
				);
				editor.commit();
    		}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);    			
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so that slot must be set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
	    Intent intent 
	    	= new Intent("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.action.SAVE", 
	    			null, this, 
	    			Audio493312_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", 
	    	"Audio493312_playlist.json");
        
	    Audio493312_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);    	
    }

	/**
	 * Starts the track at index through the service. The index is set on the playlist, the
	 * playlist is handed to the service, and a play intent carrying the index is sent. If the
	 * adapter has no item at that index or the service is not bound, nothing is sent. Otherwise,
	 * an unbound screen binds with the same intent, and a bound one refreshes its controls at
	 * once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter 
			= (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item 
			= (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
					
			Intent intent 
				= new Intent(audioService.getPlayAction(), 
						null, 
						this, 
						audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
			startService(intent);
	
			// Clear the title so we will give preference to "now playing"
			titleView = null; 
					
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Null or empty text is ignored. Otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio493312.this, "", 
										Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. It throws for any other value, including
	 * the menu source ids 1 to 3, so callers must pass the converted type.
	 */
	private String getRingtoneTypeName(int requestSourceId) {
		switch (requestSourceId) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException(
			"Invalid type: " + requestSourceId);	
	}
	
	/**
	 * Before Android M there is no write-settings permission, so the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT 
		>= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * False only when the telephony manager reports PHONE_TYPE_NONE. If the service is missing,
	 * phoneType stays -1, which is not PHONE_TYPE_NONE, so the result is true.
	 */
	private boolean isVoiceCapable() {
		int phoneType = -1;
		Object telephonyService = getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephonyService != null) {
	    	phoneType = ((TelephonyManager)telephonyService).getPhoneType();
	    }
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Validates the request before handing it to SetRingtoneService, in this order: storage is
	 * mounted, a playlist exists, the index is valid, the item is not a live stream, and a
	 * ringtone is only set on a device that can make calls. Each failure shows its own toast
	 * instead of starting the service. The service receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int index, int requestSourceId) {
		// First check if we have external storage and display a 
		// corresponding Toast message if not.
		if (isExternalStorageMounted()) {
			// Get the selected track
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
							getString(
								R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(
									requestSourceId)
							), 
							Toast.LENGTH_LONG)
							.show();
					} else if (!isVoiceCapable()
								&& requestSourceId 
									== RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent 
							= new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", 
							requestSourceId);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, 
					getString(
						R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(
							requestSourceId)
					), 
					Toast.LENGTH_LONG)
					.show();
		}	
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_SET_WRITE_SETTINGS = 50;	

	/**
	 * Stores the request, then offers the system screen for the write-settings permission. OK
	 * opens the screen, and onActivityResult resumes the chain when the user returns. Cancel or
	 * dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestSourceId,
			int index) {
		pendingRingtoneType = requestSourceId;
		pendingItemIndex = index;
		showPermissionDialog(getString(
			R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(
					DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen for managing write settings;
						// onActivityResult continues from there.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
						startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingItemIndex = -1;
						pendingRingtoneType = -1;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingItemIndex = -1;
					pendingRingtoneType = -1;
				}
			}
		);				
	}
	
	private AudioService audioService;
    
    /**
     * Builds the screen: inflates the controls, wires the buttons, and sets up the list. It then
     * restores the dialog and status state after recreation, reads any auto-play request, and
     * either starts loading the playlist or builds it from resources. Finally it applies the
     * toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager 
	        = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio493312_activity_title);
       
        // The controls are inflated into the stub. If inflation gives nothing, the stub is hidden
        // so no empty space is left.
        ViewStub viewStub 
        	= (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	if (viewStub.inflate() == null) {
        		viewStub.setVisibility(View.GONE);
        	}
        }
        
        // Install the click listeners on the buttons on the music controls
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton
    		= (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton
    		= (ImageButton)findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	ImageButton shuffleButton
			= (ImageButton)findViewById(R.id.indicator_shuffle);
	    	if (shuffleButton != null) {
	    		shuffleButton.setOnClickListener(this);
	    	}
    	ImageButton repeatButton
			= (ImageButton)findViewById(R.id.indicator_repeat);
	    	if (repeatButton != null) {
	    		repeatButton.setOnClickListener(this);
	    	}
    	
        // The layout must contain the recycler; the calls below would throw without it.
        recyclerView 
        	= (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager 
        	= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog fields, the title text and the refresh flags saved in
        // onSaveInstanceState. The title is written back to the view at once.
        if(savedInstanceState != null) {
        	showingTrackInfo 
        		= savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem 
        		= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoTitle
        		= savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum
        		= savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist
        		= savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear
        		= savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast
        		= savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription
        		= savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY
        		= savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText 
        		= savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressPending 
        		= savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction 
				= savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable 
				= savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayIndex 
        		= intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
    	// If the manager is not already loading, an expandable playlist is loaded from its saved
    	// copy, and a fixed playlist is built straight from the resource arrays. While a load is
    	// running, only the flags are set up and progress is shown if an expansion is under way;
    	// the answer arrives by broadcast.
    	if (!Audio493312_PlaylistManager.isLoading(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio493312_track_types, R.array.Audio493312_track_files);
    		if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When the info dialog or a lookup
				// was open at recreation, the age limit becomes 0.
				long maxAgeMillisecs = 86400000L;
				if (showingTrackInfo || pendingItem != null) {
					maxAgeMillisecs = 0;
				}
				loadPlaylistWithMaxAge(maxAgeMillisecs);
    		} else {
    			// Build the playlist from the actual resources 
    			// and it'll be automatically filled in and saved.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.playlistKey = "Audio493312" + "/playlist_" + 14;
    			Playlist.PlaylistExpander resourceExpander = expander.fromResources(
    				this, 
    				R.array.Audio493312_track_files, 
    				R.array.Audio493312_track_titles, 
    				R.array.Audio493312_track_descriptions, 
    				R.array.Audio493312_track_types
    			);
    			resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;	
    			resourceExpander.shuffleMode = getShuffleMode();	
    			resourceExpander.repeatMode = getRepeatMode();        
    			resourceExpander.ownerClassName = getClass().getName();
    			playlist = resourceExpander.build();
    			refreshAdapter();
    		}
    	} else {
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493312_track_types, R.array.Audio493312_track_files);
	    		needRefreshAction = playlistExpandable;
    		}
    		if (Audio493312_PlaylistManager.isExpanding(this)) {
    			showRefreshAction();
    		}
    	}
    	
	    // The hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to take the foreground color from the toolbar theme.
		applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// The ad is reloaded into the same content slot as in onCreate.
    	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
    
    /**
     * Saves the dialog and progress state that onCreate reads back. The dialog's scroll offset is
     * captured from the live view only while the dialog is showing, so a closed dialog keeps the
     * last value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView 
        		= trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);	
    }    
    
    /**
     * Coming back to an expandable playlist, the manager's last status decides what happens:
     * EXPANDED expands again and SAVED reloads with the one-day age limit. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
        if (playlistExpandable) {
        	AdManager.refresh();
    		PlaylistStatus status 
    			= Audio493312_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylistWithMaxAge(86400000L);
    		}
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist if it is no older than ageMillisecs. An age
     * of 0 forces an expansion, which is reported by the PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long ageMillisecs) {
		Intent intent 
			= new Intent("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.action.LOAD", 
				null, this, 
				Audio493312_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", 
			"Audio493312_playlist.json");
		intent.putExtra(
			"com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			ageMillisecs);
		startService(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * The list position and playlist state are saved whenever the screen leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
    	saveListPosition();
        configurationRetained = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configurationRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with a START intent unless a bind is already done or pending. It
     * registers the three local receivers, each only if not already registered, then syncs the
     * controls with whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        
		playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
        	Intent intent 
				= new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
    		IntentFilter iFilter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
    		iFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
    		iFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
    		iFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
    		iFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
    		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			localBroadcastManager
    				.registerReceiver(audioServiceReceiver, iFilter);
    		}
    	}
        
    	if (setRingtoneReceiver == null) {
    		IntentFilter iFilter 
				= new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
    		iFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR"); 
    		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			localBroadcastManager
    				.registerReceiver(setRingtoneReceiver, iFilter);
    		}
    	}
    	
    	if (playlistManagerReceiver == null) {
    		IntentFilter iFilter 
				= new IntentFilter(
					"com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		iFilter.addAction("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
    		iFilter.addAction("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
    		iFilter.addAction("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
    		iFilter.addAction("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.broadcast.ERROR"); 
    		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			localBroadcastManager
    				.registerReceiver(playlistManagerReceiver, iFilter);
    		}
    	}
    	   
    	updatePlayerControls();
    }

    /**
     * Undoes onStart in reverse. It stops blinking, saves an expandable playlist unless a save is
     * running, cancels cache syncing, unbinds the service, unregisters the receivers, and drops
     * cached views. After this no broadcast reaches the screen until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
		
        if (playlistExpandable && !Audio493312_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
    
		if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

    	// Unbind from the AudioService
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

    	if (audioServiceReceiver != null) {
    		localBroadcastManager
    			.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if (setRingtoneReceiver != null) {
    		localBroadcastManager
    			.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	
    	if (playlistManagerReceiver != null) {
    		localBroadcastManager
    			.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}

        // Drop references to views that might have only made
        // sense with the earlier layout.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels an info lookup still running, so its callback does not post dialogs to a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;	
    	audioService = null;
    	super.onDestroy();
    }	    

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflates the options menu, shows share as an icon or removes it, and keeps the refresh item
     * only for expandable playlists. A progress request that came before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  	
        // Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		if (showShareAction) {
			MenuItem share 
				= menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressPending) {
        		showRefreshAction();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and when the
     * service holds this screen's playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaying
			= playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (currentPlaying) {
				playButton.setVisibility(View.GONE);
    		} else {
				playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (currentPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

    /**
     * Builds the track-info dialog around a freshly inflated view that onPrepareDialog fills in,
     * or a progress dialog whose cancellation aborts the running lookup. Closing the info dialog
     * in either way clears showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	final ProgressDialog progressDialog;
    	switch (id) {
    	case TRACK_INFO_DIALOG:
    		trackInfoView = LayoutInflater.from(this)
    						.inflate(R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
    		break;
    	case TRACK_INFO_PROGRESS_DIALOG:
    		progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
			});
			dialog = progressDialog;
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }    

    /**
     * For the info dialog, each of artist, album, year, Shoutcast and description shows its
     * heading, separator and text only when its field is non-empty, and hides all three otherwise.
     * For the progress dialog, preparing it starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == TRACK_INFO_DIALOG) {
    		if (showingTrackInfo 
    			&& trackInfoView != null) {
    			TextView text 
    				= (TextView)trackInfoView
    					.findViewById(R.id.title_text);
    			if (text != null) {
    				// An empty or missing title shows the "no title" string instead of a blank
    				// line.
    				text.setText((trackInfoTitle == null
    					|| trackInfoTitle.length() == 0)
    					? getString(R.string.track_has_no_title)
    					: trackInfoTitle);
    			}
    			View heading 
    				= trackInfoView.findViewById(R.id.artist_heading);
    			View separator
    				= trackInfoView.findViewById(R.id.artist_line);
    			text = (TextView)trackInfoView
    				.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null 
    				&& trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
  				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
    			}
    			heading = trackInfoView
    				.findViewById(R.id.album_heading);
    			separator = trackInfoView
    				.findViewById(R.id.album_line);
    			text = (TextView)trackInfoView
    				.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null 
    				&& trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
  				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
    			}
    			heading = trackInfoView
    				.findViewById(R.id.year_heading);
    			separator = trackInfoView.findViewById(R.id.year_line);
    			text = (TextView)trackInfoView
    				.findViewById(R.id.year_text);
    			if (trackInfoYear != null 
    				&& trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
  				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
    			}
    			heading = trackInfoView
    					.findViewById(R.id.shoutcast_heading);
    			separator = trackInfoView
    					.findViewById(R.id.shoutcast_line);
    			text = (TextView)trackInfoView
    					.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null 
    				&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
  				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
    			}
				heading = trackInfoView
					.findViewById(R.id.description_heading);
				separator = trackInfoView
					.findViewById(R.id.description_line);
				text = (TextView)trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription != null 
					&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView 
							= (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text is laid out;
							// before layout the view has no height to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, 
										trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
    			}
    		}    		
    	} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
    		// Preparing the progress dialog starts the info fetch: live streams use
    		// ShoutcastInfoTask, assets are read locally, other items remotely. Without a pending
    		// item the dialog just removes itself.
    		final AudioItem todoItem = pendingItem;
    		if (todoItem != null) {
	        	if (todoItem.type.isLiveStream()) {
	        		// A stream that has not just failed is queried for Shoutcast metadata. A
	        		// stream that failed last time skips the network and is shown at once with
	        		// empty metadata.
	        		if (isNewBadUrl(todoItem.uri)) {
			        	pendingItem = todoItem;
			        	ShoutcastInfoTask task 
			        		= new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			        			@Override
			        			public void onStreamMetadata(StreamMetadata metadata) {
			        				if (metadata == null || metadata == StreamMetadata.empty()) {
			        					// An empty answer records the URL, so the next request for
			        					// this stream skips the lookup.
			        					lastBadUrl = todoItem.uri;
			        				}
			        				showTrackInfo(todoItem, metadata);
			        			}
			        		});
			        	pendingTask = task;
						task.execute(new String[] {todoItem.uri});
						return;
					}
	        		showTrackInfo(todoItem, StreamMetadata.empty());
	        		return;
	        	}
	        	pendingItem = todoItem;
	        	TrackInfoTask.Listener callback 
	        		= new TrackInfoTask.Listener() {
	        			@Override
	        			public void onTrackInfo(final String title, final String album, final String artist, final String year) {
	        				pendingTask = null;
	        				pendingItem = null;
	        				if (mainHandler != null) {
	        					mainHandler.post(new Runnable() {
	        						@Override
	        						public final void run() {
	        							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
	        							// A lookup that finds no title falls back to the item's own title.
	        							trackInfoTitle = title != null && title.length() > 0 ? title : todoItem.title;
	        							trackInfoAlbum = album;
	        							trackInfoArtist = artist;
	        							trackInfoYear = year;
	        							trackInfoShoutcast = "";
	        							trackInfoDescription = todoItem.description;
	        							trackInfoScrollY = 0;
	        							showingTrackInfo = true;
	        							showDialog(TRACK_INFO_DIALOG);
	        						}
	        					});
	        				}
	        			}
	        		};
	        	// Asset tracks are read from the app's assets. The path gets the playlist folder,
	        	// or "Audio493312/playlist_14" when there is no playlist, as a prefix. If the file
	        	// cannot be opened, the dialog opens anyway with the item's own title and
	        	// description.
	        	if (todoItem.isAsset()) {
		        	AssetInfoTask task 
		        		= new AssetInfoTask(callback);
		        	pendingTask = task;
					try {
						String filename = todoItem.uri;
						String assetDirectory = playlist != null ? playlist.folder : "Audio493312/playlist_14";
						if (assetDirectory != null && !"".equals(assetDirectory)) {
							filename = assetDirectory + "/" + filename;
						}
						AssetFileDescriptor fileDescriptor
							= getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[] {fileDescriptor});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(todoItem, null);
								}
							});
						}
					}
					return;
	        	}
	        	// Any other track is looked up remotely by its URI; the shared callback then opens
	        	// the dialog.
	        	RemoteInfoTask task 
	        		= new RemoteInfoTask(callback);
	        	pendingTask = task;
	        	task.execute(new String[] {todoItem.uri});
	        	return;
    		}
			// With no pending item there is nothing to look up, so the progress dialog removes
			// itself.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
    	}
    }

    /**
     * A handled item returns true. An item left unhandled falls through to super, and the shuffle
     * entries also do so after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
			break;
        case R.id.refresh:
        	// The list position is saved before the refresh, so the row can be restored after the
        	// playlist is replaced.
        	saveListPosition();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
        	handled = true;
			break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
        case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
        	handled = false;
			break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
        	handled = false;
			break;
        case R.id.share:
        	// Share Now Playing info or the currently-loaded track
        	String shareText = "";
        	// Share text priority: while a track is loaded, "listening to" plus the now-playing
        	// text, then the current item's shareable URI. For example, now-playing "Tune" with
        	// URI u gives the listening-to text for "Tune", a space, then u. Otherwise the
        	// playlist's current item is described, and if both are empty the app name is used.
        	if (audioService != null 
	        && audioService.isTrackLoaded()) {
	        	String currentTitle 
	        		= audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0
				&& !currentTitle.equals(getString(R.string.no_track))) {
					shareText 
						= getString(R.string.listening_to, currentTitle);
				}
		        AudioItem currentItem 
		        	= audioService.getCurrentItem();
		        if (currentItem != null && currentItem.hasShareableUri()) {
		        	if (shareText.length() > 0) {
		        		shareText += " ";
		        	}
		        	shareText += currentItem.uri;
		        }
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem 
					= playlist.getCurrentItem();
				shareText = describeTrack(currentItem);
	        }
        	if (shareText.length() == 0) {
				shareText 
					= getString(R.string.listening_to, 
								AppDetails.getAppName(this, defaultSourceId));
			}
        	
            Intent shareIntent 
            	= new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);
        	
        	handled = true;
        	break;
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
			break;
        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
			break;
    	// The stop action is sent only when the service is bound, but the item counts as handled
    	// either way.
    	case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(), null, this, 
					audioService.getClass()));
    		}
    		handled = true;
    		break;
    	default:
    		handled = false;
    		break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Checks the submenu entry for the current shuffle mode, and for the repeat mode, where any
	 * mode other than ONE_TRACK or ALL_TRACKS maps to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
	    	SubMenu subMenu = shuffleItem.getSubMenu();
	    	if (subMenu != null) {
		        MenuItem menuItem = subMenu.findItem(
		        	getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
		        		? R.id.shuffle_mode_off
		        		: R.id.shuffle_mode_on);
		        if (menuItem != null) {
		        	menuItem.setChecked(true);
		        }
	    	}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
	    	SubMenu subMenu = repeatItem.getSubMenu();
	    	if (subMenu != null) {
	    		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
	    		int menuId = R.id.repeat_mode_off;
	    		switch (currentRepeatMode) {
	    		case ONE_TRACK:
	    			menuId = R.id.repeat_mode_single;
	    			break;
	    		case ALL_TRACKS:
	    			menuId = R.id.repeat_mode_all;
	    			break;
	    		default:
	    			break;
	    		}
		        MenuItem menuItem = subMenu.findItem(menuId);
		        if (menuItem != null) {
		        	menuItem.setChecked(true);
		        }
	    	}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * OFF and unknown modes use the dimmed tint color; ONE_TRACK and ALL_TRACKS use the full
	 * foreground color, with ONE_TRACK also switching to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView indicator 
			= (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (newMode) {
			case OFF:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
				indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon; SEQUENTIAL and the default reset
	 * the icon and use the dimmed tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton indicator 
			= (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (newMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. With our playlist
	 * loaded in the service, it shows the duration and position and restarts the one-second update
	 * loop if playing. Otherwise it disables the bar, zeroes the times, shows "no track" and
	 * redraws the list.
	 */
	private void updatePlayerControls() {
        // Initialize the scrubber
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				progressBar.setEnabled(true);
	            if (audioService.isTrackLoaded()) {
	    			progressBar.setMax(audioService.getDuration());
	            	
					// The now-playing text replaces the title only when no title is shown yet or
					// it still shows "no track", so a message already on screen is kept.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	                
	    			int position = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and it is shown as 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	    			
	    			int duration = audioService.getDuration();
	    			if (duration != -1) {
	            		setTotalTimeText(TimeFormat.format(duration));
	    			} else {
	    				setTotalTimeText("0:00");
	    			}
	    			
		            // Starts the loop that progressUpdater keeps going. Each run schedules the
		            // next one only while playing.
		            if (audioService.isPlaying()) {
		                // Start the timer loop
		            	progressBar.postDelayed(
		            		progressUpdater, 1000); 
		            }
	    		} else {
	    			progressBar.setProgress(0);
	    		}

	    		// Only changes made by the user seek the player, and only when the service holds
	    		// this playlist. Progress set by the code just updates the time label.
	    		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar sb) {
						
					}
					@Override
					public final void onStartTrackingTouch(SeekBar sb) {
						
					}
					@Override
					public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
			            	setCurrentTimeText(
			            			TimeFormat.format(progress));
						}
					}
				});
	    		
	    		updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter 
					= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Coming back from the write-settings screen, a granted permission resumes the pending request
	 * through the storage-permission step. A refusal drops the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SET_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingItemIndex = -1;
				pendingRingtoneType = -1;
			}
		}	
		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	/**
	 * Runs every second while playing: it copies the position into the bar and label, then
	 * reschedules itself only if the service still plays.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
			        int seekPosition = audioService.getCurrentPosition();
			        if (seekPosition != -1) {
			        	progressBar.setProgress(seekPosition);
		            	setCurrentTimeText(TimeFormat.format(seekPosition));
			        } else {
			        	progressBar.setProgress(seekPosition);
		            	setCurrentTimeText("0:00");
			        }
			        if (audioService.isPlaying()) {
			            // Start the timer loop
			            progressBar.postDelayed(progressUpdater, 1000);
			        }
				}
			}
		}
	};
    
    ///
    // Gets called when we click on a button in our UI
    ///
	@Override
    public void onClick(View v) {
    	if (v == null) return;
        if (v.getId() == R.id.play &&
        	audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
    		
        	Intent intent 
        		= new Intent(audioService.getPlayAction(), 
        				null, 
        				this, 
        				audioService.getClass());
        	intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", 
        		playlist != null ? playlist.getCurrentIndex() : 0);
	        intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

	        startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
        } else if (v.getId() == R.id.pause &&
        	audioService != null) {
    		Intent intent 
    			= new Intent(audioService.getPauseAction(), 
    				null, 
    				this,
    				audioService.getClass());
    		startService(intent);        	
        } else if (v.getId() == R.id.stop &&
        	audioService != null) {
    		Intent intent 
    			= new Intent(audioService.getStopAction(), 
    				null, 
    				this, 
    				audioService.getClass());
    		startService(intent);        	
        } else if (v.getId() == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent 
					= new Intent(audioService.getPreviousAction(), 
						null, 
						this, 
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Moves only the highlighted row; nothing plays until the user presses play.
				playlist.moveToPrevious();
    			RecyclerView.Adapter adapter 
    				= recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG)
						.show();
			}
        } else if (v.getId() == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent 
					= new Intent(audioService.getNextAction(), 
						null, 
						this, 
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter 
    				= recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG)
						.show();
			}
        } else if (v.getId() == R.id.indicator_shuffle) {
        	// The toggle flips between SEQUENTIAL and SHUFFLE; setShuffleMode also reshuffles when
        	// turning shuffle on.
        	Playlist.ShuffleMode newMode 
	        	= (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) 
	        		? Playlist.ShuffleMode.SHUFFLE
	    			: Playlist.ShuffleMode.SEQUENTIAL;
		    setShuffleMode(newMode,
			    (newMode == Playlist.ShuffleMode.SHUFFLE)
			    	? getString(R.string.audio_shuffle_is_on)
			    	: getString(R.string.audio_shuffle_is_off));
    	} else if (v.getId() == R.id.indicator_repeat) {	
			// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
			// each step shows its own toast.
			Playlist.RepeatMode currentMode 
				= getRepeatMode();
			Playlist.RepeatMode newMode = currentMode;
    		switch (currentMode) {
    		case ALL_TRACKS:
    			newMode = Playlist.RepeatMode.OFF;
	        	setRepeatMode(newMode, getString(R.string.repeat_is_off));
				break;
    		case OFF:
    			newMode = Playlist.RepeatMode.ONE_TRACK;
	        	setRepeatMode(newMode, getString(R.string.repeating_current_song));
				break;
    		case ONE_TRACK:
    			newMode = Playlist.RepeatMode.ALL_TRACKS;
	        	setRepeatMode(newMode, getString(R.string.repeating_all_songs));
				break;
    		default:
    			break;
    		}
        }
    }

    
    ///
    // Recyclerview on item click
    ///
    @Override
	public void onTrackClick(int position) {
		// Negative positions, such as the RecyclerView NO_POSITION value -1, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
    }

    ///
    // Recyclerview on context menu click
    ///
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, 
					itemIndex, 
					0, 
					R.string.audio_context_menu_track_info);				
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone entry is offered only on devices that can make calls, which matches the check
		// in setAsRingtone.
		if (ringtoneAllowed && isVoiceCapable()) {
			contextMenu.add(1, 
					itemIndex, 
					0, 
					R.string.audio_context_menu_ringtone);		
		}
		if (notificationAllowed) {
			contextMenu.add(2, 
					itemIndex, 
					0, 
					R.string.audio_context_menu_notification_sound);		
		}
		if (alarmAllowed) {
			contextMenu.add(3, 
					itemIndex, 
					0, 
					R.string.audio_context_menu_alarm_sound);		
		}
		if (shareAllowed) {
			contextMenu.add(4, 
					itemIndex, 
					0, 
					R.string.audio_context_menu_share);		
		}
	}

	///
	// Recyclerview context menu item click
	///
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			// The allowed flag is checked again, so an entry added under one setting does nothing
			// after the setting changes.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
	            Intent shareIntent = null;
	        	// Share the selected track
				if (playlist != null) {
					AudioItem selectedStream 
						= playlist.getItem(itemId);
					if (selectedStream != null) {
						String shareText = describeTrack(selectedStream);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, 
										AppDetails.getAppName(this, 
										defaultSourceId));
						}
			        	shareIntent = new Intent(Intent.ACTION_SEND);
			        	shareIntent.setType("text/plain");
			        	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
				}
		        if (shareIntent != null) {
		        	startActivity(shareIntent);
		        }
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					// Setting pendingItem before showDialog matters, because preparing the
					// progress dialog reads it to start the lookup.
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem selectedItem 
					= playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable()
					&& !selectedItem.type.isLiveStream()) {
					// Downloads the track and then plays it. A play intent carrying the index,
					// playlist id, manager prefix, title and a load intent is wrapped in a
					// PendingIntent. The cache service fires it when the download finishes, either
					// directly or through a DOWNLOAD intent when unbound. Each PendingIntent gets
					// a fresh request code, so one does not replace another.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent 
						= new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", 
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", 
							currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", 
						Audio493312_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
					}
					Intent loadIntent = Audio493312_PlaylistManager.createLoadIntent(this, 
						"Audio493312_playlist.json");
					playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent 
						= PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent 
								= new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", 
								selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", 
								true);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", 
								autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, 
							R.string.error_unable_to_start_audio_service, 
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem selectedItem 
					= playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable()
					&& !selectedItem.type.isLiveStream()) {
				    // Without a bound cache service, the download goes through a start intent with
				    // autoplay off; otherwise the service is called directly.
				    if (cacheService == null) {
				    	Intent intent 
							= new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
				    	intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", 
				    		selectedItem.uri);
				    	intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", 
				    		false);				    		
				    	startService(intent);
				    } else {
				    	cacheService.download(selectedItem.uri);
				    }
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem 
					= playlist.getItem(itemId);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
	    case 14:
	    case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only on the track the service is playing from this playlist, so a
			// menu opened on another row does nothing.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemId)) {
		        audioService.startIndex = 0;
		        audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), 
					null, 
					this, 
					audioService.getClass()));        		
			}
			break;
		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemId)) {
		        audioService.startIndex = 0;
		        audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), 
					null, 
					this, 
					audioService.getClass()));        		
			}
			break;
		// The current track is seeked to 0. For any track, the cache's stored size is reset to 0,
		// so the row redraws without its progress.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Seek to the beginning of the track if it's the current one;
				// either way reset the cached position.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(itemId)) {
			        audioService.startIndex = 0;
			        audioService.setAutoPlay(false);
			        audioService.seekTo(0);
			        if (cacheService != null) {
			        	cacheService.setItemSize(
			        		playlist.getItemUri(itemId), 
			        		0);
			        }
			        changed = true;
				} else if (cacheService != null) {
		        	cacheService.setItemSize(
		        		playlist.getItemUri(itemId), 
		        		0);
		        	changed = true;
				}
				if (changed) {
	    			RecyclerView.Adapter adapter 
	    				= recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selectedItem 
					= playlist.getItem(itemId);
				if (selectedItem != null) {
					// The cache is cleared through a DELETE intent when no cache service is bound,
					// otherwise directly.
					if (cacheService == null) {
						Intent intent 
							= new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", 
							selectedItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Takes the foreground from the argument, or from the toolbar theme's primary text color when
     * the argument is -1. tintColor is a dimmed version of it whenever a toolbar theme exists.
     * Buttons and times get the full color, and the shuffle and repeat indicators get the tint.
     */
    private void applyToolbarColors(int newToolbarColor) {
    	if (newToolbarColor == -1) {
    		int toolbarThemeAttr
    			= ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
    		if (toolbarThemeAttr != 0) {
				foregroundColor 
					= ThemeUtils.getPrimaryTextColor(
							ThemeUtils.createThemedContext(
								this, toolbarThemeAttr));
    		}
    	} else {
    		foregroundColor 
    			= newToolbarColor;
    	}
		tintColor = foregroundColor;

		int toolbarThemeAttr
			= ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			tintColor
				= ThemeUtils.getDimmedColor(
						ThemeUtils.createThemedContext(
							this, toolbarThemeAttr),
						foregroundColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(foregroundColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(foregroundColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(foregroundColor);
		}
    }
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493312_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, 
				"material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A title value other than -1 becomes the controls' background color; the foreground is
	 * applied through applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int title, final int foreground) {
		if (title != -1) {
			toolbarColor = title;
        	LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
        	if (root != null) {
        		root.setBackgroundColor(toolbarColor);
        	}
		}
    	applyToolbarColors(foreground);
	}

	/**
     * Describes the given item for the purpose of showing or sharing,
     * wrapped in the "listening to" text.
     * 
     * @param item
     *            The <code>AudioItem</code> to generate a description from.
     */
    private String describeTrack(AudioItem item) {
		String shareText = "";
		String trackTitle = "";
		if (item != null
		&& item.title != null
		&& item.title.length() > 0
		) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			trackTitle = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				trackTitle += " (";
				if (hasArtist) {
					trackTitle += artist;
					if (hasAlbum) {
						trackTitle += ", " + album;
					}
					if (hasYear) {
						trackTitle += ", " + year;
					}
					
				} else if (hasAlbum) {
					trackTitle += album;
					if (hasYear) {
						trackTitle += ", " + year;
					}
				} else if (hasYear) {
					trackTitle += year;
				}
				trackTitle += ")";
			}
			if (item.hasShareableUri()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			}
		} else if (item != null) {
			if (item.uri != null
			&& item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		if (trackTitle.length() > 0) {
			shareText = trackTitle;
		}
		return getString(R.string.listening_to, shareText);
	}
    	
}
