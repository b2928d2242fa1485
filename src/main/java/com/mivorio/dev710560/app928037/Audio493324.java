/*
 * Shows one playlist of audio tracks in a list with transport controls, and keeps that list in
 * step with a bound playback service. On create it either builds the playlist directly from array
 * resources or asks a playlist manager service to load a saved copy. The manager's local
 * broadcasts later hand over the loaded or expanded playlist. Once the service connects, the
 * activity merges its playlist with the service's and may start an auto-play track; after that it
 * drives playback by sending action intents, while the service's broadcasts update the seek bar,
 * times and title. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * playlists, and context menu actions cover track info, caching, sharing and setting sounds after
 * permission checks.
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
 * The activity is its own listener for the control buttons and for the adapter's track click and
 * context menu callbacks, which is why refreshPlaylistAdapter passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio493324 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Passed to AppDetails.getAppName when share text falls back to naming the app; it keeps its
     * initial value unless something outside these methods assigns it.
     */
    int sourceIndex = -1;
    /**
     * The playlist the list shows. It is null until it is built from resources or delivered by the
     * playlist manager, so most methods check it first. onServiceConnected may replace it with the
     * service's own instance when both describe the same playlist, after which both sides share
     * one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference in
     * place, and only onDestroy clears it, so code that needs the service to still hold this
     * playlist calls isPlayingThisPlaylist rather than only checking for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download, download-and-play and erase actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist has to be
     * expanded by the manager, and it is carried through the saved instance state so a recreated
     * activity rebuilds the same menu.
     */
    private boolean needRefresh;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the shown title may be
     * replaced or blanked.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences each time onStart runs, so a preference change made
     * elsewhere is picked up on the next start.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at a fixed value that applyThemeColors overwrites; primaryColor keeps it
     * only when -1 is passed and no toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only in the connection callback, while bindRequested turns true as
     * soon as bindService is called; onStart checks both so a start that arrives before the
     * callback does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Remembers that showRefreshItem was called before the menu existed; onCreateOptionsMenu
     * replays the call once the refresh item has been found.
     */
    private boolean progressWhenReady;
    private boolean configChanging;
    private boolean autoPlayPending;
    /**
     * True when the track resources need the playlist manager to load or expand them. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Null whenever the menu has not been created yet or the refresh item was removed, so
     * showRefreshItem and hideRefreshItem check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
    /**
     * Carry a sound request through the permission dialogs: the code is 1 for ringtone, 2 for
     * notification sound or 3 for alarm sound, and the index is the playlist position. Both are -1
     * when nothing is pending, and every cancel or completion path resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; the track
     * info callbacks use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * The track index passed in the starting intent's AutoPlayTrack extra. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and the service
     * consumes it and resets it to -1, so it acts at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private static boolean firstRun = true;
    /**
     * Kept as a field because saveListScroll and restoreListScroll need it to read and set the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Tracks the cache service binding and is flipped by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the event name from a literal: "Audio".toLowerCase() gives "audio", and appending
     * "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493324_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the playback service. On connect it syncs the UI, merges playlists and may start
     * auto-play, in that order, so that auto-play sees the merged playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and get() on its serviceReference yields the
            // service; that result can be null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the merge, so the seek bar, times and buttons first reflect whatever the
            // service already holds.
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time display straight away, the
            // same signal the STATE_CHANGED Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Merge our playlist with the one that is currently loaded
            // in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; use it if it matches ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later edits such as shuffle or
                        // current index changes apply to the object the service plays. When the
                        // service holds a different non-empty playlist, neither side is changed
                        // here.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; load ours into the service.
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service in this class also resets
                    // startIndex to 0 and turns auto-play off, so the service does not start
                    // playing merely because it received a playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The requested track starts only when the service is stopped, or paused on a
                // different playlist. For example, AutoPlayTrack=3 with the service paused on
                // another playlist calls playTrack(3); if the service is playing anything, nothing
                // restarts. Either way the request is consumed.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Always update the indicators, regardless of whether the
            // service is playing or if there are any tracks in the playlist.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connect it selects the cache file "audio_cache.dat" and then
     * merges this activity's own "Audio493324_cache.dat" into it; the select must come first so
     * the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493324_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pending cache work object, so nothing holds onto the old
            // service.
            pendingCacheTask = null;
        }

    };


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way and still returns the superclass's
        // retained object unchanged; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order: controls are inflated and wired, the list gets its layout
        // manager, saved state is restored, and only then is the playlist built or its load
        // started, because the load branch reads the restored track info flags.
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493324_activity_title);
        // The control bar is inflated from the music_controls layout into the stub; NO_ID leaves
        // the inflated root with its own id. If inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            vstub.setInflatedId(View.NO_ID);
            View layout = vstub.inflate();
            if (layout == null) {
                vstub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so each lookup runs only when its field is still
        // null. Every listener is attached behind a null check, so a layout that lacks a button
        // still works.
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These activity state vars need to be initialized
        // before any code in onStart() is executed.
        boolean gettingTrackInfo = false;
        // The keys read here mirror those written in onSaveInstanceState; a missing string key
        // comes back null and a missing boolean comes back false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress when the state was
            // saved, which affects the load age chosen below.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown again at once, so the control bar does not flash the
            // default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity after
        // rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the playlist is either expanded through it or
        // built right here; when a load is already running, the activity waits for the manager's
        // broadcast instead.
        if (!Audio493324_PlaylistManager.isLoading(this)) {
            // Use the playlist resources to load in the tracks.
            playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio493324_track_types,
                                                           R.array.Audio493324_track_files);
            if (playlistExpandable) {
                // If the track info dialog is showing or being prepared, do not expire
                // old values when loading the playlist.
                needRefresh = true;
                // Picks the maximum age handed to the load: 0 while the info dialog is shown or
                // being prepared, otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Build the playlist now since it doesn't need to be loaded.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander reads the file, title, description and type arrays, which must be
                // parallel; the result carries the current shuffle and repeat modes and this
                // class's name as owner.
                expander.playlistKey = "Audio493324/playlist_23";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                           R.array.Audio493324_track_files,
                           R.array.Audio493324_track_titles,
                           R.array.Audio493324_track_descriptions,
                           R.array.Audio493324_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getEffectiveShuffleMode();
                trackExpander.repeatMode = getEffectiveRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // The playlist is built synchronously here, so the adapter can be filled straight
                // away without waiting for any broadcast.
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start both flags are recomputed together from the resources; on
            // recreation they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                                                                               R.array.Audio493324_track_types,
                                                                               R.array.Audio493324_track_files);
            }
            // An expansion that is still running gets its refresh animation back, or a pending
            // flag if the menu does not exist yet.
            if (Audio493324_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad for the content pane if we have one.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to take the text color from the toolbar theme, because
        // no toolbar swatch has arrived yet.
        applyThemeColors(-1);
    }

    /**
     * Finds the time view lazily and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value reaches
     * onSaveInstanceState even when no title view exists.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Starts a background expansion. The manager gets a seed playlist carrying the key and modes,
     * the ids of the four track resource arrays, the file name to save to and a
     * save-after-expanding flag. The result comes back as a PLAYLIST_EXPANDED or error broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Start the expander in a background service.
        Intent expandIntent = new Intent("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493324_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493324/playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The seed playlist is handed over through a static setter before the intent is sent,
        // since the intent carries only resource ids and flags.
        Audio493324_PlaylistManager.setCurrentPlaylist(expander.build());

        // These four arrays are the same ones onCreate uses to build the playlist directly; they
        // must stay the same length and in the same order.
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493324_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493324_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493324_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493324_track_types);

        // This file name matches the one used by savePlaylist, startPlaylistLoad and the
        // download-then-play load intent, so every path reads and writes one file.
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493324_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch the playlist expander.
        startService(expandIntent);

        // The refresh animation runs until an EXPANDED broadcast, or an error with ERROR_EXPANDING
        // status, calls hideRefreshItem.
        showRefreshItem();

    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the saved scroll row and, when the service is known, consumes any pending
     * auto-play. Unlike onServiceConnected, a pending track-0 start here also requires the service
     * to be stopped or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio493324));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling is restored after the adapter has its data, so the saved row index refers to
        // real rows.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean finishedPlaying = audioService.isStopped();
                if (finishedPlaying || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean finishedPlaying = audioService.isStopped();
                    if (finishedPlaying || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Marks the chosen index in the activity's playlist, then hands the whole playlist to the
     * service and sends the play action with that index. Nothing is sent unless the adapter
     * returns an item at that position and the service reference exists.
     */
    private void playTrack(int index) {
        // We use the adapter to make sure we get the correct item.
        if (playlist != null) {
            // The index is set even when the adapter then finds no item, so the playlist cursor
            // can move without playback starting.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The action string and target class both come from the service instance, so this
                // works whichever service class is bound.
                Intent aIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                aIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                startService(aIntent);

                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                titleView = null;
                // When the service is not bound, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI later; when it is bound, the UI is refreshed
                // right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(aIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate; the pending item is written only when a
        // fetch is in progress, so its absence on restore means nothing was pending.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is written unchanged.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is stored on every pause, so it survives even if the process is ended
        // while stopped.
        super.onPause();

        saveListScroll();

        configChanging = false;
    }

    @Override
    public void onStart() {
        // Binds the service unless a bind is already done or requested, registers the three local
        // receivers, and finally refreshes the playback UI. Each receiver is registered only while
        // its field is null, and onStop unregisters and nulls it, so a start and stop cycle
        // registers each receiver once.
        super.onStart();

        // Read again on each start so a change made while this activity was stopped takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver branches on, so a new action handled
        // there must also be added here.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs on every start so the controls reflect the service even when no connect callback
        // follows, as when the binding already exists.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service. When there is no
     * service or it holds another playlist, everything is reset to zero and the no_track title;
     * otherwise the values come from the service and the seek listener is attached again.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The reset branch also redraws the list, so rows that showed a playing or paused
            // state return to normal.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackInfoLoading();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The maximum comes from the track duration, so seek progress and positions use
                // the same unit that formatTime receives.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // If the title is null or currently says "No Track", update it.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when nothing meaningful is shown, so an error
                        // message or a newer now-playing text set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the text to "0:00" when there is no current time info.
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known; the bar then goes to
                    // 0 and the text stays "0:00". The total time follows the same rule.
                    String timeText = "0:00";
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    timeText = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = formatTime(totalTime);
                    }
                    setTotalTimeText(timeText);

                    // If the service is playing when we connect to it, start the timer.
                    if (audioService.isPlaying()) {
                        // The first tick is one second away; progressRunnable then reposts itself
                        // for as long as the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only changes made by the user seek,
                // and the service seeks only if it still holds this playlist, though the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing state, which updatePlayPauseButtons
                // also checks against this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onStop() {
        // Releases everything onStart set up: the playlist is saved when needed, the sync task is
        // cancelled, the service is unbound, receivers are unregistered and cached views are
        // dropped.
        super.onStop();
        // Stops the blinking time; onServiceConnected starts it again when paused.
        hideTrackInfoLoading();

        // Write an expanded playlist to its file before leaving, unless the manager reports it is
        // already saving or expanding it.
        if (playlistExpandable && !Audio493324_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled and forgotten so it cannot redraw the list after the activity
        // has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets bindRequested, so the next onStart binds again; audioService
        // itself stays set until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver field is nulled after unregistering, since onStart registers a new
        // receiver only when the field is null.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next refresh look them up again, for example in a
        // recreated layout.
        titleView = null;
        seekBar = null;

        // A refresh animation still running is collapsed, and any deferred request to show it is
        // dropped.
        hideRefreshItem();
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static setter and asks it to write
        // the same JSON file that loads read from.
        Intent saveIntent = new Intent("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.SAVE", null, this, Audio493324_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493324_playlist.json");
        Audio493324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from resources, then trimmed: share is forced into the action bar or
        // removed, and refresh is kept only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The same lookup and show-as-action call appear twice; the inner block also sets the
        // share icon.
        if (shareMenuEnabled) {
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

        // Keeping the refresh item in a field lets showRefreshItem animate it later;
        // progressWhenReady replays an animation that was requested before the menu existed.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the effective modes each time the menu opens. For
        // example, a stored REPEAT_MODE of ALL_TRACKS ticks repeat_mode_all, and any mode other
        // than ONE_TRACK or ALL_TRACKS ticks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Only SEQUENTIAL maps to the off entry; any other shuffle mode ticks the on
                // entry.
                MenuItem checkedMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkedMenuItem = repeatSubMenu.findItem(id);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything left unhandled is passed on to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text is taken from the service when it has a track loaded and otherwise
                // from the playlist's current item, falling back to naming the app. For a loaded
                // track with a shareable URI but no usable now-playing text, the text is just the
                // URI.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // A current index of -1 means no track was ever selected, so the fallback text
                    // is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDetails.getAppName(this, sourceIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // This item only shows the no_current_track message; it never scrolls the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshPlaylistAdapter can restore
                // it when the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries apply the mode without a toast and leave handled false, so
                // the superclass also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are applied only while a playlist exists; without one the item
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Control taps are turned into service action intents; prev and next move only the local
        // cursor when the service holds a different playlist.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                // Play always hands this playlist to the service first, then sends the play action
                // with the playlist's current index.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // When the service holds another playlist, prev only steps the local cursor and
                // redraws the list, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // With no playlist at all, the user gets the error_no_playlist message.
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
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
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
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message
                // for each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled before the superclass tears down the activity, so its
        // callback has nothing left to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action, which
        // onContextItemSelected relies on.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only when the item exists; a missing item gets the
            // generic header and no info entry.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check setRingtoneOrSound
        // repeats later.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set when the menu was built; -1 marks an item
        // this class did not create.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each case handles one group id; an unknown group goes to the superclass, and every
        // handled group returns true even when its action did nothing.
        switch (item.getGroupId()) {
            case 4: {
                // Share
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                int messageCode = 0;
                // Sharing needs both a playlist and an item at the position; each failure shows
                // its own message and starts no chooser.
                if (playlist != null) {
                    AudioItem nowPlayingItem = playlist.getItem(position);
                    if (nowPlayingItem != null) {
                        String text = buildNowPlayingText(nowPlayingItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppDetails.getAppName(this, sourceIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        messageCode = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    messageCode = R.string.error_no_playlist;
                    Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the service holds this playlist and the tapped
                    // row is its current track.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Reset
                if (audioService != null && playlist != null) {
                    // Reset rewinds the service only for this playlist's current track; for any
                    // other row it only zeroes the cached size, and only when the cache service is
                    // bound.
                    boolean contentModified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        contentModified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        contentModified = true;
                    }

                    // The list is redrawn only when something was reset, so rows show the new
                    // cache size.
                    if (contentModified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Start a background download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched. With the cache service bound
                    // the call is direct; otherwise an intent with AUTOPLAY set to false goes to
                    // AudioCacheService.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Download and then play the selected track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent for AudioService with the position, playlist id,
                        // manager prefix and title, plus a nested pending intent that loads the
                        // saved playlist file. The download then fires it. Each pending intent
                        // takes its own request code, so a new request does not match an earlier
                        // one.
                        int requestCode = RequestCodes.next();

                        // Create the intent to start playback after the download completes.
                        Playlist currentPlaylist = playlist;
                        // The title extra is added only when it is non-empty.
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null,
                                                           this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493324_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", trackTitle);
                        }

                        // The load intent targets the same JSON file the activity saves, so the
                        // playlist can be restored when the download completes.
                        Intent playlistIntent = Audio493324_PlaylistManager.createLoadIntent(this, "Audio493324_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        // Flags of 0 keep an existing matching pending intent unchanged, and the
                        // fresh request code keeps this one from matching an earlier one.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // The bound service gets the pending intent directly; otherwise it
                            // travels as an extra with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel
                if (playlist != null) {
                    // Cancelling a download works only through the bound cache service; there is
                    // no intent fallback.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 19: {
                // Erase
                if (playlist != null) {
                    // Erasing uses the bound service when present and otherwise sends a DELETE
                    // intent for the item's URI.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both start the tapped track through playTrack.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Sounds need two grants in turn: WRITE_SETTINGS first, through the settings
                    // screen, then storage, through handleStoragePermission. The group id doubles
                    // as the request code.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
        // while that info is fetched.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog, by OK or by cancel, clears showingTrackInfo
                                // so it is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progress_dialog;
                dialog = progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the info dialog from the trackInfo fields each time it is shown. Each
                // section's heading, divider and text are shown or hidden together depending on
                // whether its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    ScrollView scrollView = null;

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll view is looked up only when a description is shown, since
                            // only that section restores an offset.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Restore the scroll position once the view has been laid out.
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the info fetch chosen by the item type: stream metadata for live streams,
                // asset metadata for bundled files, and remote metadata otherwise. Each path ends
                // in a callback that removes dialog 3 and shows dialog 2.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        // A stream URI equal to lastHtml skips the network fetch and shows the
                        // dialog with empty metadata; a null URI also takes that path.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onStreamMetadata(StreamMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        // This callback updates the UI when the info is ready.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // The callback clears the task and pending item first, so the
                                // cancel listener and onSaveInstanceState see nothing in progress.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // An empty or null title from the metadata falls back to the
                                // playlist item's title; the stream listener field is emptied,
                                // since file tracks have none.
                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Create the task that loads in the metadata.
                        if (trackItem.isAsset()) {
                            // An asset is read through a file descriptor opened from the
                            // playlist's folder.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = trackItem.uri;
                                // The path is the folder, a slash, then the URI: folder
                                // "Audio493324/playlist_23" and URI "a.mp3" give
                                // "Audio493324/playlist_23/a.mp3". A null or empty folder uses the
                                // URI alone, and without a playlist the fixed folder is used.
                                String folder = playlist != null ? playlist.folder : "Audio493324/playlist_23";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears, with
                                // only the title and description, posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation that saved none, the
                    // progress dialog is removed through a post, so the removal runs after this
                    // prepare call returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isNewHtml(String uri) {
        // True only for a non-null URI that differs from lastHtml.
        return (uri != null && !uri.equals(lastHtml));
    }

    /**
     * The trackInfo fields hold what dialog 2 displays. They are written by the fetch callbacks,
     * saved and restored with the instance state, and showingTrackInfo tells onPrepareDialog
     * whether to fill the dialog at all.
     */
    boolean showingTrackInfo;
    /**
     * Set when dialog 2 is created and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	    // Clearing these first means a cancel during the posted work finds no task to cancel.
	    trackInfoTask = null;
	    pendingTrackItem = null;

	    // Post to the main thread, so the call is thread-safe.
		if (mainHandler != null) {
			// The work is posted because this method can be called from a task callback, and
			// dialogs and views must be touched on the main thread.
			mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // For live stream metadata the title gets the song title after two line
                    // separators, and the listener text joins status, current and unique
                    // listeners, peak, maximum and bitrate, one per line. A non-zero streamStatus
                    // picks the online status text.
                    String shoutcast = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + separator + separator + metadata.getSongTitle()
                                : item.title;
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so values from an earlier file track do
					// not appear for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

                    // Dialog 2 is shown only after every field is set, because onPrepareDialog
                    // reads them during the show.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
		}
	}

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Ticks the seek bar and current time once a second while the service reports playing;
            // it stops rescheduling once playback pauses or stops.
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // An unknown position of -1 shows "0:00" instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Continue the timer only if the service is still playing.
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar ties the tick to that view's handler, so
                    // progress stops once refreshPlaybackUi no longer posts it.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to load the saved JSON file, passing the maximum age;
        // PlaylistManagerReceiver handles the loaded and not-loaded replies.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.action.LOAD", null, this, Audio493324_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493324_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Translates the service's state, position, now-playing and error broadcasts into control bar
     * updates. Every broadcast is dropped while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is playing another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");

                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlayerState name,
                // so the service must always send one.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Paused shows the play button and starts blinking the time; Playing rebuilds
                    // the whole UI through refreshPlaybackUi and stops the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTrackInfoLoading();
                        break;
                    }
                    // Stopped rewinds the bar and time and blanks the title, but leaves the
                    // no_track text in place if that is what is shown.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        hideTrackInfoLoading();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing already shows the pause button, so the user can cancel before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackInfoLoading();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change, so rows can show the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped, unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used here; the now playing text broadcast is used instead.
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
                // Nothing to do.
            } else if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded playlist replaces the
     * activity's one and is synced to the service, a failed load triggers an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; it is also true when the service has no playlist yet.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore the saved repeat and shuffle modes on the loaded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // The loaded playlist gets the stored modes before anything else reads it.
                Playlist loadedPlaylist = Audio493324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the adapter refresh, so the service's current track is
                    // already aligned when the list and auto-play logic see the new playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded copy is written straight back to the file through the manager.
                    savePlaylist();

                    // When the service held the same or no playlist, it is handed the new instance
                    // again, even if syncServicePlaylist already did so.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load but does not save, since expansion was
                // requested with save-after-expanding set; the refresh animation stops in any
                // case.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore the saved repeat and shuffle modes on the expanded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio493324_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev710560.app928037.Audio493324.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item whose info is being fetched; it is parcelled into the saved state, so a recreated
     * activity can show the progress dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled by dialog 3's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastHtml;
	private AudioCacheApi pendingCacheTask;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void handleStoragePermission(int requestCode, int position) {
        // Records the request, then either acts at once when storage write access is granted,
        // shows a rationale before asking, or asks the system directly. The request code is 1, 2
        // or 3, and onRequestPermissionsResult maps it back to a sound type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // The check is repeated on every call, so a permission revoked in settings is requested
        // again.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks the system using the stored pending code; any other button clears the
                // pending request, since both buttons share this listener.
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        boolean cancel = true;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio493324.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                cancel = false;
                                break;
                            }
                        }
                        if (cancel) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Show an explanation to the user
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dlgListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With the permission already held, the code maps to ringtone, notification or alarm,
            // and the pending values are cleared afterwards.
            switch (requestCode) {
                case 1: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so the method
        // returns true without asking; from API 23 Settings.System.canWrite gives the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound is allowed only when external storage reports the mounted state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // A device with no telephony manager is treated as able to place calls; only
        // PHONE_TYPE_NONE counts as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Explains the request, then opens the system screen for managing write settings for this
        // package. The request code 50 is what onActivityResult matches, and the pending values
        // carry the task across the screen change.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                boolean cancel = true;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent grantPermissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        startActivityForResult(grantPermissionIntent, 50);
                        cancel = false;
                        break;
                    }
                }
                if (cancel) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // Show an explanation to the user
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dlgListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code of the settings screen is not used; canWrite is checked again, and
            // on success the saved request moves on to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: case 2: case 3: {
                // Only a first result of granted counts; an empty array, which a cancelled request
                // gives, leaves the sound unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = 0;
                    switch (requestCode) {
                        case 1: {
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        }
                        case 2: {
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        }
                        case 3: {
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        }
                    }
                    // The position comes from pendingTrackIndex, recorded before the permission
                    // was requested.
                    setRingtoneOrSound(pendingTrackIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneOrSound(int position, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and telephony for ringtones. Each failure shows its own message; only when all
        // pass does SetRingtoneService receive the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range position gives a null item and the could-not-get-item message.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome arrives later as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; every caller here passes one of the
        // three handled types, and any other value throws.
        int stringResourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(stringResourceId);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its current track. If the service
        // holds a different-content playlist, nothing changes; if the same content sits in another
        // instance, the new playlist's index is aligned with the service's current item and its
        // player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                // When both references are the same object, only the player state is copied before
                // the playlist is set again.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make sure they have the same current track before replacing the playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item matches what
                    // the service is playing; otherwise the new playlist is searched, first for
                    // the item and then for its URI. For example, a service index of 4 playing an
                    // item found at 2 in the new playlist gives index 2.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index still -1, or out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Without a service playlist the new one is simply set.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	private boolean isPlayingThisPlaylist() {
        // Counts as true whenever the service holds an equal playlist, whether it is playing,
        // paused or stopped.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument;
        // dismissing the dialog calls the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, the manager's stored status decides the next step: EXPANDED
        // re-runs the expansion, SAVED reloads the file, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio493324_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, expiring it after one day.
                startPlaylistLoad(86400000L);
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
    	// Builds "title (artist, album, year)" using only the parts present, adds the URI when the
    	// item allows sharing, and wraps the result in the listening_to string. For example, title
    	// "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title, the
    	// URI alone is used.
    	String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                text = audioItem.title;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String subText = " (";
                    if (hasArtist) {
                        subText += audioItem.artist;
                        if (hasAlbum) {
                            subText += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            subText += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        subText += audioItem.album;
                        if (hasYear) {
                            subText += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        subText +=  audioItem.year;
                    }
                    subText += ")";
                    text += subText;
                }
                // The URI is appended only for items with a shareable URI.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
            	text = audioItem.uri;
            }
        }
        // The wrapping always happens, even for an empty text or a null item.
        return getString(R.string.listening_to, text);
    }

    private void restoreListScroll() {
        // The row index lives in this activity's private preferences, and 0 is used when none has
        // been saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, which means no row is fully visible,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // With a playlist present, its player state name and current index are
                        // stored alongside the row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from getPreferences, that holds the PLAYLIST_MODE and
        // REPEAT_MODE keys.
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // The pause button appears only when asked for and when the service holds this playlist;
        // exactly one of the two buttons stays visible.
        showPauseButton = showPauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void hideTrackInfoLoading() {
        // Stops the blink and leaves the time visible, but only once currentTimeView has been
        // looked up; before that it does nothing.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        // A swatch color of -1 leaves the control bar background unchanged; the text color is
        // passed on in any case, where -1 again means that the theme decides.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            // Color the buttons at the bottom.
            LinearLayout buttons_layout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons_layout != null) {
                buttons_layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int themeToolbarTextColor) {
        // Primary color comes from the argument or, for -1, from the toolbar theme's primary text
        // color. Accent is primary dimmed by the toolbar theme, or primary itself when no theme
        // resolves. Transport buttons, title and times use primary; the shuffle and repeat icons
        // start in accent.
        if (themeToolbarTextColor == -1) {
            int theme_id = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                themeToolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme_id));
                primaryColor = themeToolbarTextColor;
            }
        } else {
            primaryColor = themeToolbarTextColor;
        }
        accentColor = primaryColor;
        // The theme attribute is resolved again here, even when the branch above already did so,
        // to produce the dimmed accent.
        int theme_id = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme_id), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible; hideTrackInfoLoading
     * stops it and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void showRefreshItem() {
        // Animate the refresh item if the menu exists; otherwise remember to do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The deferred flag is cleared once the animation has actually started.
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // The deferred flag is cleared even without a menu, so a later onCreateOptionsMenu does
        // not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Icon and tint mark the repeat mode: OFF shows the plain icon in accent, ONE_TRACK the
        // repeat-one icon in primary, and ALL_TRACKS the plain icon in primary.
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorIcon != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorIcon.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                }
                default: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and tints it in accent, while SHUFFLE keeps the current
        // drawable and only tints it in primary.
        ImageButton indicatorIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorIcon != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = primaryColor;
                    break;
                }
                default: {
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to the activity's playlist, reshuffling when it is turned on, then to
        // the service's playlist, stores it under PLAYLIST_MODE and optionally shows a message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate the shuffle list when the shuffle mode changes.
                playlist.shuffle();
            }
        }
        // When both references are one shared object, the first shuffle already makes hasSameOrder
        // true, so the list is not shuffled a second time.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Regenerate the shuffle list unless the playlists are identical.
                boolean shouldRegenerate = true;
                if (playlist != null) {
                    shouldRegenerate = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shouldRegenerate) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name, which loadShuffleModePref reads back with valueOf.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The stored preference wins. Because the loader defaults to OFF, it returns null only
        // when no preferences object is available, and only then do the playlist, the service or
        // OFF decide.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    private Playlist.ShuffleMode loadShuffleModePref() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored value that is not a ShuffleMode
        // name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Unlike shuffle, repeat goes to the service through its setter rather than by editing the
        // service's playlist, and is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused, so quick repeated taps replace its text
            // instead of queueing several messages.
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
     * Positions and durations are handed unchanged to TimeFormat.format.
     */
    static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty file name, then checks that the file at the
        // service's path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	/**
	 * Reconciles each playlist row's cache entry with file existence and playback state off the
	 * main thread, and redraws the list afterwards if anything changed. The activity field must be
	 * set before execute, because it is dereferenced without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio493324 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// The result becomes true when any cache entry is changed and is returned as a boxed
			// Boolean.
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
	            // Cached entries stay cached only while the cache is available and the cached file
	            // exists. Downloaded entries become cached under the same rule, or are reset to
	            // NONE otherwise.
	            boolean shouldPlayIfCached = CacheSettings.isCacheAvailable();
	            boolean shouldAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// A playlist counts as playing whenever the service holds an equal one;
					// otherwise AudioItem.empty() is compared against each row.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playitem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The cancel flag is checked before each item, so cancelling stops the loop
					// between rows.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingItem = item.isSameTrack(playitem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(uri);
								// A cached entry loses its flag when caching is off or its file is
								// gone.
								if (cacheitem.cached) {
									if (!(shouldPlayIfCached && activity.isCachedFileAvailable(cacheitem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry becomes cached if the cache is available
									// and its file exists; otherwise it goes back to NONE.
									if (shouldPlayIfCached && activity.isCachedFileAvailable(cacheitem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheitem.state;
								// Queued entries are downloaded when auto-download is on; entries
								// shown as playing or streaming that are not the service's current
								// track are set to STOPPED.
								if (shouldAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playing || !playingItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service state, whether or not the cache already had an entry for it.
							if (playing && playingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the cached and downloaded states are checked, and
					// nothing is marked as playing.
					int size = activity.playlist.size();
					// This loop uses the same cached and downloaded rules, skipping entries that
					// need no change, and touches no playback states.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheitem = activity.audioCacheService.getItem(uri);
								if (cacheitem.cached) {
									if (shouldPlayIfCached && activity.isCachedFileAvailable(cacheitem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (shouldPlayIfCached && activity.isCachedFileAvailable(cacheitem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a flag or status was changed, since every
								// unchanged case continues first.
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
	            AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean success = (Boolean) result;
			// A cancelled task or one with no changes leaves the list as it is.
			if (!isCancelled() && success && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
