/*
 * Runs the screen that lists a playlist of audio tracks and drives a bound AudioService by sending
 * it start intents for play, pause, stop, next and previous. onCreate either builds the playlist
 * directly from resource arrays or, when the list can be expanded, asks
 * Audio493309_PlaylistManager to load it. The manager answers through local broadcasts handled by
 * PlaylistManagerReceiver, which swaps in the new list, syncs it with the service and refreshes
 * the RecyclerView. onStart binds the service and registers three receivers, and onStop undoes
 * both, so the two calls must stay paired. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlists. The track-info and ringtone
 * flows keep pending state in fields so it survives dialogs, permission prompts and the settings
 * screen.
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
import android.content.res.Resources;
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
 * The Activity class that shows a list of audio tracks to choose from.
 */
public class Audio493309 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable asks it
   * about the "material" key.
   */
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Passed to AppDetails.getAppName when share text falls back to the app name; it starts at -1.
   */
  int sourceType = -1;
  /**
   * These fields hold the text for the track-info dialog (id 2). setTrackInfo or the TrackInfoTask
   * listener fills them, onSaveInstanceState saves them and onCreate restores them, so
   * onPrepareDialog can rebuild the dialog after a configuration change.
   */
  int trackInfoScrollY;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  String trackInfoShoutcast;
  String trackInfoTitle;
  String trackInfoYear;
  /**
   * Track whose info dialog 3 is fetching. It is set before showDialog(3) and cleared by every
   * result, failure or cancel path. A saved non-null value makes onCreate treat the info dialog as
   * open.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it. Each completion path sets it back to null.
   */
  TrackInfoTask asyncTask;
  /**
   * True while dialog 2 should be open. The dialog's OK and cancel listeners clear it, and it is
   * saved across recreation so the restored screen can request a fresh playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Stream URL whose last metadata lookup gave no data; hasNewHtml compares against it so that URL
   * is not queried again. Declared volatile, so a write from one thread is visible to reads on
   * another.
   */
  volatile String lastBadHtml;

  /**
   * Created in onCreate before onStart registers any receiver, because every register and
   * unregister call goes through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver field is null while unregistered. onStart creates and registers a receiver only
   * when its field is null, and onStop unregisters it and sets the field back to null, which keeps
   * registration to one at a time.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set only by cacheServiceConnection; while it is null, the cache actions in
   * onContextItemSelected fall back to starting AudioCacheService with intents.
   */
  private AudioCacheService cacheService;
  private CacheSyncTask cacheTask;
  /**
   * Bound service reference from onServiceConnected. Every control path checks it for null,
   * because commands can only be sent once the binding has connected.
   */
  private AudioService audioService;
  private View trackInfoView;
  /**
   * Last text given to setTrackTitle. It is saved across recreation and compared with the "no
   * track" string to decide whether the title may be overwritten.
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  /**
   * Set when the framework retains state for a configuration change and reset in onPause.
   */
  private boolean retainingConfig;
  /**
   * Whether the track list is expanded by the playlist manager rather than built in place. It
   * decides whether onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Refresh item whose action view shows progress. It is null when the menu has no refresh entry,
   * and then showRefresh only records progressWhenReady.
   */
  private MenuItem refreshMenuItem;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Toast toast = null;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi pendingLoader;
  /**
   * A ringtone request that is waiting: pendingRequestCode holds the context-menu group (1
   * ringtone, 2 notification, 3 alarm) and pendingPermissionType holds the track index. A value of
   * -1 means nothing is pending. The pair survives the write-settings screen and the
   * storage-permission prompt and is cleared when either one finishes or is declined.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionType = -1;

  /**
   * Tints for the player controls, overwritten by applyToolbarTheme. primaryColor is used for
   * active controls and text, and accentColor for the shuffle and repeat indicators when they are
   * off.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private boolean cacheBound;
  /**
   * Asks for track 0 to play once both the playlist and the service exist. onCreate clears it, and
   * refreshList and onServiceConnected consume it.
   */
  private boolean pendingAutoPlay;

  /**
   * serviceBinding is set before bindService so that onStart does not bind a second time while a
   * connection is pending. serviceBound is set by onServiceConnected, and onStop clears both when
   * it unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context-menu entries and their handlers. The ringtone entry also
   * needs a device that has a phone type.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private boolean showShareAction = true;
  /**
   * Visibility phase of the blinking current-time label, flipped on each BlinkTimer tick.
   */
  private boolean timerToggle = false;
  /**
   * Background color of the controls bar, taken from the toolbar swatch.
   */
  private int swatchColor;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread
   * after the current callback returns.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack extra of the launching intent, or -1 for none. It is read
   * only on a fresh start and reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when showRefresh runs before the menu exists. onCreateOptionsMenu then shows the progress
   * as soon as it finds the refresh item.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh menu entry is kept. It is true only for expandable playlists.
   */
  private boolean needRefresh;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker, which uses this activity as context.
    return themeChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    // Class names are read from a resource array each time this is called.
    return resources.getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Does not call super, so any base-class handling of this hint is skipped here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
    // was granted and a ringtone request is still pending, that request resumes with the saved
    // group and index. Otherwise the pending pair is cleared so a later grant cannot replay it.
    switch (requestCode) {
      case 50: { // Returning from the write settings screen.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPermissionType != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
          }
        } else {
          pendingRequestCode = -1;
          pendingPermissionType = -1;
        }
        break;
      }
      default:
        break;
    }
    // super is called for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    int type;
    // Request codes 1 to 3 are the storage-permission requests from setRingtoneWithPermission and
    // equal the context-menu group. On a grant, setRingtone receives the saved track index from
    // pendingPermissionType and the matching RingtoneManager type. For example, code 2 granted for
    // index 4 makes track 4 the notification sound.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtone(pendingPermissionType, type);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(pendingPermissionType, type);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_ALARM;
          setRingtone(pendingPermissionType, type);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Cleared for every request code, granted or not, so a denial leaves nothing pending.
    pendingRequestCode = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Local broadcasts stay inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(Audio493309.this);
    setToolbarTitle(R.string.Audio493309_activity_title);

    boolean oldShowingTrackInfo = false;

    // The controls layout is inflated from a stub. setInflatedId(NO_ID) leaves the inflated root
    // with its own id, so the findViewById calls below find the buttons inside it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View stubInflated = stub.inflate();
      if(stubInflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility.
    // The other buttons are looked up once, only to attach this activity as their click listener.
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

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Assumed present in the layout: unlike the buttons it is not null-checked, and later code
    // calls getAdapter on it directly.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restores the fields written by onSaveInstanceState, using the same keys. A saved pendingItem
    // means the info lookup was in progress, and that counts as the dialog being open when the
    // load age is chosen below.
    if (savedInstanceState != null) {
      oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = oldShowingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        oldShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts the restored title back into the view; setTrackTitle also sets statusText again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    // Extras are read only on a fresh start. After recreation autoPlayTrack stays -1, so the
    // requested track is not started a second time.
    if (startIntent != null && savedInstanceState == null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // If the manager is not already loading, the list is either requested from the manager's saved
    // file or built here from resources. While a load is running, for example across a rotation,
    // the result arrives later through PlaylistManagerReceiver, so only the flags are set.
    if (!Audio493309_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio493309_track_types, R.array.Audio493309_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAge;
        // The maximum age of the saved playlist file is one day, 1000*60*60*24 = 86,400,000 ms.
        // When the info dialog was open or pending, 0 is passed instead.
        if (showingTrackInfo || oldShowingTrackInfo) {
          maxAge = 0;
        } else {
          maxAge = 1000 * 60 * 60 * 24;
        }
        loadPlaylist(maxAge);
      } else {
        // A non-expandable list is built right away from the four parallel resource arrays, using
        // the stored shuffle and repeat modes, and shown through refreshList without any
        // broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493309/playlist_12";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
          R.array.Audio493309_track_files,
          R.array.Audio493309_track_titles,
          R.array.Audio493309_track_descriptions,
          R.array.Audio493309_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio493309_track_types, R.array.Audio493309_track_files);
        needRefresh = playlistExpandable;
      }
      // The refresh progress is shown again if an expansion was already running before recreation.
      if (Audio493309_PlaylistManager.isExpanding(this)) {
        showRefresh();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);

    // Stores the display rotation at creation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarTheme to take its colors from the toolbar theme, because no swatch has
    // arrived yet.
    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the content ad again into the same layout once the base class signals a delayed load.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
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
  public void onSaveInstanceState(Bundle outState) {
    // Keys here must match those read in onCreate. The info dialog's scroll offset is captured
    // only while the dialog is showing and its view exists.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view at save time, so the value restored later is
    // the one the user last saw.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the framework is retaining state for a configuration change; onPause resets the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: { // Track info dialog.
        // For each of artist, album, year, stream stats and description, the heading, divider and
        // text are shown only when the text is non-empty and hidden otherwise. That way a dialog
        // reused for another track keeps no stale rows.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // Falls back to the "no title" string when the title is null or empty.
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View counterHeading = trackInfoView.findViewById(R.id.artist_heading);
          View counterRight = trackInfoView.findViewById(R.id.artist_line);
          TextView counter = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.VISIBLE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.VISIBLE);
            }
            if (counter != null) {
              counter.setText(trackInfoArtist);
              counter.setVisibility(View.VISIBLE);
            }
          } else {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.GONE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.GONE);
            }
            if (counter != null) {
              counter.setVisibility(View.GONE);
            }
          }

          counterHeading = trackInfoView.findViewById(R.id.album_heading);
          counterRight = trackInfoView.findViewById(R.id.album_line);
          counter = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.VISIBLE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.VISIBLE);
            }
            if (counter != null) {
              counter.setText(trackInfoAlbum);
              counter.setVisibility(View.VISIBLE);
            }
          } else {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.GONE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.GONE);
            }
            if (counter != null) {
              counter.setVisibility(View.GONE);
            }
          }

          counterHeading = trackInfoView.findViewById(R.id.year_heading);
          counterRight = trackInfoView.findViewById(R.id.year_line);
          counter = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.VISIBLE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.VISIBLE);
            }
            if (counter != null) {
              counter.setText(trackInfoYear);
              counter.setVisibility(View.VISIBLE);
            }
          } else {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.GONE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.GONE);
            }
            if (counter != null) {
              counter.setVisibility(View.GONE);
            }
          }

          counterHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          counterRight = trackInfoView.findViewById(R.id.shoutcast_line);
          counter = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.VISIBLE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.VISIBLE);
            }
            if (counter != null) {
              counter.setText(trackInfoShoutcast);
              counter.setVisibility(View.VISIBLE);
            }
          } else {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.GONE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.GONE);
            }
            if (counter != null) {
              counter.setVisibility(View.GONE);
            }
          }

          counterHeading = trackInfoView.findViewById(R.id.description_heading);
          counterRight = trackInfoView.findViewById(R.id.description_line);
          counter = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.VISIBLE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.VISIBLE);
            }
            if (counter != null) {
              counter.setText(trackInfoDescription);
              counter.setVisibility(View.VISIBLE);

              // Posted so the scroll runs after layout, when the content has its measured height.
              // For example, a saved offset of 240 scrolls back to 240.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (counterHeading != null) {
              counterHeading.setVisibility(View.GONE);
            }
            if (counterRight != null) {
              counterRight.setVisibility(View.GONE);
            }
            if (counter != null) {
              counter.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: { // Getting track info progress dialog.
        // Preparing the progress dialog starts the lookup for pendingItem. Live streams go to
        // ShoutcastInfoTask unless the URL failed last time. Other tracks read tags from an asset
        // descriptor or a remote file.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            final String streamURL = item.uri;
            if (hasNewHtml(streamURL)) {
              pendingItem = item;

              ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                @Override
                public void onStreamMetadata(StreamMetadata info) {
                  // Compared by reference with the shared empty instance. An empty result records
                  // the URL so the next request for it opens the dialog without a network call,
                  // and any real result clears the record.
                  if (info != null && info != StreamMetadata.empty()) {
                    lastBadHtml = null;
                  } else {
                    lastBadHtml = streamURL;
                  }
                  showTrackInfo(item, info);
                }
              };
              ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              asyncTask = task;
              task.execute(new String[]{streamURL});
            } else {
              // The URL failed last time, so the dialog opens at once with the playlist title and
              // no stream stats.
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            pendingItem = item;

            // Shared by the asset and remote tasks. It closes the progress dialog and falls back
            // to the playlist title when the file has no title tag. It keeps the playlist
            // description, blanks the stream text and opens dialog 2 from the top.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String title, String album, String artist, String year) {
                asyncTask = null;
                pendingItem = null;
                removeDialog(3);
                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };

            // Let's see if this is an asset track.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              asyncTask = task;
              try {
                String filename = item.uri;
                // The asset path is the playlist folder plus the file name, or just the file name
                // when the folder is null or empty. For example, folder "a" and uri "b.mp3" give
                // "a/b.mp3". Without a playlist the fixed playlist key serves as the folder.
                String folder = playlist != null ? playlist.folder : "Audio493309/playlist_12";
                String path;
                if (folder == null || "".equals(folder)) {
                  path = filename;
                } else {
                  path = folder + "/" + filename;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException err) {
                err.printStackTrace();
                asyncTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      showTrackInfo(item, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              // Not a live stream, so read the metadata from the remote file.
              RemoteInfoTask task = new RemoteInfoTask(listener);
              asyncTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, the progress dialog is removed on the next pass of the main
          // loop. A toast is shown only if the info dialog was meant to be open.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                if (showingTrackInfo) {
                  Toast.makeText(Audio493309.this, R.string.no_track, Toast.LENGTH_LONG).show();
                }
              }
            });
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  @Override
  public void onDestroy() {
    // Cancels any running metadata task so its listener does not touch dialogs of a destroyed
    // activity.
    if (asyncTask != null) {
      asyncTask.cancel(true);
      asyncTask = null;
    }
    pendingItem = null;

    // Drops the service reference; the binding itself is released in onStop.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem menuItem;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When shown, share is pinned to the toolbar with its own icon; otherwise the entry is
    // removed.
    if (showShareAction) {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry exists only for expandable lists. A progress request that arrived before
    // the menu existed is applied here.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefresh();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;

    // Checks the submenu item that matches the current mode. Any mode other than SEQUENTIAL counts
    // as shuffle on.
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffleMenu = menuItem.getSubMenu();
      if (shuffleMenu != null) {
        int shuffle_menu_item;
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffle_menu_item = R.id.shuffle_mode_off;
        } else {
          shuffle_menu_item = R.id.shuffle_mode_on;
        }
        menuItem = shuffleMenu.findItem(shuffle_menu_item);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatMenu = menuItem.getSubMenu();
      if (repeatMenu != null) {
        int repeat_menu_item;
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any unlisted mode both check the "off" item.
        switch (mode) {
          case OFF:
          default: {
            repeat_menu_item = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            repeat_menu_item = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            repeat_menu_item = R.id.repeat_mode_all;
            break;
          }
        }
        menuItem = repeatMenu.findItem(repeat_menu_item);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Stop is sent as an intent to the bound service's own class, so nothing happens before the
      // service connects.
      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio493309.this, audioService.getClass()));
        }
        break;
      }
      // The scroll position is saved first so refreshList can restore it when the expanded
      // playlist arrives.
      case R.id.refresh: {
        handled = true;
        saveScrollPosition();
        expandPlaylist();
        String action = getAnalyticsEvent();
        String label = getActivityTitleForAnalytics();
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
      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
      case R.id.repeat_mode_all: {
        // Maps each menu id to its mode. Nothing changes while the playlist has not been built.
        if (playlist != null) {
          handled = true;

          Playlist.RepeatMode newMode;
          switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            default: {
              newMode = Playlist.RepeatMode.OFF;
              break;
            }
            case R.id.repeat_mode_single: {
              newMode = Playlist.RepeatMode.ONE_TRACK;
              break;
            }
            case R.id.repeat_mode_all: {
              newMode = Playlist.RepeatMode.ALL_TRACKS;
              break;
            }
          }
          setRepeatMode(newMode, null);
        }
        break;
      }
      case R.id.goto_current_track: {
        handled = true;

        AudioItem track = null;

        if (track == null) {
          Toast.makeText(Audio493309.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      }
      // When a track is loaded, the share text is the service's now-playing text plus the item's
      // URI if it can be shared. Otherwise it comes from the local current item, and the app name
      // is the last resort. For example, "Song" with URI u gives the listening_to text for "Song",
      // then " u".
      case R.id.share: {
        handled = true;
        String text = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.hasShareableUri()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppDetails.getAppName(this, sourceType)); // Appname, just in case.
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      }
    }
    // Items not handled here go to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // The local playlist is handed to the service before the play intent, so TRACK_INDEX (the
      // list's current index, or 0 without a list) refers to this list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          String action = getAnalyticsEvent();
          String label = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds this list, the service moves itself. Otherwise only the local
        // cursor moves and the rows are redrawn, without any playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (getRepeatMode()) {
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
  }

  @Override
  public void onTrackClick(int index) {
    // A negative index, such as a row without an adapter position, is ignored.
    if (index < 0)
      return;
    playTrack(index);
    String action = getAnalyticsEvent();
    String label = getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    if (playlist != null) {
      // Nothing is added for an index outside the list, so every item added here carries a valid
      // index as its id.
      if (playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a device with a phone type.
        if (ringtoneAllowed && canSetRingtoneOnDevice()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = false;
    // The item id carries the track index given to menu.add, and the group id selects the action.
    // An id of -1 has no track and goes to the base class.
    int index = menuItem.getItemId();
    if (index != -1) {
      handled = true;
      switch (menuItem.getGroupId()) {
        case 16: { // Pause track.
          // Pause and stop act only when the service is playing this exact list and the row is
          // the current track.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // Pausing also resets startIndex and turns off auto-play.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, Audio493309.this, audioService.getClass()));
          }
          break;
        }
        case 14:
        case 15: { // Play track.
          playTrack(index);
          String action = getAnalyticsEvent();
          String label = getActivityTitleForAnalytics();
          break;
        }
        case 17: { // Stop track.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, Audio493309.this, audioService.getClass()));
          }
          break;
        }
        case 18: { // Restart track from the beginning.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // For the current track of the list the service is playing, it seeks to 0 and zeroes
            // the cached size. For any other track only the cached size is zeroed. The rows are
            // redrawn only if something changed.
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
        }
        case 6: { // Track info.
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              // Stores the item, then shows dialog 3; its onPrepareDialog picks the item up and
              // starts the lookup.
              pendingItem = item;
              showDialog(3);
            }
          }
          break;
        }
        case 1: { // Set as ringtone.
          // The group code doubles as the request code through the settings screen and the
          // permission prompt. Without write-settings access the request waits until
          // onActivityResult.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        }
        case 2: { // Set as notification sound.
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        }
        case 3: { // Set as alarm sound.
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        }
        case 4: { // Share.
          // The text for one track comes from its title, album, artist, year and shareable URI. An
          // error toast appears if the item or the list is missing.
          Intent shareIntent = null;
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem item = playlist.getItem(index);
              if (item != null) {
                String text = buildNowPlayingText(item);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppDetails.getAppName(this, sourceType)); // Appname, just in case.
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(Audio493309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio493309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 11: { // Download and play.
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable()) {
              // Live streams are skipped. A PendingIntent is built that tells the audio service to
              // play this index of this playlist, with a nested PendingIntent that reloads the
              // playlist file; the cache service fires it after the download. Each PendingIntent
              // gets its own code from RequestCodes.next(), so the two stay distinct.
              if (!item.type.isLiveStream()) {
                int request_code = RequestCodes.next();
                Playlist targetPlaylist = playlist;
                String targetTitle = item.title;
                Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, Audio493309.this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                if (targetPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", targetPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493309_PlaylistManager.getActionPrefix());
                if (targetTitle != null && !targetTitle.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", targetTitle);
                }
                Intent intent = Audio493309_PlaylistManager.createLoadIntent(Audio493309.this, "Audio493309_playlist.json");
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio493309.this, RequestCodes.next(), intent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(Audio493309.this, request_code, playIntent, 0);
                if (pendingIntent != null) {
                  // Calls the bound cache service directly, or else starts it with the same data
                  // passed as extras.
                  if (cacheService != null) {
                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                  String action = getAnalyticsEvent();
                  String label = getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(Audio493309.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        }
        case 12: { // Add to cache.
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable()) {
              if (!item.type.isLiveStream()) {
                // Adds the file to the cache without auto-play. Live streams and items that cannot
                // be downloaded are skipped.
                if (cacheService != null) {
                  cacheService.download(item.uri);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
          break;
        }
        case 13: { // Cancel download.
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem item = playlist.getItem(index);
              if (item != null) {
                cacheService.cancelDownload(item.uri);
              }
            }
          }
          break;
        }
        case 19: { // Delete from cache.
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              // Deletion also works without a bound cache service, through a DELETE intent.
              if (cacheService != null) {
                cacheService.deleteCache(item.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        }
        default: {
          handled = super.onContextItemSelected(menuItem);
          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      // An indeterminate progress dialog; cancelling it stops the lookup and removes it. The
      // dialog stays if no task is running.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (asyncTask != null) {
              asyncTask.cancel(true);
              asyncTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: {
        // Dialog 2's view is inflated once here and kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a later rotation does
        // not reopen it.
        View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        trackInfoView = view;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(view)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int contrast) {
    // A color of -1 means no swatch: the bar keeps its color, and the contrast value is still
    // passed on.
    if (color != -1) {
      swatchColor = color;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarTheme(contrast);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Read on every start, so a preference change made elsewhere applies when the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service if
    // it is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, Audio493309.this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start; onStop unregisters it and nulls the field.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Shows the idle state until onServiceConnected calls this again with the service available.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stops the blink and makes the time visible before the views are released.
    stopTimeBlink();

    // An expandable list is saved on every stop, unless a save is already in progress.
    if (playlistExpandable) {
      if (!Audio493309_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // Cancels the background cache sync; its loop checks isCancelled on each row.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds only if the connection completed, and clears both flags so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached title view makes setTrackTitle look it up again, and makes updateSeekBar
    // refresh the title on the next start.
    titleView = null;
    seekBar = null;
    hideRefresh();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving on every pause keeps the list position and current track even if the process ends.
    saveScrollPosition();

    retainingConfig = false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String label = getString(R.string.Audio493309_activity_title);
    return label;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String actionType = "Audio";
    return actionType;
  }

  /**
   * One file for every instance of this screen, holding the REPEAT_MODE and PLAYLIST_MODE keys.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Preferences come first. loadRepeatMode returns null only when getSharedPreferences returns
   * null, and a missing key yields OFF, so the playlist and service fallbacks apply only in that
   * case.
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

  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored text is not a constant name.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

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

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // A missing key defaults to SEQUENTIAL.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * A value of -1 asks for the toolbar theme's primary text color; any other value is used
   * directly. accentColor is a dimmed version of primaryColor when a toolbar theme exists, and
   * equal to it otherwise. With -1 and no theme, primaryColor keeps its previous value.
   */
  private void applyToolbarTheme(int tabColor) {
    int contrastColor;
    ImageView imageView;
    contrastColor = tabColor;
    if (contrastColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeStyle = ThemeUtils.createThemedContext(this, toolbarTheme);
        contrastColor = ThemeUtils.getPrimaryTextColor(themeStyle);
        primaryColor = contrastColor;
      }
    } else {
      primaryColor = contrastColor;
    }
    accentColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themeStyle = ThemeUtils.createThemedContext(this, toolbarTheme);
      accentColor = ThemeUtils.getDimmedColor(themeStyle, primaryColor);
    }
    // SRC_IN recolors each icon's shape with the tint. Active controls and text use primaryColor;
    // shuffle and repeat use accentColor.
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the accent tint. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint to mark them as on.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (mode) {
        default: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateShuffleAndRepeat() {
    // Refresh the shuffle and repeat indicators.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Applies the mode to the local list, shuffling it when turning shuffle on, and then to the
   * service's list. The mode is stored under PLAYLIST_MODE with commit, which writes
   * synchronously, and a toast appears only if text is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service list is reshuffled only when its order differs from the local list,
          // which was just shuffled above.
          if (!servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Pushed to the service first, then to the local list and the indicator, and stored under
   * REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE changes only the tint and leaves the current icon in place.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      switch (mode) {
        case SEQUENTIAL: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * One Toast is reused, so quick repeated taps replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Clears the task state at once, then posts the dialog switch to the handler. The swap from
   * dialog 3 to dialog 2 therefore runs on the main thread after the current callback.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    asyncTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * For a stream titled "Radio" that is playing "Song", the title becomes "Radio", two line
   * separators, then "Song"; with an empty song title it stays "Radio". The stream text lists
   * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
   * and year are blanked.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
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
   * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If granted, it maps group 1,
   * 2 or 3 to ringtone, notification or alarm and clears the pair. If not, it shows an explanation
   * first when Android says one is due, or requests the permission directly, using the group as
   * the request code.
   */
  private void setRingtoneWithPermission(int request, int position) {
    pendingRequestCode = request;
    pendingPermissionType = position;
    int result = ContextCompat.checkSelfPermission(Audio493309.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (result == PackageManager.PERMISSION_GRANTED) {
      switch (request) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionType = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio493309.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads pendingRequestCode at click time; the cancel path clears it.
                ActivityCompat.requestPermissions(Audio493309.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingPermissionType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionType = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(Audio493309.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
      }
    }
  }

  /**
   * OK opens the system write-settings page for this package with request code 50, and the pending
   * pair waits for onActivityResult. Cancel, the negative button or dismissal clears the pair.
   */
  private void requestWriteSettingsPermission(int request, int position) {
    pendingRequestCode = request;
    pendingPermissionType = position;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettings.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
            startActivityForResult(writeSettings, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingPermissionType = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPermissionType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * One listener serves both buttons and tells them apart by the button id.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(onCancelListener);
    android.support.v7.app.AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Passes in order only if external storage is mounted, the list exists, the index is valid, the
   * item is not a live stream and, for TYPE_RINGTONE, the device has a phone type. The item,
   * folder and type then go to SetRingtoneService. Each failing check shows its own toast.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds skip the phone check.
            if (canSetRingtoneOnDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent ringtoneIntent = new Intent(Audio493309.this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);
            } else {
              Toast.makeText(Audio493309.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio493309.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio493309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio493309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio493309.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sets the local cursor first, so the list handed to the service already points at this index.
   * The item comes from the adapter: nothing happens without an adapter, without an item or
   * without a service reference.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)(((PlaylistAdapter)adapter).getItem(index));
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
        startService(startIntent);

        // Clearing titleView makes updateSeekBar take the new track's title.
        titleView = null;
        // Binds again with the play intent when the binding flag is off. When bound, the seek bar
        // is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void restoreScrollPosition() {
    // Uses this activity's own preferences file; the default 0 scrolls to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // The first fully visible row is stored; -1, when no row is fully visible, is stored as 0.
      // The player state and current track are saved with it.
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) {
        listPosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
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
   * Builds a playlist with the fixed key and the current modes and places it in the manager as the
   * loaded list. It then asks the manager service to expand it from the four resource arrays and
   * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and progress shows
   * meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493309_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistKey = "Audio493309/playlist_12";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist newPlaylist = expander.build();
    Audio493309_PlaylistManager.setLoadedPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493309_track_files);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493309_track_titles);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493309_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493309_track_types);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493309_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefresh();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.action.SAVE", null, Audio493309.this, Audio493309_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493309_playlist.json");
    // The manager saves the list it holds, so this must be set before the service starts.
    Audio493309_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long duration) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
    // second into an expansion.
    Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.action.LOAD", null, Audio493309.this, Audio493309_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493309_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
    startService(intent);
  }

  private void refreshList() {
    RecyclerView recycler = recyclerView;
    if (recycler != null) {
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter == null) {
        // The first call creates the adapter; later calls only swap its list, which keeps the
        // RecyclerView's adapter in place.
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493309);
        if (adapter != null) {
          recyclerView.setAdapter(adapter);
        }
      } else {
        adapter = recycler.getAdapter();
        if (adapter != null) {
          ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
      }
      // Restored after the list is bound, so the saved row index exists in the new data.
      restoreScrollPosition();
      if (playlist != null) {
        boolean isCurrentPlaylist;
        if (audioService != null) {
          // An auto-play track from the launching intent plays only when the service is stopped, or
          // paused on another playlist. The request is then consumed either way.
          if (autoPlayTrack >= 0) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
          } else if (pendingAutoPlay) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // pendingAutoPlay follows the same rule but starts track 0. For example, a service
            // paused on this same list is left alone so the user's paused track is kept.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
              playTrack(0);
            }
          } else {
            // Returns early when no auto-play was requested, leaving the flags untouched.
            return;
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  private void setCurrentTime(String time) {
    // Each of these setters looks up its view on first use and caches it, so a missing view is
    // looked up again on the next call.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when the view is missing, so the saved state still has the latest
    // title.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      // Resets progress and the current time to 0:00; the total time is left unchanged.
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startTimeBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopTimeBlink() {
    // Forces the time label visible, so stopping mid-blink does not leave it hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean hasNewHtml(String url) {
    // Skips URLs that last returned an unusable 7.html page.
    boolean result = (url != null && !url.equals(lastBadHtml));
    // A null URL counts as not new.
    return result;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play or pause is visible. Pause shows only when the service is playing and
    // holds this list.
    boolean playing = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True when the service holds this list, whatever its player state; callers check playing or
    // paused separately.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updateSeekBar() {
    // The seek bar is looked up fresh on each call. When the service holds this list, max is set
    // to the duration and the position, times and title are shown. A position or duration of -1
    // shows as 0:00. Otherwise the bar is disabled and every field is reset.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          String currentText;
          if (position != -1) {
            seekBar.setProgress(position);
            currentText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTime(currentText);

          String totalText;
          int duration = audioService.getDuration();
          if (duration != -1) {
            totalText = TimeFormat.format(duration);
          } else {
            totalText = "0:00";
          }
          setTotalTime(totalText);

          if (audioService.isPlaying()) {
            // While playing, progressUpdater is scheduled every 1000 ms on the seek bar.
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        // Only drags by the user act. A seek is sent only if the service still holds this list,
        // while the time label follows the thumb either way.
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

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        // Rows are redrawn so none keeps a playing marker from another list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void showRefresh() {
    // Expands the refresh item's action view, which shows progress. Without the item, the request
    // is kept in progressWhenReady.
    if (refreshMenuItem != null) {
      MenuItem item = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.expandActionView(item);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefresh() {
    // progressWhenReady is cleared even without a menu item, so a later menu does not show stale
    // progress.
    if (refreshMenuItem != null) {
      MenuItem item = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.collapseActionView(item);
    }
    progressWhenReady = false;
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before API 23 no grant is needed, so the result is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean canSetRingtoneOnDevice() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as capable; PHONE_TYPE_NONE, as on a device without a
    // phone radio, returns false.
    boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return result;
  }

  private static boolean isStorageMounted() {
    boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    return result;
  }

  /**
   * For title "Song", album "A", no artist and year "1999", the text is "Song (A, 1999)", followed
   * by " " and the URI if the URI can be shared. An item without a title uses its URI. The result
   * is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String songTitle = item.title;
      if (songTitle != null && songTitle.length() > 0) {
        String albumName = item.album;
        String artistName = item.artist;
        String year = item.year;

        boolean hasAlbum = albumName != null && albumName.length() > 0;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        text = songTitle;
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += albumName;
            if (hasArtist) {
              text += ", " + artistName;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artistName;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }

        // Items with a shareable URI have it appended after a space.
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }

      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  private static String getAnalyticsEvent() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is ignored while the service holds another list or none, so playback
      // started from another screen does not change these controls.
      String action = intent.getAction();
      boolean isPlayingNow = isPlayingCurrentPlaylist();
      if (!isPlayingNow) {
        return;
      }
      if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
        // The state extra must name an AudioService.PlayerState constant; a missing or unknown
        // name makes valueOf throw.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
        switch (state) {
          case Stopped: {
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // Stopped resets the bar and blanks the title, unless the title already shows "no
            // track".
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing shows the pause button before sound starts and resets the time to 0:00.
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // Paused blinks the current time until a state change or onStop stops it.
            startTimeBlink();
            break;
          }
          default: {
            break;
          }
        }
        // Rows are redrawn for every state so each row's play indicator follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". When the service has stopped and a real title is showing,
        // the title is blanked instead.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced; afterwards the comparison would be against the new
        // list. It stays true when the service has no list, so an empty service adopts the loaded
        // one.
        boolean isCurrentPlaylist = true;
        if (audioService == null) {
          isCurrentPlaylist = false;
        } else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
            isCurrentPlaylist = false;
          }
        }
        // Modes are read before the swap, so the user's stored modes override the ones in the
        // loaded file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatePlaylist = Audio493309_PlaylistManager.getLoadedPlaylist();
        if (updatePlaylist != null) {
          playlist = updatePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          refreshList();
          updateShuffleAndRepeat();
          // The loaded list is written back at once, together with the modes just applied.
          savePlaylist();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Paused) {
              startTimeBlink();
            }
          }
        }
      } else if ("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrentPlaylist = true;
        if (audioService == null) {
          isCurrentPlaylist = false;
        } else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
            isCurrentPlaylist = false;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatePlaylist = Audio493309_PlaylistManager.getLoadedPlaylist();
        if (updatePlaylist != null) {
          playlist = updatePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          refreshList();
          updateShuffleAndRepeat();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress is hidden whether or not a list came back.
        hideRefresh();
      } else if ("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev710560.app928037.Audio493309.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          // Only ERROR_EXPANDING hides the refresh progress; other statuses are ignored.
          switch (status) {
            default: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefresh();
              break;
            }
          }
        }
      }
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder carries a reference to the service instance.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Update the UI with the service's state.
      updateSeekBar();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        AudioService.PlayerState state = audioService.getPlayerState();
        if (state == AudioService.PlayerState.Paused) {
          startTimeBlink();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, adopts the local list. A service holding the
        // same list has its instance adopted here, so the screen and the service share one cursor
        // and state object.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Applies the same auto-play rule as refreshList, because the service may connect after
        // the list is ready. Here pendingAutoPlay starts track 0 without checking the player
        // state.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      updateShuffleAndRepeat();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // selectFile is called before loadAndMerge, so the per-screen cache data is merged into the
      // selected file.
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio493309_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The loader is dropped, since it belongs to the lost connection.
      pendingLoader = null;
    }
  };

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Flips the time label between visible and invisible on each tick; stopTimeBlink makes it
        // visible again.
        currentTimeView.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
        timerToggle = !timerToggle;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int currentPosition;

      if (audioService != null) {
        if (seekBar != null) {
          // Reschedules itself every 1000 ms while the service is playing, and stops once it is
          // paused or stopped or once onStop has cleared seekBar. A position of -1 is passed
          // through and SeekBar clamps it to 0.
          currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          boolean isPlayingNow = audioService.isPlaying();
          if (isPlayingNow) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setPlaylistFromManager(Playlist managerPlaylist) {
    // When the service's list is a different object for the same playlist, this finds the
    // service's current track in the new list. The old index is kept if it still points at the
    // service's current item; otherwise the item is searched for, then its URI, else -1. For a
    // different playlist it returns and leaves the service alone.
    if (audioService != null && managerPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkThread();
        if (servicePlaylist != managerPlaylist) {
          if (!servicePlaylist.isSamePlaylist(managerPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = managerPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = managerPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // For example, a track at index 3 in the old list that now sits at index 5 moves the new
          // cursor to 5. An index of -1 leaves the cursor unchanged.
          if (managerPlaylist.isValidIndex(index)) {
            managerPlaylist.setCurrentIndex(index);
          }
        }
        managerPlaylist.playerState = audioService.getPlayerState();
      }
      // A service with no list receives the new one directly.
      audioService.setPlaylist(managerPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists reload. A status of EXPANDED expands again, and SAVED reloads the file
    // with a one-day maximum age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio493309_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24;
        loadPlaylist(maxAge);
      }
    }
  }

  /**
   * Walks the playlist in the background, matching cache records to the files on disk and to the
   * player state. It returns true if anything changed so that onPostExecute redraws the rows. It
   * reads the fields of the activity held in activity.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio493309 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheAvailable();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // For another list, the empty item stands in as the current item, so no row matches it.
          if (isSamePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          // The loop stops early once the task is cancelled, as onStop does.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isSameTrack = item.isSameTrack(currentItem);
              if (activity.cacheService.containsItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // Cached entries lose their flag when the cache is off or their file is gone.
                // Downloaded entries gain the flag when the file exists, or are reset to NONE when
                // it does not.
                if (cacheItem.cached) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!fileExists) {
                    activity.cacheService.setItemFlag(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (fileExists) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }

                CacheItem.CacheState playerState = cacheItem.state;
                // Queued downloads resume only when auto-download is enabled, and only for remote,
                // non-live items.
                if (downloadQueued && (playerState == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING) {
                  if (!isSamePlaylist || !isSameTrack) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // The current track of this list gets STREAMING or PLAYING while playing, and PAUSED
              // while paused.
              if (isSamePlaylist && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the file checks run; no player states change.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.containsItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!fileExists) {
                    activity.cacheService.setItemFlag(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                  if (fileExists) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Object o) {
      // Unboxes the result of doInBackground, so redraws happen only when it is true and the task
      // was not cancelled.
      Boolean changed = (Boolean)o;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
      // NOP
    }
  }
}
