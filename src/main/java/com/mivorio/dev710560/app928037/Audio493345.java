/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback by sending command intents to a bound AudioService. The playlist is either
 * built at once from resource arrays or loaded or expanded by the Audio493345_PlaylistManager
 * service, whose results come back as local broadcasts that PlaylistManagerReceiver turns into the
 * `playlist` field. The service connection and the receivers are set up in onStart and released in
 * onStop, and the same `playlist` object is shared with the service whenever both describe the
 * same list. Track info follows a fixed order: a wait dialog starts a background task, its
 * callback fills the trackInfo fields, and a second dialog shows them. Setting a ringtone,
 * notification or alarm sound passes through the system write-settings screen, then the storage
 * permission, then SetRingtoneService.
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

@SuppressWarnings({"all", "deprecation"})
public class Audio493345 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

  // Playlist file name sent to the playlist manager for load, expand and save alike, so a saved
  // playlist is the one a later load reads back.
  private static final String FILENAME = "Audio493345_playlist.json";
  // Selected as the cache service's file as soon as that service connects; a second,
  // class-specific file name is then handed to loadAndMerge.
  private static final String CACHE_FILENAME = "audio_cache.dat";

  // Resource array of track files; it is also passed to Playlist.isExpandable, which decides
  // whether the list goes through the playlist manager or is built directly in onCreate.
  private static final int DATA_FILES_ARRAY_RESID =
      R.array.Audio493345_track_files;

  private static final int TITLE_RES = R.string.Audio493345_activity_title;

  // Request code for the system write-settings screen, matched again in onActivityResult to
  // continue a pending ringtone request.
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  // The MENU_ID values are used as group ids on context menu items, while each item id carries the
  // track position; onContextItemSelected switches on the group id. The value 14 is handled
  // together with MENU_ID_PLAY there.
  private static final int MENU_ID_RINGTONE = 1;
  private static final int MENU_ID_NOTIFICATION_SOUND = 2;
  private static final int MENU_ID_ALARM_SOUND = 3;
  private static final int MENU_ID_SHARE = 4;
  private static final int MENU_ID_TRACK_INFO = 6;
  private static final int MENU_ID_CACHE_FILE = 11;
  private static final int MENU_ID_DOWNLOAD_CACHE_FILE = 12;
  private static final int MENU_ID_CANCEL_DOWNLOAD_CACHE_FILE = 13;
  private static final int MENU_ID_PLAY = 15;
  private static final int MENU_ID_PAUSE = 16;
  private static final int MENU_ID_STOP = 17;
  private static final int MENU_ID_RESTART = 18;
  private static final int MENU_ID_REMOVE_CACHED_FILE = 19;

  // SharedPreferences file holding the shuffle and repeat mode names under PLAYLIST_MODE and
  // REPEAT_MODE; the list scroll position is kept apart, in getPreferences.
  static final String PREFS_NAME = "com.mivorio.dev710560.app928037.AudioActivity";

  // Bundle keys written by onSaveInstanceState and read back in onCreate so a recreated activity
  // restores the track-info dialog contents, the status title and the refresh flags.
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static final String STATE_GETTING_INFO = "GettingTrackInfo";
  private static final String STATE_TEXT_VIEW_TEXT = "StatusText";

  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION =
      "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  // Restores whether the refresh animation was requested before the refresh menu item existed.
  private static final String STATE_START_PROGRESS_WHEN_READY =
      "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE =
      "PlaylistIsExpandable";

  // Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the wait dialog is the
  // one that starts the track-info fetch.
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_WAIT = 3;

  // Keys in the PREFS_NAME file; each stores an enum name that readShuffleMode and readRepeatMode
  // turn back with valueOf.
  static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  static final String REPEAT_MODE = "REPEAT_MODE";

  // Keys in the activity's private preferences written by saveListPosition; only KEY_LIST_INDEX is
  // read back in this class, by restoreListPosition.
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_PLAYER_STATE = "playerState";

  // Request codes for the ringtone flow; they are stored in pendingRequest, passed as permission
  // request codes, and mapped to RingtoneManager types in ensureStoragePermission and
  // onRequestPermissionsResult.
  private static final int RINGTONE_RINGTONE = 1;
  private static final int RINGTONE_NOTIFICATION = 2;
  private static final int RINGTONE_ALARM = 3;

  private static boolean enabled = true;

  // Static, so one checker is shared by every instance of this activity; isParentReachable asks it
  // about the "material" parent.
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

  private int toolbarColor;
  private String trackTitle;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  // Set by cacheConnection; audioCacheService is the handle actually checked before calling into
  // the cache.
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  // Any running cache sync is cancelled and dropped in onStop.
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;

  // Contents of the track-info dialog, filled either by showTrackInfo for streams or by the
  // TrackInfoTask callback, saved in onSaveInstanceState and read by onPrepareDialog when
  // DIALOG_TRACK_INFO is shown.
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Item whose info is being fetched; it is non-null only while a fetch is pending, and saving it
  // in the Bundle lets onCreate know a fetch was interrupted.
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  // Uri of the last stream whose metadata came back null or empty; isNewHtml compares against it
  // so the same failing stream is not queried again. It is volatile because the task listener
  // writes it.
  volatile String lastBadHtml;

  private boolean playlistExpandable;
  // Cleared in onCreate; when set, the service connection or refreshList plays track 0 once and
  // clears it.
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;
  // True when startRefreshAnimation ran before the refresh menu item existed; onCreateOptionsMenu
  // then starts the animation on the new item.
  private boolean startProgressWhenReady;
  // Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
  // expandable.
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  private Playlist playlist;
  private AudioCacheApi cacheApi;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Passed to AppDetails.getAppName to build share text when no track text is available.
  int fallbackTitleId = -1;

  // Remember a ringtone request while the write-settings screen or the permission dialog is open;
  // -1 in both means nothing is pending, and every outcome path resets them to -1.
  private int pendingRequest = -1;
  private int pendingTrackIndex = -1;

  // Read from preferences on every onStart.
  private PlayerType playerType = PlayerType.STREAM;
  // Reused by showToast so a new message replaces the text of the one already on screen instead of
  // queueing another.
  private Toast toast = null;
  // Initial colors until applyToolbarColor computes the real ones from the toolbar theme or
  // swatch.
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  // Together these keep onStart from calling bindService again while a bind is already in progress
  // or done.
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  // Flipped on each blink tick so the current time alternates between shown and hidden.
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();
  private int lastRotation = -1;
  // Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation; -1
  // means none, and it is reset to -1 after its first use.
  private int autoPlayTrack = -1;

  // Receives the AudioService instance from the binder, reconciles the activity's playlist with
  // the service's, runs any pending auto-play and refreshes the controls and mode icons.
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateControls();

      // Blink the current time while paused.
      if ((audioService != null) && isPlayingCurrent() &&
          (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // When the service already holds a non-empty playlist that matches ours, the service's
      // instance is adopted so both share one current index and player state; when the service's
      // playlist is null or empty, ours is given to it. A non-empty but different service playlist
      // is left as it is.
      if ((playlist != null) && (audioService != null)) {
        Playlist otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist != null && otherPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(otherPlaylist)) {
            playlist = otherPlaylist;
            // startIndex 0 and no auto-play make the next play begin from the start
            // rather than a saved position.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(otherPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // Auto-play the requested track (if any).
        if (autoPlayTrack >= 0) {
          // Auto-play only starts when the service is stopped, or paused on a different playlist;
          // a service that is playing, or paused on this same list, is not interrupted. The
          // request is cleared either way so it runs once.
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }

          // Clear it after using to ensure it only happens the once.
          autoPlayTrack = -1;

          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);

          autoPlayPending = false;
        }
      }

      // Refreshed here because getShuffleMode and getRepeatMode can fall back to the service's
      // modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  // Stores the cache service handle once bound; selectFile runs before loadAndMerge, so the merge
  // works against the file just selected.
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      audioCacheService.selectFile(CACHE_FILENAME);
      audioCacheService.loadAndMerge(
          "Audio493345_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  // Toggles the current-time view between visible and invisible on each tick; it is started when
  // playback is paused and stopped through stopBlink, which also leaves the view visible.
  private BlinkTimer blinkTimer =
      new BlinkTimer(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                       : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      });

  // Copies the service position into the seek bar and time text, then reposts itself after 1000 ms
  // only while the service reports playing, so pausing or stopping ends the loop without explicit
  // removal.
  private Runnable progressRunnable =
      new Runnable() {
        @Override
        public void run() {
          // seekBar is cleared in onStop, so a tick arriving after the activity stopped ends here.
          if ((audioService == null) || (seekBar == null)) {
            return;
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }

          // Keep updating the progress while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      };

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // Asks the playlist manager to load FILENAME, passing the maximum acceptable age of the saved
  // file; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
  // PlaylistManagerReceiver.
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent commandIntent = new Intent(
        "com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.action.LOAD", null, this,
        Audio493345_PlaylistManager.class);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", FILENAME);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS",
                           maxAgeMillis);
    startService(commandIntent);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Shows the track info dialog for the given item and stream metadata.
   *
   * @param item Item to show info about.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The fetch is over once this runs, so the task and pending item are cleared; the dialog work
    // is posted to the handler, which was created with the activity and runs on its thread.
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_WAIT);

          String extraInfo;
          // StreamMetadata.empty() is compared by identity, so only that exact object or null
          // counts as no metadata; then only the item title is shown.
          if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackInfoTitle = item.title;
            extraInfo = "";
          } else {
            String sep = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle();

            // With a song title the dialog title becomes two lines separated by a blank line, for
            // example item title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            if (trackInfoTitle.length() > 0) {
              StringBuilder buf = new StringBuilder(item.title.length()
                                                    + sep.length() * 2
                                                    + trackInfoTitle.length());
              buf.append(item.title);
              buf.append(sep);
              buf.append(sep);
              buf.append(trackInfoTitle);
              trackInfoTitle = buf.toString();
            } else {
              trackInfoTitle = item.title;
            }

            // Builds five lines, one each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            extraInfo =
                getString((metadata.streamStatus != 0)
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline) +
                sep +
                getString(R.string.metadata_current_listeners,
                          metadata.currentListeners, metadata.uniqueListeners) +
                sep +
                getString(R.string.metadata_peak_listeners,
                          metadata.peakListeners) +
                sep +
                getString(R.string.metadata_max_listeners,
                          metadata.maxListeners) +
                sep +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          // Artist, album and year are blanked so onPrepareDialog hides those sections for
          // streams.
          trackInfoShoutcast = extraInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  // Builds "title (artist, album, year)", leaving out empty parts; for example, "Song (Band,
  // 2001)" when there is no album. The item's uri is appended after a space when it has a shareable uri.
  // With no title, the uri is used alone, and with neither, the result wraps an empty string.
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";

    // Gather all of the info we need
    if (item != null) {
      String itemTitle = item.title;
      if ((itemTitle == null) || (itemTitle.length() <= 0)) {
        // No title, fall back to the uri.
        String itemUri = item.uri;
        if ((itemUri != null) && (itemUri.length() > 0)) {
          nowPlaying = item.uri;
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);

        StringBuilder nowPlayingTitle = new StringBuilder();
        nowPlayingTitle.append(itemTitle);

        // Include extra info if we have it
        if (haveArtist || haveAlbum || haveYear) {
          nowPlayingTitle.append(" (");

          if (haveArtist) {
            nowPlayingTitle.append(artist);
            if (haveAlbum) {
              nowPlayingTitle.append(", ");
              nowPlayingTitle.append(album);
            }
            if (haveYear) {
              nowPlayingTitle.append(", ");
              nowPlayingTitle.append(year);
            }
          } else if (haveAlbum) {
            nowPlayingTitle.append(album);
            if (haveYear) {
              nowPlayingTitle.append(", ");
              nowPlayingTitle.append(year);
            }
          } else if (haveYear) {
            nowPlayingTitle.append(year);
          }

          nowPlayingTitle.append(")");
        }

        nowPlaying = nowPlayingTitle.toString();

        if (item.hasShareableUri()) {
          int titleLength = nowPlaying.length();
          StringBuilder buf =
              new StringBuilder(titleLength + 1 + item.uri.length());
          buf.append(nowPlaying);
          if (titleLength > 0) {
            buf.append(" ");
          }
          buf.append(item.uri);
          nowPlaying = buf.toString();
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Context menu items carry the track position as their item id and the action as their group
    // id, as set in onCreateTrackContextMenu. An id of -1 means the item was not built by this activity.
    final int trackIndex = menuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }

    // Track info is handled before the switch: it only records the item and shows the wait dialog,
    // and onPrepareDialog for DIALOG_TRACK_INFO_WAIT starts the actual fetch.
    int groupId = menuItem.getGroupId();
    if (groupId == MENU_ID_TRACK_INFO) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          trackInfoItem = item;
          showDialog(DIALOG_TRACK_INFO_WAIT);
        }
      }
      return true;
    }

    switch (groupId) {
      // Each sound type follows the same chain: without write-settings access the system screen is
      // requested first, and onActivityResult later continues to ensureStoragePermission, which
      // finally calls setAsSound. The allowed flags gate each action.
      case MENU_ID_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(RINGTONE_RINGTONE, trackIndex);
          } else {
            requestWriteSettings(RINGTONE_RINGTONE, trackIndex);
          }
        }
        break;
      case MENU_ID_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(RINGTONE_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettings(RINGTONE_NOTIFICATION, trackIndex);
          }
        }
        break;
      case MENU_ID_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(RINGTONE_ALARM, trackIndex);
          } else {
            requestWriteSettings(RINGTONE_ALARM, trackIndex);
          }
        }
        break;
      // Share text comes from getNowPlayingText for the chosen track, with the app name used when
      // that text is empty.
      case MENU_ID_SHARE:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          } else {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
              Toast
                  .makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                  .show();
            } else {
              String nowPlaying = getNowPlayingText(item);

              // Create an intent to share the detail
              if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(R.string.listening_to,
                              AppDetails.getAppName(this, fallbackTitleId));
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            }
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Builds a play intent for AudioService carrying the track index, playlist id, manager
      // prefix, optional title and a pending intent that reloads the playlist, wraps it in a
      // PendingIntent and hands it to the cache service to fire after the download.
      case MENU_ID_CACHE_FILE: {
        // Start an intent to play when the file is downloaded.
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          // Items that cannot be downloaded and live streams are skipped, since there is no file
          // to cache.
          if ((item == null) || (!item.isDownloadable()) || item.type.isLiveStream()) {
            break;
          }

          // Build cache intent
          int requestCode = RequestCodes.next();
          final Playlist thePlaylist = playlist;
          final String theTitle = item.title;
          Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this,
                                     AudioService.class);
          intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

          if (thePlaylist != null) {
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
                            thePlaylist.id);
          }
          intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio493345_PlaylistManager.getActionPrefix());

          if ((theTitle != null) && !theTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", theTitle);
          }

          Intent playlistIntent = Audio493345_PlaylistManager.createLoadIntent(
              Audio493345.this, FILENAME);
          // Each PendingIntent gets its own RequestCodes.next() value; PendingIntents with equal
          // request codes and matching intents would otherwise be reused by the system.
          PendingIntent loadIntent = PendingIntent.getService(
              this, RequestCodes.next(), playlistIntent, 0);
          intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                          loadIntent);

          final PendingIntent actionIntent = PendingIntent.getService(
              Audio493345.this, requestCode, intent, 0);
          if (actionIntent != null) {

            // A bound cache service is called directly; otherwise the same download is requested
            // by starting the service with an intent carrying the uri, the autoplay flag and the
            // play intent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(item.uri, false, true,
                                              actionIntent);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                              null, getApplicationContext(),
                                              AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
                                   actionIntent);
              startService(cacheIntent);
            }

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
          } else {
            Toast
                .makeText(Audio493345.this,
                          R.string.error_unable_to_start_audio_service,
                          Toast.LENGTH_LONG)
                .show();
          }
        }
        break;
      }
      // Same download as above but without any play action, so the file is only cached.
      case MENU_ID_DOWNLOAD_CACHE_FILE: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                              getApplicationContext(),
                                              AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              audioCacheService.download(item.uri);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound service; without it nothing is sent.
      case MENU_ID_CANCEL_DOWNLOAD_CACHE_FILE: {
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // Cancel any active downloads.
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      // Plays the chosen track through playTrack.
      case 14:
      case MENU_ID_PLAY: {
        playTrack(trackIndex);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop act only when the service holds this playlist and the chosen track is its
      // current one, so they never affect another list's playback.
      case MENU_ID_PAUSE:
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intentPausePlayer =
              new Intent(audioService.getPauseAction(), null, this,
                         audioService.getClass());
          startService(intentPausePlayer);
        }
        break;
      case MENU_ID_STOP:
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intentStopPlayer =
              new Intent(audioService.getStopAction(), null, this,
                         audioService.getClass());
          startService(intentStopPlayer);
        }
        break;
      // For the service's current track the position is sought back to 0; in both branches the
      // cache service's stored size for the item is reset to 0 when the cache is bound, and the
      // list is redrawn so the row shows the cleared time.
      case MENU_ID_RESTART:
        if ((audioService != null) && (playlist != null)) {
          boolean clearTime = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
            }
            clearTime = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
            clearTime = true;
          }

          // Refresh the time and status
          if (clearTime) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Removes the cached copy either directly through the bound cache service or by starting it
      // with a DELETE intent.
      case MENU_ID_REMOVE_CACHED_FILE: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null,
                                              getApplicationContext(),
                                              AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                   item.uri);
              startService(cacheIntent);
            } else {
              audioCacheService.deleteCache(item.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  // Inflates the music controls, wires every control button, restores saved state, then either
  // starts a playlist load through the manager or builds the list directly from resources, and
  // finally loads an ad and applies the control colors.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(TITLE_RES);

    // Inflate our music controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is given the controls layout before inflating; if inflation yields nothing the stub
    // is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached by earlier lookups, so they are only searched for when
    // still null.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator =
        (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The recycler view is assumed present in the layout; later code calls it without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean playlistLoaded = false;

    // Restores the track-info dialog contents, the status title and the refresh flags written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      // A visible dialog or a pending fetch marks the playlist as already loaded, which later
      // makes startPlaylistLoad use a maximum age of 0 instead of one day.
      playlistLoaded = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
      if (trackInfoItem != null) {
        playlistLoaded = true;
      }

      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast =
          savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription =
          savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y,
                                                   0);

      trackTitle = savedInstanceState.getString(STATE_TEXT_VIEW_TEXT);
      if (trackTitle != null) {
        setTrackTitle(trackTitle);
      }

      startProgressWhenReady =
          savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
      needRefreshAction =
          savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable =
          savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    // The auto-play extra is read only on first creation, so a recreated activity does not replay
    // the track.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack =
          intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is already loading or expanding, no new load is started; its broadcast
    // will deliver the playlist later.
    boolean loadingOrExpanding = Audio493345_PlaylistManager.isLoadingOrExpanding(this);
    if (!loadingOrExpanding) {
      // Expandable lists are loaded by the manager in the background; otherwise the playlist is
      // built synchronously from the four resource arrays and shown at once by refreshList.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio493345_track_types, DATA_FILES_ARRAY_RESID);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the default age limit for reusing the saved playlist file.
        long maxAgeMillis = 86400000L;
        if (showingTrackInfo || playlistLoaded) {
          maxAgeMillis = 0L;
        }
        startPlaylistLoad(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493345/playlist_36";
        Playlist.PlaylistExpander tracks = expander.fromResources(
            this, DATA_FILES_ARRAY_RESID,
            R.array.Audio493345_track_titles,
            R.array.Audio493345_track_descriptions,
            R.array.Audio493345_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // Only on first creation are the flags recomputed; after recreation the restored values are
      // kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this,
                                  R.array.Audio493345_track_types,
                                  DATA_FILES_ARRAY_RESID);
      }
      if (Audio493345_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

    // Get the default display and record the current rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Records the display rotation at creation.
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyToolbarColor to take the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  // Both buttons share one listener, which tells them apart by the which argument; cancelling the
  // dialog goes to the separate cancel listener.
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  // Records the request as pending, then either runs it at once when storage permission is already
  // granted, shows a rationale dialog first, or asks for the permission directly; the answer
  // arrives in onRequestPermissionsResult with the RINGTONE_* code.
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    pendingRequest = requestCode;
    pendingTrackIndex = trackIndex;

    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's OK asks for the permission using pendingRequest as the code; any
      // other button or a cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Display UI and wait for user interaction
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Audio493345.this,
                                                                      new String[]{perm},
                                                                      pendingRequest);
                                  break;
                                default:
                                  pendingRequest = -1;
                                  pendingTrackIndex = -1;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                                                      @Override
                                                      public void onCancel(DialogInterface dialog) {
                                                        pendingRequest = -1;
                                                        pendingTrackIndex = -1;
                                                      }
                                                    });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
      }
    } else {
      // Permission is already granted, so the request runs immediately and the pending fields are
      // cleared.
      switch (requestCode) {
        case RINGTONE_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case RINGTONE_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case RINGTONE_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  // Checks in order for mounted external storage, a playlist, a valid track, a non-stream item
  // and, for ringtones only, a phone; the first failure shows a toast and stops. Otherwise
  // SetRingtoneService receives the item, the playlist folder and the sound type.
  private void setAsSound(int trackIndex, int soundType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // isValidIndex guards the index first, so an out-of-range index becomes a null item and the "could
    // not get item" toast instead of a lookup.
    AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                               getSoundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone type needs telephony; notification and alarm sounds can be set without a
    // phone.
    if (!isPhoneAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  // Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
  // any other value; the callers in this class pass only those three.
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Dialogs are built here once per id and reused until removed; their content is filled in
  // onPrepareDialog, and the wait dialog is removed after each fetch so it is built again next
  // time.
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView =
            inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so a later state save does not record
                // the dialog as open.
                showingTrackInfo = false;
              }
            };
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case DIALOG_TRACK_INFO_WAIT:
        ProgressDialog waitDialog = new ProgressDialog(this);
        dialog = waitDialog;
        waitDialog.setMessage(getString(R.string.getting_track_info));
        waitDialog.setIndeterminate(true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait dialog aborts the running fetch and clears the pending item;
            // with no task running it does nothing.
            if (infoTask == null) {
              return;
            }
            infoTask.cancel(true);
            infoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_TRACK_INFO_WAIT);
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  // Forces the share item into the app bar when sharing is shown, and keeps the refresh item only
  // when needRefreshAction is set; if a refresh animation was requested before the item existed,
  // it starts now.
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuShown) {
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
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
  }

  // Cancels any running info fetch so its callback does not act on a destroyed activity, and drops
  // the service reference.
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  // Share text prefers the service's now-playing text plus the current item's shareable uri, then
  // the playlist's current item through getNowPlayingText, and falls back to the app name.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share: {
        // Create an intent to share the detail

        String nowPlaying = "";

        // Use the song that's playing right now
        if ((audioService != null) && audioService.isTrackLoaded()) {
          // The no_track placeholder is not treated as a title, so sharing while it is shown uses
          // only the uri or the fallback.
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) &&
              !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.hasShareableUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Use the currently selected item
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying =
              getString(R.string.listening_to,
                        AppDetails.getAppName(this, fallbackTitleId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent =
              new Intent(audioService.getStopAction(), null, this,
                         audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      // The scroll position is saved before expanding so the list can return to it when the
      // expanded playlist arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        handled = true;
        break;
      // Only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  // For DIALOG_TRACK_INFO fills the title and shows or hides each optional section; for
  // DIALOG_TRACK_INFO_WAIT picks and starts the matching info task.
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (!showingTrackInfo) {
          return;
        }

        if (trackInfoView == null) {
          return;
        }

        TextView titleText =
            (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleText != null) {
          if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(trackInfoTitle);
          }
        }

        // Artist, album, year, stream info and description each have a heading, a divider line and
        // a text view; an empty or null value hides all three, otherwise they are shown with the
        // text set.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
            (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription == null) ||
            (trackInfoDescription.length() <= 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted because the view is not laid out yet when the dialog is
            // prepared, and scrollTo before layout would have no effect.
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;

      case DIALOG_TRACK_INFO_WAIT:
        // With no pending item there is nothing to fetch, so only an error toast is shown.
        final AudioItem item = trackInfoItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Toast
                    .makeText(
                        Audio493345.this,
                        R.string.error_no_item_to_fetch_track_info,
                        Toast.LENGTH_LONG)
                    .show();
              }
            });
          }
          break;
        }
        // Live streams are queried with ShoutcastInfoTask unless this uri failed last time, in
        // which case the dialog opens right away with the title only.
        if (item.type.isLiveStream()) {
          // Using the uri, fetch the stream info unless it failed before
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
              @Override
              public void onStreamMetadata(StreamMetadata metadata) {
                // A null or empty result records the uri as failing so the next request for the
                // same stream skips the query.
                if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            });
            infoTask = streamTask;

            // Execute the task
            streamTask.execute(item.uri);
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          trackInfoItem = item;

          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final String title, final String album,
                                        final String artist, final String year) {
              infoTask = null;
              trackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    // An empty or null tag title falls back to the playlist item's title.
                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };

          // Assets are read locally through AssetInfoTask, everything else through RemoteInfoTask;
          // both report to the same callback.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;

            // Open the asset and start the retriever task
            try {
              String uri = item.uri;

              // The asset path is the playlist folder, a slash and the item uri, for example
              // folder "Audio493345/playlist_36" and uri "a.mp3" give
              // "Audio493345/playlist_36/a.mp3"; an empty or null folder leaves the uri unchanged.
              String folder = playlist != null ? playlist.folder : "Audio493345/playlist_36";
              if ((folder != null) && !"".equals(folder)) {
                final String sep = "/";
                StringBuilder buf =
                    new StringBuilder(folder.length() + sep.length() + uri.length());
                buf.append(folder);
                buf.append(sep);
                buf.append(uri);
                uri = buf.toString();
              }

              // openFd throws IOException when the asset cannot be opened, which leads to the
              // catch below.
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();

              // The fetch is abandoned: the task and item are cleared and a toast names the
              // missing asset.
              infoTask = null;
              trackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Toast
                        .makeText(
                            Audio493345.this,
                            getString(R.string.asset_not_found,
                                      item.uri),
                            Toast.LENGTH_LONG)
                        .show();
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            infoTask = remoteTask;

            // Execute the task.
            remoteTask.execute(item.uri);
          }
        }
        break;
    }
  }

  // Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
  // other than ONE_TRACK and ALL_TRACKS checks the off entry.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleVisualModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleVisualModeItem != null) {
      SubMenu mode = shuffleVisualModeItem.getSubMenu();
      if (mode != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = mode
                            .findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                          ? R.id.shuffle_mode_off
                                          : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatVisualModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatVisualModeItem != null) {
      SubMenu mode = repeatVisualModeItem.getSubMenu();
      if (mode != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = mode.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  // Marks that the instance is being retained across a configuration change; onPause clears the
  // flag.
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to an expandable list, refreshes ads and asks the manager's status: an expanded
    // list is expanded again, a saved one is reloaded with a one-day age limit.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio493345_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Start the load service using the max age.
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // Saves the track-info fields, dialog flags, refresh flags and status title so onCreate can
  // restore them; the pending item is stored only while a fetch runs.
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(STATE_GETTING_INFO, trackInfoItem);
    }

    savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is taken from the live view only while the dialog is open; otherwise the
    // last stored value is not written.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    savedInstanceState.putString(STATE_TEXT_VIEW_TEXT, trackTitle);
  }

  // Binds the player service, registers the three local receivers, then refreshes the controls;
  // the null and bound checks keep repeated onStart calls from binding or registering twice.
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service now
    if (!serviceBound && !serviceBinding) {
      // serviceBinding marks the bind as in progress until onStop resets it.
      serviceBinding = true;
      Intent serviceIntent =
          new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this,
                     AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up the receiver that receives state changes from the audio service,
    // if needed.
    if (audioServiceReceiver == null) {
      // Receives player state, position, now-playing text, track change and error broadcasts;
      // AudioServiceReceiver ignores them unless the service holds this playlist.
      IntentFilter audioFilter =
          new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
      audioFilter.addAction(
          "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
      audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    // Set up the receiver that receives "ringtone set" events.
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    // Set up the receiver that receives playlist manager events.
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateControls();
  }

  // Stops the blink, saves the playlist unless the manager is busy, cancels the cache sync,
  // unbinds the service and unregisters every receiver, then drops cached views and ends the
  // refresh animation.
  @Override
  public void onStop() {
    super.onStop();
    stopBlink();

    // Skipped while the manager is saving or expanding, so a save here does not overlap its own
    // work.
    if (playlistExpandable) {
      if (!Audio493345_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The fields are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Attempt to avoid memory leaks by clearing fields, just in case
    titleView = null;
    // Clearing seekBar also stops progressRunnable at its next tick.
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {}

  // Play, pause and stop are sent to the service as intents; previous and next move the local
  // selection when the service is not playing this list, and ask the service to change track
  // otherwise.
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play hands this playlist to the service and starts from the playlist's current index,
          // or 0 with no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intentStartPlayer =
              new Intent(audioService.getPlayAction(), null, this,
                         audioService.getClass());
          intentStartPlayer.putExtra(
              "com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex()
                                 : 0);
          intentStartPlayer.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
          startService(intentStartPlayer);

          // Record the event for analytics
          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intentPausePlayer =
              new Intent(audioService.getPauseAction(), null, this,
                         audioService.getClass());
          startService(intentPausePlayer);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intentStopPlayer =
              new Intent(audioService.getStopAction(), null, this,
                         audioService.getClass());
          startService(intentStopPlayer);
        }
        break;
      case R.id.prev:
        // When the service is on another list, only this list's selection moves and the rows are
        // redrawn, without starting playback.
        if (!isPlayingCurrent()) {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast
                .makeText(this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Intent intentPrevPlayer =
              new Intent(audioService.getPreviousAction(), null, this,
                         audioService.getClass());
          startService(intentPrevPlayer);
        }
        break;
      case R.id.next:
        if (!isPlayingCurrent()) {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast
                .makeText(this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Intent intentNextPlayer =
              new Intent(audioService.getNextAction(), null, this,
                         audioService.getClass());
          startService(intentNextPlayer);
        }
        break;
      // Toggles between sequential and shuffle and shows the new mode in a toast.
      case R.id.indicator_shuffle: {
        // Switch the shuffle mode and show a toast to indicate the new mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat:
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  // Maps the request code back to the sound type and runs setAsSound for the pending track only if
  // the first permission was granted.
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] ==
                                          PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case RINGTONE_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] ==
                                          PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case RINGTONE_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] ==
                                          PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared in every case, granted or not.
    pendingRequest = -1;
    pendingTrackIndex = -1;
  }

  // Saves the list scroll position and current track each time the activity is paused.
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();
    retainingInstance = false;
  }

  // Negative positions are ignored; any other position plays that track.
  @Override
  public void onTrackClick(int position) {
    if (position < 0) return;
    playTrack(position);

    // Record the event for analytics
    String eventName = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }

  private void playTrack(int trackIndex) {
    // Update the playlist position
    if (playlist != null) {
      // The playlist's current index is updated even if playback cannot start.
      playlist.setCurrentIndex(trackIndex);
    }

    // Get the item to play.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is looked up through the adapter, so the index is taken in the adapter's terms.
    AudioItem item = (adapter != null) ? adapter.getItem(trackIndex)
                                       : null;
    if (item != null) {

      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intentStartPlayer =
            new Intent(audioService.getPlayAction(), null, this,
                       audioService.getClass());
        intentStartPlayer.putExtra(
            "com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
        startService(intentStartPlayer);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        titleView = null;

        // Starting playback before the service is bound also triggers a bind so the controls
        // follow once connected.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intentStartPlayer, playerConnection,
                      Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  // Each menu entry uses the action as group id and the track position as item id, which
  // onContextItemSelected decodes; invalid positions or a missing playlist add no entries.
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }

    // Set the menu based on the track.
    AudioItem item = playlist.getItem(position);
    if (item == null) {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    } else {
      contextMenu.setHeaderTitle(item.title);

      contextMenu.add(MENU_ID_TRACK_INFO, position, 0,
                      R.string.audio_context_menu_track_info);
    }

    // The ringtone entry also needs telephony, matching the check in setAsSound.
    if (ringtoneAllowed && isPhoneAvailable()) {
      contextMenu.add(MENU_ID_RINGTONE, position, 0,
                      R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      contextMenu.add(MENU_ID_NOTIFICATION_SOUND, position, 0,
                      R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      contextMenu.add(MENU_ID_ALARM_SOUND, position, 0,
                      R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      contextMenu.add(MENU_ID_SHARE, position, 0,
                      R.string.audio_context_menu_share);
    }
  }

  // Records the pending request, then asks for confirmation before opening the system
  // write-settings screen for this package; refusing or cancelling clears the request.
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequest = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                              startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                              break;
                            default:
                              pendingRequest = -1;
                              pendingTrackIndex = -1;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                                                  @Override
                                                  public void onCancel(DialogInterface dialog) {
                                                    pendingRequest = -1;
                                                    pendingTrackIndex = -1;
                                                  }
                                                });
  }

  // After the write-settings screen returns, a granted permission continues the pending request
  // through the storage-permission step; otherwise the request is dropped.
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequest != -1) && (pendingTrackIndex != -1)) {
          ensureStoragePermission(pendingRequest, pendingTrackIndex);
        }
      } else {
        pendingRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Determine the event name used for analytics.
   * This corresponds to a generic player activity type (e.g. Audio).
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio493345_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  // The adapter is created once and then only handed new playlists. Auto-play runs only with both
  // playlist and service, and only while the service is stopped or paused on a different playlist.
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls only hand it the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist,
                              R.layout.audio_list_row_audio493345));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the saved scroll position after the adapter has its items.
    restoreListPosition();

    // Start any pending auto-play once the playlist and the service are there.
    if ((playlist != null) && (audioService != null)) {
      boolean canPlay;
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        canPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !samePlaylist);
        if (canPlay) {
          // Play the track
          playTrack(autoPlayTrack);
        }

        // Clear it after using to ensure it only happens the once
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        canPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !samePlaylist);
        if (canPlay) {
          // Play the track
          playTrack(0);
        }
      } else {
        // With no auto-play requested nothing else needs doing.
        return;
      }

      autoPlayPending = false;
    }
  }

  // Puts newPlaylist into the service, but only when the service has no playlist, already holds
  // this instance, or holds a list that isSamePlaylist accepts; the service's current track and
  // player state are carried over to the new instance.
  private void updateAudioServicePlaylist(Playlist newPlaylist) {
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.checkThread();
      if (servicePlaylist != newPlaylist) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        // Carry the service's current track over to the new playlist.
        int index = servicePlaylist.getCurrentIndex();
        // The service list's own index is kept if its item matches the service's current item;
        // otherwise the current item is looked up in the new list by item, then by uri. For
        // example, a current uri at position 3 of the new list gives index 3, and a missing one
        // gives -1, which leaves the index untouched.
        if ((index == -1) ||
            !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = newPlaylist.indexOf(current);
            if (index == -1) {
              index = newPlaylist.indexOfUri(current.uri);
            }
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Copies the service's player state so the list rows show the right state.
      newPlaylist.playerState = audioService.getPlayerState();
    }
    // A different list returns early above, so the service's playlist is only replaced by a
    // matching one.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  // True only when the cache service is bound, the name is non-empty and the file at the cache
  // service's path for it exists.
  private boolean cachedFileExists(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
           new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // True when the service holds this playlist, whether playing, paused or stopped.
  private boolean isPlayingCurrent() {
    return (audioService != null) && (playlist != null) &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  // Applies the mode to both the local and the service playlist, shuffling where needed, updates
  // the icon, stores the mode name with a synchronous commit, then shows the optional toast.
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list is reshuffled only if its order differs from the local one, so a shared
    // instance is not shuffled twice.
    Playlist tempPlaylist =
        (audioService != null) ? audioService.getPlaylist() : null;
    if (tempPlaylist != null) {
      tempPlaylist.shuffleMode = shuffleMode;

      // Shuffle the service's playlist unless it has the same tracks.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (((playlist == null) ||
             !tempPlaylist.hasSameOrder(playlist))) {
          tempPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // commit writes synchronously, so readShuffleMode sees the new value at once.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  // Sequential uses the plain shuffle icon in the inactive color; shuffle keeps the current
  // drawable in the active color.
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;

      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // Applies the repeat mode to the service and the local playlist, updates the icon, stores the
  // mode name and shows the optional toast.
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  // Picks the repeat or repeat-one icon and tints it; OFF gets the inactive color, ONE_TRACK and
  // ALL_TRACKS the active one.
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      int color;

      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(
              ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // The text is also kept in trackTitle so it can be saved and restored with the instance state.
  private void setTrackTitle(String title) {
    trackTitle = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  // The pause button is shown only when playing is true and the service holds this playlist; in
  // every other case the play button is shown.
  private void setPlayPauseVisibility(boolean playing) {
    // Show the pause button only while this playlist is playing
    boolean playerActive = playing && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playerActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playerActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Returns false for a null uri and for the uri recorded in lastBadHtml.
  private boolean isNewHtml(String uri) {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    // The toast is created once with empty text and reused afterwards.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  // Publishes a newly built playlist through the manager's static setCurrentPlaylist, then sends
  // EXPAND with the four resource ids and the file name; the manager saves after expanding and
  // answers with PLAYLIST_EXPANDED or ERROR.
  private void expandPlaylist() {
    Intent commandIntent = new Intent(
        "com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio493345_PlaylistManager.class);

    // Set the playlist to expand, tell the playlist manager to expand it,
    // and save the expanded playlist.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistKey = "Audio493345/playlist_36";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The playlist travels through a static handoff rather than the intent, so it must be set
    // before startService.
    Audio493345_PlaylistManager.setCurrentPlaylist(expander.build());
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
                           DATA_FILES_ARRAY_RESID);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio493345_track_titles);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio493345_track_descriptions);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio493345_track_types);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", FILENAME);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(commandIntent);
    startRefreshAnimation();
  }

  // Hands the current playlist to the manager through the static setter and asks it to save under
  // FILENAME.
  private void savePlaylistFile() {
    Intent commandIntent = new Intent(
        "com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.action.SAVE", null, this,
        Audio493345_PlaylistManager.class);
    commandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", FILENAME);

    // Set the playlist to save, then send the request to the service.
    Audio493345_PlaylistManager.setCurrentPlaylist(playlist);
    startService(commandIntent);
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible the position becomes 0.
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Scrolls to the saved first visible row, or to row 0 when nothing was saved.
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  // readRepeatMode returns a value whenever the preferences exist, OFF by default, so the playlist
  // and service fallbacks apply only when no preferences are available.
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatMode();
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

  private Playlist.RepeatMode readRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String textValue = prefs.getString(REPEAT_MODE,
                                         Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      return Playlist.RepeatMode.valueOf(textValue);
    }
    return null;
  }

  // Same lookup order as getRepeatMode: stored preference, then playlist, then service, then
  // SEQUENTIAL.
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readShuffleMode();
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

  private Playlist.ShuffleMode readShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String textValue = prefs.getString(PLAYLIST_MODE,
                                         Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
      return Playlist.ShuffleMode.valueOf(textValue);
    }
    return null;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isPhoneAvailable() {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE means none.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Expands the refresh item's action view when the item exists; otherwise records the request so
  // onCreateOptionsMenu starts it later.
  private void startRefreshAnimation() {
    boolean waitingForAction = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      waitingForAction = false;
    }
    startProgressWhenReady = waitingForAction;
  }

  // Also clears any deferred start so a menu rebuilt later does not restart the animation.
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  // When the service holds this playlist, enables the seek bar, shows duration, position and
  // title, starts progress updates if playing and lets user drags seek; otherwise resets the bar,
  // times and title to the no-track state and redraws the list.
  private void updateControls() {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Determine if the appropriate track is playing.
      boolean trackPlaying = (audioService != null) && isPlayingCurrent();
      if (trackPlaying) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The service title is applied only when no title view is cached yet, no title is set,
          // or the placeholder is showing, so a title set by a broadcast is kept.
          if ((titleView == null) || (trackTitle == null) ||
              trackTitle.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int dur = audioService.getDuration();
          setTotalTime((dur != -1) ? TimeFormat.format(dur) : "0:00");

          // Start the progress updates if playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service still holds this playlist; programmatic
        // progress updates are ignored here.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar,
                                            int progress,
                                            boolean fromUser) {
                if (fromUser) {
                  if (audioService != null) {
                    if (isPlayingCurrent()) {
                      audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {}

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {}
            });

        setPlayPauseVisibility(audioService.isPlaying());
      } else {
        // With another list or no service, the controls show the no-track state and any blinking
        // is stopped.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisibility(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // The view is made visible again because the timer may have stopped on an invisible tick.
  private void stopBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // A background color of -1 is skipped; any other is stored and applied to the controls container
  // before the text color is applied.
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsContainer != null) {
        controlsContainer.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

  // A textColor of -1 is replaced by the primary text color of the toolbar theme; when that theme
  // attribute is missing, activeColor keeps its previous value. The inactive color is the active
  // one dimmed through the same theme.
  private void applyToolbarColor(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        activeColor = textColor;
      }
    } else {
      activeColor = textColor;
    }

    // Starts equal to the active color so a missing theme still gives a usable inactive tint.
    inactiveColor = activeColor;

    int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getDimmedColor(
          ThemeUtils.createThemedContext(this, themeResId), activeColor);
    }

    // Set the control colors.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView previous = (ImageView) findViewById(R.id.prev);
    if (previous != null) {
      previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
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

  // Runs through the playlist in the background and corrects the cache service's flags and states
  // against the files on disk and the service's current track; onPostExecute redraws the list when
  // anything changed and the task was not cancelled.
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Object... params) {
      // Correct the cache status for all items in the playlist.
      boolean changed = false;

      // Nothing is checked without both a playlist and a bound cache service, and the result is
      // then false.
      if ((playlist != null) && (audioCacheService != null)) {
        boolean keepCached = CacheSettings.isCacheAvailable();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another list, its current item is replaced by AudioItem.empty()
          // for the comparisons below.
          AudioItem currentItem = sameItem ? audioService.getCurrentItem()
                                           : AudioItem.empty();

          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean sameCurrentItem = item.isSameTrack(currentItem);

            // Check the cache state to see if it needs correction.
            if (audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = audioCacheService.getItem(uri);
              // A cached item stays cached only if the cache is available and its file exists. A
              // downloaded item becomes cached under the same test, otherwise its status resets to
              // NONE.
              if (cacheItem.cached) {
                if (!(keepCached && cachedFileExists(cacheItem.fileName))) {
                  audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached && cachedFileExists(cacheItem.fileName)) {
                  audioCacheService.setItemFlag(uri, true);
                } else {
                  audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // With automatic download on, queued downloadable items are started; a PLAYING or
              // STREAMING state on any item other than the service's current track of this list is
              // reset to STOPPED.
              if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audioCacheService.download(item.uri);
                }
              } else if (((state == CacheItem.CacheState.PLAYING) ||
                          (state == CacheItem.CacheState.STREAMING)) &&
                         (!sameItem || !sameCurrentItem)) {
                audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // Make sure the current item is marked.
            if (sameItem && sameCurrentItem) {
              // The current item is marked STREAMING or PLAYING while the service plays, PAUSED
              // while it is paused, and left unchanged in any other state.
              CacheItem.CacheState newState;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              audioCacheService.setItemStatus(uri, newState);
              changed = true;
            }
          }
        } else {
          // Without a service only the cached flag is reconciled: cached items whose file is gone
          // lose the flag, and downloaded items gain it or fall back to NONE.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            if (audioCacheService.containsItem(uri)) {
              CacheItem cacheItem = audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                if (keepCached && cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                audioCacheService.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (keepCached && cachedFileExists(cacheItem.fileName)) {
                  audioCacheService.setItemFlag(uri, true);
                } else {
                  audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }

      // Tells whether the list should be refreshed.
      return changed;
    }

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && changed && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          // Notify the list adapter that it has changed.
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Updates the controls from the service's broadcasts; every action is ignored unless the service
  // holds this playlist.
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }

      if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
        int broadcastPlayerType =
            intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
        // valueOf throws if the broadcast carries a missing or unknown state name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          case Preparing:
            // Update track title in case the media type changed.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            setPlayPauseVisibility(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopping resets the position, shows the play button, ends blinking and blanks any real
          // title, leaving the placeholder untouched.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisibility(false);
            stopBlink();

            if ((trackTitle != null) &&
                !trackTitle.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateControls();
            setPlayPauseVisibility(true);
            stopBlink();
            break;
          // Pausing shows the play button and starts blinking the current time.
          case Paused:
            setPlayPauseVisibility(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }

        // Update the item state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          // Notify the list adapter that it has changed.
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
        // Position broadcasts move the bar and time text; a missing extra counts as position 0.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);

          setCurrentTime(TimeFormat.format(pos));
        }
      } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text =
            intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if (audioService != null) {
          // While stopped with a real title already shown, the incoming text is replaced by an
          // empty title.
          if ((audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
              (trackTitle != null) &&
              !trackTitle.equals(getString(R.string.no_track))) {
            // Don't set the title.
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
        // An error message takes the place of the track title.
        String message =
            intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Installs playlists delivered by the manager, asks for an expansion when nothing was loaded,
  // and stops the refresh animation after expanding or after an expansion error.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_LOADED"
                                .equals(action)) {
        // Only hand the playlist to the service if it has none or the same one.
        boolean canPlay = true;
        // canPlay is decided before the playlist field changes, so it compares the service's list
        // with the previous local one.
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().isSamePlaylist(playlist))) {
          canPlay = false;
        }

        // Save modes and status.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio493345_PlaylistManager.getCurrentPlaylist();

        // The loaded playlist takes the current modes, is reconciled with the service, shown, and
        // saved back to the file.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the audio service's playlist
          updateAudioServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          savePlaylistFile();

          if (canPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateControls();

          // Blink the current time while paused.
          if ((audioService != null) && isPlayingCurrent() &&
              (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                .equals(action)) {
        // Launch the expand service to build the playlist.
        expandPlaylist();
      } else if ("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                .equals(action)) {
        // Same steps as for a loaded playlist but without saving, since the manager saves after
        // expanding.
        boolean canPlay = true;
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().isSamePlaylist(playlist))) {
          canPlay = false;
        }

        // Save modes and status.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio493345_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Update the audio service's playlist
          updateAudioServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (canPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stop the refresh animation.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
      } else if ("com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
        // Only ERROR_EXPANDING acts, by stopping the refresh animation; valueOf throws on an
        // unknown status name.
        String statusString = intent.getStringExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
}
