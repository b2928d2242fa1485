/*
 * Runs an audio playlist screen. It controls playback through a bound AudioService, tracks cached
 * files through AudioCacheService when that service is connected, and has
 * Audio493357_PlaylistManager load, expand and save the playlist through start intents whose
 * results come back as local broadcasts. onStart binds the player service and registers three
 * receivers, and onStop releases them, so service callbacks and broadcasts only reach this screen
 * between those two calls. The shown playlist is a single field that the service connection, the
 * playlist-manager receiver and the menus read and replace, each matching it against the service's
 * copy. Ringtone actions pass through settings and storage permission checks, and the track-info
 * dialog is filled by background loaders that report through showTrackInfo.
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
 * The screen receives clicks from the playback buttons, and taps and context-menu requests from
 * the playlist rows through the two PlaylistAdapter listener interfaces. The adapter reports a row
 * position, and that position is used directly as the playlist index.
 */
public class Audio493357 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

    private String statusText; // cached display title for the status text view

    private AudioService audioService; // service used to play tracks
    /**
     * Set true when the cache service connection reports a connection and false when it
     * disconnects; the cache service field itself is what the other code checks before making
     * calls.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService; // service used to cache tracks
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, so a run
     * never outlives the visible period of the screen.
     */
    private CacheSyncTask preparationTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset, so both need that dialog to have been
     * created first.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo writes them, onPrepareDialog(2) displays them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The metadata loader that is currently running, if any. The progress dialog's cancel listener
     * and onDestroy cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page address that hasChangedHtml compares against. Being volatile, a write made on one
     * thread is seen by reads on any other thread. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    AudioItem pendingItem; // item whose track info is being loaded
    /**
     * Passed to AppDetails.getAppName to name the station when a share message would otherwise be
     * empty. It starts at -1 and is not changed anywhere in this class.
     */
    int fallbackStationIndex = -1;
    private int pendingRequestCode = -1; // permission request waiting for a result
    private int pendingTrackIndex = -1; // track to set as ringtone/alarm/etc. once permission is granted

    /**
     * Replaced from PodcastPreferences each time onStart runs; it is not read anywhere in this
     * class.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a new mode message replaces the text of the
     * one on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * A Handler made with no arguments is tied to the looper of the thread that constructs the
     * activity. Dialog changes from loader callbacks are posted through it so they run on that
     * looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Returns "audio_event". Call sites discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * The body is empty, so the superclass version of this callback does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play-control tint. It starts as translucent white and is replaced by applyToolbarColors from
     * the theme or from the toolbar swatch; accentColor holds the dimmed tint for the mode
     * indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * An opaque-white vibrant colour is treated as "no swatch", so the controls keep their
     * background. The light colour is passed on as is, and because 0xffffffff equals -1 as an int,
     * an opaque-white light colour makes applyToolbarColors fall back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
        if (vibrantColor != 0xffffffff) {
            this.toolbarBackgroundColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(lightVibrantColor);
    }

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to the playback service. On connect it stores the service, refreshes the progress
     * display, resumes the paused blink, matches the playlist held here with the service's
     * playlist, and then runs any pending auto-play request.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // handle a reference that yields nothing.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            //update UI in case the audioService is bound/rebound after activity starts
            refreshProgressUi();

            // If the service is paused on this screen's playlist, the elapsed time blinks again,
            // just as a Paused broadcast would make it blink.
            if ((audioService != null) &&
                    isServicePlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Three cases follow. If the service holds a matching non-empty playlist, the
            // service's object is adopted here. If the service holds a different non-empty
            // playlist, nothing is swapped. If the service has no playlist or an empty one, it
            // receives this screen's playlist. In every case auto-play is switched off so that
            // connecting never starts a track by itself.
            if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Use existing service playlist so we "reconnect" to it
                            playlist = servicePlaylist;

                            // We don't want to reload a matching playlist
                            audioService.startIndex = 0;
                            // Auto-play is switched off so reconnecting never restarts the
                            // track already playing.
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the same object the service uses, so row
                            // states redraw from the list the player is advancing through.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        // No playlist loaded in service so load the one we're connected to
                        audioService.setPlaylist(playlist);

                        // Don't trigger start playing for this song
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // See if there's a pending auto-play track to play
                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrackAt(autoPlayTrack);
                        }
                        // Both pending requests are cleared after the check, whether or not a
                        // track started, so a later reconnect does not repeat the request.
                        autoPlayTrack = -1;
                        startFromBeginningPending = false;
                    }
                    else if (startFromBeginningPending) {
                        playTrackAt(0);
                        startFromBeginningPending = false;
                    }
            }
            // The indicators are redrawn from the effective modes after the connection, because
            // the service's modes can now be the fallback source.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested is left true, so onStart does not bind again until onStop clears both
            // flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The cache service gets its data file first and then merges this screen's cache file
            // into it; loadAndMerge relies on the file chosen by selectFile.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request is dropped along with the connection.
            pendingAudioTask = null;
        }
    };

    private int toolbarBackgroundColor;
    private AudioCacheApi pendingAudioTask;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable; // indicates whether we need "Refresh" to show
    private boolean startFromBeginningPending; // true to start song 1 when playlist is first ready
    /**
     * Track index to play once both the playlist and the service are ready, or -1 for none. It is
     * read from the launch intent only when the screen is first created.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation taken in onCreate; -1 until it has been read.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    boolean showingTrackInfo;
    /**
     * True when the refresh spinner was asked to start before the refresh menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the Refresh item. It is true only for an expandable playlist,
     * as decided in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out. Ringtone, notification and alarm start disabled, and
     * share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean shareMenuShown = true;
    private MenuItem refreshMenuItem;
    /**
     * Which visibility the next blink tick applies to the elapsed time.
     */
    private boolean timeBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A null TelephonyManager is treated as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        // Without a telephony service we can't offer to set a track as the ringtone.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls and the list, restores saved dialog and status state, and then gets a
     * playlist by one of three routes: it asks the manager to load an expandable playlist, builds
     * a fixed playlist from resources, or, if the manager is already busy, waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493357_activity_title);

        // Conditionally inflate the music control layout.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicInflated = musicControlStub.inflate();
            if (musicInflated == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons only need a click listener, and any button missing from the layout is
        // skipped.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local variable is true when a track-info request was still in progress at save
        // time, while the field keeps only the saved dialog flag. Both feed the cache-age choice
        // further down.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pick up any auto-play track request
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start. After a rotation the saved state is
        // non-null, so the same track is not started again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromBeginningPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and a
        // fixed one is built in place. When the manager is busy, its next broadcast delivers the
        // playlist to PlaylistManagerReceiver.
        if (!Audio493357_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio493357_track_types,
                R.array.Audio493357_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Load the cached playlist. Limit the age of the cache to a day unless
                // track info is being shown.
                long maxCacheAge = 24 * 60 * 60 * 1000; // one day (in milliseconds)
                // Age 0 is passed when the track-info dialog is showing or was loading.
                if (showingTrackInfo || this.showingTrackInfo) {
                    maxCacheAge = 0;
                }
                loadPlaylistWithMaxAge(maxCacheAge);
            }
            else {
                // Load the playlist that came with this build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio493357/playlist_43";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio493357_track_files,
                        R.array.Audio493357_track_titles,
                        R.array.Audio493357_track_descriptions,
                        R.array.Audio493357_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out from resources. After recreation
            // it was already restored from the saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction =
                        this.playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio493357_track_types,
                                        R.array.Audio493357_track_files);
            }

            // Did this activity get destroyed while the playlist was being expanded?
            if (Audio493357_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow changing the volume using the
        // hardware keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout root = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, root, AdConfig.AdPosition.CONTENT);

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme colour until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Tints the controls. color -1 (the same int as opaque white) means the primary text colour of
     * the toolbar theme; any other value is used directly. The accent is a dimmed form of the
     * primary used by the shuffle and repeat indicators, and it stays equal to the primary when
     * the theme attribute is missing.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * Gives the manager a fresh playlist carrying the key, modes and owner, then sends it the
     * track resource ids, the save file name and a save-after-expanding request. The result comes
     * back as a PLAYLIST_EXPANDED broadcast, and the spinner turns until that broadcast or an
     * ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        // Get an intent ready to ask the playlist manager to expand our playlist
        Intent expandIntent = new Intent("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493357_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493357/playlist_43";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The playlist is handed to the manager before the service is started, so the expansion
        // request has a playlist object to work on.
        Audio493357_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493357_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493357_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493357_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493357_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                "Audio493357_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion through the playlist manager service
        this.startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than maxCacheAge
     * milliseconds. A PLAYLIST_LOADED broadcast installs the result, and PLAYLIST_NOT_LOADED
     * starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxCacheAge) {
        // Get an intent ready to ask the playlist manager to load the playlist
        Intent loadIntent = new Intent("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.action.LOAD", null,
                this, Audio493357_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                "Audio493357_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);

        // Start the loading through the play list manager service
        this.startService(loadIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the index as current and, when the adapter has an item there and the service is known,
     * gives the service this playlist and sends a play intent for that index. Without an adapter
     * item or a service only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            // Auto-play is switched off because the explicit play intent starts the track; leaving
            // it on could start playback a second time.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent actionIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);

            startService(actionIntent);

            // Force the track title view to be looked up again
            this.trackTitleView = null;

            // If the service is not bound, issue a bind request
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent also starts the connection flow, which finishes in
                // onServiceConnected.
                bindService(actionIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshProgressUi();
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the bar and elapsed text from the service's position, then schedules itself 1000 ms
     * later only while the service is playing, so updates stop on pause or stop until
     * refreshProgressUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    // A position of -1 means the service has no position, so the elapsed text
                    // shows 0:00.
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The gate for most UI updates: true only when the service exists and holds the same playlist
     * as this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is visible only when playing and the service holds this playlist; otherwise play
        // is visible, so exactly one of the two buttons shows.
        boolean isPlaying = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, redraws the indicator,
     * saves the mode name under REPEAT_MODE so getEffectiveRepeatMode returns it from now on, and
     * shows the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's copy is
     * reshuffled only when it does not already have the local order, so a copy with the same order
     * as the list shown here keeps it. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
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
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SHUFFLE keeps the current image and takes the strong primary tint. SEQUENTIAL and any other
     * mode reset the shuffle image and take the dimmed accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
     * tint, while OFF and unknown modes use the dimmed accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrackAt, which does nothing
     * further if the adapter has no item at that position.
     */
    @Override
    public final void onTrackClick(int position) {
        // Bail out if position is invalid
        if (position < 0) return;

        // Start playing selected position.
        playTrackAt(position);

        // Misc analytics
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group: 6 for info, 1
     * for ringtone, 2 for notification, 3 for alarm and 4 for share. Ringtone also needs
     * telephony. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id. Groups 1 to 3 go through the settings and storage permission
     * chain, 4 shares, 6 opens the info dialog, and 11 to 19 drive downloads and playback of the
     * chosen row. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the row position as the item id and the action as the group id,
        // so -1 means the item did not come from onCreateTrackContextMenu.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        Intent intent;
        Intent actionIntent;
        // For ringtone types, system settings access is checked first. If it is missing, the
        // settings route resumes the request from onActivityResult; otherwise the storage check
        // runs next. The group number becomes the request code, and onRequestPermissionsResult
        // maps it back.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(1, position);
                    }
                    else {
                        this.requestStoragePermissionThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(2, position);
                    }
                    else {
                        this.requestStoragePermissionThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(3, position);
                    }
                    else {
                        this.requestStoragePermissionThenSet(3, position);
                    }
                }
                break;
            // Shares "listening to" text built from the row item. If the text comes back empty,
            // the app name for the fallback station index is used instead.
            case 4: // Share
                if (this.shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String station = AppDetails.getAppName(this, this.fallbackStationIndex);
                                shareText = getString(R.string.listening_to, station);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The item is kept in pendingItem before dialog 3 is shown, because onPrepareDialog(3)
            // reads it to start the metadata loader.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the episode and plays it afterwards. A play intent for this row, with a
            // pending intent that reloads the saved playlist, is wrapped as a completion
            // PendingIntent. The cache service receives it directly when connected, and otherwise
            // through a DOWNLOAD start intent with AUTOPLAY set. Live streams and items that
            // cannot be downloaded are skipped.
            case 11://DOWNLOAD EPISODE
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // PendingIntent matching ignores extras, so two play intents for different
                        // tracks would be treated as equal; each one gets its own code from
                        // RequestCodes.next so it is not matched to an earlier one and given that
                        // one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio493357_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio493357_PlaylistManager.createLoadIntent(this,
                                "Audio493357_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent completionIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (completionIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false,
                                        true, completionIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
                                        completionIntent);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the file without playing it, either by calling the connected cache service
            // or by a DOWNLOAD start intent with AUTOPLAY false.
            case 12://DOWNLOAD ONLY
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent serviceIntent = null;
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                        else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; without one this entry does nothing.
            case 13://CANCEL DOWNLOAD
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14://PLAY NOW
            case 15://PLAY ENQUEUE
                this.playTrackAt(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the chosen row is the current track of the playlist the
            // service is playing, so pausing a different row does not stop the actual track.
            case 16://PAUSE
                // Pause if we're playing the selected item from the current playlist
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case 17://STOP
                // Stop if we're playing or paused on the selected item from the current playlist
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            // For the current service track this seeks to 0 and zeroes the cached size. Any other
            // row only has its cached size zeroed, which needs the cache service. Rows redraw only
            // when something was reset.
            case 18://forget offset/clear NOTE - this does not reset currentIndex on the playlist
                if ((audioService != null) && (playlist != null)) {
                    boolean didReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        didReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly through the connected cache service or
            // through a DELETE start intent.
            case 19: // DELETE
                if (this.playlist != null) {
                    Intent deleteIntent = null;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks meant nothing was done.
        return true;
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request so a later callback can finish it. If storage permission is already
     * granted, the ringtone is set immediately and the record cleared. Otherwise a rationale
     * dialog or the system prompt is shown, and onRequestPermissionsResult finishes the job using
     * the same request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button goes on to the system prompt; negative, other buttons
                // and cancel clear the pending request so a stale index is never used.
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the storage permission through the system dialog
                                ActivityCompat.requestPermissions(Audio493357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, pl, cl);
            }
            else {
                // Request the storage permission through the system dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps request codes 1, 2 and 3 to ringtone, notification and alarm; any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows a confirmation first. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the storage step from the saved
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // default is placed above the negative case, so any button other than positive
                // falls through and clears the pending request.
                switch (i) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        Audio493357.this.startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, pl, cl);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream and, for the ringtone type only, telephony. Each failure shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int type) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) : null;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        this.startService(setIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String typeString = this.getRingtoneTypeString(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                       typeString), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = this.getRingtoneTypeString(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Case values 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Any other value throws, and the only callers here pass those three constants.
     */
    private String getRingtoneTypeString(int type) {
        int resId = 0;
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

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    // Aligns the loaded playlist with the one the playback service is using
    private void reconnectToServicePlaylist(Playlist loaded) {
        // If the service holds a different playlist the method returns without touching it. If it
        // holds an equal but separate object, the current index is carried over. The service's
        // index is trusted when its item matches the service's current item; otherwise the loaded
        // list is searched by item, then by URI. Example: service index 3 whose item now sits at 5
        // in the loaded list gives 5.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                if (servicePlaylist != loaded) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int playerIndex = servicePlaylist.getCurrentIndex();
                    if ((playerIndex == -1) ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(playerIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playerIndex = loaded.indexOf(audioItem);
                            if (playerIndex == -1) {
                                playerIndex = loaded.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            playerIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(playerIndex)) {
                        loaded.setCurrentIndex(playerIndex);
                    }
                }
                // The player state is copied so the loaded list reports the same playing, paused
                // or stopped state as the service's list.
                loaded.playerState = audioService.getPlayerState();
            }
            // The service receives the loaded object whether it had no playlist or an equal one,
            // so both sides then share one instance.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED installs the playlist and saves it, NOT_LOADED
     * starts an expansion, EXPANDED installs the result and stops the spinner, and ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Is the playback service already using the playlist we're trying to load?
                boolean playlistIsSameAsService = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the existing shuffle and loop modes read by the UI
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio493357_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconnectToServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded list is saved again so the file reflects the modes and indexes
                    // just applied.
                    savePlaylist();

                    if (playlistIsSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update service/UI in case play state changed
                    refreshProgressUi();
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt by expansion, which in turn saves
            // it.
            if ("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsSameAsService = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the existing shuffle and loop modes read by the UI
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio493357_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconnectToServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (playlistIsSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action gets past this test. Its status extra is turned into a
            // PlaylistStatus with valueOf, which throws on a name that is not a constant.
            if (!"com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // The service is playing a playlist other than the one displayed by
                // this activity. Ignore changes from that service.
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                // State of audioService has changed
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the time to 0:00, so the
                    // controls react before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The status line is cleared to an empty string after a stop unless it already
                    // shows the no-track text.
                    case Stopped:
                        // Make sure progress bar is inflated...
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshProgressUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row states depend on the player state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Status display...
                String displayTitle = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                if ((displayTitle == null) || (displayTitle.length() == 0)) {
                    displayTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    displayTitle = "";
                }
                setTrackTitle(displayTitle); // sets statusText
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // Status display...
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage); // sets statusText
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that matches each playlist row's cache record with the files on disk and
     * with the service's playback, returning whether any record changed. It reads the activity's
     * playlist and services from the worker thread and checks isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio493357 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // The cache-available and auto-download settings are read once per pass, so a change
                // during the loop takes effect only on the next run.
                boolean keepCache = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistIsSameAsService = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());

                    // When the service is on another playlist, AudioItem.empty() is compared with
                    // the rows instead of the service's current item.
                    AudioItem nowPlaying = playlistIsSameAsService ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean playingItem = item.isSameTrack(nowPlaying);
                            // Rows with no cache record are not checked against disk; they can
                            // still take a playback state below.
                            if (this.activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(audioUri);
                                // A cached entry stays cached only if the cache is available and its
                                // file still exists. With the cache unavailable, every cached flag is
                                // cleared.
                                if (ci.cached) {
                                    boolean fileFound = false;
                                    if (keepCache && (this.activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        File file = new File(this.activity.audioCacheService.
                                                getFilePath(ci.fileName));
                                        fileFound = file.exists();
                                    }
                                    if (!fileFound) {
                                        // The cached file is gone, so clear the cached flag.
                                        this.activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (keepCache && (this.activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        File file = new File(this.activity.audioCacheService.
                                                getFilePath(ci.fileName));
                                        fileFound = file.exists();
                                    }
                                    // A downloaded entry whose file exists is promoted to cached.
                                    // One whose file is gone, or any downloaded entry while
                                    // the cache is unavailable, drops back to NONE. Either way the row
                                    // changes, so changed is set.
                                    if (fileFound) {
                                        // If this item shows as downloaded and the file exists
                                        // we want to set the cached flag.
                                        this.activity.audioCacheService.setItemFlag(audioUri, true);
                                    }
                                    else {
                                        // If this item shows as downloaded, but the file has been
                                        // deleted then we want "none" status.
                                        this.activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams are started. PLAYING or STREAMING rows that
                                // are not the service's current track are marked STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistIsSameAsService || !playingItem) {
                                        this.activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status
                            // unchanged.
                            if (playlistIsSameAsService && playingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the disk checks run; no playback status is set or
                    // cleared.
                    int size = this.activity.playlist.size();
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (this.activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(audioUri);
                                if (ci.cached) {
                                    boolean fileFound = false;
                                    if (keepCache && (this.activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        File file = new File(this.activity.audioCacheService.
                                                getFilePath(ci.fileName));
                                        fileFound = file.exists();
                                    }
                                    if (!fileFound) {
                                        // The cached file is gone, so clear the cached flag.
                                        this.activity.audioCacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (keepCache && (this.activity.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        File file = new File(this.activity.audioCacheService.
                                                getFilePath(ci.fileName));
                                        fileFound = file.exists();
                                    }
                                    if (fileFound) {
                                        // If this item shows as downloaded and the file exists
                                        // we want to set the cached flag.
                                        this.activity.audioCacheService.setItemFlag(audioUri, true);
                                    }
                                    else {
                                        // If this item shows as downloaded, but the file has been
                                        // deleted then we want "none" status.
                                        this.activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean object because the task is declared with raw AsyncTask types;
            // onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionThenSet. A grant sets the matching
     * sound type for the saved track, while a denial or cancel, where grantResults is empty, does
     * nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not used; write access is
     * checked again, and if it was granted the saved request continues to the storage step,
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The positive and negative buttons share one click listener, which tells them apart by the
     * button argument; the cancel listener handles back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener pl,
                                   DialogInterface.OnCancelListener cl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, pl).
                setNegativeButton(android.R.string.cancel, pl).
                setOnCancelListener(cl);
        builder.create().show();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the info dialog
     * only while it is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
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
        // Marks that the instance is being kept through a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds to the service with a START intent unless a bind is already
     * connected or pending, and registers the three local receivers. Each receiver is registered
     * only if its field is null, so repeated starts do not register twice. Then it redraws the
     * progress display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent actionIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START",
                    null, this, AudioService.class);
            actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(actionIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver!= null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver!= null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio493357.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver!= null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        refreshProgressUi();
    }

    /**
     * Checks the submenu entry that matches the effective modes each time the menu opens, so
     * changes made with the indicator buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Dialog 2 fills the info view from the stored fields; dialog 3 starts the loader that will
     * close it and open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section's heading, rule and text are shown only when that field is not empty;
            // an empty title shows the no-title message.
            case 2:
                if (this.showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = (trackInfoTitle != null && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; a scroll done before layout would be limited
                                // to the old content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams load stream metadata, but only when the address differs from
            // lastBadHtml; otherwise empty metadata is shown at once. Assets are read through a
            // file descriptor and other tracks through a remote loader, and every loader reports
            // to showTrackInfo.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean htmlChanged = this.hasChangedHtml(item.uri);
                        if (htmlChanged) {
                            this.pendingItem = item;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onStreamMetadata(StreamMetadata info) {
                                    Audio493357.this.showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask loader = new ShoutcastInfoTask(listener);
                            this.trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                Audio493357.this.showTrackInfo(item, StreamMetadata.empty(), artist, album, year);
                            }
                        };
                        // An asset name gets the playlist folder as a prefix: folder "F" with item
                        // "a.mp3" opens "F/a.mp3". Without a playlist the default playlist key is
                        // used as the folder.
                        if (item.isAsset()) {
                            AssetInfoTask assetLoader = new AssetInfoTask(listener);
                            this.trackInfoTask = assetLoader;
                            try {
                                String assetName = item.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : "Audio493357/playlist_43";
                                // Assets may be stored in the playlist's folder
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().
                                        openFd(assetName);
                                assetLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio493357.this.removeDialog(3);
                                        }
                                    });
                                }

                            }
                        } else {
                            RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item, as happens after recreation when the request was not
                    // restored, so the progress dialog is closed on the next handler turn.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio493357.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Used for live streams, where artist, album and year are not known, so they are passed as
     * empty strings.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        showTrackInfo(item, trackInfo, "", "", "");
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo,
                               final String artist, final String album, final String year) {
        // The task and pending item are cleared at once, so a cancel from the progress dialog
        // after this point finds no task.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            // The dialog swap and field updates are posted to the handler, so they run on its
            // looper whatever thread called in.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Empty info falls back to the plain item title with no station block.
                    // Comparing by reference works only if StreamMetadata.empty() always returns the
                    // same instance.
                    if ((trackInfo != null) && (trackInfo != StreamMetadata.empty())) {
                        // With song text, the title reads as the item title, a blank line, then
                        // the song: "Station", two line separators, "Song". The status block lists
                        // online or offline, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String ls = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = "";
                        // A non-zero stream status counts as online. Each following line takes its
                        // numbers from the info fields through the format strings.
                        shoutcast += (trackInfo.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcast += ls + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        shoutcast += ls + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += ls + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += ls + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always replaced, with empty values when none were
                    // loaded, so the dialog never shows the previous track's values.
                    trackInfoArtist = artist;
                    trackInfoAlbum= album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Pins share to the toolbar when enabled and removes it otherwise. Refresh is kept only for
     * expandable playlists, and its item is stored so a spinner requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a superclass overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback summary are saved on every pause, so refreshPlaylistView
        // can scroll back when the list is rebuilt.
        saveListScrollPosition();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row (0 when findFirstCompletelyVisibleItemPosition returns
     * -1), plus the playlist's player state and current index, into this activity's private
     * preferences, which are separate from the file used by getPrefs.
     */
    private void saveListScrollPosition() {
        if (this.layoutManager != null) {
            int oldPosition = 0;
            int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            oldPosition = (newPosition != -1) ? newPosition : oldPosition;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", oldPosition);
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
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int oldPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(oldPosition);
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, apart from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Because getSavedShuffleMode supplies SEQUENTIAL when nothing is stored,
     * the playlist, service and default fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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

    private Playlist.RepeatMode getEffectiveRepeatMode() {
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

    /**
     * Missing values default to the SEQUENTIAL name; a stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Missing values default to the OFF name; a stored name that is not a constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Handles the control buttons. Play, pause and stop send intents to the service. Previous and
     * next go through the service when it plays this playlist, and otherwise only move the local
     * current index. The indicator buttons cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // Play gives the service this playlist and starts at the current index. With no
            // playlist it asks for index 0.
            case R.id.play://PLAY
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startIndex = 0;
                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int position = this.playlist != null ?
                            playlist.getCurrentIndex() : 0;

                    actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                    actionIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

                    startService(actionIntent);

                    // Misc analytics
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
                break;
            default:
                break;
        }
    }

    /**
     * Handles the options menu. Entries marked handled return true, and all others also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            // With a loaded service track the text is "listening to" plus the now-playing title,
            // plus the track URI when it can be shared. Without one, the playlist's current item
            // is used. If nothing is available, the app name for the fallback station is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String station = AppDetails.getAppName(this, this.fallbackStationIndex);
                    shareText = getString(R.string.listening_to, station);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // The repeat entries need a playlist and are not marked handled without one. The
            // shuffle entries are never marked handled, so they also reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The list position is saved before expanding, so the rebuilt list returns to the same
            // row.
            case R.id.refresh:
                this.saveListScrollPosition();
                this.startPlaylistExpand();
                // Misc analytics
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Only expandable playlists act here. Status EXPANDED starts another expansion, and SAVED
     * reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // Refresh the ads
            AdManager.refresh();

            // Get the displayed playlist state
            PlaylistStatus status = Audio493357_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else
            // If it has not been read for display, attempt to reload playlist from disk
            if (status == PlaylistStatus.SAVED) {
                long maxCacheAge = 24 * 60 * 60 * 1000; // one day (in milliseconds)
                loadPlaylistWithMaxAge(maxCacheAge);
            }
        }
    }

    /**
     * Creates dialog 2 (track info, which clears showingTrackInfo on OK or cancel) and dialog 3
     * (indeterminate progress while metadata loads); any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch( id ) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog fph = new ProgressDialog(this);
                dialog = fph;
                fph.setMessage(getString(R.string.getting_track_info));
                fph.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item; if no
                // loader is running nothing is cleaned up here.
                fph.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    /**
     * Empty or null messages are ignored. setText on the reused toast swaps the text and show
     * displays it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Stops the blink, saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache pass, unbinds the service, unregisters the receivers and drops
     * the cached views so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();

        if (this.playlistExpandable && !Audio493357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.preparationTask != null) {
            this.preparationTask.cancel(true);
            this.preparationTask = null;
        }

        // Unbind from the player service
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for broadcast messages
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver!= null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null; // to force re-inflate
        this.stopRefreshSpinner();
    }

    /**
     * The manager saves its current playlist, so this screen's list is handed over before the save
     * request is started.
     */
    private void savePlaylist() {
        // Ask the play list manager service to save the playlist to disk
        Intent saveIntent = new Intent("com.mivorio.dev710560.app928037.Audio493357.PlaylistManager.action.SAVE", null,
                this, Audio493357_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                "Audio493357_playlist.json");
        Audio493357_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }


    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * so onCreateOptionsMenu can start the spinner once the item is created.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            // Start once the menu item exists
            startWhenReady = true;
        }
        this.refreshSpinning = startWhenReady;
    }

    /**
     * Collapses the refresh action if the menu item exists and clears any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshSpinning = false;
     }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With a playlist and a service known, it runs a pending auto-play under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected, or plays track 0 when a start from
     * the beginning is pending.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493357);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            // View still exists so just refresh
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScrollPosition();
        if ((playlist != null) && (audioService != null)) {

            // Handle pending auto play immediately
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsSameAsService)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.startFromBeginningPending) {
                    return;
                }
                // Play the first item if the service is preparing or paused on another list
                boolean playlistIsSameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (audioService.isStopped() || (this.audioService.isPaused() && !playlistIsSameAsService)) {
                    playTrackAt(0);
                }
            }
            startFromBeginningPending = false;
        }
    }


    /**
     * Looks up the seek bar again, because onStop drops it. If the service plays this playlist, it
     * sets the range, position, times and title, restarts the progress updates while playing and
     * reattaches the seek listener. Otherwise it disables the bar, resets the times to 0:00, shows
     * no-track and redraws the rows.
     */
    private void refreshProgressUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText()); // sets statusText
                    }
                    // Start slider at current track
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The seek bar may have been re-inflated, so always set the listener again
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Send seek hint
                        if (fromUser && (audioService != null)) {

                            // User drags seek only when the service still plays this playlist; the
                            // elapsed text follows the drag either way.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                });
                this.updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                // Clear elapsed time, total time, and status text
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Refresh list view so stop/pause/resume updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise it stops the ticks
     * and leaves the view visible.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * True only for a non-null address that differs from lastBadHtml; a null address counts as
     * unchanged.
     */
    private boolean hasChangedHtml(String pageUrl) {
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    /**
     * statusText is always updated, even when the view is missing, so the title can be restored
     * after recreation.
     */
    private void setTrackTitle(String title) {
        // Save the current status title
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds "listening to" text. For title "Song" with artist "A" and album "B", the inner text
     * is "Song (A, B)", followed by the URI when the item can be shared. An item with no title
     * uses its URI. A null item gives an empty title, but the result is never empty, because it is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            title = item.title;
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", ";
                        title += album;
                    }
                    if (haveYear) {
                        title += ", ";
                        title += year;
                    }
                }
                else if (haveAlbum) {
                    title += album;
                    if (haveYear) {
                        title += ", ";
                        title += year;
                    }
                }
                else if (haveYear) {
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
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout root = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, root, AdConfig.AdPosition.CONTENT);
    }

    /**
     * Cancels any running metadata loader and drops the item and service references before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }
}
