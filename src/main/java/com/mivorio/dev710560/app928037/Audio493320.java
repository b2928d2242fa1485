/*
 * Drives an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound audio service, and uses a download cache service whenever one is connected. The activity's
 * own playlist field and the service's playlist are kept in step: isCurrentPlaylistPlaying gates
 * almost every UI update, and syncServicePlaylist or setPlaylist hands the list over. onCreate
 * either builds the list straight from resource arrays or asks a playlist manager service to load
 * or expand it. That service, the audio service and the ringtone service answer through local
 * broadcasts, which inner receivers pick up; the receivers are registered in onStart and removed
 * in onStop. Context-menu actions set ringtones after a write-settings then storage-permission
 * chain, share text, manage cached downloads, and fetch track tags into an info dialog built by
 * the managed-dialog callbacks.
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

/**
 * Implements the click, track-click and track-menu listener interfaces itself, so every control
 * button and the PlaylistAdapter created in refreshPlaylistView call back into this one object.
 */
public class Audio493320 extends MivorioActivity implements
	View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Registered in onStart on the local broadcast manager for the set-ringtone service's success
	 * and error actions, and unregistered in onStop.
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
	 * Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded and
	 * error broadcasts. It swaps in the manager's loaded playlist while keeping the user's repeat
	 * and shuffle choices, then brings the service, the list view and the icons up to date.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// handle messages from the PlaylistManager service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it describes the copy that is
				// about to go away. It is true when the bound service holds that same playlist or
				// holds none at all, and in both cases the service is handed the new list below.
				boolean oldPlaylistPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The modes are read before the swap and copied onto the new list, so a freshly
				// loaded playlist keeps the repeat and shuffle settings in use.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// load the updated playlist
				
				Playlist newPlaylist = Audio493320_PlaylistManager.getLoadedPlaylist();
				
				// A missing loaded playlist leaves the current list, the service and every view as
				// they were.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before the adapter refresh, so the service's current track index is
					// already carried over to the new list when the rows are redrawn.
					syncServicePlaylist(playlist);
					
					// update the adapter
					refreshPlaylistView();
					// update the shuffled/repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// save the newly loaded playlist to internal storage
					savePlaylist();
					
					if (oldPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						// Every place that hands the service a playlist also resets startIndex to
						// 0; keep the two together.
						audioService.startIndex = 0;
					}
					
					// refresh the seekbar and "now playing" track
					
					refreshControls();
					
					// A paused player should show a steady time text, so any blinking started
					// earlier is stopped once the new list is known to be the one playing.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.stop();
						}
					}
				}
				
			}
			else if ("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved list to load, the manager is asked to build one from the resource
				// arrays; its answer comes back here as PLAYLIST_EXPANDED or as ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same swap as for PLAYLIST_LOADED, except that nothing is saved here:
				// expandPlaylist sends SAVE_AFTER_EXPANDING, so the manager takes care of saving.
				boolean oldPlaylistPlaying = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// load the updated playlist
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio493320_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (oldPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
					}
				}
				
				// Runs whether or not a playlist arrived, so the refresh spinner started by
				// expandPlaylist is always collapsed once expansion ends.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra carries a PlaylistStatus constant name; PlaylistStatus.valueOf
				// throws IllegalArgumentException for any other text, so the sender must use exact
				// enum names.
				String strStatus = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
				
				if (strStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					
					switch (status)
					{
						// Only a failed expansion needs a UI response: without it the spinner
						// shown by expandPlaylist would stay expanded.
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// handle messages from the AudioCacheService
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
	}
	
	/**
	 * Registered in onStart for the audio service's state, position, now-playing text,
	 * track-changed and error broadcasts; it mirrors them into the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handle messages from the AudioService. *
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service holds this activity's playlist. With
			// no bound service the check is false too, so nothing from the service reaches the
			// controls.
			if (!isCurrentPlaylistPlaying())
			{
				// if our copy of the playlist isn't the same as the one in the service
				return;
			}
			
			
			if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action))
			{
				// The broadcast must carry the STATE extra as a PlayerState constant name:
				// Enum.valueOf throws NullPointerException for a null name and
				// IllegalArgumentException for an unknown one.
				String state = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
				
				intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlayerState.valueOf(state))
				{
					// A new track is starting: the title comes from the service, the pause button
					// is shown and position and time restart from zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						resetProgressBlink();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						break;
					}
					
					// onStop sets seekBar to null, so a stop arriving after a restart looks the
					// view up again before it is reset.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetProgressBlink();
						
						// statusText holds the last text given to setTrackTitle. The title is
						// blanked only when it shows something other than the no-track text, so an
						// existing "no track" label is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}
					
					// refreshControls sets the seekbar range and position and, while playing,
					// starts the one-second progressUpdater polling.
					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						resetProgressBlink();
						break;
					}
					
					// Unlike the other states, the time text is not forced visible here; only the
					// blink timer is stopped, leaving whatever visibility the last tick set.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinkController != null)
						{
							blinkController.stop();
						}
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// Every state change redraws all rows so the adapter can mark the row being
				// played, paused or stopped. recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when missing and is in the same units as the
				// seekbar maximum, which refreshControls takes from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
					
					
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormat.format(position));
				}
				
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text shows the no-track label. Otherwise, if the player is
				// stopped and the title already shows something other than no-track, the title is
				// cleared instead of taking the new text.
				String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
				
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action))
			{
				// handle errors sent to us by the audio service
				
				String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				
				// A missing message leaves the current title untouched; any message replaces the
				// track title until the next state or text broadcast.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Runs off the UI thread to bring the cache service's per-item flags and states in line with
	 * the files on disk and with the audio service's current track, then redraws the list if
	 * anything changed. owner must be set before execute, because doInBackground reads every field
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio493320 owner;
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			
			// With no playlist or no cache service nothing is examined and the result is false, so
			// onPostExecute skips the redraw.
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Both settings are read once per run, so a change during the scan takes effect on
				// the next run.
				boolean keepDownloads = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
				{
					// The service's current item counts only when the service holds this same
					// playlist; otherwise the empty item from AudioItem.empty() is used as the
					// comparison target.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem audioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = owner.playlist.size();
					
					// isCancelled is checked on every step, so the cancel(true) issued in onStop
					// ends the scan partway through the list.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(audioItem);
							
							if (owner.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								// A cached item keeps its cached flag only while the cache is
								// available and its cached file still exists on disk; otherwise
								// the flag is cleared.
								if (cacheItem.cached)
								{
									// fileExists is false when the cache setting is off, when the
									// item has no file name, or when no file exists at the path
									// getFilePath builds. Turning the cache off therefore clears
									// the cached flag of every item the scan reaches.
									boolean fileExists = keepDownloads && owner.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (!fileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = keepDownloads && owner.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (fileExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
								
								// QUEUED items start downloading here only when auto-download is
								// on, and only for items that are downloadable and not live
								// streams.
								CacheItem.CacheState status = cacheItem.state;
								
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !isCurrent)
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										
										changed = true;
									}
								}
							}
							
							// This runs even for URIs the cache service does not contain yet, so
							// the current track always gets STREAMING, PLAYING or PAUSED. A
							// stopped player leaves the state as it was.
							if (samePlaylist && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service bound, only the cached-flag and download checks are run; play
					// states are left untouched.
					int count = owner.playlist.size();
					
					// The same flag and DOWNLOADED checks as the bound branch, without the
					// play-state and auto-download steps, which need the service's current item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (owner.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								if (cacheItem.cached)
								{
									boolean fileExists = keepDownloads && owner.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (!fileExists)
									{
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = keepDownloads && owner.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
									
									if (fileExists)
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService cacheService = owner.cacheService;
				}
			}
			
			// True when at least one item's flag or state was written during the scan.
			return changed;
		}
		
		@Override
		protected void onCancelled()
		{
			
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The rows are redrawn only when the task ran to the end and actually changed
			// something, and only if the list view still exists.
			if (!isCancelled())
			{
				if (result && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the share line for a track as the title, then an optional parenthesised list of
	 * album, artist and year, then the URI when it is shareable, and wraps the whole in the
	 * listening_to string. For title "Song", no album, artist "Band", year "1999" and a shareable
	 * URI, the inner text is "Song (Band, 1999)", then a space and the URI.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		StringBuilder sb = new StringBuilder();
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String uri = item.uri;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				sb.append(title);
				
				// Parentheses appear only when at least one of album, artist or year is non-empty.
				// The parts present keep the order album, artist, year and are joined by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					sb.append(" (");
					
					if (hasAlbum)
					{
						sb.append(album);
						
						if (hasArtist)
						{
							sb.append(", ");
							sb.append(artist);
						}
						
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else
					{
						if (hasArtist)
						{
							sb.append(artist);
							
							if (hasYear)
							{
								sb.append(", ");
								sb.append(year);
							}
						}
						else if (hasYear)
						{
							sb.append(year);
						}
					}
					
					sb.append(')');
				}
				
				
				if (item.hasShareableUri())
				{
					// In the titled branch sb already holds the title, so exactly one space
					// separates the title text from the URI.
					if (sb.length() > 0)
					{
						sb.append(' ');
					}
					
					sb.append(uri);
				}
			}
			else
			{
				// An item without a title is described by its raw URI alone, with no album, artist
				// or year even if they are set.
				title = item.uri;
				
				if (title != null && title.length() > 0)
				{
					sb.append(item.uri);
				}
			}
		}
		
		// A null item, or one with neither a title nor a URI, still returns the listening_to text,
		// formatted with an empty argument.
		return getString(R.string.listening_to, sb.toString());
	}
	
	/**
	 * The three ringtone codes also serve as runtime-permission request codes, and
	 * onRequestPermissionsResult maps each back to its RingtoneManager type.
	 * REQUEST_WRITE_SETTINGS marks the system settings screen's result in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it every time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Remember which ringtone type and track to set while a permission prompt or the settings
	 * screen is open; -1 in either means nothing is pending. Every grant, deny or cancel path sets
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Passed to AppDetails.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int shareId = -1;
	
	
	/**
	 * Second step of the ringtone flow, reached directly from the context menu or from
	 * onActivityResult once write-settings access is granted. With storage permission already
	 * held, the ringtone is set now; otherwise a rationale dialog or a plain permission request
	 * follows, and the outcome comes back in onRequestPermissionsResult under the same request
	 * code.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// The pending values are stored first, because the rationale dialog's buttons and
		// onRequestPermissionsResult both read the fields rather than the parameters.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			int ringtoneType;
			
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
				{
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					
					setRingtoneFromItem(trackIndex, ringtoneType);
					
					break;
				}
				
				case REQUEST_NOTIFICATION:
				{
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					
					setRingtoneFromItem(trackIndex, ringtoneType);
					
					break;
				}
				
				case REQUEST_ALARM:
				{
					ringtoneType = RingtoneManager.TYPE_ALARM;
					
					setRingtoneFromItem(trackIndex, ringtoneType);
					
					break;
				}
				
				default:
				{
					break;
				}
			}
			
			// Clears the pending state only on the granted path; on the other paths it stays set
			// until the dialog or the permission result clears it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code comes from the field, so
								// onRequestPermissionsResult receives whichever ringtone type was
								// pending when OK was pressed.
								ActivityCompat.requestPermissions(Audio493320.this, new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								
								break;
							}
							
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								
								break;
							}
						}
					}
				}, onCancel);
			}
			else
			{
				// When no rationale is needed, permission is requested directly; the grant is
				// handled in onRequestPermissionsResult, which reads pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age
	 * along with the file name. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.action.LOAD", null,
			this, Audio493320_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers must pass one of those
	 * three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resId = 0;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		
		return getString(resId);
	}
	
	/**
	 * The texts the track info dialog shows. onPrepareDialog reads them, onSaveInstanceState
	 * stores them and onCreate restores them, so an open dialog comes back with the same content
	 * after a restart.
	 */
	String title;
	String album;
	String artist;
	String year;
	String shoutcast;
	String description;
	/**
	 * The item whose info is being fetched; it is non-null from the context-menu choice until the
	 * fetch ends or is cancelled. It is saved as a Parcelable so a restarted activity can start
	 * the fetch again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it with interruption.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Posts its work to the main-thread handler, so it can be called from a fetch callback on
	 * another thread. It closes the progress dialog, fills the dialog fields from the item and the
	 * stream metadata, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		final String sep = System.getProperty("line.separator");
		
		// The fetch is over once this is called, so the task and item references are dropped at
		// once, before the posted work runs.
		infoTask = null;
		
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcast = "";
					
					// Metadata is compared by identity with StreamMetadata.empty(), so only a real
					// result adds the song title and listener lines. The stream's song title goes
					// under the item title after a blank line.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						if (metadata.getSongTitle().length() > 0)
						{
							title = audioItem.title + sep + sep + metadata.getSongTitle();
						}
						else
						{
							title = audioItem.title;
						}
						
						// Any non-zero streamStatus counts as online.
						int resId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						
						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each taken
						// from the metadata fields and formatted by string resources.
						shoutcast = getString(resId) + sep +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						title = audioItem.title;
						shoutcast = "";
					}
					
					// The field is qualified with Audio493320.this because the local variable
					// shoutcast hides it inside this run method.
					Audio493320.this.shoutcast = shoutcast;
					artist = "";
					album = "";
					year = "";
					description = audioItem.description;
					// A new dialog starts scrolled to the top; onPrepareDialog posts a scroll to
					// trackInfoScrollY once the description is set.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Called by the tag callbacks (TrackInfoDialogListener, Audio493320ShowTrackInfoRunnable) once
	 * a lookup is over: as in showTrackInfo, infoTask and trackInfoItem are cleared.
	 */
	void resetTrackInfo()
	{
		infoTask = null;
		trackInfoItem = null;
	}
	
	/** Called once the fields are set: a new info dialog starts at the top, as in showTrackInfo. */
	void applyTrackInfoFields()
	{
		// trackInfoScrollY is the offset onPrepareDialog scrolls to, so setting it to 0 makes the
		// next info dialog open at the top.
		trackInfoScrollY = 0;
	}
	
	/**
	 * Result of Playlist.isExpandable for the track arrays. When true, the list goes through the
	 * playlist manager service, which loads, expands and saves it; onStop saves and onRestart
	 * reloads only in that case.
	 */
	private boolean playlistExpandable;
	
	/**
	 * If playlist expansion is triggered before the service is bound.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Update the shuffle icon. Should only be called when the shuffle mode
	 * changes.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		final ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case SHUFFLE:
				{
					
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				default:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to this activity's list, then to the service's list, updates the icon and
	 * stores the mode, which getShuffleMode reads first from then on. A toast follows only for a
	 * non-empty message, so menu choices pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
	{
		Playlist playlist = null;
		
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = newShuffleMode;
			
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		
		// The service may hold the very same list object, since onServiceConnected adopts the
		// service's list. In that case hasSameOrder is true and the list is not shuffled a second
		// time.
		if (audioService != null)
		{
			playlist = audioService.getPlaylist();
		}
		
		if (playlist != null)
		{
			playlist.shuffleMode = newShuffleMode;
			
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
				{
					playlist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(newShuffleMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// Stored as the enum constant name so loadSavedShuffleMode can parse it back with
				// valueOf. commit writes synchronously.
				editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
	 * tinted with the accent color; OFF and any other mode show the plain drawable with the
	 * inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		final ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (btn != null)
		{
			switch (mode)
			{
				case OFF:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case ONE_TRACK:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				case ALL_TRACKS:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
				
				default:
				{
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					
					break;
				}
			}
		}
	}
	
	/**
	 * The service gets the mode first, then this activity's list, the icon and the saved
	 * preference; a toast follows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}
		
		updateRepeatIcon(newRepeatMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * by back or outside touch calls cancelListener instead, so both listeners must clear any
	 * pending state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu calls showRefreshAction again while it is set, and the value is saved
	 * across restarts.
	 */
	private boolean startProgressPending;
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
	 * the service holds this activity's playlist, so another playlist playing in the service still
	 * shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		showPause = showPause && isCurrentPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True if an action on the refresh menu item is needed.
	 */
	private boolean needRefreshAction;
	/**
	 * Keep a copy of the refresh menu item. *
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Saved and restored with the instance state. A live stream whose URI equals it skips the
	 * metadata fetch in onPrepareDialog, and volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Returns true if html is not null and does not equal lastBadHtml. false if
	 * html is null or equals lastBadHtml. *
	 */
	private boolean isNewBadHtml(String html)
	{
		// For example, html "a" with lastBadHtml null returns true, while html equal to
		// lastBadHtml returns false.
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * First step of the ringtone flow when the app cannot yet write system settings. OK opens the
	 * system write-settings screen for this package, and onActivityResult then moves on to the
	 * storage-permission step; Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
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
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							
							// The package: URI names this app, so the settings screen opens on
							// this app's own toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
							
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							
							break;
						}
						
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							
							break;
						}
					}
				}
			},
			
			onCancel);
	}
	
	private Toast toast = null;
	
	/**
	 * One Toast instance is reused, so quick repeated toggles replace its text instead of queuing
	 * several toasts. Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Tints used for the player controls; applyThemeColors replaces both, and the shuffle and
	 * repeat icon methods choose between them.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is compared
	 * with the no-track string to decide whether to overwrite or clear the title, and it is saved
	 * across restarts.
	 */
	private String statusText;
	
	/**
	 * An accent of -1 means no color was supplied, so the primary text color of the toolbar theme
	 * is used when that theme resolves. The inactive color is the accent dimmed against the same
	 * theme, or the accent itself when no toolbar theme exists.
	 */
	private void applyThemeColors(int accent)
	{
		if (accent == -1)
		{
			// no swatches
			final int themeToolbar = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (themeToolbar != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeToolbar));
			}
		}
		else
		{
			accentColor = accent;
		}
		
		inactiveColor = accentColor;
		
		final int themeToolbar = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
		
		if (themeToolbar != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeToolbar),
				accentColor);
		}
		
		ImageView smallView = (ImageView) findViewById(R.id.play);
		
		if (smallView != null)
		{
			smallView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		smallView = (ImageView) findViewById(R.id.pause);
		
		if (smallView != null)
		{
			smallView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		
		smallView = (ImageView) findViewById(R.id.prev);
		
		if (smallView != null)
		{
			smallView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		smallView = (ImageView) findViewById(R.id.next);
		
		if (smallView != null)
		{
			smallView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the accent color when a mode is on.
		smallView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (smallView != null)
		{
			smallView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		smallView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (smallView != null)
		{
			smallView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		
		textView = (TextView) findViewById(R.id.time_total);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Get the ringtone URI from the item at the given trackIndex and set it as the ringtone
	 * for the device.
	 */
	private void setRingtoneFromItem(int trackIndex, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						
						return;
					}
					
					// Notification and alarm sounds may still be set on a device with no phone;
					// only the ringtone type is refused.
					if (!hasPhone())
					{
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							
							return;
						}
					}
					
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					
					svcIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", audioItem);
					svcIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svcIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(svcIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private TextView totalTimeView;
	
	/**
	 * The view is looked up once and cached; if the layout lacks it the text is silently dropped.
	 */
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Selects the track in this activity's list, hands the list to the service and starts the
	 * service's play action with the index as TRACK_INDEX. The item is fetched through the adapter
	 * only to check it exists: with no item or no service, only the current index changes.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
			
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look up the view again.
			titleView = null;
			
			// When not yet bound, the bind uses the same play intent, and onServiceConnected
			// refreshes the controls when the connection arrives. When already bound the controls
			// are refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}
	
	private TextView currentTimeView;
	
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * "Audio" lowercased gives "audio", so the result is "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio493320_activity_title);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private static boolean enabled = true;
	
	/**
	 * Only Environment.MEDIA_MOUNTED counts; a read-only mounted card returns false, and
	 * setRingtoneFromItem then refuses.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The pending flag is set first and cleared only if the menu item exists and has been
	 * expanded. Otherwise onCreateOptionsMenu sees the flag later and expands the item then.
	 */
	private void showRefreshAction()
	{
		startProgressPending = true;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
	}
	
	/**
	 * The pending flag is cleared even when the menu item does not exist yet, so a menu created
	 * later will not start the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressPending = false;
	}
	
	
	/**
	 * Looks up the seekbar afresh on each call, because onStop sets it to null. If the service
	 * does not hold this playlist, every control is reset to the no-track state and the method
	 * returns. Otherwise it sets the range, position, times and title from the service, starts
	 * one-second polling while playing, and installs the seek listener.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				// not bound to audioService, or audioService's playlist is not the same
				// as the current playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				resetProgressBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
				return;
			}
			
			seekBar.setEnabled(true);
			
			// Without a loaded track the bar stays enabled but at zero, and the times and title
			// are left as they were.
			if (audioService.isTrackLoaded())
			{
				int duration = audioService.getDuration();
				
				seekBar.setMax(duration);
				
				// The service's now-playing text replaces the title only when there is no title
				// view yet, no status text, or the no-track label. An error message or other text
				// set by a broadcast therefore stays in place.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int seekPos = audioService.getCurrentPosition();
				String currentTime;
				
				// The service reports -1 when it has no position; that case shows 0 and "0:00".
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					currentTime = TimeFormat.format(seekPos);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				
				setCurrentTimeText(currentTime);
				
				// The duration is read a second time to format the total; -1 again falls back to
				// "0:00".
				duration = audioService.getDuration();
				
				String totalTime;
				
				if (duration != -1)
				{
					totalTime = TimeFormat.format(duration);
				}
				else
				{
					totalTime = "0:00";
				}
				
				setTotalTimeText(totalTime);
				
				// progressUpdater posts itself again every 1000 ms while the service keeps
				// playing, so it needs to be started only here.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
				{
					// Only drags by the user seek. The programmatic setProgress calls from
					// progressUpdater and the receivers pass fromUser false, so they do not feed
					// back into seekTo. The time text follows the drag even when the service holds
					// another playlist.
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekbar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekbar)
				{
				}
			});
			
			// The final button state follows isPlaying, so a paused or stopped player shows the
			// play button.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Publishes the current list through setLoadedPlaylist before starting the SAVE action, so the
	 * save request and the published list go out together, under the same file name that
	 * loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.action.SAVE", null, this,
			Audio493320_PlaylistManager.class);
		
		saveIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		Audio493320_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up; after that it stops the blink and
	 * leaves the time text visible.
	 */
	private void resetProgressBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Brings the service's playlist in line with the given one, keeping the
	 * currently playing track selected where it can be found.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			
			if (oldPlaylist != null)
			{
				Playlist.checkThread();
				
				// The index repair below runs only when the service's list is not the new list
				// object itself.
				if (oldPlaylist != newPlaylist)
				{
					// A different playlist is never pushed into the service from here; the method
					// returns before setPlaylist is reached.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int index = oldPlaylist.getCurrentIndex();
					
					// The old index is kept while it still points at the service's current item.
					// Otherwise the item is searched for, and no current item gives -1, which
					// isValidIndex rejects.
					if (index == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the service's player state so the new list carries it; saveListPosition
				// later writes it with name().
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * After the write-settings screen, a grant with a pending request continues to the
	 * storage-permission step; a refusal clears the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// WRITE_SETTINGS screen returned-- check if the write settings
			// permission was granted
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play hands this activity's list to the service and starts at its current index. Pause and
	 * stop always go to the service. Previous and next go to the service only while it holds this
	 * playlist; otherwise they just move this list's selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					// With no playlist the index sent is 0.
					intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
					
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes: SEQUENTIAL turns shuffle on, and any other mode
				// turns it off.
				Playlist.ShuffleMode pm = getShuffleMode();
				
				if (pm == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
				// its own toast.
				Playlist.RepeatMode pm = getRepeatMode();
				
				switch (pm)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The menu item id carries the track index, because onCreateTrackContextMenu adds every entry
	 * with the position as its id, while the group id selects the action. Actions that need the
	 * service started by intent fill payload, which is started at the end; any handled group
	 * returns true, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		
		// An id of -1 carries no track, so it is passed straight to super.
		if (index != -1)
		{
			Intent payload = null;
			
			switch (item.getGroupId())
			{
				// When write-settings access is already granted, the flow goes straight to the
				// storage-permission step; otherwise it asks for write settings first, and
				// onActivityResult resumes from there.
				case CONTEXT_MENU_GROUP_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_RINGTONE, index);
						}
					}
					
					break;
				}
				
				case CONTEXT_MENU_GROUP_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_NOTIFICATION, index);
						}
					}
					
					break;
				}
				
				case CONTEXT_MENU_GROUP_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionThenSet(REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsThenSet(REQUEST_ALARM, index);
						}
					}
					
					break;
				}
				
				// The share text comes from describeNowPlaying. An empty result falls back to
				// listening_to with the app name, and no share sheet opens when the playlist or
				// the item is missing.
				case CONTEXT_MENU_GROUP_SHARE:
				{
					if (shareAllowed)
					{
						Intent sendIntent = null;
						String text = "";
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null)
							{
								text = describeNowPlaying(audioItem);
								
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
										AppDetails.getAppName(this, shareId));
								}
								
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					
					break;
				}
				
				// Only records the item and opens the progress dialog. The fetch itself starts in
				// onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads trackInfoItem.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				
				// With the cache service connected the download starts directly; otherwise a
				// DOWNLOAD intent with AUTOPLAY false is sent to the cache service at the end of
				// the method.
				case CONTEXT_MENU_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								payload = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								
								payload.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
								payload.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
							}
						}
					}
					
					break;
				}
				
				// Builds a PendingIntent that starts the audio service playing this index,
				// carrying the playlist id, the manager's action prefix, the title and a second
				// PendingIntent that reloads the saved playlist. The cache service receives it to
				// fire once the download completes. The two RequestCodes.next values keep the two
				// PendingIntents from matching each other.
				case CONTEXT_MENU_CACHE_PLAY_OFFLINE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							
							Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null,
								this, AudioService.class);
							
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
							
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
								Audio493320_PlaylistManager.getActionPrefix());
							
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
							}
							
							Intent loadIntent = Audio493320_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
							
							int flags = 0;
							
							playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							
							PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, flags);
							
							// Either path hands the play PendingIntent to the cache service:
							// directly when connected, otherwise inside a DOWNLOAD intent with
							// AUTOPLAY true.
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
										pendingIntent);
									
									startService(downloadIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					
					break;
				}
				
				// A download can be cancelled only while the cache service is connected; there is
				// no intent fallback for this action.
				case CONTEXT_MENU_CACHE_CANCEL:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					
					break;
				}
				
				case CONTEXT_MENU_CACHE_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								payload = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								
								payload.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
							}
						}
					}
					
					break;
				}
				
				// When the service holds this playlist and the index is this list's current index,
				// the service is first rewound to position 0 before the cached size is set to 0.
				// For any other track only the size is reset, and only while the cache service is
				// connected. The rows are redrawn whenever something was done.
				case CONTEXT_MENU_ITEM_SET_CACHE_SIZE:
				{
					boolean modified = false;
					
					if (audioService != null && playlist != null)
					{
						final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean inRange = playlist.isCurrentIndex(index);
						
						if (samePlaylist && inRange)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getItemUri(index), 0);
							}
							
							modified = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getItemUri(index), 0);
								modified = true;
							}
						}
						
						if (modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
				
				// Both play entries start playback at the chosen index and return at once, without
				// the payload step.
				case CONTEXT_MENU_ITEM_PLAY:
				case CONTEXT_MENU_ITEM_PLAY_ALL:
				{
					playTrackAt(index);
					
					getEventName();
					getActivityTitleForAnalytics();
					
					return true;
				}
				
				// Pause applies only when the service holds this playlist and the index is this
				// list's current index; the pause intent is started through payload.
				case CONTEXT_MENU_ITEM_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean inRange = playlist.isCurrentIndex(index);
						
						if (playing && inRange)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							payload = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						}
					}
					
					break;
				}
				
				// Stop follows the same rule as pause: same playlist and current index, with the
				// stop intent started through payload.
				case CONTEXT_MENU_ITEM_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean inRange = playlist.isCurrentIndex(index);
						
						if (playing && inRange)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							payload = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						}
					}
					
					break;
				}
				
				default:
					return super.onContextItemSelected(item);
			}
			
			if (payload != null)
			{
				startService(payload);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState and the no-track comparisons.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/**
	 * Inflates the player controls, wires the buttons and the list, restores the saved dialog,
	 * title and menu state, then gets a playlist either through the manager service or by building
	 * it from resources. It ends by loading the ad, recording the display rotation and applying
	 * default colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio493320_activity_title);
		
		// setInflatedId(View.NO_ID) keeps the inflated layout's own root id instead of giving it
		// an override id.
		final ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (playerControlsStub != null)
		{
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			
			final View inflatedView = playerControlsStub.inflate();
			
			if (inflatedView == null)
			{
				playerControlsStub.setVisibility(View.GONE);
			}
		}
		
		
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		
		
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.next);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
		
		// true if track info was showing or being fetched
		boolean trackInfoPending;
		
		// trackInfoPending becomes true when the info dialog was showing or a fetch was in
		// progress, and onCreate then asks for the playlist with a maximum age of 0 instead of 24
		// hours.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(INSTATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			
			// A restored trackInfoItem is what onPrepareDialog reads when the progress dialog
			// comes back, so the fetch starts again after a restart.
			if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTATE_TRACK_INFO_URI)) != null)
			{
				trackInfoPending = true;
			}
			
			title = savedInstanceState.getString(INSTATE_TRACK_INFO_TITLE);
			album = savedInstanceState.getString(INSTATE_TRACK_INFO_ALBUM);
			artist = savedInstanceState.getString(INSTATE_TRACK_INFO_ARTIST);
			
			year = savedInstanceState.getString(INSTATE_TRACK_INFO_YEAR);
			shoutcast = savedInstanceState.getString(INSTATE_TRACK_INFO_SHOUTCAST);
			description = savedInstanceState.getString(INSTATE_TRACK_INFO_DESCRIPTION);
			
			trackInfoScrollY = savedInstanceState.getInt(INSTATE_TRACK_INFO_SCROLL_Y, 0);
			
			
			
			statusText = savedInstanceState.getString(INSTATE_STATUS_TEXT);
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressPending = savedInstanceState.getBoolean(INSTATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(INSTATE_NEED_REFRESH_ACTION);
			
			playlistExpandable = savedInstanceState.getBoolean(INSTATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		
		// The auto-play track is read only on a fresh start, so a rotation does not start playback
		// again; -1 means no track was asked for.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
		}
		
		refreshPending = false;
		
		// When the manager is not already working: an expandable list is loaded from the saved
		// file, while any other list is built here from the four resource arrays and shown at
		// once.
		if (!Audio493320_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493320_track_types, R.array.Audio493320_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				long maxAgeMillis;
				
				if (!showingTrackInfo && !trackInfoPending)
				{
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the maximum age of the saved
					// playlist.
					maxAgeMillis = MILLISECS_IN_24_HOURS;
				}
				else
				{
					maxAgeMillis = 0;
				}
				
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.playlistKey = PLAYLIST_KEY;
				
				expander = expander.fromResources(this, R.array.Audio493320_track_files, R.array.Audio493320_track_titles, R.array.Audio493320_track_descriptions, R.array.Audio493320_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();
				
				refreshPlaylistView();
			}
			
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio493320_track_types,
					R.array.Audio493320_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio493320_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContent, AdConfig.AdPosition.CONTENT);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Applies the toolbar-derived colors until onToolbarSwatchReady supplies a real accent.
		applyThemeColors(-1);
		

	}
	
	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset; OK and cancel both mark it as no longer
	 * showing. The progress dialog's cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					
					.create();
				
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running fetch is cancelled. removeDialog forces a new dialog next
						// time, so onCreateDialog and then onPrepareDialog run again and start a
						// fresh fetch.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * The share item is shown as an action or removed, depending on shareOptionVisible. The
	 * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
	 * requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionVisible)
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContent, AdConfig.AdPosition.CONTENT);
	}
	
	/**
	 * Cancels a running fetch with interruption and drops the item so nothing remains pending once
	 * the activity is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		
		String text = "";
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				consumed = true;
				
				break;
			}
			
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the expanded list arrives.
			case R.id.refresh:
			{
				saveListPosition();
				
				this.expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				consumed = true;
				
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				
				break;
			}
			
			// Prefers the service's now-playing text, plus the item's URI when it is shareable;
			// with no loaded track it describes this list's current item. If both give nothing, it
			// falls back to listening_to with the app name.
			case R.id.share:
			{
				consumed = true;
				
				String title = "";
				String url = "";
				
				if (audioService != null && audioService.isTrackLoaded())
				{
					title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null)
					{
						if (audioItem.hasShareableUri())
						{
							url = audioItem.uri;
							
							if (text.length() > 0)
							{
								text += " ";
							}
							
							text += url;
						}
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					
					if (index != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						text = describeNowPlaying(audioItem);
					}
				}
				
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						AppDetails.getAppName(this, shareId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				consumed = true;
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		if (consumed)
		{
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Determine if an option should be selected in the submenus. *
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		
		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			
			if (subMenu != null)
			{
				Playlist.ShuffleMode pm = getShuffleMode();
				int resId = pm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(resId);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		
		if (modeItem != null)
		{
			SubMenu subMenu = modeItem.getSubMenu();
			
			if (subMenu != null)
			{
				int resId;
				
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode)
				{
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						resId = R.id.repeat_mode_off;
					}
				}
				
				MenuItem checkedItem = subMenu.findItem(resId);
				
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Callback for the result from requesting permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// if request is cancelled, result arrays are empty
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case REQUEST_NOTIFICATION:
			{
				// if request is cancelled, result arrays are empty
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case REQUEST_ALARM:
			{
				// if request is cancelled, result arrays are empty
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable lists are refreshed on restart: a manager status of EXPANDED triggers a new
	 * expansion, and SAVED reloads the file with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio493320_PlaylistManager.getStatus(Audio493320.this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MILLISECS_IN_24_HOURS);
			}
		}
	}
	
	/**
	 * Called by the OS when the activity is being restored.
	 */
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
		// Marks that the activity is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The info dialog's scroll offset is read from the live scroll view only while the dialog is
	 * showing; the other track-info texts and flags are always saved so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null)
		{
			outState.putParcelable(INSTATE_TRACK_INFO_URI, trackInfoItem);
		}
		
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(INSTATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INSTATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(INSTATE_TRACK_INFO_TITLE, title);
		outState.putString(INSTATE_TRACK_INFO_ALBUM, album);
		outState.putString(INSTATE_TRACK_INFO_ARTIST, artist);
		outState.putString(INSTATE_TRACK_INFO_YEAR, year);
		outState.putString(INSTATE_TRACK_INFO_SHOUTCAST, shoutcast);
		outState.putString(INSTATE_TRACK_INFO_DESCRIPTION, description);
		outState.putBoolean(INSTATE_START_PROGRESS, startProgressPending);
		outState.putBoolean(INSTATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(INSTATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(INSTATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Stores the first fully visible row (0 when none is), and, with a playlist present, its
	 * player state name and current track index, in this activity's private preferences.
	 * playlist.playerState must be non-null here, or name() throws.
	 */
	private void saveListPosition()
	{
		int firstVisibleItem = 0;
		
		if (layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
					
					if (playlist != null)
					{
						// playlist.playerState must not be null here, or name() throws.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The list position is saved on every pause, so restoreListPosition can bring it back after a
	 * reload or restart.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * Prepares the dialog contents before showing it. *
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null)
					{
						String text;
						
						if (title != null && title.length() > 0)
						{
							text = title;
						}
						else
						{
							text = getString(R.string.track_has_no_title);
						}
						
						textView.setText(text);
					}
					
					View headingView;
					View dividerView;
					
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					dividerView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (artist != null && artist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					dividerView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (album != null && album.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					dividerView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (year != null && year.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (shoutcast != null && shoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					dividerView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (description != null && description.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.VISIBLE);
						}
						
						if (textView != null)
						{
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new description text
								// has been laid out; an earlier scroll could be cut short by the
								// old content height.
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
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (dividerView != null)
						{
							dividerView.setVisibility(View.GONE);
						}
						
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			
			// Starts the fetch chosen by the item's kind: ShoutcastInfoTask for live streams,
			// unless the URI equals lastBadHtml, in which case the dialog opens with empty
			// metadata at once; AssetInfoTask for bundled assets; RemoteInfoTask for anything
			// else. The started task is stored in infoTask so it can be cancelled.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem audioItem = trackInfoItem;
				
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;
							
							ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio493320TrackInfoLoadListener(this, audioItem));
							
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;
						
						TrackInfoTask.Listener onDownloaded = new TrackInfoDialogListener(this, audioItem);
						
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(onDownloaded);
							
							infoTask = task;
							
							try
							{
								String assetPath = audioItem.uri;
								// The asset path gets the playlist folder, or PLAYLIST_KEY when
								// there is no playlist, as a prefix. For example, folder "music"
								// and URI "a.mp3" give "music/a.mp3"; an empty or null folder
								// leaves the URI alone.
								String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
								
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + audioItem.uri;
								}
								
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened, the fetch ends and the progress
								// dialog is closed, so it does not hang: the info dialog shows the
								// item's own title and description.
								ex.printStackTrace();
								
								infoTask = null;
								
								trackInfoItem = null;
								
								if (handler != null)
								{
									handler.post(new Audio493320ShowTrackInfoRunnable(this, audioItem));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(onDownloaded);
							
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is closed at once and the error
					// is toasted.
					if (handler != null)
					{
						// With no item to fetch, the progress dialog is closed and an error is
						// shown at once instead of waiting.
						handler.post(new Audio493320TrackInfoErrorRunnable(this));
					}
				}
				
				break;
			}
		}
	}
	
	private AudioCacheApi pendingFetch;
	
	/**
	 * Created with the activity, so it posts to the main thread's looper; showTrackInfo relies on
	 * it to touch views from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Vertical scroll offset of the info dialog's description. It is reset to 0 for each new
	 * dialog, captured in onSaveInstanceState and restored in onCreate.
	 */
	int trackInfoScrollY;
	
	private int lastRotation = -1;
	
	/**
	 * Each tick flips the current-time text: with blinkVisible false the text becomes invisible
	 * and the flag turns true, and the next tick makes it visible again. resetProgressBlink stops
	 * it and leaves the text visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Polls the service position every 1000 ms and reposts itself only while the service reports
	 * playing, so the polling chain ends when playback pauses or stops. A position of -1 is passed
	 * to the bar as-is and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Represents the playlist for this activity.
	 */
	private Playlist playlist;
	
	/**
	 * Gate the ringtone, notification and alarm context-menu entries and their handling in
	 * onContextItemSelected; these three start false, while sharing starts enabled.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed = true;
	private boolean shareOptionVisible = true;
	
	/**
	 * On connect, the service is stored and the controls refreshed. If the service holds the same
	 * playlist, this activity adopts the service's object, so both then share one list; if the
	 * service holds no list or an empty one, it is given this activity's list. Then a requested
	 * auto-play or a pending refresh plays its track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			
			serviceBound = true;
			
			refreshControls();
			
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.stop();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				
				// A different, non-empty playlist in the service is left alone: neither side
				// adopts the other, and the controls stay in the no-track state.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped, or paused on another
					// playlist; a pause on this playlist is kept. autoPlayTrack is cleared either
					// way so it runs at most once.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else
				{
					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the cache service is pointed at the shared cache file and the older per-activity
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			
			cacheBound = true;
			
			cacheService.selectFile(CACHE_FILENAME);
			cacheService.loadAndMerge(CACHE_OLD_FILENAME);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// The pending cache request is dropped together with the connection.
			pendingFetch = null;
		}
	};
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * A swatch of -1 leaves the controls' background as it was; the accent is always passed on,
	 * and applyThemeColors treats -1 as no accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accent)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;
			
			final LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (playerControlsLayout != null)
			{
				playerControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accent);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		
	}
	
	/**
	 * Negative positions are ignored; any other position plays that track.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back as the
	 * track index. The ringtone entry is added only on devices with a phone, and an invalid
	 * position adds no entries at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		final int i = position;
		
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(i);
				
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneAllowed)
				{
					if (hasPhone())
					{
						menu.add(CONTEXT_MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
					}
				}
				
				if (notificationAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist as this activity, whether or not audio is
	 * actually playing; most UI updates depend on this.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		final boolean result = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		
		return result;
	}
	
	/**
	 * Write-settings access is a runtime check only from API 23 on; older versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * AudioService bound to this activity. *
	 */
	private AudioService audioService;
	/**
	 * Indicate whether the connection is bound. *
	 */
	private boolean serviceBound = false;
	/**
	 * Set once a bind to the AudioService has been requested. *
	 */
	private boolean bindRequested = false;
	/**
	 * AudioService broadcast receiver. *
	 */
	private AudioServiceReceiver audioReceiver;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * PlaylistManager broadcast receiver. *
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * SetRingtoneService broadcast receiver. *
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhone()
	{
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return result;
	}
	
	/**
	 * Track index to play once the service is connected or the list is shown; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * First completely visible list position, saved in onPause using the
	 * activity's default preferences. *
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	
	private static final String PREF_TRACK_INDEX = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final int MILLISECS_IN_24_HOURS = 1000 * 60 * 60 * 24;
	
	private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
	
	private static final String INSTATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTATE_TRACK_INFO_URI = "GettingTrackInfo";
	private static final String INSTATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	
	private static final String INSTATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	private static final String INSTATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTATE_STATUS_TEXT = "StatusText";
	private static final String INSTATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String INSTATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String PLAYLIST_FILENAME = "Audio493320_playlist.json";
	private static final String PLAYLIST_KEY = "Audio493320/playlist_20";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_OLD_FILENAME = "Audio493320_cache.dat";
	
	private static final String LAST_BAD_HTML = "LastBad7Html";
	
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	
	private static final int CONTEXT_MENU_CACHE_PLAY_OFFLINE = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	protected static final int CONTEXT_MENU_ITEM_PLAY = 14;
	protected static final int CONTEXT_MENU_ITEM_PLAY_ALL = 15;
	protected static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	protected static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_SET_CACHE_SIZE = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;
	
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Holds the repeat and shuffle modes in a named file, apart from getPreferences(MODE_PRIVATE),
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity",
			Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins. loadSavedRepeatMode returns OFF when nothing has been saved, so
	 * the fallbacks to the playlist, the service or OFF are reached only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode: the stored preference, which defaults to SEQUENTIAL, then the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		
		Playlist.RepeatMode repeatMode = null;
		
		if (prefs != null)
		{
			// The stored text must be a RepeatMode constant name, since valueOf throws
			// IllegalArgumentException for anything else.
			String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		
		if (prefs != null)
		{
			String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			int firstVisibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	
	/**
	 * Binds to the audio service once per start, because bindRequested stops a second bind while
	 * one is in flight. It registers the three local receivers if absent, then refreshes the
	 * controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			Intent startIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this,
				AudioService.class);
			
			startIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
			
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshControls();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It cancels
	 * the cache sync, unbinds, unregisters the receivers, drops the cached views and collapses the
	 * refresh action, undoing onStart in reverse.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio493320_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * Publishes an empty template list carrying the current modes through setLoadedPlaylist, then
	 * asks the manager to fill it from the four resource arrays and save it under
	 * PLAYLIST_FILENAME. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio493320_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.playlistKey = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		expander.ownerClassName = getClass().getName();
		
		Audio493320_PlaylistManager.setLoadedPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493320_track_files);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493320_track_titles);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493320_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493320_track_types);
		
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Creates the adapter on first use, or gives the existing one the new list, then scrolls back
	 * to the saved position. With a bound service it also runs a requested auto-play, or plays
	 * track 0 when a refresh is pending, under the same stopped-or-paused-elsewhere rule as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			
			
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio493320));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean audioServiceSimpleCompare = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Autoplay runs when the service is stopped, or paused on another playlist; a pause
				// on this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !audioServiceSimpleCompare))
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (refreshPending)
				{
					boolean audioServiceSimpleCompare = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && !audioServiceSimpleCompare))
					{
						
						
						playTrackAt(0);
					}
				}
				else
				{
					// With neither auto-play nor a pending refresh there is nothing to clear, so
					// the method ends here.
					return;
				}
			}
			
			refreshPending = false;
		}
	}

}
