/*
 * Shows a fixed list of audio tracks with playback controls, and drives playback through a bound
 * AudioService and cached downloads through AudioCacheService. When the track resources are
 * expandable, the playlist is loaded, expanded and saved by Audio493304_PlaylistManager. Each
 * request is an intent to that manager, the playlist is handed over through the manager's static
 * current-playlist slot, and the results come back as local broadcasts to PlaylistManagerReceiver.
 * Playback state broadcasts reach AudioServiceReceiver, which updates the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the activity's and the service's playlist. The service binding and all
 * receivers are set up in onStart and released in onStop, and the track context menu opens a
 * metadata dialog, shares a track, sets ringtones after permission steps, or controls caching.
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
 * Handles clicks on the transport and mode buttons itself, and receives the adapter's row taps in
 * onTrackClick and its long-press menus in onCreateTrackContextMenu, so all list interaction comes
 * back into this activity.
 */
public class Audio493304 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills it; for the progress dialog, preparing it is also what starts the
     * metadata fetch.
     */
    private static final int DLG_TRACK_INFO_VIEW = 2,
                             DLG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * ringtone request that was waiting on that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // context menu groups; the first three are also used as permission request codes
    private static final int
            RINGTONE_RECEIVER = 1,
            NOTIFICATION_RECEIVER = 2,
            ALARM_RECEIVER = 3,
            CONTEXT_MENU_SHARE = 4,
            CONTEXT_MENU_TRACK_INFO = 6,
            CACHE_PLAY_NOW = 11,
            CACHE_AUDIO = 12,
            STOP_CACHE_AUDIO = 13,
            PLAY_CACHED_AUDIO = 14,
            PLAY_WHILE_CACHE = 15,
            PAUSE_CONTEXT = 16,
            STOP_CONTEXT = 17,
            RESET_POSITION_CONTEXT = 18,
            DELETE_CACHED_AUDIO = 19;
    /**
     * Keys for the track info dialog's texts and its scroll offset. onSaveInstanceState writes
     * them and onCreate reads them back, so a recreated activity can show the same dialog content.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle",
            BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist",
            BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear",
            BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Mirrors needRefreshAction, which decides whether the options menu keeps the refresh item.
     */
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    /**
     * Stores lastBadHtml, the stream address whose status page last produced empty metadata, so
     * that page is not fetched again after recreation.
     */
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Stores statusText; onCreate puts it back into the title view through setTrackTitle.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Mirrors startProgressPending, so a refresh progress requested before the menu existed still
     * shows after rotation.
     */
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Mirrors playlistExpandable; onCreate relies on it when the manager is busy and the flag is
     * not computed again.
     */
    private static final String BUNDLE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds the pending AudioItem as a parcelable rather than a flag; onCreate treats its presence
     * as an interrupted metadata fetch.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    static private boolean ready = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Swatch color from onToolbarSwatchReady, applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when no title view exists. Code
     * compares it with the no_track string to decide whether a new title may replace it, and saves
     * it in the bundle.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every use is
     * null-checked because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When non-null, cache actions call this object directly; when null they send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null only while registered: onStart creates and registers each receiver, and onStop
     * unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation, cancelled in onStop so it does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills its fields and onSaveInstanceState reads
     * its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is set to 0 whenever new info is shown and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    // current track info
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress. It is saved in the
     * bundle, and when onCreate finds it the playlist is reloaded with no age limit.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Written from the metadata callback, which may run off the main thread. It holds the address
     * of the last live stream whose status page gave empty metadata, so isNewHtml can skip
     * fetching it again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;   // true if user can refresh playlist
    /**
     * When true, the next playlist refresh or service connection starts track 0 if the service is
     * idle or paused on another playlist.
     */
    private boolean refreshPending;
    /**
     * Set true when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show refresh progress. It is null until
     * onCreateOptionsMenu runs, and stays null when the refresh action was removed.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending; // start progress when the refresh item is ready
    /**
     * Read by onCreateOptionsMenu; it is only set true when the playlist resources are expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected or syncWithService it may be the same
     * object the service plays from, so changes to it can reach the service directly.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheItem;
    /**
     * The seek bar and title view are looked up lazily and set to null in onStop and playTrack, so
     * the next use fetches the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int fallbackArt = -1;
    /**
     * Ringtone action group (RINGTONE_RECEIVER, NOTIFICATION_RECEIVER or ALARM_RECEIVER) and track
     * index kept while a settings screen or permission dialog is open. Both are -1 when nothing is
     * pending, and are reset on decline or after setting.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with alpha 0xDF until applyToolbarColors replaces them. activeColor is the
     * dimmed form of primaryColor; the shuffle and repeat indicators use it when their mode is off
     * and use primaryColor when it is on.
     */
    private int primaryColor = 0xDFFFFFFF,
                activeColor = 0xDFFFFFFF;
    /**
     * bindRequested is set before bindService so onStart does not bind twice while a connection is
     * still pending. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false; // set just before bindService
    /**
     * These flags gate the context menu entries. With the values set here, the track menu offers
     * the track info and share entries and no ringtone, notification or alarm entries.
     */
    private boolean ringtoneAllowed = false,
                    notificationAllowed = false,
                    alarmAllowed = false,
                    shareAllowed = true,
                    shareMenuEnabled = true;
    private boolean progressVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    private int autoPlayIndex = -1; // index of track to play once the list is ready

    /**
     * Connects the activity to the playback service and reconciles the two playlists before any
     * pending auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder passes the service through serviceReference, whose get() may return null;
            // the checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar reflects whatever playlist
            // the service held at connect time.
            updateSeekBar();
            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startProgressBlink();
            }
            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's object so both share position and state. If the service is
            // empty, it gets the activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    // service was already loaded
                    if (playlist.isSamePlaylist(svcList)) {
                        // same playlist: use the service's version of it
                        playlist = svcList;
                        // The service is told to start from index 0 and not to auto-play, so
                        // playback only begins through an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    // service is new
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play from the launching intent fires only when the service is stopped, or
                // paused on a different playlist. For example, with AutoPlayTrack = 2 and the
                // service paused on this same list, nothing plays; the index is cleared either way
                // so a later reconnect does not fire it again.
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
            // Indicators are refreshed last because the mode fallbacks may read the playlist or
            // the service chosen above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its cache file is selected first and the activity's own
     * cache file is then merged into it, so the merge goes into the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it is started while
     * paused and stopped by resetProgressBlink, which forces the label visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
        new Runnable() {
            @Override public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        progressVisible ? View.VISIBLE : View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
            }
        }
    );

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself after pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Named preferences shared by the shuffle and repeat settings, separate from the per-activity
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev710560.app928037.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored string is not a constant, and the result is null only when no preferences object
     * was returned.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            );
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Same as loadRepeatPref for shuffle, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * The stored preference wins. Because the read supplies a default, the playlist, service and
     * SEQUENTIAL fallbacks are reached only when getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;
        result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // default value
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode: stored preference, then the local playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // default value
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The expander built here is handed over through a static pending slot before the service is
     * started. The manager must pick it up, so setCurrentPlaylist has to run before startService.
     */
    private void expandPlaylist() {
        // EXPAND action addressed to the playlist manager; all track data travels as resource ids
        // in extras rather than as contents.
        Intent intent = new Intent(
            "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio493304_PlaylistManager.class);

        // Describes the playlist to expand: a fixed id, automatic expansion, and the current
        // shuffle and repeat modes, so the expanded list starts in the modes the user chose.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio493304/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The built playlist must be in the manager's static slot before startService delivers the
        // intent, as the method comment requires.
        Audio493304_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio493304_track_files);
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio493304_track_titles);
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio493304_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio493304_track_types);
        // The manager writes the expanded list to this JSON file; the load and save requests use
        // the same name, so they read and write the same list.
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
            "Audio493304_playlist.json");
        // Asks the manager to save right after expanding, which is why the EXPANDED handler in
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        // Shows refresh progress now, or marks it pending until the options menu exists.
        showRefreshItem();
    }

    /**
     * Uses the same handoff as expandPlaylist: the playlist is placed in the manager's static slot
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.SAVE",
            null,
            this,
            Audio493304_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
            "Audio493304_playlist.json");
        Audio493304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list no older than maxAge milliseconds; 86400000 ms
     * is 24 hours and 0 means no age is accepted. A PLAYLIST_NOT_LOADED reply makes
     * PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.LOAD",
            null,
            this,
            Audio493304_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
            "Audio493304_playlist.json");
        intent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /** call from event handler to set mode */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the local playlist, the indicator is updated, and the
        // preference is written with a synchronous commit, so a following getRepeatMode reads the
        // new value at once.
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
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled at once. Choosing SEQUENTIAL only records the mode and does
        // not reorder anything here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist svcList = (audioService != null) ?
            audioService.getPlaylist() : null;
        // The service's list is reshuffled only when hasSameOrder reports it differs from the
        // local list. When both fields hold one shared Playlist, as after onServiceConnected
        // adopts the service's list, it is therefore not shuffled a second time.
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The icon shape separates one-track from all-tracks repeat, and the color separates off
     * (dimmed activeColor) from on (primaryColor).
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp
                ));
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp
                ));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp
                ));
                image.setColorFilter(ThemeUtils.getColorFromAttr(this,
                    R.attr.colorPrimary
                ));
                image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp
                ));
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
             }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the dimmed color; SHUFFLE only recolors and keeps the
     * drawable already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(
            R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp
                ));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp
                ));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Re-reads both modes through their fallback chains so the indicators match preferences after
     * a playlist or service change.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The label is looked up on first use; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(String sTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(sTime);
        }
    }

    private void setTotalTime(String sTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(
                R.id.time_total
            );
        }
        if (totalTimeView != null) {
            totalTimeView.setText(sTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String sTitle) {
        statusText = sTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(sTitle);
        }
    }

    /**
     * Wires the controls and list, restores saved state, reads the auto-play request, then either
     * starts a playlist load or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean fShowingTrackInfo = false,
                gettingTrackInfo = false;

        setToolbarTitle(R.string.Audio493304_activity_title);

        // Inflates the music controls into the stub. NO_ID lets the inflated root keep the id from
        // its own layout instead of receiving one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain this id, because later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog and title state. A pending metadata item means a fetch was interrupted,
        // and gettingTrackInfo then forces an immediate reload below.
        if (savedInstanceState != null) {
            fShowingTrackInfo = savedInstanceState.getBoolean(
                BUNDLE_SHOWING_TRACK_INFO
            );
            showingTrackInfo = fShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                BUNDLE_LAST_BAD_7_HTML
            );
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_TITLE
            );
            trackInfoAlbum = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_ALBUM
            );
            trackInfoArtist = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_ARTIST
            );
            trackInfoYear = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_YEAR
            );
            trackInfoShoutcast = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_SHOUTCAST
            );
            trackInfoDescription = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_DESCRIPTION
            );
            trackInfoScrollY = savedInstanceState.getInt(
                BUNDLE_TRACK_INFO_SCROLL_Y,
                0
            );
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Puts the saved title back on screen before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_PLAYLIST_EXPANDABLE);
        }
        { // check intent flags
            Intent intent = this.getIntent();
            // The auto-play index is read only on a fresh start, so recreating the activity after
            // rotation does not start the track again.
            if (intent != null && savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra(
                        "AutoPlayTrack",
                        -1);
                intent.getBooleanExtra(
                        "fromNotification",
                        false);
            }
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built directly from resources. When the manager is already loading or
        // expanding, the activity waits for its broadcast instead.
        if (!Audio493304_PlaylistManager.isLoadingOrExpanding(
            this
        )) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio493304_track_types,
                R.array.Audio493304_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload at once if track info is on screen, else accept a day-old list
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                    0L :
                    86400000L);
            } else {
                // Non-expandable path: the playlist is built synchronously with the stored modes
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio493304/playlist_9";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                    R.array.Audio493304_track_files,
                    R.array.Audio493304_track_titles,
                    R.array.Audio493304_track_descriptions,
                    R.array.Audio493304_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // audioService is still null in onCreate, so refreshList only shows the list; any
                // auto-play waits for onServiceConnected.
                refreshList();
            }
        } else {
            // The expandable flag is computed again only on a fresh start; after recreation the
            // bundle already restored it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio493304_track_types,
                    R.array.Audio493304_track_files
                );
            }

            // An expansion already running shows its progress in the refresh item.
            if (Audio493304_PlaylistManager.isExpanding(
                this
            )) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout),
            AdConfig.AdPosition.CONTENT
        );

        // The display rotation at creation time is recorded in screenRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1); // default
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material"
        );
    }

    @Override protected void onUserLeaveHint() {
        // intentionally empty
    }

    /**
     * The scroll offset is saved only while the dialog shows; otherwise onCreate reads the default
     * 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS, startProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(BUNDLE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to AudioService once, registers the three local receivers, and
     * refreshes the seek bar from whatever state is known.
     */
    @Override public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // A START intent with auto-create; the connection callback fills audioService once binding
        // completes.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev710560.app928037.audio.action.START",
                null,
                this, AudioService.class
            );
            intent.putExtra(
                "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE",
                0
            );
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers only get intents sent through LocalBroadcastManager inside this process.
        // A null field means not yet registered, so onStart never registers the same receiver
        // twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioReceiver,
                    filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver,
                    filter
                );
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter
                );
            }
        }
        // The service may not be connected yet; in that case this shows the idle state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Releases in reverse of onStart: stops blinking, saves an expandable playlist unless the
     * manager is already saving or expanding, cancels cache work, unbinds, unregisters receivers,
     * and drops cached views.
     */
    @Override public void onStop() {
        super.onStop();
        resetProgressBlink();
        if (playlistExpandable && !Audio493304_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioReceiver
            );
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                ringtoneReceiver
            );
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistReceiver
            );
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups after a restart fetch them again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * When the activity returns from the stopped state, the manager's saved status decides what
     * happens: EXPANDED starts a new expansion and returns, SAVED reloads the list with the
     * 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493304_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playlist cursor each time the activity leaves the foreground.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and service reference before
     * the superclass tears down.
     */
    @Override public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Coming back from the write-settings screen, the permission is checked again instead of
     * trusting the result code. If it is granted and a request is pending, the flow continues to
     * the storage permission step; otherwise the pending request is dropped.
     */
    @Override public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    requestStorageThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by view id, since one listener serves all transport and mode buttons.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int controlID = v.getId();
            if (controlID == R.id.play) {
                // Play hands the local playlist to the service and starts playback at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    intent.putExtra(
                        "com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0)
                    );
                    intent.putExtra(
                        "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE",
                        0
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()
                    ));
                }
            } else if (controlID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()
                    ));
                }
            } else if (controlID == R.id.prev) {
                // When the service holds this playlist it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn to show the new position, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if (controlID == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist, and
                // otherwise the local cursor moves with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                            null,
                        this,
                        audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if (controlID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (controlID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist by isSamePlaylist, whether or not anything
     * is playing; callers use it to decide whether service state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
           (playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())
           );
    }

    /**
     * -1 means no swatch, so the bar background is left alone and only the foreground colors are
     * applied.
     */
    @Override protected void onToolbarSwatchReady(int swatchRGB, int color) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * With -1, primaryColor becomes the primary text color of the toolbar theme; if that theme
     * attribute does not resolve, primaryColor keeps its earlier value. activeColor is then the
     * dimmed form of primaryColor, or equal to it when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        activeColor = primaryColor;
        int theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor =
            ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
            (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView =
            (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        // controls
        ImageView prevButton =
            (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =
            (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // The mode indicators get the dimmed color here; updateModeIndicators later recolors
            // whichever mode is on.
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalButton =
            (TextView)findViewById(R.id.time_total);
        if (timeTotalButton != null) {
            timeTotalButton.setTextColor(primaryColor);
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is kept as an always-shown action or removed. The refresh item is kept only
     * when needRefreshAction is set, and any progress that was requested before the menu existed
     * is started now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false // Do our own share item
        );
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.CONTENT
        );
    }

    /**
     * Refresh saves the list position first, so the list can be scrolled back after the expanded
     * list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries are handled only when a playlist exists; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode changes.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.share) {
            String text = "";
            // For a loaded service track the text is the listening_to line, then the item's
            // address if it is shareable, separated by a space; the no_track text is never shared
            // as a title.
            if (audioService != null && audioService.isTrackLoaded()) {
                // first, say what we are listening to
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem curItem = audioService.getCurrentItem();
                if (curItem != null && curItem.hasShareableUri()) {
                    // next, add the station URL
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += curItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text falls back to the listening_to line with the app name.
            String shareText = text.length() == 0
                ? getString(R.string.listening_to,
                    AppDetails.getAppName(this, fallbackArt))
                : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                ));
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The view dialog is inflated each time it is created, and both of its buttons clear
     * showingTrackInfo. Callers use removeDialog, so each showDialog builds the dialog again and
     * runs onPrepareDialog with fresh data.
     */
    @Override protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case DLG_TRACK_INFO_VIEW:
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info,
                null
            );
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DLG_TRACK_INFO_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and drops the pending item, so no
            // result dialog follows.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DLG_TRACK_INFO_PROGRESS);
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
     * For the view dialog, fills each section from the trackInfo fields. For the progress dialog,
     * starts the fetch that later shows the view dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DLG_TRACK_INFO_VIEW:
            // If the dialog is being prepared without info to show, its contents are left as they
            // are.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title)
                );
            }
            // Artist
            {
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text appear together only for a non-empty value; otherwise
                // all three are GONE, so no empty row shows. The album, year, stream-status and
                // description blocks below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            // Album
            {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                View divider = trackInfoView.findViewById(R.id.album_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            // Year
            {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                View divider = trackInfoView.findViewById(R.id.year_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            // Shoutcast
            {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            // Description
            {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                View divider = trackInfoView.findViewById(R.id.description_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll back to where it was before
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text is laid out; applied
                            // earlier, it would be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DLG_TRACK_INFO_PROGRESS:
            // Copied to a final local so the callbacks below report the item that was asked for,
            // even if pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams read a status page instead of tags. A page already known to give
                // empty metadata is skipped, and the dialog shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override public void onStreamMetadata(final StreamMetadata info) {
                                // The task gives the empty metadata when the status page cannot
                                // be read or is no status page.
                                if (info == StreamMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        metadataTask = task;
                        // The task reports through the callback; the dialog stays up until
                        // showTrackInfo removes it.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    // A file's tags carry no stream status, so the info shows with none.
                    @Override public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        showTrackInfo(item, StreamMetadata.empty(), title, album, artist, year);
                    }
                };
                // Assets are opened from the playlist's folder, or from the playlist id path when
                // there is no playlist; an empty folder leaves the bare file name. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio493304/playlist_9";
                        String path = folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    Toast.makeText(
                                            Audio493304.this,
                                            getString(R.string.error_getting_track_info),
                                            Toast.LENGTH_LONG
                                    ).show();
                                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their tags read from the uri
                // by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the dialog is removed from a posted runnable rather than
            // during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override public final void run() {
                        removeDialog(DLG_TRACK_INFO_PROGRESS);
                    }
                });
            }
            break;
        }
    }

    /**
     * A null address counts as not new, so it is never fetched. Any other address is new unless it
     * equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * With real metadata, the title becomes the item title, two platform line separators, then the
     * song title. For example, "Station" and "Tune" give "Station", a blank line, then "Tune". The
     * stream-status text lists online or offline status, listeners, peak, maximum and bitrate on
     * separate lines. The description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        if (info != null && info != StreamMetadata.empty()) {
            String sLineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + sLineSeparator + sLineSeparator + info.getSongTitle() :
                    item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(sLineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sLineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(sLineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(sLineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared; a file's tags are set after this by showTrackInfo.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, since it may be called from a background task. The dialog
     * swap and field updates are posted to the main thread, and the new info starts scrolled to
     * the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO_VIEW);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Like the two-argument form, but tag values then replace the cleared fields. The title is
     * replaced only when non-empty; a null album, artist or year just hides that section.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info, final String title,
            final String album, final String artist, final String year) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    if (title != null && title.length() > 0) {
                        trackInfoTitle = title;
                    }
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO_VIEW);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this playlist, so a different playlist
        // playing elsewhere still shows the play button here. Exactly one of the two buttons is
        // visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String sMessage) {
        if (sMessage != null && sMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                );
            }
            if (this.toast != null) {
                toast.setText(sMessage);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(
        String sConfirm,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(sConfirm)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okayListener =
            new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                    "package:com.mivorio.dev710560.app928037"
                                ));
                                startActivityForResult(
                                    settingsIntent,
                                    REQUEST_WRITE_SETTINGS
                                );
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            okayListener,
            cancelListener
        );
    }

    /**
     * When storage permission is missing, it is requested, after a rationale dialog if the system
     * asks for one. The action group 1 to 3 is the request code, so onRequestPermissionsResult
     * knows which sound type to set. When permission is already granted, the sound is set at once
     * and the pending request cleared.
     */
    private void requestStorageThenSet(final int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                DialogInterface.OnClickListener okayListener =
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio493304.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    permissionRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    okayListener,
                    cancelListener
                );
                return;
            }
            ActivityCompat.requestPermissions(
                this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                type
            );
            return;
        }
        switch (type) {
        case RINGTONE_RECEIVER:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_RECEIVER:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_RECEIVER:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Telephony is assumed unless the manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null &&
            manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(
                this
            );
        }
        return result;
    }

    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm sounds and use the saved track
     * index. The pending request is cleared afterwards whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] results
    ) {
        switch (requestCode) {
        case RINGTONE_RECEIVER:
            if (results.length > 0 &&
                results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_RECEIVER:
            if (results.length > 0 &&
                results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_RECEIVER:
            if (results.length > 0 &&
                results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and telephony
     * for the ringtone type only. The work itself goes to SetRingtoneService, whose replies arrive
     * at SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String type = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, type),
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String type = getRingtoneTypeLabel(ringtoneType);
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, type),
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (!hasTelephony() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resourceID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceID);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected decodes. An invalid index yields a menu with no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        track,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        RINGTONE_RECEIVER,
                        track,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        NOTIFICATION_RECEIVER,
                        track,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        ALARM_RECEIVER,
                        track,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        CONTEXT_MENU_SHARE,
                        track,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 was not added by this activity, so the superclass handles it.
        final int playlistItem = item.getItemId();
        if (playlistItem == -1) {
            return super.onContextItemSelected(item);
        }
        final int itemGroup = item.getGroupId();
        // Track info is checked before the switch. Showing the progress dialog starts the fetch in
        // onPrepareDialog.
        if (itemGroup == CONTEXT_MENU_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistItem);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(DLG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (itemGroup) {
        // Ringtone-type actions first need write-settings permission, then storage permission,
        // before setRingtone runs.
        case RINGTONE_RECEIVER:
            // requires write_settings & write_permissions
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(RINGTONE_RECEIVER, playlistItem);
                } else {
                    requestWriteSettingsThenSet(RINGTONE_RECEIVER, playlistItem);
                }
            }
            break;
        case NOTIFICATION_RECEIVER:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(NOTIFICATION_RECEIVER, playlistItem);
                } else {
                    requestWriteSettingsThenSet(NOTIFICATION_RECEIVER, playlistItem);
                }
            }
            break;
        case ALARM_RECEIVER:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(ALARM_RECEIVER, playlistItem);
                } else {
                    requestWriteSettingsThenSet(ALARM_RECEIVER, playlistItem);
                }
            }
            break;
        case CONTEXT_MENU_SHARE:
            if (shareAllowed) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistItem);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        String sShareText = text.length() == 0
                            ? getString(R.string.listening_to,
                                AppDetails.getAppName(this, fallbackArt))
                            : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sShareText);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Downloads a cacheable non-live track and plays it when the download finishes. Each
        // PendingIntent gets its own request code from RequestCodes.next(), since PendingIntents
        // whose intents differ only in extras would otherwise match each other.
        case CACHE_PLAY_NOW:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistItem);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist list = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent(
                            "com.mivorio.dev710560.app928037.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlistItem);
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio493304_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that loads the saved playlist
                    // file.
                    Intent loadIntent = Audio493304_PlaylistManager.createLoadIntent(this,
                            "Audio493304_playlist.json");
                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same autoplay PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            break;

        // Queues a download without autoplay, only for downloadable non-live items.
        case CACHE_AUDIO:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistItem);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService == null) {
                        Intent intent = new Intent(
                            "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        this.audioCacheService.download(audioItem.uri);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the selection does nothing.
        case STOP_CACHE_AUDIO:
            if (this.playlist != null && this.audioCacheService != null) {
                final AudioItem audioItem = this.playlist.getItem(playlistItem);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case PLAY_CACHED_AUDIO:
        case PLAY_WHILE_CACHE:
            playTrack(playlistItem);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the selected row is the current track of the playlist the
        // service holds.
        case PAUSE_CONTEXT:
            if (audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(playlistItem)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            }
            break;

        case STOP_CONTEXT:
            if (audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(playlistItem)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                ));
            }
            break;

        // For the service's current track, playback seeks to 0 and the cached size is set to 0;
        // for other tracks, only the cached size is reset. The list is redrawn only if something
        // changed.
        case RESET_POSITION_CONTEXT:
            if (audioService != null && this.playlist != null) {
                boolean changed = false;
                if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistItem)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(playlistItem), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemSize(this.playlist.getItemUri(playlistItem), 0);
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

        // Deletes the cached copy directly when bound, or through a DELETE intent otherwise.
        case DELETE_CACHED_AUDIO:
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(playlistItem);
                if (audioItem != null) {
                    if (this.audioCacheService == null) {
                        Intent intent = new Intent(
                            "com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        this.audioCacheService.deleteCache(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Moves the local cursor, then starts the service at that position. Without an adapter row or
     * a service, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem) adapter.getItem(position) :
            null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra(
                "com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
                position
            );
            startService(intent);

            // force the title view to be looked up again
            titleView = null;

            // If not bound, binds with the play intent and returns; onServiceConnected will
            // refresh the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                );
                return;
            }
            updateSeekBar();
        }
    }

    /** Points the service at the given playlist, keeping its current track where possible. */
    private void syncWithService(Playlist newPlaylist) {
        // A service list for a different playlist is left untouched. For the same playlist held in
        // another object, the service's current track is located in the new list: first by the
        // service's index if it still matches the current item, then by item equality, then by
        // uri. Player state is copied before the service switches lists.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.checkThread();
                if (svcList != newPlaylist) {
                    if (!svcList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int svcIndex = svcList.getCurrentIndex();
                    if (svcIndex == -1 ||
                        !AudioItem.areSameTrack(svcList.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            svcIndex = newPlaylist.indexOf(current);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Auto-play and pending refresh follow the same rules as in
     * onServiceConnected, and are skipped while no service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio493304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean fSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !fSameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending refresh there is nothing to play, and the method returns
                // before clearing the flag.
                if (!refreshPending) {
                    return;
                }
                boolean fSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !fSameList)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
     * and index, in per-activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Scrolls back to the stored row; with nothing stored it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493304_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    /**
     * False when the cache service is not connected or the name is empty; otherwise the file's
     * existence is checked under the service's path.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Zeroes the bar and the time label, looking the bar up if onStop cleared it.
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

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Runs only when the time label is known, so that the label is not left invisible from the
     * last blink tick.
     */
    private void resetProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the menu is not built yet, the request is kept in startProgressPending and
     * onCreateOptionsMenu calls this again. The flag is saved in the bundle, so it survives
     * recreation.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Always looks the bar up again. It is enabled only when the service holds this playlist, with
     * its maximum set to the track duration; otherwise every display returns to the idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is applied only when no title view is cached, no status is
                // known, or the status is no_track, so a title set by a newer broadcast is not
                // replaced.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(
                        audioService.getNowPlayingText()
                    );
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormat.format(total));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second progress loop, which stops by itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, and only when the service holds this playlist; the label
                // follows the drag either way.
                @Override public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(
                            TimeFormat.format(position)
                        );
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // nothing to do
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // nothing to do
                }
            });
            updatePlayPauseButtons(
                audioService.isPlaying()
            );
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime(
                "0:00"
            );
            setTotalTime(
                "0:00"
            );
            setTrackTitle(
                getString(R.string.no_track)
            );
            resetProgressBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds the address when it is
     * shareable, and wraps the result in the listening_to format. For example, title "Song", album
     * "A" and year "1999" give "Song (A, 1999)". With no title, only the address is used; with no
     * item, the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                // build $song ($album, $artist, $year)
                String albumName = item.album,
                       artist = item.artist,
                       year = item.year;
                boolean hasAlbum = albumName != null &&
                        albumName.length() > 0;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = songTitle + " (";
                    if (hasAlbum) {
                        details += albumName;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    songTitle = details + ")";
                }
                // add station URL
                text = item.hasShareableUri() ?
                        (songTitle.length() > 0 ? songTitle + " " : songTitle) + item.uri :
                        songTitle;
            } else {
                // no title, so show the station address
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state. owner must be set before execute. onPostExecute redraws
     * the list when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio493304 owner;

        @Override protected final Object doInBackground(Object[] params) {
            final Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                final boolean cacheAvailable = CacheSettings.isCacheAvailable(),
                    fAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, the current item for comparison is
                    // AudioItem.empty(), and all PLAYING or STREAMING entries here are marked
                    // STOPPED.
                    final boolean fPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem servicePlaylistCurrent = fPlayingThisPlaylist ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String cacheID = item.uri;
                            boolean tracksCurrent = item.isSameTrack(servicePlaylistCurrent);
                            // A cached flag is cleared when the cache is unavailable or the file
                            // is missing. A DOWNLOADED entry without the flag gets the flag when
                            // its file exists, and is reset to NONE otherwise.
                            if (owner.audioCacheService.containsItem(cacheID)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(cacheID);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(cacheID, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(cacheID, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. Entries still marked playing or streaming that are
                                // not the service's current track become STOPPED.
                                if (fAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!fPlayingThisPlaylist || !tracksCurrent)) {
                                    owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state is skipped
                            // without marking a change.
                            if (fPlayingThisPlaylist && tracksCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the flag and disk checks run.
                    final int itemCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String cacheID = item.uri;
                            if (owner.audioCacheService.containsItem(cacheID)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(cacheID);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(cacheID, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(cacheID, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(cacheID, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Used by the receiver to display changes in song state. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so another
            // list's playback does not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                // we are not playing any song of this list.
                return;
            }
            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String sTrackState =
                    intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlayerState.valueOf(sTrackState)) {
                case Preparing:
                    // Preparing already shows the pause button and a zeroed time, before playback
                    // actually starts.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetProgressBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetProgressBlink();
                    // Stopping clears the title unless it already shows no_track.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateSeekBar reads the new duration and restarts the one-second position
                    // loop.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    resetProgressBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startProgressBlink();
                    break;
                default:
                    break;
                }
                // Redrawn after any state change so the rows show the new playback state.
                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes an empty title, unless the title already shows no_track.
                if (nowPlayingText != null &&
                    nowPlayingText.length() != 0) {
                    if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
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
            // Whether the service gets the new list is decided before the playlist field is
            // replaced: only when a service exists and holds no list or the same playlist. The
            // loaded list takes the stored modes and is synced, shown and saved.
            if ("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean fUpdateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    fUpdateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist result = Audio493304_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (fUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one older than the age limit, so a fresh
                // expansion starts.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, because the expand request already
                // asked the manager to save. The refresh progress is then hidden.
                boolean fUpdateService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    fUpdateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist result = Audio493304_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (fUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the refresh progress; valueOf throws for an
                // unknown status string.
                String sStatus = intent.getStringExtra(
                    "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS"
                );
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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
}
