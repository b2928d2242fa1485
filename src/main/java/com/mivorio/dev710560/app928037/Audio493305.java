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
 * Implements the click, track-click and track-menu listener interfaces so refreshAdapter can pass
 * this activity to PlaylistAdapter for all three roles, and the control buttons in onCreate all
 * share the single onClick, which dispatches on the view id.
 */
public class Audio493305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared across instances; isParentReachable asks it whether the parent is reachable for the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Yields "audio_event": "Audio" lowercased to "audio", plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and several branches compare it with the no_track string to decide
     * whether the visible title may be overwritten.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource, not from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart and unregistered in onStop through the local broadcast manager, so it
     * only sees service events while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
            // isPlayingThisPlaylist needs both audioService and playlist to be non-null, so every
            // broadcast that arrives before the service binds or the playlist loads is dropped
            // here.
            if (!isPlayingThisPlaylist()) {
                // Do nothing if the service isn't playing this playlist.
                return;
            }
            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
                // throws on null or on any other string, and nothing here catches that.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing counts as playing for the buttons, so the pause button shows,
                    // while the seek bar and current time reset to zero for the new track.
                    case Preparing:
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
                    // The title is cleared only when it is not already the no-track text, so an
                    // existing "no track" message stays on screen after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position from the service and
                    // restarts the one-second progressUpdater loop while the service is playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time label blink through
                    // blinkTimer until another state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the current position.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the adapter's rows can reflect
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when a seek bar is cached, and it uses the same
                // units as the maximum set from getDuration in refreshPlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; a real text is blanked
                // while the service is stopped and a title other than no-track is showing, which
                // matches what the Stopped branch does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
			    // A service error message replaces the track title; a missing message leaves the
			    // title as it was.
			    String errorText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
			    if (errorText != null) {
                    setTrackTitle(errorText);
			    }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is raised before
     * bindService so a second onStart before the connection arrives does not bind again, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceReference on connection and set to null in onDestroy; any
     * method may run while it is null, so each use checks it.
     */
    private AudioService audioService;
	
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone, notification and alarm entries start
	 * disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Context-menu group ids: the menu item's group id selects the action and its item id carries
     * the track position. They share one switch with SET_RINGTONE_ID, SET_NOTIFICATION_SOUND_ID
     * and SET_ALARM_SOUND_ID (1 to 3), so all values must stay distinct.
     */
    private static final int SHARE_ITEM = 4;
    private static final int SHOW_TRACK_INFO = 6;
    private static final int PLAY_THROUGH = 11;
    private static final int DOWNLOAD_ITEM = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_POSITION = 18;
    private static final int DELETE_DOWNLOAD = 19;

	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheBound;
    protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Compared by isNewErrorHtml with a live stream's URI; when they match, the stream info lookup
	 * is skipped and empty metadata is shown. It is carried across recreation under LAST_BAD_HTML.
	 */
	volatile String lastBadHtml;
    /**
     * playlistExpandable selects the manager-driven load, save and refresh path; needRefreshAction
     * keeps the refresh menu item; startProgressWhenReady defers the refresh animation until the
     * menu exists.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Cleared in onCreate and after each use; when true, the first track is played once both the
     * service and the playlist are available.
     */
    private boolean playFirstPending;
    private boolean startProgressWhenReady;

    /**
     * The item whose info dialog is being prepared and the task fetching its info; onPrepareDialog
     * sets both, and onTrackInfoLoaded, the progress dialog's cancel and onDestroy clear them. The
     * item is parcelled into the instance state so a lookup in flight survives recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Held only while needRefreshAction is set; start and stop of the refresh animation expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Carry a ringtone request through permission dialogs, the system settings screen and the
     * permission callback; -1 in both means nothing is pending, and every exit path resets them to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Cancelled and cleared in onStop so no background pass outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list this screen shows; it is replaced by the service's own object when both describe
     * the same playlist, and by the manager's result on load or expand.
     */
    private Playlist playlist;

	/**
	 * These three codes serve both as context-menu group ids and as permission request codes, so
	 * onRequestPermissionsResult can map a code straight back to a ringtone type.
	 */
	private static final int SET_RINGTONE_ID = 1;

    private static final int SET_NOTIFICATION_SOUND_ID = 2;
    private static final int SET_ALARM_SOUND_ID = 3;


    /**
     * Holds the shuffle and repeat preferences; the list position goes to getPreferences instead,
     * which is a separate file.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev710560.app928037.AudioActivity";

	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Passed to AppDetails.getAppName when building the fallback share text.
     */
    int sharePlaceholderId = -1;

    private View trackInfoView;
    @SuppressWarnings("FieldCanBeLocal")
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Toggled on each blinkTimer tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
	/**
	 * Views are looked up lazily and cached; onStop and playTrack set some of them back to null so
	 * the next use finds them again in the current layout.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Key for the first fully visible list row, stored through getPreferences.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Instance-state keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * Filled by onTrackInfoLoaded, read by onPrepareDialog when building the info dialog, and
	 * saved so the dialog can be rebuilt with the same content after recreation.
	 */
	boolean showingTrackInfo;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Derived names: "Audio493305_cache.dat" and "Audio493305_playlist.json"; AUDIO_PLAYLIST,
     * "Audio493305/playlist_10", serves both as the playlist key and as the asset folder fallback
     * when opening track files.
     */
    private static final String AUDIO_FOLDER = "Audio493305";
    private static final String CACHE_DATA_FILE = AUDIO_FOLDER + "_cache.dat";
    private static final String AUDIO_CACHE_DATA_FILE = "audio_cache.dat";
    private static final String PLAYLIST_FILE = AUDIO_FOLDER + "_playlist.json";

    private static final String AUDIO_PLAYLIST = AUDIO_FOLDER + "/playlist_10";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and can touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the start intent only on a fresh creation; onServiceConnected or refreshAdapter
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private AudioCacheApi cacheLoader;
    private AudioCacheService audioCacheService;
    /**
     * When bound, it reconciles the service playlist with this one, then performs any pending
     * autoplay and updates the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service object is reached through the ServiceBinder's serviceReference; later
            // code checks audioService for null rather than trusting this result.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the UI reflects the service as it
            // was at bind time.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's list without
                // autoplay.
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
                // Plays the requested track only if the service is stopped, or paused on another
                // playlist; a pause on this same playlist is kept. Example: index 3 requested
                // while paused on this playlist means nothing plays, but the index still resets to
                // -1 so it cannot fire later.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Called after the service is known so the shuffle and repeat getters can fall back to
            // its modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connection, selects the audio cache data file in the cache service and then calls
     * loadAndMerge with this screen's own cache data file; on disconnection, it clears cacheBound
     * and cacheLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_DATA_FILE);
            audioCacheService.loadAndMerge(CACHE_DATA_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Both buttons share one click listener that switches on the button code, and the cancel
     * listener covers dismissal by back or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogClickListener)
        .setNegativeButton(android.R.string.cancel, dialogClickListener)
        .setOnCancelListener(dialogCancelListener)
        .create().show();
    }

    /**
     * Records the pending request first so it survives the trip to system settings; OK opens this
     * package's write-settings screen with request code 50, which onActivityResult handles, while
     * Cancel, any other button or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = ringtoneIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override  public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override  public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClickListener, dialogCancelListener);
    }

    /**
     * Returns true below API 23; on Marshmallow and later it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of a ringtone request: with storage write permission granted, it maps the code
     * to a RingtoneManager type, calls setAsRingtone and clears the pending values at once.
     * Otherwise it asks for the permission, with a rationale dialog when the platform says one is
     * due, and the answer arrives in onRequestPermissionsResult with the same code, which reads
     * the stored index.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = ringtoneIndex;
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case SET_RINGTONE_ID:
                    setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_ID:
                    setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_ID:
                    setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown code falls through without action but still clears the pending
                // request below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        } else {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set from requestCode at the top of this
                                // method, so the permission result comes back under the same code.
                                ActivityCompat.requestPermissions(Audio493305.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                               break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override  public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogClickListener, dialogCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493305_activity_title);
        boolean isShowingTrackInfo = false;

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Inflates the music controls layout in place of the stub; if nothing is produced, the
            // stub is hidden instead.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(0xFFFFFFFF);
            View mainView = musicControlsStub.inflate();
            if (mainView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached and all use this activity as the
        // click listener; a missing view is skipped, not treated as an error.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The same layoutManager is used later by saveListPosition and restoreListPosition.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // The info dialog counts as showing if it was open, or if a lookup was in flight when
            // the state was saved; this local flag only affects the cache age chosen below.
            isShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is applied to the view at once, before the service reports anything.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not autoplay
        // the same track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra(AUTOPLAY_TRACK, -1);
            startIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        playFirstPending = false;
        // Load the playlist.
        if (!Audio493305_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio493305_track_types,
                    R.array.Audio493305_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start asks for a file at most 86,400,000 ms old, which is 24
                // hours, while a restore with the info dialog open or pending passes 0.
                long maxAgeMillis = !showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = AUDIO_PLAYLIST;
                expander = expander.fromResources(this,
                        R.array.Audio493305_track_files,
                        R.array.Audio493305_track_titles,
                        R.array.Audio493305_track_descriptions,
                        R.array.Audio493305_track_types
                );
                // The expander takes its shuffle and repeat modes from the stored preferences, so
                // a rebuilt list keeps the user's choices.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is already loading or expanding, its result will arrive through
            // PlaylistManagerReceiver; here only the flags are recomputed on a fresh start, and
            // the refresh animation is resumed if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493305_track_types,
                        R.array.Audio493305_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio493305_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the active color from the toolbar theme rather than
        // from a given title color.
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case 2:
            trackInfoView = LayoutInflater.from(Audio493305.this).inflate(
                    R.layout.audio_track_info, null);
    		dialog = new android.support.v7.app.AlertDialog.Builder(Audio493305.this)
            .setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not restored
                        // after the next recreation.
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
    	case 3:
    	    ProgressDialog progDialog = new ProgressDialog(Audio493305.this);
            dialog = progDialog;
    	    progDialog.setMessage(getString(R.string.getting_track_info));
    	    progDialog.setIndeterminate(true);
    	    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog cancels the running lookup, clears the
                    // pending item and removes the dialog, so the next request builds a fresh one
                    // and a late result finds no pending state.
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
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
        // The share entry is forced to show as an icon in the action bar; when sharing is off it
        // is removed entirely.
        if (showShareAction) {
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
        // The refresh entry exists only for expandable playlists; if an animation was requested
        // before the menu existed, it starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Used for stream and failure paths, with artist, album and year left empty so their dialog
     * sections are hidden.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata info) {
        onTrackInfoLoaded(item, info, "", "", "");
    }

    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata info,
            final String artist, final String album, final String year) {
        // Pending state is cleared at once, but all view and dialog work is posted to uiHandler so
        // it runs on the main thread.
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    String newLine = System.getProperty("line.separator");
                    // The empty metadata object is recognised by reference, so only the instance
                    // returned by StreamMetadata.empty() counts as no data.
                    if (info != null && info != StreamMetadata.empty()) {
                        // Example: item "Radio One" with song "Tune" gives "Radio One", a blank
                        // line, then "Tune"; with no song title, only the item title is used.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + info.getSongTitle()) : item.title;
                        // A non-zero stream status counts as online; the listener counts and
                        // bitrate follow on separate lines.
                        if (info.streamStatus != 0) {
                            shoutcastInfo = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastInfo = getString(R.string.metadata_status_offline);
                        }
                        // Online status, current listeners, peak listeners, maximum listeners,
                        // bitrate.
                        shoutcastInfo += newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The fields must all be set before showDialog, because onPrepareDialog reads
                    // them while building the dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL yields false.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The info lookup is cancelled before super so its result cannot reach a destroyed
        // activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result passes the item on to the superclass; the shuffle entries apply their
		// mode and still return false.
		boolean result = true;
		switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the superclass gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is delivered as an intent to the service's own class rather than as a
                    // direct method call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can restore it afterwards.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers what the service reports as now playing, adding the current
                // item's URI when it is shareable; with no loaded track, it describes the
                // playlist's current item, and with neither, it names the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += i.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppDetails.getAppName(this, sharePlaceholderId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
		if(!result) {
			result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	@Override
	public void onPause() {
		// The list position is written on every pause, so it survives the process being killed.
		super.onPause();
        saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when the text is non-empty and hides all three otherwise, so values from a
		// previous track never linger in the reused view.
		if(id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View mainView = trackInfoView;
                TextView titleTextView = (TextView) mainView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title is replaced by the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeading = mainView.findViewById(R.id.artist_heading);
                View artistDivider = mainView.findViewById(R.id.artist_line);
                TextView artistTextView =  (TextView) mainView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = mainView.findViewById(R.id.album_heading);
                View albumDivider = mainView.findViewById(R.id.album_line);
                TextView albumTextView =  (TextView) mainView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(album);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = mainView.findViewById(R.id.year_heading);
                View yearDivider = mainView.findViewById(R.id.year_line);
                TextView yearTextView =  (TextView) mainView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(year);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = mainView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = mainView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =  (TextView) mainView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(shoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = mainView.findViewById(R.id.description_heading);
                View descriptionDivider = mainView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) mainView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(description);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) mainView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
		} else if (id == 3) {
            // Preparing dialog 3 starts the lookup; the task's listener later calls
            // onTrackInfoLoaded, which removes this dialog and shows the info dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query the stream's metadata unless the URI matches lastBadHtml, in
                // which case empty metadata is shown without a request.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStreamMetadata(StreamMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        onTrackInfoLoaded(item, StreamMetadata.empty(), artist, album, year);
                    }
                };
                // Asset tracks are read from the app's assets through a file descriptor; other
                // tracks go to RemoteInfoTask with the URI.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        // Example: with folder "Audio493305/playlist_10" and URI "a.mp3", the
                        // asset opened is "Audio493305/playlist_10/a.mp3"; an empty or null folder
                        // leaves the bare URI.
                        String folder = playlist != null ? playlist.folder : AUDIO_PLAYLIST;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onTrackInfoLoaded(item, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                pendingInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example when the dialog is restored without one, the
            // progress dialog is removed on the next main-loop pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(3);
                    }
                });
            }
    	}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries; any other mode checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Only the first grant result is examined, since each request asks for the single storage
		// permission; the track index comes from pendingRingtoneIndex, stored when the request
		// began.
		switch (requestCode) {
		case SET_RINGTONE_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		case SET_NOTIFICATION_SOUND_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		case SET_ALARM_SOUND_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        // Pending values are cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen launched by requestWriteSettingsPermission; once
        // writing is allowed, the request continues to the storage permission step, and a refusal
        // drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onRestart() {
		super.onRestart();
        // On return to an expandable playlist: an EXPANDED status triggers a fresh expansion,
        // while SAVED reloads the file if it is no older than 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493305_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
		// Flags that this instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // A lookup in flight is saved so onCreate can treat the info dialog as still active.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
        // return to the same place.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with auto-create; bindRequested stops a second bind while
		// the first is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    Intent startIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
		    startIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
		    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when none exists, so repeated starts do not
		// register twice; onStop unregisters and nulls them.
		if (audioServiceReceiver == null) {
		    IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
		    audioServiceIntentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioServiceIntentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
		    audioServiceIntentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
		    audioServiceIntentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
		    audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		    }
		}
		if (setRingtoneReceiver == null) {
		    IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
		    setRingtoneIntentFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
		    setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
		    	localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		    }
		}
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
		// Until the service connects, this shows the idle state: disabled seek bar, zero times and
		// the no-track title.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Restores the time label's visibility before leaving, so it is not stuck invisible
		// mid-blink.
		stopBlinking();
        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it.
            if (!Audio493305_PlaylistManager.isSavingOrExpanding(this)) {
               savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		// Both bind flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
        // Cached views are dropped so the next use looks them up afresh.
        trackTitleView = null;
		seekBar = null;
        // Also clears startProgressWhenReady, so a later menu creation does not restart the
        // animation.
        stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 leaves the controls' background alone; the title color goes to
        // applyThemeColors, where -1 means derive it from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Applies the mode to the local playlist and the service's playlist; the service copy is
     * reshuffled only when there is no local playlist or hasSameOrder reports a different order.
     * The choice is committed synchronously to preferences, and a toast is shown only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and commits it
     * to preferences, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Marks the track as current, hands the whole playlist to the service and sends a play intent
     * carrying the index. Nothing is sent if the service is unbound or the adapter has no item at
     * that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The title view is dropped so the next setTrackTitle finds it again.
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only album "B" gives "Song (B)"; with no extra fields there are no parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every result goes through the listening_to format string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
	    	// One Toast is created lazily and reused; each call replaces its text and shows it
	    	// again.
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
	    	}
    	}
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
            int color;
			// SEQUENTIAL resets the icon and uses the dimmed color, while SHUFFLE keeps the
			// current icon in the active color.
			switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
            // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the
            // SRC_IN filter at the end sets the final tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
	private SharedPreferences getPrefs() {
		// Private mode keeps the shuffle and repeat settings readable only by this app.
		return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}

    private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// Falls back to SEQUENTIAL when nothing is stored; a stored string that names no
			// constant makes valueOf throw.
			String mode = prefs.getString(SHUFFLE_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// Falls back to OFF when nothing is stored, with the same valueOf rule as the shuffle
			// preference.
			String mode = prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

    private Playlist.ShuffleMode getShuffleMode() {
		// Because the preference read supplies a default, the playlist, service and SEQUENTIAL
		// fallbacks apply only when no preferences object is returned.
		Playlist.ShuffleMode mode = loadShuffleModePref();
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
    
    private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: the stored preference first, then the playlist, the
		// service and finally OFF.
		Playlist.RepeatMode mode = loadRepeatModePref();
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the list position.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // If no row is fully visible, NO_POSITION becomes 0; the player state and current
            // track are stored alongside when a playlist exists.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Save the list position and player state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAsRingtone(int favoriteId, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony present for a ringtone; each failure shows a toast instead of
		// starting SetRingtoneService.
		boolean isExternalStorageAvailable = isExternalStorageMounted();
		if (isExternalStorageAvailable) {
			if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(favoriteId)) {
                    item = playlist.getItem(favoriteId);
                }
				if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int id;
        // All callers pass one of these three types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
	}

    private boolean isPlayingThisPlaylist() {
		// True only when both objects exist and the service's playlist describes the same playlist
		// as this one.
		return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to resolve the path; a null or empty name counts as not
        // available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private void setCurrentTimeText(String text) {
	    // The view is looked up only when not cached; a missing view leaves the text unset.
	    if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
	}
	
	private void setTotalTimeText(String text) {
	    if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
	    if (totalTimeView != null) {
		    totalTimeView.setText(text);
	    }
	}
	
	private void setTrackTitle(String title) {
	    // statusText is updated even when no title view exists, so the text is still saved in the
	    // instance state.
	    statusText = title;
	    if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
	        trackTitleView.setText(title);
        }
	}

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and this playlist is the service's; exactly one
        // of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping requires a cached time label, which is then forced visible so a blink cannot
        // leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int titleColor) {
        // With -1, the active color is the primary text color of the toolbar theme (left unchanged
        // if no such theme exists); otherwise it is the given title color. The inactive color is a
        // dimmed version of it, or the same color when there is no toolbar theme.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = titleColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                    this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The indicators start in the inactive color; updateModeIcons recolors them to match
            // the current modes.
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }
    
    private void startRefreshAnimation() {
        // If the menu item exists, its action view expands now; otherwise the flag makes
        // onCreateOptionsMenu start the animation once the menu is built.
        boolean startOnInflation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startOnInflation = false;
        }
        startProgressWhenReady = startOnInflation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	private boolean hasTelephony() {
		// A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a
		// missing TelephonyManager also returns true.
		boolean whatItShouldBe = true;
		TelephonyManager tm =
			    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				whatItShouldBe = false;
			}
		}
		return whatItShouldBe;
	}

	private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call instead of using the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
	    	// The seek bar is active only when the service plays this playlist; otherwise
	    	// everything resets to the idle state and the list is redrawn.
	    	if (audioService != null && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if (audioService.isTrackLoaded()) {
	    			seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when none is shown yet or
                    // it is still the no-track text, so an error message already displayed is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
	    			int seekPosition = audioService.getCurrentPosition();
	    			String text;
	    			// A position or duration of -1 means unknown and is shown as "0:00".
	    			if (seekPosition != -1) {
	    				seekBar.setProgress(seekPosition);
	    				text = TimeFormat.format(seekPosition);
	    			} else {
	    				seekBar.setProgress(0);
	    				text = "0:00";
	    			}
		    		setCurrentTimeText(text);
		    		int duration = audioService.getDuration();
		    		if (duration != -1) {
		    			text = TimeFormat.format(duration);
		    		} else {
		    			text = "0:00";
		    		}
		    		setTotalTimeText(text);
		    		// While playing, progressUpdater polls the position again after 1000 ms.
		    		if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressUpdater, 1000);
			    	}
	    		} else {
	    			seekBar.setProgress(0);
		    	}
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	        @Override
	    	        public void onProgressChanged(SeekBar barView, int progress, boolean fromUser) {
	    	        	// Only user drags seek the service, and only when it plays this playlist;
	    	        	// the time label follows the drag either way.
	    	        	if (fromUser) {
	    	            	if(audioService != null) {
	    	            		if (isPlayingThisPlaylist()) {
	    	            			audioService.seekTo(progress);
	    	            		}
	    		    			setCurrentTimeText(TimeFormat.format(progress));
	    	            	}
	    	        	}
	    	        }
	    	        
	    	        @Override
	    	        public void onStartTrackingTouch(SeekBar barView) {
	    	        }
	    	        
	    	        @Override
	    	        public void onStopTrackingTouch(SeekBar barView) {
	    	        }
	    	    });
	    		updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		stopBlinking();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
		    }
    	}
	}

    @Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play) {
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startIndex = 0;
		    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		int trackIndex = 0;
		    		if (playlist != null) {
		    			trackIndex = playlist.getCurrentIndex();
		    		}
		    		serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
		    		serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
		    	    startService(serviceIntent);
			    	getEventName();
			    	getActivityTitleForAnalytics();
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
				// When the service plays this playlist, prev and next go to it; otherwise only the
				// local current index moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
			    	} else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
			    	} else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
				}
			} else if (id == R.id.indicator_shuffle) {
                // Any non-SEQUENTIAL mode toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
			    } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
			    }
			} else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
			    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
			    // naming the new mode.
			    switch (repeatMode) {
			    case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
			    	break;
			    case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
			    	break;
	    		default:
	    		    break;
			    }
			}
        }
    }

	@Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry uses the track position as its item id and the action constant as its group
		// id, which onContextItemSelected decodes.
		if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, since setAsRingtone refuses ringtones
                // on devices without it.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(SET_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(SET_NOTIFICATION_SOUND_ID, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(SET_ALARM_SOUND_ID, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The item id is the track position; an id of -1 is left to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			result = true;
			int groupId = item.getGroupId();
			switch (groupId) {
                case SET_RINGTONE_ID:
                    if (ringtoneAllowed) {
                        // Ringtone requests take two steps: the write-settings permission first,
                        // if required, then the storage permission in setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_ID, index);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND_ID:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_NOTIFICATION_SOUND_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_ID, index);
                        }
                    }
                    break;
                case SET_ALARM_SOUND_ID:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_ALARM_SOUND_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_ID, index);
                        }
                    }
                    break;
                case SHOW_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case SHARE_ITEM:
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppDetails.getAppName(this, sharePlaceholderId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case PLAY_THROUGH:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded, then played once the
                        // download completes through a PendingIntent to AudioService.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(); with
                            // flags 0, a matching code and intent would return an existing
                            // PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent favoritesIntent = new Intent(
                                    "com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                            favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                            favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio493305_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets whoever receives the play intent ask the
                            // playlist manager to reload the saved playlist file.
                            Intent plmLoader = Audio493305_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            favoritesIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), plmLoader, 0));

                            PendingIntent intent = PendingIntent.getService(this,
                                    requestCode, favoritesIntent, 0);
                            if (intent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise an intent starts the service with the URI, the
                                // autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            intent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; without it, the
                    // selection is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_TRACK:
                case PLAY_ITEM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_ITEM:
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_ITEM:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, the service also seeks to zero; in both cases,
                        // the cached size entry for the item is reset to 0, and the list is
                        // redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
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
                case DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes directly to the bound cache service, or as a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
		return result;
	}

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override  public void run() {
            // Re-posts itself every 1000 ms while the service is playing; the loop ends once
            // playback stops or onStop clears seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String text;
                    // An unknown position of -1 is passed to the seek bar unchanged, while the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        // Check for updates again shortly.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; the label must already be
     * cached for anything to happen.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; true also when the service has none.
                boolean isService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio493305_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored shuffle and repeat modes are applied to the new playlist, so a
                    // loaded file cannot override the user's settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded again from the resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the result is not saved here and the playback UI
                // is not refreshed; the refresh animation stops whether or not a playlist arrived.
                boolean isService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio493305_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the refresh animation.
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

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over directly with start index
        // 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                // If the service already holds this very object, its current index is left as it
                // is.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist on the service is not replaced, and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is still the service's
                    // current track; otherwise the new list is searched by item, then by URI.
                    // Example: the playing track moved from row 5 to row 2, so indexOf finds 2.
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
                    // If no match was found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the rows show the right state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio493305));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // This repeats the autoplay logic of onServiceConnected, so whichever of binding or
        // playlist loading completes second triggers it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!playFirstPending) {
                    // Nothing to play, so it returns early; playFirstPending is already false.
                    return;
                }
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493305_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = AUDIO_PLAYLIST;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads the playlist skeleton from this static setter, so it must be set
        // before the EXPAND intent is started.
        Audio493305_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493305_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493305_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493305_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493305_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is asked to save the expanded playlist to PLAYLIST_FILE once done.
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long max_age_millisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.action.LOAD", null,
                this, Audio493305_PlaylistManager.class);
        // Start loading the playlist.
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager uses the saved file only if it is no older than this age.
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS",
                max_age_millisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493305.PlaylistManager.action.SAVE", null,
                this, Audio493305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is handed over through the static setter before the SAVE intent starts, so
        // the manager saves the current list.
        Audio493305_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	/**
	 * The activity field must be set before execute, since there is no constructor. doInBackground
	 * reconciles each playlist item's cache entry with the cache settings, the files on disk and
	 * the service's playback state, and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493305 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean eventFired = false;
            // Needs both a playlist and the bound cache service; otherwise it returns false and
            // the list is not redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared with the empty item,
                    // so no row counts as the current track.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int n = 0; n < numItems && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A cached entry stays cached only while auto-cache is on and
                                // its file still exists.
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // File isn't available. Clear flag.
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        eventFired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                filename, CacheItem.CacheState.NONE);
                                    }
                                    eventFired = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is enabled
                                // and the item is downloadable and not live.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.STOPPED);
                                    eventFired = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's live state.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    eventFired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    eventFired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled; the
                    // continue statements skip unchanged entries, so eventFired is set only when
                    // an entry changed.
                    int numItems = activity.playlist.size();
                    for (int n = 0; n < numItems && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                eventFired = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return eventFired;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; the list is redrawn on the main thread only
            // for an uncancelled pass that changed something.
            Boolean eventFired = (Boolean) result;
            if (!isCancelled() && eventFired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
	}
}
