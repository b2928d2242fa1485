/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback is driven by binding to AudioService and sending it start intents,
 * while local broadcasts from that service keep the seek bar, time labels, title and play/pause
 * buttons current. The playlist is built straight from resource arrays, or, when those arrays need
 * expansion, obtained through Audio493298_PlaylistManager; that service loads, expands and saves a
 * JSON file and reports back through broadcasts handled by PlaylistManagerReceiver. The playlist
 * field is shared state: receivers replace it, and negotiatePlaylist, playTrack and the play
 * button hand it to the service. Receivers and the service binding are set up in onStart and
 * released in onStop. A row's context menu offers ringtone, share, cache and track-info actions,
 * with permission round trips remembered in two pending fields.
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
 * Acts as three listeners at once: button clicks arrive in onClick, row taps in onTrackClick, and
 * row context menus in onCreateTrackContextMenu. refreshList passes this activity to the
 * PlaylistAdapter three times, once as context and twice as the two listeners.
 */
public class Audio493298 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Passed to AppDetails.getAppName when a share message has no track text and falls back to the
     * app name.
     */
    int themeAttr = -1;

    /**
     * Holds the last swatch color from onToolbarSwatchReady, which also paints the music controls
     * background with it.
     */
    private int toolbarColor;

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission or
     * settings round trip is pending. -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the playlist row position of the pending ringtone request, not
     * a ringtone type. The type is derived from the group when the request finishes. -1 means
     * nothing is pending.
     */
    private int permissionRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused by showToast with new text, so a quick series of mode
     * changes updates one toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. 3 is the
     * indeterminate progress dialog shown while metadata is fetched. 2 is the result dialog that
     * shows the fetched fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Inflated by onCreateDialog for the info dialog, refilled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * Scroll offset of the info dialog's ScrollView. It is reset to 0 for each newly fetched
     * track, saved while the dialog is showing, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are the content of the info dialog. They are filled from file tags
     * or stream metadata and persisted in the instance state, so a recreated activity can redraw
     * the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog is in flight. It is
     * parcelled into the saved state, and on recreation its presence counts as restoring track
     * info.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch (stream, asset or remote). It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against by isNewStreamUrl when a live stream's info is requested, and saved and
     * restored with the instance state. It is volatile because fetch callbacks may run off the
     * main thread.
     */
    volatile String lastStreamUrl;

    /**
     * ARGB white at alpha 0xdf (223 of 255) until applyThemeColor replaces it with the theme's
     * primary text color or a swatch text color.
     */
    private int activeColor = 0xdf_ff_ff_ff;
    /**
     * Color for shuffle and repeat indicators in their off state. It equals activeColor unless the
     * toolbar theme attribute resolves, in which case applyThemeColor sets it to a dimmed form of
     * activeColor.
     */
    private int inactiveColor = activeColor;

    /**
     * True while the info result dialog is up; OK or cancel clears it. When restored as true,
     * onCreate loads the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * When true and both playlist and service exist, track 0 is started once by onServiceConnected
     * or refreshList, which then clear it.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource track arrays need expansion by the playlist manager. The playlist is
     * then loaded from and saved to the JSON file, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The list this screen displays. Receivers replace it with the manager's current playlist, and
     * it is handed to the service before play actions.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Mirrors whatever setTrackTitle last wrote, even when the view was missing. It is saved in
     * the instance state and compared with the "no track" string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * serviceBound is set by the connection callback. serviceBinding is set before bindService, so
     * a second onStart before the callback arrives does not bind again. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference, so it can be null even after connecting; every use
     * checks for null. It is cleared in onDestroy but kept on disconnect.
     */
    private AudioService audioService;
    /**
     * Runs on first connection. It wires up the views, resumes blinking when paused, reconciles
     * which playlist the service holds, and consumes any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // set up one-time stuff
            setupPlayerViews();

            // if we are on a pause position, start the blink timer again
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            // if the service did not have this playlist, load it in.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty list that is a different playlist, nothing is
                // pushed and the service keeps playing its own list. Only an empty or missing
                // service list is replaced with this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the service already holds this playlist, use its copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and player state
                        // shared between screen and service, so the adapter is pointed at that
                        // same object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start the requested track, if any.
                if (autoPlayTrack >= 0) {
                    // When the service was just handed this list above, samePlaylist is true, so a
                    // paused service is not restarted. Example: launched with AutoPlayTrack=3
                    // while the service is paused on this list, nothing plays and the request is
                    // just cleared.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Only reached without an explicit track request; it starts the first row and
                    // clears the flag so it fires once.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Run after the service is known so the shuffle and repeat icons can use its modes
            // when neither preferences nor the playlist supply one.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // set up one-time stuff
            audioCacheService.selectFile("audio_cache.dat");
            // After the cache service connects it is pointed at the shared cache file, and this
            // screen's own cache file is merged in. Until then audioCacheService is null and cache
            // actions fall back to sending intents.
            audioCacheService.loadAndMerge("Audio493298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheServiceBound;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers it when null,
     * and onStop unregisters and nulls it, so registration never doubles.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so it does not touch views after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Feature switches read by the context menu. Ringtone, notification and alarm start false, so
     * those entries are omitted; the share entry and share action start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no request. It is
     * consumed and reset by onServiceConnected or refreshList, whichever sees both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time text so that it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                // Each tick applies the current flag and then flips it. Starting from false, the
                // first tick hides the label, the next shows it, and so on; stopBlink forces it
                // visible again.
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the chain ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a callback still queued after the screen stops returns here
            // and does not reschedule.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means none is available. The label then reads 0:00 and the bar is
            // given -1, which ProgressBar clamps to its minimum.
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormat.format(position);
                setCurrentTime(time);
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // If still playing, schedule the next update.
            if (audioService.isPlaying()) {
                // Queued on the seek bar view, so it is dropped if that view is detached.
                seekBar.postDelayed(progressUpdater, (long)1000);
            }
        }
    };

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and flag state, reads the
     * autoplay extra on a fresh launch, and gets a playlist either synchronously from resources or
     * by asking the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only within this app process and on the main thread;
        // onStart and onStop register and unregister through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493298_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility. The other buttons are only wired to onClick.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this list. Later code such as playTrack and the service receiver
        // calls recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Scroll position is restored from activity preferences by refreshList after each adapter
        // change.
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was pending at save time. Its
        // only use is choosing the playlist load's max age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title view so it survives rotation before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored here, so on recreation the menu can restart refresh
            // progress and keep or drop the refresh item.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // load play list
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is still busy with an earlier request, no new one is sent; its broadcast
        // will reach the receiver registered in onStart.
        if (!Audio493298_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493298_track_types, R.array.Audio493298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). Restoring info dialog state
                // passes 0 instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistFromFile(maxAge);
            }
            else {
                // Non-expandable arrays are built into a playlist right here, synchronously. The
                // key is set before fromResources, and the modes are applied to the returned
                // expander before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio493298/playlist_5";
                expander = expander.fromResources(this, R.array.Audio493298_track_files, R.array.Audio493298_track_titles, R.array.Audio493298_track_descriptions, R.array.Audio493298_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only on a fresh launch; after recreation both flags come from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493298_track_types, R.array.Audio493298_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If no menu exists yet, startRefreshProgress only records the request, and
            // onCreateOptionsMenu shows it later.
            if (Audio493298_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads to ad content layout holder.
        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call into the same holder.
        AdManager.loadAd(this, adContentLayout, AdConfig.AdPosition.CONTENT);

        // The current rotation is recorded on creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme-derived colors until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Handles the playlist manager's results. Load and expand results replace the shown playlist
     * and push it to the service; a failed load triggers expansion; an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Playlist loaded from file...
            if ("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist field is replaced. After the swap, isSamePlaylist would
                // compare against the new list. A service with no playlist counts as playing this
                // list.
                boolean playingThisList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the playlist field is replaced. When no saved preference is found,
                // the fallback uses the outgoing list's modes, not whatever the loaded file
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new playlist.
                Playlist newPlaylist = Audio493298_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist's stored modes are overwritten with the user's current
                    // choice. negotiatePlaylist then hands the list to the service when the
                    // service holds no list or the same playlist, and the list is redrawn,
                    // recolored and saved back to the JSON file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Do playlist negotiation and make sure playlist is up-to-date.
                    negotiatePlaylist(playlist);

                    // Update the recycler list view.
                    refreshList();

                    // Use proper icons and colors based on state.
                    updateModeIndicators();

                    // Save this playlist.
                    savePlaylistToFile();

                    // Update the service playlist if we are playing this list so that any
                    // file deletions or playlist updates will be reflected in what is playing.
                    if (playingThisList) {
                        // Repeats the handoff negotiatePlaylist may already have done, guarded by
                        // the membership captured before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI.
                    setupPlayerViews();

                    // If we are on a pause position, start the blink timer again to
                    // make it flash at the current position.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            // Playlist could not be loaded. Maybe it has not been saved yet.
            else if ("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example when no file has been saved yet, falls back to
                // expanding from the resource arrays; that request also asks the manager to save.
                expandPlaylist();
            }
            // Playlist has been expanded. Get the new ordered list to display.
            else if ("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load branch, except the list is not saved here (the expand
                // request already asked for a save) and the player views are not rebuilt.
                boolean playingThisList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new playlist.
                Playlist newPlaylist = Audio493298_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Do playlist negotiation and make sure playlist is up-to-date.
                    negotiatePlaylist(playlist);

                    // Update the recycler list view.
                    refreshList();

                    // Use proper icons and colors based on state.
                    updateModeIndicators();

                    // Update the service playlist if we are playing this list so that any
                    // file deletions or playlist updates will be reflected in what is playing.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager returned no playlist, so refresh
                // progress does not stay up.
                stopRefreshProgress();
            }
            // Playlist was saved, nothing needs to be done.
            else if ("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // Playlist manager reported an error. See the extra for more detail.
            else if ("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws for any
                // other string. Only ERROR_EXPANDING gets a response, which is to stop the
                // spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the cache manager service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from the audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the player views from service broadcasts for state, position, now-playing text
         * and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback started
            // from another list does not move this screen's seek bar or title. This holds whether
            // or not audio is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState; valueOf throws on any other value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing resets the bar and label to zero and already shows the pause
                    // button, before audio has started.
                    case Preparing:
                        // Get the current track details.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through setupPlayerViews, which reads the duration and restarts
                    // progressUpdater.
                    case Playing:
                        setupPlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopping blanks the title unless it already shows the "no track" string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused leaves the seek bar at the pause point and only blinks the time
                    // label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Just flash the current time text view, leaving the seek bar indicating
                        // the pause point.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their state reflects the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same units as the seek bar maximum, which
                // setupPlayerViews takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the "no track" string. Non-empty text is blanked
                // when the service is stopped and a real title is still showing, which keeps a
                // stale title from returning after stop.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status if we are stopped but still show a title.
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, which also updates statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * An asynchronous task that synchronizes the cache state with the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio493298 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles cache records with files on disk and with the player for each row whose URI
         * the cache knows, and returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Boxed as the task result; onPostExecute redraws the list only when this became true.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run rather than per row.
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean queuedAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // AudioItem.empty() stands in when another playlist is playing, so no row is
                    // treated as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands for "no current track" when another playlist is
                    // playing, so isSameTrack never matches here.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Rows whose URI is unknown to the cache are skipped except for the
                            // current-track marking below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag whose file is missing, or whose cache is
                                // unavailable, is cleared. An uncached record in DOWNLOADED state
                                // is flagged cached if its file exists, and otherwise reset to
                                // NONE.
                                if (cacheItem.cached) {
                                    // If the file has been deleted, fix it up.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Mark it as no longer downloaded.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            // The file is there, mark it as downloaded.
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            // Reset the cache state.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The download branch runs only when auto-download is on and the
                                // record is QUEUED; it starts downloading downloadable, non-live
                                // items. Otherwise any row marked PLAYING or STREAMING that is not
                                // the current track is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (!queuedAutoDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                    // Mark any tracks as "no-longer playing", except the current.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                else {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only file reconciliation is done, and no row's play state
                    // is touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // If the file has been deleted, fix it up.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Mark it as no longer downloaded.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            // The file is there, mark it as downloaded.
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            // Reset the cache state.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The flag is a Boolean because the task's generic result type is Object. The list is
            // redrawn only when the task was not cancelled and something changed.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the player type, binds to AudioService if neither bound nor binding, registers the
     * three local receivers when absent, and draws the player views.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before the call, so a second onStart before onServiceConnected
        // does not bind twice.
        if (!serviceBound && !serviceBinding) {
            // Bind to the service, creating it if needed. The service connection then
            // receives a reference to it.
            serviceBinding = true;
            // The action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receiver for events from audio playback service.
        if (audioServiceReceiver == null) {
            // Filters list every action AudioServiceReceiver branches on, and onStop removes them
            // again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the broadcast receiver for events from the ringtone service.
        if (setRingtoneReceiver == null) {
            // Both ringtone service actions are registered for the ringtone receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the broadcast receiver for events from playlist manager.
        if (playlistManagerReceiver == null) {
            // Lists all five manager actions handled by PlaylistManagerReceiver, including SAVED,
            // which needs no action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up the activity views.
        setupPlayerViews();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist, cancels cache sync, unbinds,
     * unregisters receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlink();

        // Skipped while the manager is already saving, so two save requests are not sent back to
        // back.
        if (playlistExpandable && !Audio493298_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is undone; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release resources
        trackTitle = null;
        // Nulling seekBar ends any progressUpdater chain. With trackTitle null, the next
        // setTrackTitle looks the view up again and setupPlayerViews takes the service's title.
        seekBar = null;

        // Collapses the refresh action and clears the pending flag, so progress is not replayed
        // after the stop.
        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist's state and index to this activity's
        // preferences, where refreshList restores the scroll.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the dialog, fetch and flag state that onCreate reads back. The keys must match the
     * getString, getBoolean and getParcelable calls there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is in flight; onCreate treats the presence of this key as
        // restoring track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // restored default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackScrollView != null) {
                trackInfoScrollY = trackScrollView.getScrollY();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lowercases the fixed text and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493298_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch started from onPrepareDialog and clears the pending item before
        // teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same holder used in onCreate.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the color is then left as is and applyThemeColor still runs with the
        // text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColor fall back to the theme's primary text color.
        applyThemeColor(textColor);
    }

    /**
     * Derives active and inactive colors, then tints every control. The shuffle and repeat
     * indicators get the inactive color here regardless of mode, until updateShuffleIcon or
     * updateRepeatIcon recolors them.
     */
    private void applyThemeColor(int color) {
        // With -1 and no resolvable toolbar theme, activeColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is dimmed only when the toolbar
        // theme attribute resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, resId), activeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        title = (TextView)findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView)findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(activeColor);
        }
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, a SAVED
     * status reloads the file with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // get the state of the playlist.
            PlaylistStatus status = Audio493298_PlaylistManager.getStatus(this);

            // Re-expand or reload the playlist depending on its state.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void loadPlaylistFromFile(long maxAge) {
        // Sends a LOAD request with the JSON file name and max age. Results come back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.action.LOAD", null, this, Audio493298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493298_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the expand request, unlike LOAD and SAVE, which use the
        // activity.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493298_PlaylistManager.class);
        // This expander carries only key, modes and owner, with no tracks. The resource array ids
        // go in the intent for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493298/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is published through the manager's static holder before the service starts, so
        // the manager can pick it up when the intent arrives.
        Audio493298_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493298_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493298_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493298_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493298_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493298_playlist.json");
        // Asks the manager to save once expansion completes, which is why the EXPANDED branch of
        // the receiver does not save.
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spinner stays until the receiver sees EXPANDED or an ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Routes the control buttons by view id.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int rid = view.getId();
        // Play hands the current playlist to the service, then asks it to play at the playlist's
        // current index, or 0 when no playlist exists.
        if (rid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (rid == R.id.pause) {
            // Pause and stop are sent to the service regardless of which playlist it holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (rid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (rid == R.id.prev) {
            // When the service holds this list, the service moves to the previous track. Otherwise
            // only the local cursor moves and the rows redraw, so the next Play starts from there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Set the player to the previous track.
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (rid == R.id.next) {
            // Same split as previous: the service advances when playing this list; otherwise the
            // local cursor advances with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Set the player to the next track.
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (rid == R.id.indicator_shuffle) {
            // Toggles between the two shuffle states; setShuffleMode persists and announces the
            // choice.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (rid == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // state.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Builds a row menu in which the group id selects the action and the item id carries the row
     * position; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // A missing playlist or out-of-range row produces an empty menu.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry (group 6) is added only for rows that resolve to an item;
            // otherwise the header falls back to a generic title.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and telephony; notification and alarm need only
        // their flags.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, and the group id picks the action; any unhandled group goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 is not a track position.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set sounds, 4 shares, 11 to 13 download or cancel caching, 14 and 15 play,
        // 16 to 18 pause, stop or reset, 19 deletes the cached file, and 6 shows track info.
        switch (item.getGroupId()) {
            case 1:
                // Each sound group first needs system-settings write access. Without it, a dialog
                // leads to the settings screen, and onActivityResult resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share this track.
                if (shareEnabled) {
                    // Shares a text line describing the row's track. A missing playlist or row
                    // shows a toast and starts nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            // Falls back to a message naming the app when the built text is empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppDetails.getAppName(this, themeAttr));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Generate a pending intent for the cache manager auto-download
                        // to use to start playback.
                        int requestCode = RequestCodes.next();
                        // Builds a play intent for the service, carrying row index, playlist id,
                        // manager prefix and title. It is wrapped in a PendingIntent that the
                        // cache runs when the download finishes.
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playAfterDownloadIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                        playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                        playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493298_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", itemTitle);
                        }
                        // A second PendingIntent lets the service reload this screen's playlist
                        // file. Both take their own RequestCodes.next() value, so the two
                        // PendingIntents to the same service stay separate instead of matching and
                        // sharing extras.
                        Intent playlistLoadIntent = Audio493298_PlaylistManager.createLoadIntent(this, "Audio493298_playlist.json");
                        playAfterDownloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAfterDownloadIntent, 0);
                        if (pendingIntent != null) {
                            // Start the file download. When it finishes, start playback.
                            if (audioCacheService != null) {
                                // A bound cache service gets the call directly. Otherwise an
                                // intent to AudioCacheService carries the URI, autoplay flag and
                                // play PendingIntent.
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Send intent to audio download service.
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are never queued; the download has
                    // no autoplay.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Send intent to cache manager service.
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, so nothing happens before it connects.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both play groups start the row through playTrack.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current index of the list the
                // service holds; otherwise they are silently ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean queueChanged = false;

                    // For the current row the service seeks to 0 and its cached size is reset. For
                    // other rows only the size is reset, and only when the cache service is bound.
                    // Either change redraws the list.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        queueChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        queueChanged = true;
                    }

                    if (queueChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached audio file.
            case 19:
                // Deletes the cached file through the bound service, or through an intent to the
                // cache service when unbound.
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        // Send intent to cache manager service.
                        Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Stores the row as the pending item; showing the progress dialog makes
                        // onPrepareDialog start the metadata fetch.
                        pendingItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports a non-phone
        // device.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs with the settings permission already held. It records the pending group and row, then
     * either asks for storage permission (with a rationale dialog when Android suggests one) or
     * sets the sound directly.
     */
    private void setRingtoneWithPermission(int requestCode, int pos) {

        permissionRequestCode = requestCode;
        permissionRingtoneType = pos;

        // Android 6.0+ check to make sure we have permission to write to storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Android is telling us this would be a good time to explain why we need this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using the stored group as request code; cancel or
                // dismissal clears the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio493298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                            }
                        });
            }

            // request the permission now.
            else {
                // The group number (1 to 3) doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Audio493298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
            // (2), 3 to TYPE_ALARM (4).
            switch (requestCode) {
                case 1:
                    setRingtone(pos, 1);
                    break;
                case 2:
                    setRingtone(pos, 2);
                    break;
                case 3:
                    setRingtone(pos, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Records the pending group and row, then explains the need; OK opens the system
     * write-settings screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int permisionRequestCode, int pos) {
        permissionRequestCode = permisionRequestCode;
        permissionRingtoneType = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev710560.app928037");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio493298.this.permissionRequestCode = -1;
                        Audio493298.this.permissionRingtoneType = -1;
                        break;
                    default:
                        Audio493298.this.permissionRequestCode = -1;
                        Audio493298.this.permissionRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio493298.this.permissionRequestCode = -1;
                Audio493298.this.permissionRingtoneType = -1;
            }
        });
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio493298.this);
        }

        return result;
    }

    /**
     * Finishes a storage-permission request. A granted result sets the sound for the stored row
     * using the group's type mapping, and the pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored row position, not the request code, is passed as the track; an
                    // empty result array means the request was cancelled.
                    setRingtone(permissionRingtoneType, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRingtoneType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, it is retried through setRingtoneWithPermission, which next checks
     * storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultedIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultedIntent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or
     * outside-tap dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Validates storage, playlist, row, item type and device, then asks SetRingtoneService to
     * install the track as the given RingtoneManager type. Each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {

        // Checked first because the toast text names the sound type through getTypeName.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Set up the intent.
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without it.
                    if (isPhoneDevice() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the whole item, the playlist folder and the type as
                        // extras.
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only and other states fail.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to a label. Any type other than ringtone, notification or alarm
     * throws, which the mapping in this activity never produces.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the share text. With a title, album, artist and year go in parentheses, then a
     * shareable URI is appended. Without a title, the URI alone is used. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". The result is wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album leads when present, followed by artist and year with commas; any missing
                // part is skipped without a stray comma.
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
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only URIs the item reports as shareable are appended, separated by a space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // A null item or one with neither title nor URI still returns the format with an empty
        // argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Attaches a new adapter or hands the current one the new playlist, restores the saved scroll,
     * and consumes a pending autoplay request when the service is present. If the service is
     * absent, requests stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // If the adapter has not been attached yet or has been detached, create a new adapter
        // and then set its content and attach it.
        if (recyclerView.getAdapter() == null) {
            // attach a new adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio493298
                    )
            );
        }
        // otherwise, just set the updated list content.
        else {
            // The existing adapter is reused, so its listeners stay attached and only the data
            // changes.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or row 0 if nothing was saved.
        restoreListPosition();

        // If we are playing and the track needs to change, change it now.
        if (playlist != null && audioService != null) {
            // Plays the requested track only when the service is stopped, or paused on another
            // list, so current playback of this list is not restarted. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Same guard for the first-track request.
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so the autoplay flag is left as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes. Scroll position goes to
        // getPreferences, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. Because getSavedShuffleMode substitutes SEQUENTIAL for a
        // missing key, the playlist and service are asked only when it returns null.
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        // The stored string must be a ShuffleMode name; valueOf throws on anything else.
        return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and preferences in that
     * order, then shows a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notifyWhat) {
        // Update AudioService.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update local playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the button icon.
        updateRepeatIcon(mode);

        // Update local preferences for use when playlist does not exist yet.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        // Notify user of the change.
        if (notifyWhat != null && notifyWhat.length() > 0) {
            showToast(notifyWhat);
        }
    }

    /**
     * Applies a shuffle mode to the local list, then the service's list, the icon and preferences.
     * Only switching to SHUFFLE reorders; returning to SEQUENTIAL just changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notifyWhat) {
        // Update local playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update AudioService.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the local one. When
                // both are the same object, the local shuffle already reordered it, and
                // hasSameOrder prevents a second shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the button icon.
        updateShuffleIcon(mode);

        // Update local preferences for use when playlist does not exist yet.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Notify user of the change.
        if (notifyWhat != null && notifyWhat.length() > 0) {
            showToast(notifyWhat);
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list; position 0 is
            // stored instead.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            // The player state and current index are stored only when a playlist exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Scroll is restored even before the adapter has rows; scrollToPosition is applied at the next
     * layout.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * Needs the bound cache service to resolve the file path; an empty or null name counts as
     * missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the proposed playlist to the service, carrying over the current track position.
    private void negotiatePlaylist(Playlist proposedPlaylist) {
        // Also sets the service's start index to 0. Nothing happens without both a service and a
        // proposed list.
        if (audioService != null && proposedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkThread();
                // Only when the service's list differs from this one is the current position
                // recomputed. The same list object keeps the service's index as is.
                if (oldPlaylist != proposedPlaylist) {
                    // A different playlist makes the method return without touching the service,
                    // which keeps playing its own list.
                    if (!oldPlaylist.isSamePlaylist(proposedPlaylist)) {
                        return;
                    }
                    // If old playing track has not changed, carry over the track position.
                    // Otherwise, find the new position of the current track.
                    int pos = oldPlaylist.getCurrentIndex();
                    // Example: the old list's index 2 holds track X and the service's current item
                    // is X, so the new list's cursor becomes 2. If the current item is Y, the new
                    // list is searched for Y by item and then by URI. If Y is absent, pos becomes
                    // -1 and the cursor stays put.
                    if (pos == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            pos = proposedPlaylist.indexOf(current);
                            if (pos == -1) {
                                pos = proposedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // Only an index valid in the new list is applied, so shrinking lists do not
                    // get an out-of-range cursor.
                    if (proposedPlaylist.isValidIndex(pos)) {
                        proposedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's player state is copied whenever it already had a list, including
                // when the same object is passed.
                proposedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the service had no list, the same object, or the same playlist under
            // another object.
            audioService.setPlaylist(proposedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reapplies the icon state from preferences, falling back to the playlist and then the
     * service.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493298.PlaylistManager.action.SAVE", null, this, Audio493298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493298_playlist.json");
        // The manager reads the list from its static holder, so publishing must come before
        // starting the SAVE request.
        Audio493298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row taps with negative positions, which can come from rows without a valid position, are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the cursor, then asks the service to play this list from the row. Nothing is sent if
     * the adapter has no item there or the service is not connected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is checked through the adapter, so a row the adapter cannot resolve sends no
        // play request.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Set up the service playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Now send a play intent so the audio service will use the specified playlist to play the specified track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title reference makes setupPlayerViews take the service's now-playing
            // text.
            trackTitle = null;

            // Bind to the service if not bound yet; otherwise update the views now.
            if (!serviceBound) {
                // Unbound: the play intent is reused for binding, and onServiceConnected then sets
                // up the views. Bound: the views update now.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupPlayerViews();
            }
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. The seek bar is looked up
     * each time because onStop drops the reference.
     */
    private void setupPlayerViews() {

        // Time/seek bar are not found, none of the rest will be found.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is treated as the marker for the whole control block; without it nothing
        // else is touched.
        if (seekBar == null) {
            return;
        }

        // The idle state (disabled bar, zero times, "no track", play button shown) applies when
        // the service is absent or holds another list.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        // A loaded track sets the bar maximum to the duration so progress values match positions.
        if (audioService.isTrackLoaded()) {

            // Get the current track duration.
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // Show the track title if none is shown yet.
            if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set the seek progress.
            int position = audioService.getCurrentPosition();
            // A position or duration of -1 shows as 0:00.
            String time = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormat.format(position);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTime(time);

            // Set the total time.
            time = "0:00";
            position = audioService.getDuration();
            if (position != -1) {
                time = TimeFormat.format(position);
            }
            setTotalTime(time);

            // Be sure to start it going again.
            if (audioService.isPlaying()) {
                // Restarts the once-a-second poll that progressUpdater keeps going while playing.
                seekBar.postDelayed(progressUpdater, (long)1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener replaces any earlier one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                // Only user drags act. The service seeks only while it holds this list, but the
                // label follows the drag either way.
                if (fromTouch && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormat.format(progress);
                    setCurrentTime(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Final button state comes from the service's playing flag, after any early return above.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Empty or null messages show nothing.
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
     * The label is looked up once and cached; onStop does not clear it, unlike the title and seek
     * bar.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so statusText matches what was requested even when the
        // view is absent.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Re-finds the seek bar if onStop cleared it, then zeroes the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the flag says playing and the service holds this list; otherwise
        // play shows. When both buttons exist, exactly one is visible.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        // toggle play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts toggling the time label; stopBlink ends it.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it does not stay hidden on an off tick. Nothing
     * happens if the label was never looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Off uses the shuffle drawable with the inactive color, and on keeps the current drawable
     * with the active color. Any other value gets the off look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null is never new. Example: with lastStreamUrl "a", "b" is new and "a" is not.
     */
    private boolean isNewStreamUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastStreamUrl);
    }

    /**
     * OFF and ALL_TRACKS use the repeat drawable, and ONE_TRACK the repeat-one drawable. OFF is
     * tinted inactive, both repeating modes active, and any other value gets the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startRefreshProgress() {
        // Without a menu item yet, the request is remembered for onCreateOptionsMenu. Otherwise
        // the item's action view is expanded as the progress indicator.
        startProgressPending = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are cleared, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata streamMetadata) {

        // StreamMetadata.empty() is compared by reference, so only the shared empty instance
        // counts as having no metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title is appended after a blank line. Example: item "Radio" and
            // song "Tune" give "Radio", two line separators, then "Tune".
            trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? (item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle())
                    : item.title;

            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            String shoutcast = getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamMetadata.bitrate);

            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then posts the dialog switch to the main-thread handler, because the
     * metadata listener may fire off the UI thread.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamMetadata streamMetadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next request builds it
                    // afresh and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    showTrackInfo(item, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are built once per id; onPrepareDialog runs before every showing. The info
     * dialog is kept and refilled each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the showing flag, so a later save does
                                // not restore the dialog.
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog only when a task is
                        // running; with no task the dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the saved fields. For the progress dialog,
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped unless the showing flag is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // An empty or missing title shows the "has no title" string instead.
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a line and a text view: all three are shown
            // with non-empty text and hidden (GONE) otherwise. Album, year, stream and description
            // repeat this pattern.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scroll is restored only when a description exists. Posting runs it after
                    // layout, when the content height is known.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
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
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Chooses the fetch by item type. Live streams with a new URL query stream metadata;
            // other streams show at once without it; assets read tags from the packaged file;
            // everything else reads tags remotely.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Is it a stream?
                if (item.type.isLiveStream()) {
                    // If it is a new stream url, use it to get metadata.
                    if (isNewStreamUrl(item.uri)) {
                        // Keeps the item pending until onTrackInfoReady clears it; a null metadata
                        // result is replaced by the empty instance.
                        pendingItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStreamMetadata(StreamMetadata streamMetadata) {
                                onTrackInfoReady(item, streamMetadata != null ? streamMetadata : StreamMetadata.empty());
                            }
                        };
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Show the track info without stream metadata.
                    onTrackInfoReady(item, StreamMetadata.empty());
                    return;
                }

                // Otherwise read the track details from the file.
                pendingItem = item;
                // Receives file tags. An empty title falls back to the item's title, and the
                // stream section stays empty.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Assets are opened from the playlist folder. The fixed folder name is used when
                // no playlist exists, and the bare URI when the folder is empty.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String assetUri = item.uri;
                        String assetPath = playlist != null ? playlist.folder : "Audio493298/playlist_5";
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                        String assetFile = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + assetUri : assetUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, showing only
                        // the item's own title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    showTrackInfo(item, StreamMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote tracks are fetched by URI; the same listener finishes the dialog.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore without a fetch, the progress
            // dialog is removed through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // set the initial state of the shuffle and repeat indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry for any mode other than one track or all
                // tracks.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon while share is enabled;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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
            // Don't allow share.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference lets
        // startRefreshProgress expand it, and a request made earlier is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        }
        else {
            // The reference is cleared along with the item, so later progress requests are only
            // remembered.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles this screen's menu actions. Items left with a false result go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // Handle item selection
        Intent intent;
        String shareMessage;
        int rid = item.getItemId();
        // Jumping to the current track only shows a toast.
        if (rid == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (rid == R.id.shuffle_mode_on) {
            // Shuffle entries are handled here and still passed on, because result is set to
            // false.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }
        else if (rid == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        }
        else if (rid == R.id.repeat_mode_off) {
            // Repeat entries are applied only when a playlist exists; otherwise the superclass
            // gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                result = false;
            }
        }
        else if (rid == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                result = false;
            }
        }
        else if (rid == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                result = false;
            }
        }
        else if (rid == R.id.refresh) {
            // Re-expand the whole playlist.
            saveListPosition();
            // The scroll is saved before re-expanding, so refreshList can restore it once the new
            // list arrives.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (rid == R.id.share) {
            // Share what is now playing.
            shareMessage = "";
            // With a loaded track the service's now-playing text is preferred, skipping empty text
            // and the "no track" string, and a shareable URI is appended after a space.
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem artItem = audioService.getCurrentItem();
                if (artItem != null && artItem.hasShareableUri()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += artItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track, the local current row is described, if the playlist has
                // a current index.
                shareMessage = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty message falls back to naming the app, so the share intent always carries
            // text.
            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppDetails.getAppName(this, themeAttr));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
        }
        else if (rid == R.id.stop) {
            // stop the player
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else {
            result = false;
        }

        // Anything not fully handled above, including unknown ids, is offered to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
