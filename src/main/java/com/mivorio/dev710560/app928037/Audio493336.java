/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService. The playlist is either built directly from resource
 * arrays or requested from Audio493336_PlaylistManager, whose results arrive as local broadcasts
 * while the playlist object itself passes through the manager's static getLoadedPlaylist and
 * setLoadedPlaylist. User actions become intents sent to the service, and its state, position and
 * title broadcasts update the seek bar, time texts and buttons, but only while the service holds
 * this activity's playlist. Shuffle and repeat modes are saved in shared preferences and read back
 * before any playlist field. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist.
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

public class Audio493336 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
	/**
	 * Background colour for the music controls bar, taken from onToolbarSwatchReady when it
	 * reports a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Receives the two broadcasts registered for it in onStart, one for a sound that was set and
	 * one for an error; neither branch changes any state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns playback broadcasts from the service into updates of the seek bar, time texts, title
	 * and play/pause buttons, and rebinds the list rows after each state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The service broadcasts for whatever playlist it holds; when that is another playlist
			// the controls keep the idle state set by refreshPlaybackUi, so every action is
			// ignored here.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException when the STATE extra names no
				// PlayerState constant and NullPointerException when the extra is missing, so
				// senders must always fill it.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state)
				{
					// A track being prepared starts from zero: the title switches to the service's
					// now-playing text, the pause button shows, the time stops blinking and both
					// the bar and the elapsed time reset to 0:00.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinker();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;
					}
					// Paused shows the play button and makes the elapsed time blink until playback
					// resumes or stops.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinker(Audio493336.this);
						break;
					}
					// Stopped resets the bar to 0:00 and blanks the title, except that a title
					// already showing the no-track text is kept.
					case Stopped:
					{
						resetSeekBar(Audio493336.this);
						updatePlayPauseButtons(false);
						stopBlinker();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					}
				}
				// Runs after every state value, handled above or not, so rows bound to the player
				// state are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration, and the same value is formatted for
					// the elapsed time; a missing extra gives 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string; otherwise, while the
				// service is stopped and the title is not already the no-track text, the title is
				// blanked to match the Stopped handling.
				if (newText == null || newText.length() == 0) newText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) newText = "";
				setTrackTitle(newText);
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Handles the answers of the playlist manager to LOAD, EXPAND and SAVE requests; a loaded or
	 * expanded playlist is fetched from the manager's static holder, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needsReload is true when the bound service has no playlist or holds the same
				// playlist as this activity, and false when no service is bound, which keeps the
				// later audioService calls from running on null.
				boolean needsReload;
				if (audioService == null) needsReload = false;
				else if (audioService.getPlaylist() == null) needsReload = true;
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					needsReload = servicePlaylist.isSamePlaylist(playlist);
				}

				// The modes are read before the playlist is replaced, because getShuffleMode and
				// getRepeatMode fall back to fields of the current playlist; the loaded playlist
				// then takes the user's modes rather than those stored with it.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio493336_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Order matters: the sync copies the service's current track and player state
					// into the new playlist before the adapter rebinds to it, and savePlaylist
					// then republishes it through the manager's static holder.
					syncPlaylistWithService(Audio493336.this, playlist);
					refreshList();
					refreshControlIcons(Audio493336.this);
					savePlaylist();

					// The service receives the new object and restarts from index 0 only when it
					// was empty or already playing this same playlist.
					if (needsReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// refreshPlaybackUi restores the controls for the new playlist, and a paused
					// track gets its blinking elapsed time back.
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startBlinker(Audio493336.this);
					}
				}
			}
			else if ("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails the playlist is rebuilt through an expand request instead,
				// which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded playlist, but with no save request, since
				// expandPlaylist asks the manager to save after expanding, and with no playback
				// refresh.
				boolean needsReload;
				if (audioService == null) needsReload = false;
				else if (audioService.getPlaylist() == null) needsReload = true;
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					needsReload = servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio493336_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncPlaylistWithService(Audio493336.this, playlist);
					refreshList();
					refreshControlIcons(Audio493336.this);

					if (needsReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner is collapsed whether or not an expanded playlist came back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
			else if ("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status string that names no PlaylistStatus; only
					// ERROR_EXPANDING is acted on, by stopping the refresh spinner that
					// expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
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

	private static boolean firstRun = true;

	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it if
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; after the service connects it can be the same object the
	 * service plays, so index and order changes are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True when the resource arrays need expanding by the playlist manager; it decides whether the
	 * playlist is saved in onStop and reloaded in onRestart, and survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * When true, the next refreshList or service connection starts track 0 if the service is
	 * stopped or paused on another playlist; onCreate clears it.
	 */
	private boolean refreshPending;

	private AudioService audioService;
	/**
	 * serviceBinding marks a bind already requested, so onStart and playTrack do not request a
	 * second one; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	private Toast toast = null;

	private TextView titleView;
	/**
	 * Copy of the last title set, kept even while the view is missing; it is saved in the instance
	 * state and compared with the no-track text to decide when the title may be replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack extra on first creation, or -1 for none; it is reset to
	 * -1 once acted on so the track is started at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Flags for the share action and for each item of the track context menu; only the share
	 * options start out enabled.
	 */
	private boolean showShareAction = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Passed to AppDetails.getAppName to build the fallback share text.
	 */
	private int audioSourceId = -1;
	/**
	 * A sound request in progress across the permission dialogs: the context menu group (1
	 * ringtone, 2 notification, 3 alarm) and the track index, or -1 for none. The group value also
	 * serves as the storage permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen; it differs from the codes 1 to 3 used for
	 * the storage permission.
	 */
	private static final int REQUEST_SOUND_PERMISSION = 50;

	/**
	 * Flipped on each blink tick so the elapsed time alternates between shown and hidden.
	 */
	private boolean blinkState;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi pendingCacheTask;

	/**
	 * Created with the activity on the main thread, so runnables posted to it change dialogs and
	 * fields on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Defaults used until applyThemeColors derives the accent colour and the dimmer iconTint from
	 * the toolbar theme or a swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;

	/**
	 * Besides stopping the timer, forces the elapsed time visible so it is not left hidden in the
	 * middle of a blink; nothing happens while the time view has not been looked up yet.
	 */
	private void stopBlinker()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Static and given the activity explicitly; does nothing when no blinker exists.
	 */
	private static void startBlinker(Audio493336 activity)
	{
		if (activity.blinker != null)
		{
			activity.blinker.start();
		}
	}

	/**
	 * Polls the service once a second while a track plays; it reposts itself only while isPlaying
	 * is true, so the polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				// -1 stands for an unknown position; the elapsed time then shows 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Sets the visibility from blinkState before flipping it, so consecutive ticks alternate
		// visible and invisible.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Connection to the audio cache service; the binder passes the service through a reference
	 * held in ServiceBinder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Calls run in this order: select the shared cache data file, then load and merge this
			// activity's own cache file.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio493336_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and drops any pending cache work; cacheService itself keeps
			// its last value.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Reconciles cache records for every track of the playlist with the files on disk and with
	 * what the player is doing, on a background thread. host must be set before execute, because
	 * isFileCached reads the cache service through it. The result is a Boolean telling whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		Audio493336 host;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean gotChange = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (playlist != null && cacheService != null)
			{
				// When the cache is unavailable every file check below counts as missing, so
				// cached flags get cleared.
				boolean haveStorage = CacheSettings.isCacheAvailable();
				boolean restartCaching = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// When the service plays another playlist, tracks are compared with an empty
					// item instead of the service's current one.
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					// The loop checks isCancelled on each track so a cancel from onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);

						if (cacheService.containsItem(url))
						{
							CacheItem cacheItem = cacheService.getItem(url);

							// A record marked cached whose file is gone, or whose cache is
							// unavailable, loses its cached flag.
							if (cacheItem.cached)
							{
								boolean isCached = haveStorage && isFileCached(host, cacheItem.fileName);
								if (!isCached)
								{
									cacheService.setItemFlag(url, false);
									gotChange = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A record marked DOWNLOADED but not flagged gets the flag when
								// its file exists, and goes back to NONE when it does not; either
								// way it counts as a change.
								boolean isCached = haveStorage && isFileCached(host, cacheItem.fileName);
								if (isCached) cacheService.setItemFlag(url, true);
								else cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								gotChange = true;
							}

							// Queued tracks resume downloading when auto download is on, but only
							// downloadable, non-live items; a record still marked PLAYING or
							// STREAMING is set to STOPPED unless it is the current track of the
							// playlist the service plays.
							CacheItem.CacheState status = cacheItem.state;
							if (restartCaching && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream()) cacheService.download(item.uri);
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								if (!isPlayingThisPlaylist || !isCurrent)
								{
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									gotChange = true;
								}
							}
						}
						// The current track's record mirrors the live player: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state continues without
						// recording a change.
						if (isPlayingThisPlaylist && isCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming()) cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								else cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
							else if (audioService.isPaused())
							{
								cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							}
							else continue;

							gotChange = true;
						}
					}
				}
				else
				{
					// Without a bound player only the cached flags are reconciled with the files;
					// no playback state is written.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;

						if (cacheService.containsItem(url))
						{
							CacheItem cacheItem = cacheService.getItem(url);

							if (cacheItem.cached)
							{
								boolean isCached = haveStorage && isFileCached(host, cacheItem.fileName);
								// A flagged record whose file still exists needs nothing.
								if (isCached) continue;
								cacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean isCached = haveStorage && isFileCached(host, cacheItem.fileName);
								if (isCached) cacheService.setItemFlag(url, true);
								else cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							gotChange = true;
						}
					}
				}
			}

			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return Boolean.valueOf(gotChange);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean gotChange = (Boolean) result;
			// A cancelled task or a run with no changes leaves the list untouched.
			if (!isCancelled() && gotChange)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Fills the track info dialog fields for a playlist item and optional stream metadata. With
	 * metadata, the title gains two line separators and the song title, so title "Radio" with song
	 * "News" shows "Radio", a blank line and "News"; the stream statistics become five lines.
	 * Artist, album and year are cleared. Metadata equal by reference to StreamMetadata.empty()
	 * counts as none.
	 */
	private static void fillTrackInfo(Audio493336 activity, AudioItem item, StreamMetadata streamMetadata)
	{
		String backingString = "";

		if (streamMetadata == null || streamMetadata == StreamMetadata.empty())
		{
			activity.trackInfoTitle = item.title;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			if (streamMetadata.getSongTitle().length() > 0) activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
			else activity.trackInfoTitle = item.title;

			StringBuilder sb = new StringBuilder();
			// A non-zero streamStatus selects the online text, zero the offline text.
			String back = activity.getString(streamMetadata.streamStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			sb.append(back).append(lineSeparator);
			back = activity.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners);
			sb.append(back).append(lineSeparator);
			back = activity.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
			sb.append(back).append(lineSeparator);
			back = activity.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
			sb.append(back).append(lineSeparator);
			back = activity.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
			sb.append(back);
			backingString = sb.toString();
		}

		activity.trackInfoShoutcast = backingString;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch, then on the handler's thread removes progress dialog 3, fills the
	 * fields from the item and metadata, resets the scroll offset and shows info dialog 2.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		this.pendingTask = null;
		this.pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(Audio493336.this, item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewPage(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text such as "Title (Artist, Album, Year)". Missing parts are dropped along
	 * with their commas, and the parentheses are omitted when all three are missing. For example,
	 * title "A" with only a year "1999" gives "A (1999)". The uri is appended only for items with
	 * a shareable uri. Without a title the uri alone is used. The result is always wrapped in the
	 * listening_to format, so it is never empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveTitle = title != null && title.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			if (haveTitle)
			{
				text = title;
				if (haveArtist || haveAlbum || haveYear)
				{
					text = text + " (";
					if (haveArtist)
					{
						text = text + artist;
						if (haveAlbum) text = text + ", " + album;
						if (haveYear) text = text + ", " + year;
					}
					else if (haveAlbum)
					{
						text = text + album;
						if (haveYear) text = text + ", " + year;
					}
					else if (haveYear) text = text + year;
					text = text + ")";
				}
				if (item.hasShareableUri())
				{
					if (text.length() > 0) text = text + " ";
					text = text + item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0) text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; false comes only from a phone type of
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Negative indices are ignored; any other index goes to playTrack.
	 */
	@Override
	public final void onTrackClick(int track)
	{
		if (track < 0) return;
		playTrack(track);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and its item id carries the track index, which onContextItemSelected reads back. An invalid
	 * index builds no menu; a null item gets a generic header and no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track)
	{
		if (playlist == null || !playlist.isValidIndex(track)) return;

		AudioItem item = playlist.getItem(track);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6/*TRACK_INFO*/, track, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone is offered only when the ringtone flag is on and the device has telephony.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1/*SET_RINGTONE*/, track, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2/*SET_NOTIFICATION*/, track, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3/*SET_ALARM*/, track, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4/*SHARE*/, track, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The seek bar is looked up again when onStop has cleared it; the elapsed time resets even if
	 * no bar is found.
	 */
	private static void resetSeekBar(Audio493336 activity)
	{
		if (activity.seekBar == null) activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null) activity.seekBar.setProgress(0);
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Stores the request, then asks the user to allow writing system settings; OK opens the system
	 * screen for this package, and the answer returns through onActivityResult with
	 * REQUEST_SOUND_PERMISSION. Cancel, back or any other button clears the stored request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
								startActivityForResult(permissionIntent, REQUEST_SOUND_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * After the write-settings screen the permission is checked again with canWriteSettings rather
	 * than from resultCode; when granted, a stored request continues into handleSoundRequest,
	 * otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SOUND_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					handleSoundRequest(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs no runtime grant before API 23.
		if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * Second permission gate for setting a sound: storage must be writable. Without the grant it
	 * asks for it, showing a rationale first when the system says one is needed, and returns; the
	 * sound is then set from onRequestPermissionsResult. With the grant it sets the sound now and
	 * clears the stored request.
	 */
	private void handleSoundRequest(int setWhat, int trackIndex)
	{
		pendingSoundType = setWhat;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio493336.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, setWhat);
			}
			// Leaves pendingTrackIndex set so onRequestPermissionsResult knows which track to use.
			return;
		}

		// setWhat is the context menu group: 1 ringtone, 2 notification, 3 alarm
		switch (setWhat)
		{
			case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Track info dialog state; these fields are saved in onSaveInstanceState and read back in
	 * onCreate so the dialog survives recreation.
	 */
	private boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	/**
	 * The running info fetch for pendingTrack; cancelled in onDestroy or when the progress dialog
	 * is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a track's uri in isNewPage; read and written across threads, hence volatile.
	 */
	volatile String lastErrorPage;
	private View trackInfoView;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio493336_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reuses one Toast so quick messages replace each other instead of queueing; null or empty
	 * text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the accent colour; sequential and
	 * any other mode show the shuffle drawable in the dimmer iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;

		switch (mode)
		{
			case SEQUENTIAL:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE:
			{
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's, saves it under
	 * PLAYLIST_MODE and shows the toast if one is given. Shuffling the local playlist happens
	 * first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		Playlist servicePlaylist;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled too, but skipped when hasSameOrder reports it
			// already matches the playlist just shuffled, so it is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * OFF shows the plain repeat icon in iconTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) return;

		switch (mode)
		{
			case OFF:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the mode to the service and the local playlist, updates the icon, saves it under
	 * REPEAT_MODE with a synchronous commit, then shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * Both buttons share one click listener, so callers switch on the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The view is looked up once and cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Marks the track current in this playlist, hands the playlist to the service and sends a play
	 * intent with the index. It needs a non-null adapter item at that index and a bound service;
	 * otherwise only the current index changes. titleView is cleared so the next setTrackTitle
	 * looks the view up again.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio493336.this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			titleView = null;
			// When not bound yet, binding with the play intent lets onServiceConnected refresh the
			// controls later.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else refreshPlaybackUi();
		}
	}

	/**
	 * Gives "audio_event": "Audio" in lower case plus the suffix.
	 */
	private static String getEventPrefix()
	{
		return  "Audio".toLowerCase() + "_event";
	}


	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId  = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId  = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId  = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
	 * the item is not a live stream, and, for ringtones, the device has telephony; each failure
	 * shows a long toast and returns. The work is then handed to SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setAsSound(int track, int sound)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(track)) item = playlist.getItem(track);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", sound);
		startService(intent);
	}

	/**
	 * True when the uri differs from lastErrorPage, which includes every non-null uri while
	 * lastErrorPage is null; a null uri gives false.
	 */
	private boolean isNewPage(String pageUrl)
	{
		if (pageUrl != null)
		{
			boolean newPage = !pageUrl.equals(lastErrorPage);
			return newPage;
		}
		return false;
	}

	/**
	 * The cache service turns the stored file name into a full path; no service or an empty name
	 * counts as not cached.
	 */
	private static boolean isFileCached(Audio493336 activity, String filePath)
	{
		if (activity.cacheService == null || filePath == null || filePath.length() == 0) return false;
		File file = new File(activity.cacheService.getFilePath(filePath));
		return file.exists();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets up the controls and list, restores saved dialog and title state, then gets a playlist:
	 * if the manager is idle it either asks it to load an expandable playlist or builds one
	 * directly from resources; if the manager is busy it only reflects that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio493336_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) viewStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean savedShowTrackInfo = false;

		if (savedInstanceState != null)
		{
			savedShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			showingTrackInfo = savedShowTrackInfo;
			lastErrorPage = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress when the state was saved counts as showing track info, which
			// makes the playlist load below use a max age of 0.
			if (pendingTrack != null) savedShowTrackInfo = true;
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
		if (intent != null && savedInstanceState == null)
		{
			// Read only on first creation, so recreation after rotation does not start the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		if (!Audio493336_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493336_track_types, R.array.Audio493336_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the age is 0 when the track info
				// dialog is or was being shown.
				if (!showingTrackInfo && !savedShowTrackInfo) maxAge = 24L * 60L * 60L * 1000L;
				else maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that needs no expanding is built at once from the four resource
				// arrays with the saved modes and bound to the list.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audio493336/playlist_30";
				builder = builder.fromResources(this, R.array.Audio493336_track_files, R.array.Audio493336_track_titles,
						R.array.Audio493336_track_descriptions, R.array.Audio493336_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On recreation playlistExpandable and needRefreshAction already came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio493336_track_types, R.array.Audio493336_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio493336_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * -1 means no override: the accent colour is then the primary text colour of the toolbar
	 * theme, or stays unchanged if no theme is set. An override of -1 is therefore read as no
	 * override. iconTint is a dimmed variant of the accent for the shuffle and repeat icons.
	 */
	private void applyThemeColors(int textColorOverride) {
		if (textColorOverride == -1) {
			int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColorOverride = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = textColorOverride;
			}
		} else {
			accentColor = textColorOverride;
		}

		iconTint = accentColor;
		int toolbarTheme2 = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) {
			iconTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme2), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView =(ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);
		imageView =(ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView =(ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView =(ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		imageView =(ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
	}

	/**
	 * Shared preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * A missing key gives SEQUENTIAL; a stored string naming no constant makes valueOf throw. null
	 * comes back only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * A missing key gives OFF; null comes back only when getPrefs returns null.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Saved preferences win; the playlist, the service and SEQUENTIAL serve as fallbacks only when
	 * getPrefs gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: preferences, then playlist, service and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.action.LOAD", null, Audio493336.this,
				Audio493336_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493336_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the playlist is handed over through
	 * setLoadedPlaylist, which runs before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.action.SAVE", null, Audio493336.this,
				Audio493336_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493336_playlist.json");
		Audio493336_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is stored even when no title view is found, so the saved state still holds the
	 * text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
	 * position, then, with a bound service, starts either the requested autoplay track or, when
	 * refreshPending, track 0.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio493336));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		boolean playing;
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0)
		{
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
			// Parsed as stopped, or paused on a different playlist; for example a service paused
			// on this same playlist is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !playing)
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (!refreshPending) return;
		else
		{
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playing)
			{
				playTrack(0);
			}
		}
		refreshPending = false;
	}

	/**
	 * Uses the activity's own preferences, not getPrefs; a missing value scrolls to row 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null) return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Marks the configuration change before delegating.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		Object o = super.onRetainCustomNonConfigurationInstance();
		return o;
	}

	/**
	 * On connect the service is cached and the controls refreshed, then the playlists are
	 * reconciled: a service holding a non-empty copy of the same playlist lends its object to the
	 * activity and adapter, while a service with none or an empty one receives this playlist.
	 * Autoplay or refreshPending is handled last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Later checks allow for a null service from the reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startBlinker(Audio493336.this);
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing one object keeps the current index and shuffle order the same in
						// the list and in the player.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay takes precedence over refreshPending, and both are cleared after.
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			refreshControlIcons(Audio493336.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only clears the bound flag; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Works on the activity passed in, reading the modes through getShuffleMode and getRepeatMode.
	 */
	private void refreshControlIcons(Audio493336 activity)
	{
		Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
		activity.updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = activity.getRepeatMode();
		activity.updateRepeatIcon(repeatMode);
	}

	/**
	 * Hands newPlaylist to the service after carrying over the service's state. For a different
	 * object of the same playlist, the current index is the service playlist's index when that
	 * entry still matches the service's current item, otherwise newPlaylist is searched for the
	 * item and then for its uri; for example index 3 with a matching item becomes index 3 here.
	 * The player state is copied in each case where the service has a playlist.
	 */
	private static void syncPlaylistWithService(Audio493336 activity, Playlist newPlaylist)
	{
		if (activity.audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkThread();
			if (servicePlaylist != newPlaylist)
			{
				// A service playing a different playlist is left untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

				int newCurrent = servicePlaylist.getCurrentIndex();
				if (newCurrent == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(newCurrent), activity.audioService.getCurrentItem()))
				{
					newCurrent = -1;
					AudioItem serviceItem = activity.audioService.getCurrentItem();
					if (serviceItem != null)
					{
						newCurrent = newPlaylist.indexOf(serviceItem);
						if (newCurrent == -1) newCurrent = newPlaylist.indexOfUri(serviceItem.uri);
					}
				}

				if (newPlaylist.isValidIndex(newCurrent)) newPlaylist.setCurrentIndex(newCurrent);
			}

			newPlaylist.playerState = activity.audioService.getPlayerState();
		}

		activity.audioService.setPlaylist(newPlaylist);
		activity.audioService.startIndex = 0;
	}

	/**
	 * False with no bound service or no playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again, since onStop clears it. When the service is not playing this
	 * playlist, everything is set idle: bar disabled at 0, times 0:00, no-track title, no
	 * blinking. Otherwise it sets the bar maximum, position, total time and title from the
	 * service, starts position polling while playing, and reinstalls the seek listener.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded())
		{
			int totalSeconds = audioService.getDuration();
			seekBar.setMax(totalSeconds);
			// The service's text replaces the title only when no view is cached, no text is set or
			// the no-track text shows, so an error message stays visible.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			setTrackTitle(audioService.getNowPlayingText());
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			totalSeconds = audioService.getDuration();
			// A duration of -1 is unknown and shows 0:00.
			if (totalSeconds != -1)
			{
				setTotalTimeText(TimeFormat.format(totalSeconds));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// setProgress calls from code report fromUser false, so polling and broadcasts do
				// not loop back into seekTo; a drag while another playlist plays only moves the
				// time text.
				if (!fromUser || audioService == null) return;
				if (isPlayingThisPlaylist()) audioService.seekTo(progress);
				setCurrentTimeText(TimeFormat.format(progress));
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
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

	/**
	 * Loads the content ad again when the base class reports a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position on every pause so refreshList can scroll back to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Checks the submenu items that match the current modes; any shuffle mode other than
	 * SEQUENTIAL checks shuffle on, and an unknown repeat mode falls through to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode)
				{
					default:
					case OFF: menuItemId = R.id.repeat_mode_off; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With showShareAction the share item is pinned to the action bar with its icon, otherwise
	 * removed; the refresh item is kept only when needRefreshAction, and a spinner requested
	 * earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view; before the menu exists it records the request in
	 * startProgressWhenReady instead.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Also clears any deferred request so the spinner does not start when the menu is created
	 * later.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * An rgbColor of -1 leaves the controls background alone; textColor goes to applyThemeColors,
	 * where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor)
	{
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			LinearLayout myToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (myToolbar != null) {
				myToolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play sends the whole playlist with its current index, or 0 without a playlist. Previous and
	 * next go to the service only while it plays this playlist; otherwise they just move the local
	 * current index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio493336.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, Audio493336.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, Audio493336.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, Audio493336.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, Audio493336.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id is the track index set in onCreateTrackContextMenu. An id of -1 is not a track
		// item.
		int track = item.getItemId();
		if (track == -1) return super.onContextItemSelected(item);

		// Group 6 stores the track and opens progress dialog 3; onPrepareDialog then starts the
		// fetch.
		int groupId = item.getGroupId();
		if (groupId == 6/*TRACK_INFO*/)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null)
				{
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Each sound group checks its flag, then the write-settings permission;
			// handleSoundRequest covers the storage permission and the actual setting.
			case 1/*SET_RINGTONE*/:
				if (ringtoneAllowed)
				{
					if (canWriteSettings()) handleSoundRequest(1, track);
					else requestWriteSettingsPermission(1, track);
				}
				break;
			case 2/*SET_NOTIFICATION*/:
				if (notificationAllowed)
				{
					if (canWriteSettings()) handleSoundRequest(2, track);
					else requestWriteSettingsPermission(2, track);
				}
				break;
			case 3/*SET_ALARM*/:
				if (alarmAllowed)
				{
					if (canWriteSettings()) handleSoundRequest(3, track);
					else requestWriteSettingsPermission(3, track);
				}
				break;
			case 4/*SHARE*/:
				if (shareAllowed)
				{
					Intent sharingIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppDetails.getAppName(this, audioSourceId));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (sharingIntent != null) startActivity(sharingIntent);
				}
				break;
			// Download, then play: builds a PendingIntent that plays this track on AudioService,
			// carrying the playlist id, the manager prefix, the title and a second PendingIntent
			// that reloads the playlist file. Each gets a fresh request code from
			// RequestCodes.next() so they are not merged with earlier ones. The bound cache
			// service starts the download with it; without one a DOWNLOAD intent with AUTOPLAY set
			// is sent.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
								Audio493336_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
						}
						Intent loadIntent = Audio493336_PlaylistManager.createLoadIntent(this, "Audio493336_playlist.json");
						playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only, with no autoplay, for downloadable non-live tracks.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else cacheService.download(audioItem.uri);
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(track);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the track is the current one of the playlist the
			// service plays.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current track of the playing playlist, playback seeks back to 0 and the
			// cache size is reset; for another track only the size is reset, and only with a bound
			// cache service. Rows are redrawn after a change.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemSize(playlist.getItemUri(track), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getItemUri(track), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// none is bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else cacheService.deleteFile(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is
	 * the progress dialog; cancelling it cancels the fetch and removes the dialog so a fresh one
	 * is built next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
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
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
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

	/**
	 * Dialog 2 gets its texts: each optional section hides its heading, divider and text when
	 * empty, and the title falls back to the no-title text. Dialog 3 starts the fetch for
	 * pendingTrack: stream metadata for live streams, asset tags for assets, remote tags
	 * otherwise; every path ends in showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Preparing also runs when the dialog is restored; nothing is filled while the info is
			// not marked as showing.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// restore the scroll position once the dialog has been laid out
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
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// A uri equal to lastErrorPage skips the network fetch and shows the item with
					// empty metadata.
					if (isNewPage(track.uri))
					{
						pendingTrack = track;
						ShoutcastInfoTask.Listener metadataListener = new ShoutcastInfoTask.Listener()
						{
							@Override
							public void onStreamMetadata(StreamMetadata metadata)
							{
								showTrackInfo(track, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(metadataListener);
						pendingTask = task;
						task.execute(new String[]{ track.uri });
						return;
					}
					showTrackInfo(track, StreamMetadata.empty());
					return;
				}

				pendingTrack = track;
				TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final String title, final String album, final String artist, final String year)
					{
						// Clears the pending fetch at once, then updates the dialogs on the
						// handler's thread.
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									// An empty tag title falls back to the playlist's own title.
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (track.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(tagListener);
					pendingTask = task;
					try
					{
						String fileName = track.uri;
						// The asset path is folder plus file name: folder
						// "Audio493336/playlist_30" and uri "a.mp3" give
						// "Audio493336/playlist_30/a.mp3"; a null or empty folder uses the file
						// name alone.
						String folder = playlist != null ? playlist.folder : "Audio493336/playlist_30";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									fillTrackInfo(Audio493336.this, track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask task = new RemoteInfoTask(tagListener);
				pendingTask = task;
				task.execute(new String[]{ track.uri });
				return;
			}
			// With no pending track the progress dialog is removed on a later pass of the handler
			// rather than during this prepare call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Refresh saves the list position and expands the playlist again. Repeat choices count as
	 * handled only with a playlist; shuffle choices report unhandled, so the superclass sees them
	 * too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's loaded track: its now-playing text wrapped in
				// the listening_to format, then its shareable uri; otherwise the playlist's
				// current item through buildNowPlayingText.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String currentText = audioService.getNowPlayingText();
					// The no-track text is left out so the share text never claims to be listening
					// to no track.
					if (currentText != null &&currentText.length() > 0 &&
							!currentText.equals(getString(R.string.no_track)))
					{
						currentText = getString(R.string.listening_to, currentText);
						text = currentText;
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0) text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem dataItem = playlist.getCurrentItem();
					text = buildNowPlayingText(dataItem);
				}
				// With nothing to share about a track, the app name from audioSourceId fills the
				// text.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppDetails.getAppName(this, audioSourceId));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio493336.this, audioService.getClass()));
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
	 * Seeds the manager's static holder with a playlist built from the key, modes and owner only,
	 * sends the four resource array ids and file name in the intent, asks for a save after
	 * expanding, and starts the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio493336_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Audio493336/playlist_30";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio493336_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493336_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493336_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493336_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493336_track_types);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493336_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 are the sound groups from handleSoundRequest; a grant sets the sound for the
	 * stored track. The stored request is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's stored status decides the reload: EXPANDED expands
	 * again and SAVED loads with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio493336_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(24L * 60 * 60 * 1000);
		}
	}

	/**
	 * Keys must match those read in onCreate; the scroll offset is captured only while the info
	 * dialog shows and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastErrorPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the service unless bound or binding, registers each receiver
	 * whose field is null, then refreshes the controls, which stay idle until the service
	 * connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds and unregisters, then clears the cached title and seek bar so the next start looks
	 * them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		stopBlinker();
		if (playlistExpandable && !Audio493336_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
