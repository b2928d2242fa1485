/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio493330_PlaylistManager,
 * which passes results back through a static shared playlist plus local broadcasts. The service is
 * bound in onStart and the three local receivers are registered there, and onStop undoes both, so
 * service and broadcast state are only trusted between those calls. Shuffle and repeat modes live
 * in SharedPreferences and are pushed into both the activity's playlist and the service's. Track
 * info uses managed dialogs: the progress dialog starts a background lookup whose callback calls
 * showTrackInfo to swap in the info dialog. Setting a track as a ringtone, notification or alarm
 * sound first needs write-settings access and then storage permission.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context-menu listener; refreshList passes this as all three of those roles to PlaylistAdapter.
 */
public class Audio493330 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Keys for playback mode preferences
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Both mode keys are written by setShuffleMode and setRepeatMode as enum name() strings and
     * read back with valueOf, so renaming an enum constant invalidates stored values.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * File for the shuffle and repeat modes only; the list position and current track go through
     * getPreferences instead, which is a separate activity-private file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.AudioActivity";
    /**
     * These three keys are written together by saveListPosition; only LIST_INDEX_PREF is read
     * back, by restoreListPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Used as the playlist key for both expanders and as the asset folder prefix when playlist is
     * still null during an asset info lookup.
     */
    private static final String PLAYLIST_NAME = "Audio493330/playlist_27";
    /**
     * Same file name is given to the playlist manager for load, save and expand, and to the reload
     * PendingIntent inside createAutoplayIntent, so all of them read and write one stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio493330_playlist.json";
    /**
     * cacheConnection passes these two names to the cache service on connect: selectFile with
     * CACHE_FILENAME first, then loadAndMerge with CACHE_METADATA_FILENAME.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_METADATA_FILENAME = "Audio493330_cache.dat";

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Code for startActivityForResult to the system write-settings screen; it is kept apart from
     * 1, 2 and 3, which serve as runtime permission request codes and context-menu group ids.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static final String INSTANCE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastBadHtml so the skip-lookup check in isNewHtml survives recreation.
     */
    private static final String INSTANCE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Stores the parcelable pendingTrack; finding it on restore marks a track info lookup as in
     * progress.
     */
    private static final String INSTANCE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_KEY_STATUS = "StatusText";
    /**
     * Persists progressPending, the deferred spinner request.
     */
    private static final String INSTANCE_KEY_REFRESH_PROGRESSING = "StartProgressWhenActionReady";
    /**
     * Persists refreshNeeded, which decides whether the refresh menu item is kept.
     */
    private static final String INSTANCE_KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String INSTANCE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu removes the refresh item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Set by showRefreshItem when the refresh menu item does not exist yet; onCreateOptionsMenu
     * consumes it once the item is created.
     */
    private boolean progressPending; // will start progress bar when action becomes available
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only after onCreateOptionsMenu ran with refreshNeeded set; show and hide treat null
     * as no menu yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them, and both
     * are found lazily if the first lookup missed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The three text views are found lazily by their setters; titleView is cleared in onStop and
     * in playTrack so the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Re-fetched on every updateSeekBar call and cleared in onStop; the position broadcast is
     * ignored while it is null.
     */
    private SeekBar seekBar;

    // Toolbar color
    private int toolbarColor;

    // Request code for permissions dialog
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode across the permission dialogs and the settings
     * round trip; both are -1 when nothing is pending and are always reset together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from the "AutoPlayTrack" extra on a fresh launch only; refreshList or
     * onServiceConnected consumes it once a service is available and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use guards against
     * null because UI callbacks can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * May be replaced by the service's own instance when both hold the same playlist, or by the
     * manager's shared playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared in onCreate; when true, refreshList or onServiceConnected starts track 0.
     */
    private boolean resumePending;

    /**
     * One Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;

    // Current theme colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Initial values only; applyThemeColors replaces both in onCreate, with inactiveColor derived
     * as a dimmed activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Mirrors the text last put in the title view, even when the view was missing, and is saved in
     * instance state; several places compare it with the no_track string before overwriting it.
     */
    private String statusText;

    // Audio service binding state
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds; together with serviceBound it keeps onStart from
     * binding a second time while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them and nulls the fields so the next onStart registers fresh ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running sync cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu entries appear and are checked again when an entry is
     * chosen; the three sound options start disabled and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Inflated once in onCreateDialog and refilled in onPrepareDialog; onSaveInstanceState reads
     * the live scroll position from its scrollview.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written by setTrackInfo and saved and restored with the instance,
     * so a recreated activity can re-prepare the info dialog with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml; a live stream whose uri equals this value gets empty metadata instead
     * of a new lookup.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is shown; its OK button and cancel both clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_PROGRESS), read by
     * onPrepareDialog, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Passed to AppDetails.getAppName when building the fallback share text.
     */
    int shareFallbackId = -1;
    private boolean textBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * from lookup results run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by cacheConnection; while it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheRequest;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493330_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the controls bar keeps its background; text
     * colours are still applied, and a textColor of -1 makes applyThemeColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the info dialog was showing or a lookup was pending before recreation; it only
        // affects the staleness limit passed to loadPlaylistIfStale.
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493330_activity_title);

        // The controls bar is a ViewStub inflated here; -1 is View.NO_ID, so the inflated view
        // keeps the id of its own layout root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Lazy lookups reuse any button already cached, and missing buttons just get no listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }

        ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes never change the list
        // view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore path for a recreated activity, such as after rotation; every field read here is
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(INSTANCE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_KEY_LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(INSTANCE_KEY_GETTING_TRACK_INFO);
            // A parceled pending track means a lookup was interrupted, so the playlist load below
            // must not be delayed.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_KEY_STATUS);
            // Puts the restored status text back into the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(INSTANCE_KEY_REFRESH_PROGRESSING);
            refreshNeeded = savedInstanceState.getBoolean(INSTANCE_KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreating the activity does not
        // restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is idle the playlist is built or requested here; when it is busy, its
        // pending broadcast will deliver the playlist later.
        if (!Audio493330_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493330_track_types, R.array.Audio493330_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a day (86,400,000 ms) is passed as the maximum age; with an info dialog
                // up or a lookup pending, 0 is passed instead.
                long expandAfterMillisecs = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistIfStale(expandAfterMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes and owner class, then shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio493330_track_files,
                        R.array.Audio493330_track_titles, R.array.Audio493330_track_descriptions,
                        R.array.Audio493330_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is mid-operation, so this only works out refreshNeeded on a fresh
            // launch; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493330_track_types, R.array.Audio493330_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, show the refresh spinner, or mark it pending until the
            // menu exists.
            if (Audio493330_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume button controls media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent audioIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers are nulled in onStop, so each start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes; onServiceConnected calls updateSeekBar again with the
        // connected service.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        // Skips the save while the manager is saving or expanding so two writers don't work on the
        // stored playlist at once.
        if (playlistExpandable && !Audio493330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, either lazily in setTrackTitle or directly
        // in updateSeekBar.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(INSTANCE_KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(INSTANCE_KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        View trackInfoContainer;
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoContainer = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoContainer != null) {
                trackInfoScrollY = trackInfoContainer.getScrollY();
                outState.putInt(INSTANCE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_KEY_REFRESH_PROGRESSING, progressPending);
        outState.putBoolean(INSTANCE_KEY_REFRESH_ACTION_NEEDED, refreshNeeded);
        outState.putBoolean(INSTANCE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_KEY_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the info dialog is not reshown
                // after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog so the
                // next lookup builds a fresh one; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each optional section below shows its heading, divider and text only when its
                // value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View heading, line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // Stream statistics built by setTrackInfo; the value is empty for non-stream
                    // tracks, so this section hides for them.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    final ScrollView scrollView;

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the restore runs after the dialog has been laid out
                                // and the content height is known; trackInfoScrollY comes from
                                // saved state or is 0 for fresh info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                // Live streams are looked up by uri unless the uri matches lastBadHtml, in which
                // case empty metadata is shown directly.
                AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getting stream metadata
                        String htmlUri = item.uri;
                        if (isNewHtml(htmlUri)) { // new html
                            pendingTrack = item;
                            Audio493330StreamInfoCallback callback = new Audio493330StreamInfoCallback(this, item);
                            ShoutcastInfoTask splashTask = new ShoutcastInfoTask(callback);
                            pendingTask = splashTask;
                            splashTask.execute(new String[] { htmlUri });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream tracks share one InfoCallback; assets are read through an
                        // AssetFileDescriptor and anything else is fetched by uri.
                        pendingTrack = item;
                        InfoCallback callback = new InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String from;
                                String uri = item.uri;

                                // Prepend subfolder if any to build full asset pathname
                                from = playlist != null ? playlist.folder : PLAYLIST_NAME;
                                if (from != null && !"".equals(from)) {
                                    uri = from + "/" + uri;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio493330TrackInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Nothing pending, for example when the dialog is re-prepared after a
                    // cancelled lookup, so ClearTrackRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new ClearTrackRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts its current index, or
                        // index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist it moves to the previous track itself;
                    // otherwise only the local selection moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    switch (mode) {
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
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the index resolves to an item.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires telephony hardware, the same rule setItemAsSound applies.
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean recordEvent = false;
        int position = item.getItemId();
        Intent serviceIntent;

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Sound actions need write-settings access first; the group id becomes the
                        // pending request code, so both permission paths end in the matching
                        // setItemAsSound call.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: { // share
                    if (shareAllowed) {

                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Use same sharing procedure as toolbar "Share" option
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppDetails.getAppName(this, shareFallbackId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Sets the item as pending, then shows the progress dialog;
                            // onPrepareDialog starts the actual lookup.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be cached; the PendingIntent plays
                        // the track once the download finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoplayIntent = createAutoplayIntent(this, playlist, position, audioItem);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the autoplay extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }
                                recordEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download without autoplay, using the same bound-or-intent
                            // fallback.
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancel works only through a bound cache service; with no binding it does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrack(position);
                    recordEvent = true;
                    break;

                case 16: // pause
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current track, so another row's menu cannot stop unrelated playback.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 18: // reset saved position
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        // For the service's current track the playback position is also sought to
                        // 0; for any other track only the cache entry's size is zeroed, and
                        // without a cache service nothing changes.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only download-and-play and play (groups 11, 14 and 15) set recordEvent.
            if (recordEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track: {
                // This action always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text plus a shareable uri; for
                // example, now playing "Song A" gives the listening_to text for "Song A", a space,
                // then the uri.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if(!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDetails.getAppName(this, shareFallbackId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        int selectedId;
        MenuItem subMenuItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(selectedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(selectedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates controls from playback broadcasts; it returns early unless the service is
         * playing this activity's playlist, so another playlist's playback leaves this screen
         * alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateName;
            String errorMessage;
            int trackPosition;
            AudioService.PlayerState state;
            String text;

            if (!isPlayingCurrentPlaylist()) {
                // Only react while this activity's playlist is the service's playlist
                return;
            }
            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the seek bar, which also starts the one-second progress
                    // updates, and shows pause.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the new title and resets the time to 0:00 before the track
                    // has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so row state indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action) && (seekBar != null)) {
                // The position is in the same units as getDuration, which updateSeekBar set as the
                // seek bar max.
                trackPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                seekBar.setProgress(trackPosition);
                setCurrentTime(TimeFormat.format(trackPosition));
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped, a
                // non-placeholder title is cleared instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes playlist results from the manager: loaded and expanded playlists are adopted from
         * the static shared slot, and a failed load falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerActive;
            String action = intent.getAction();
            String statusName;
            PlaylistStatus status;

            if ("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old one.
                playerActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493330_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's own modes are overridden with the stored preferences.
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved back; the expanded branch skips this
                    // because expandPlaylist requested SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Playback may already be paused on this playlist, so the time starts blinking
                    // without waiting for a state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored playlist could not be loaded, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                playerActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493330_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // An expand has finished, whether or not a playlist was delivered, so the spinner
                // stops.
                hideRefreshItem();
            } else if ("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other error statuses change nothing
                // here.
                statusName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track in step when it is the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, this returns without handing anything over;
        // with no service playlist the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkThread();
                if (activePlaylist != newPlaylist) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise the new playlist is searched by item, then by
                    // uri, e.g. a now-playing uri found at index 5 makes 5 current.
                    int matchingTrack = activePlaylist.getCurrentIndex();
                    if (matchingTrack == -1
                            || !AudioItem.areSameTrack(activePlaylist.getItem(matchingTrack), audioService.getCurrentItem())) {
                        // Index isn't synced; try searching playlist
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            matchingTrack = newPlaylist.indexOf(nowPlayingItem);
                            if (matchingTrack == -1) {
                                matchingTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            matchingTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchingTrack)) {
                        newPlaylist.setCurrentIndex(matchingTrack);
                    }
                }
                // Copies the service's player state into the new playlist so rows reflect current
                // playback before handing it over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view, or defers until onCreateOptionsMenu runs if the
        // item does not exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in all cases so a deferred spinner is not started later.
        progressPending = false;
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static shared slot, set before startService,
        // while the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.action.SAVE", null, this, Audio493330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio493330_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        // Unset preferences give SEQUENTIAL, so the result is null only when no preferences object
        // comes back; only in that case does getShuffleMode fall back to the playlist or the
        // service.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // Same rule for repeat mode, with OFF as the default when nothing is stored.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored preference first, then the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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
        // Same fallback chain as getShuffleMode, ending at OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();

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

    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Asks the manager to load the stored playlist with the given maximum age;
        // PlaylistManagerReceiver handles the LOADED or NOT_LOADED result.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.action.LOAD", null, this, Audio493330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created once and later only given the new playlist; the saved scroll
        // position is restored after each swap.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio493330));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            // Autoplay needs the bound service; until then autoPlayTrack is kept so
            // onServiceConnected can consume it.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean currPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A requested track is started only if the service is stopped, or paused on
                    // another playlist, so playback already running here is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !currPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (resumePending) {
                    boolean currPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither autoplay nor resume is pending, so resumePending is left unchanged.
                    return;
                }
                resumePending = false;
            }
        }
    }

    /**
     * Selects the index, then takes the item from the adapter rather than the playlist; if the
     * adapter has no item there, the selection moves but nothing plays.
     */
    private void playTrack(int trackIndex) {
        Intent serviceIntent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the service is not bound yet, the play intent itself is used to bind;
                // otherwise the seek bar syncs immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's shared slot with an expander playlist carrying the key, modes and
        // owner, then passes the four resource array ids; the manager expands, saves, and answers
        // with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493330.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493330_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493330_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493330_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493330_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493330_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493330_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio493330.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated before the view lookup, so the text is saved in instance state
        // even when the title view is missing.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only when playing and the service plays this playlist; playback of another
        // playlist leaves play visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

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

    // Blinks the current time while paused
    private final BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and INVISIBLE, which keeps its
            // layout space, and does nothing while the view is not yet found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private boolean isPlayingCurrentPlaylist() {
        // The test that gates most control updates and broadcast handling in this file.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewHtml(String htmlUri) {
        // A null uri is never new, so a stream without a uri takes the empty-metadata path.
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    private void stopBlinking() {
        // Forces the time view visible so stopping mid-blink does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for lookup callbacks: pending state is cleared at once, and the dialog swap is
     * posted to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    // New info starts at the top; a restored scroll position applies only to info
                    // saved with the instance.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The comparison with StreamMetadata.empty() is by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed after a blank line, e.g. item "Radio X" and song
            // "Tune" give "Radio X", two line separators, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // This builds five lines: online/offline status, current and unique listeners, peak,
            // maximum, and bitrate. A non-zero `streamStatus` counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updateSeekBar() {
        // Syncs the whole control bar with the service; with no seek bar in the layout, nothing
        // else is updated either.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown or
                    // it is the no_track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPosition = audioService.getCurrentPosition();
                    // -1 for position or duration is shown as 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormat.format(curPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain of progressUpdater while the track
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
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
                // No service or another playlist: the bar is disabled and reset to the no_track
                // placeholder, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormat.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = (playlist.isSamePlaylist(servicePlaylist));
                    if (sameList) {
                        // For the same playlist the activity adopts the service's instance, so
                        // both share one current index and state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Same start rule as refreshList: play only when stopped, or paused on another
                    // playlist; a pending resume plays track 0 unconditionally.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_METADATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the binding also drops any outstanding cacheRequest.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;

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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    private void setItemAsSound(int itemPosition, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // phone hardware for ringtones; each failure shows a toast and stops.
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The ringtone service gets the item, the playlist folder and the type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE means
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package and onActivityResult continues from there, while cancel or dismiss discards the
     * request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int positionAddress) {
        DialogInterface.OnClickListener buttonsListener;
        DialogInterface.OnCancelListener cancelListener;
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = positionAddress;

        buttonsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonsListener, cancelListener);
    }

    /**
     * Without the storage grant it requests one, with a rationale dialog if the platform asks for
     * it, and onRequestPermissionsResult finishes the job; with the grant it sets the sound at
     * once and clears the request.
     */
    private void ensureStoragePermission(final int permissionRequestCode, int positionAddress) {
        DialogInterface.OnClickListener buttonsListener;
        DialogInterface.OnCancelListener cancelListener;
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = positionAddress;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                buttonsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field at click time, which still equals
                                // permissionRequestCode unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio493330.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), buttonsListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }

        } else {
            switch (permissionRequestCode) {
                case 1:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonsListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonsListener).setNegativeButton(android.R.string.cancel, buttonsListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the icon and tints it with
        // activeColor.
        ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            int activeState;
            switch (mode) {
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeState = inactiveColor;
                    break;

                case SHUFFLE:
                    activeState = activeColor;
                    break;

                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(activeState, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // and only OFF is dimmed.
        ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            int activeState;
            switch (mode) {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeState = inactiveColor;
                    break;

                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeState = activeColor;
                    break;

                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    activeState = activeColor;
                    break;

                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(activeState, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The mode is persisted with commit, which writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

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
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private static String buildEventName() {
        final String actionName;

        // Always yields "audio_event".
        actionName = "Audio".toLowerCase();
        return actionName + "_event";
    }

    private void saveListPosition() {
        // Stores the first fully visible row, with -1 (nothing fully visible) stored as 0, plus
        // the player state name and current index when a playlist exists.
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Only the scroll index is restored; 0 when nothing was saved.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void applyThemeColors(int themeSwatchColor) {
        // With -1, activeColor comes from the toolbar theme's primary text colour, or keeps its
        // previous value if the theme attribute is missing; inactiveColor is then a dimmed
        // activeColor.
        ImageView imageView;
        TextView textView;

        if (themeSwatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = themeSwatchColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed; the indicator updates recolour them for the real modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private String buildListeningText(AudioItem item) {
        // Formats "title (album, artist, year)" from whichever parts are non-empty, adds a
        // shareable uri, then wraps the result in listening_to; e.g. title "Song", artist "Band"
        // and year "1999" give "Song (Band, 1999)".
        String nowPlaying = "";

        if (item != null) {
            String title, album, artist, year;
            boolean hasAlbum, hasArtist, hasYear;

            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * This task reconciles cache entries with this playlist. An entry counts as having data only
     * when the cache is available and its file exists; otherwise its cached mark or DOWNLOADED
     * state is reset. It stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio493330 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            int nItems;
            AudioItem item;
            boolean deleteOnExit, loadOnScan;
            boolean currentTrackUpdated;
            AudioItem nowPlayingItem;

            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState status;
            boolean hasData;
            boolean changed = false;
            // Nothing to reconcile without both a playlist and a cache service; the result is
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // deleteOnExit holds whether the cache is available and loadOnScan whether
            // auto-download is enabled; a cached file counts only when deleteOnExit is true.
            deleteOnExit = CacheSettings.isCacheAvailable();
            loadOnScan = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // The now-playing match only counts when the service plays this playlist;
                // otherwise an empty item is compared.
                currentTrackUpdated = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                nowPlayingItem = currentTrackUpdated ? activity.audioService.getCurrentItem() : AudioItem.empty();
                nItems = activity.playlist.size();
                for (int i = 0; i < nItems && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        uri = item.uri;
                        boolean nowPlaying = item.isSameTrack(nowPlayingItem);
                        if (activity.cacheService.containsItem(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            // A cached mark without an existing file is cleared.
                            if (cacheItem.cached) {
                                hasData = false;
                                if (deleteOnExit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        hasData = true;
                                    }
                                }
                                if (!hasData) {
                                    changed = true;
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                hasData = false;
                                if (deleteOnExit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        hasData = true;
                                    }
                                }
                                if (hasData) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            status = cacheItem.state;
                            // Queued downloadable entries are started when auto-download is on;
                            // PLAYING or STREAMING marks on tracks other than the service's
                            // current one become STOPPED.
                            if (loadOnScan && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!currentTrackUpdated || !nowPlaying) {
                                    changed = true;
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (currentTrackUpdated && nowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                changed = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                changed = true;
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                }
            } else {
                // Without a service only the cached and downloaded reconciliation runs; continue
                // skips entries whose file is present.
                nItems = activity.playlist.size();
                for (int i = 0; i < nItems && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                hasData = false;
                                if (deleteOnExit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        hasData = true;
                                    }
                                }
                                if (hasData) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                hasData = false;
                                if (deleteOnExit && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        hasData = true;
                                    }
                                }
                                if (hasData) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed;
            changed = (Boolean) result;
            if (!isCancelled() && changed) {
                RecyclerView.Adapter adapter;

                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds a PLAY service intent for one playlist position, carrying a nested PendingIntent that
     * reloads the stored playlist first; each PendingIntent gets its own RequestCodes.next() code
     * so separate downloads do not share one.
     */
    private PendingIntent createAutoplayIntent(Context context, Playlist playlist, int playlistPosition, AudioItem item) {

        PendingIntent activity;
        int requestCode = RequestCodes.next();

        String streamTitle = item.title;

        String action = "com.mivorio.dev710560.app928037.audio.action.PLAY";
        Intent serviceIntent = new Intent(action, null, context, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlistPosition);
        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493330_PlaylistManager.getActionPrefix());
        // The title extra is added only when the item has a non-empty title.
        if (streamTitle != null && !streamTitle.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", streamTitle);
        }

        Intent loadIntent = Audio493330_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        activity = PendingIntent.getService(this, requestCode, serviceIntent, 0);

        return activity;
    }
}
