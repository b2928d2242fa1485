/*
 * Runs a playlist screen: a RecyclerView of tracks plus transport, shuffle and repeat controls
 * that drive a bound AudioService. The list is built from resource arrays or loaded and expanded
 * by Audio493311_PlaylistManager, whose result returns as a local broadcast and is handed to the
 * service by syncServicePlaylist. Many controls only reach the service when
 * isServicePlayingPlaylist finds both sides hold the same list; otherwise they move the local
 * selection. Shuffle and repeat modes persist in shared preferences; onStart binds and registers
 * receivers that onStop releases. Track info and sound-setting requests run as multi-step flows
 * through dialogs, tasks and permission callbacks.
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
import android.media.MediaMetadataRetriever;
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
 * PlaylistAdapter is created with this activity as its context and as both track listeners, so row
 * taps arrive in onTrackClick and row context menus in onCreateTrackContextMenu, while the
 * transport buttons share onClick.
 */
public class Audio493311 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    // ------------------------------------------------------------------
    // Dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog: DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts a lookup, and DIALOG_TRACK_INFO shows the result. The progress dialog is closed with
     * removeDialog, so each lookup builds it anew.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; passed as the maximum playlist age to loadPlaylist in
     * onCreate and onRestart, while onCreate passes 0 instead when a track info dialog is showing
     * or a lookup was pending.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    // ------------------------------------------------------------------
    // Context menu groups.
    private static final int MENU_WHAT_RINGTONE = 1;
    /**
     * Group ids for the track context menu; each item id carries the track index. The ringtone,
     * notification and alarm values also serve as pendingType and as the permission request codes
     * that onRequestPermissionsResult switches on, so they must stay distinct.
     */
    private static final int MENU_WHAT_NOTIFICATION = 2;
    private static final int MENU_WHAT_ALARM = 3;
    private static final int MENU_WHAT_SHARE = 4;
    private static final int MENU_WHAT_TRACK_INFO = 6;
    private static final int MENU_WHAT_CACHE_AND_PLAY = 11;
    private static final int MENU_WHAT_CACHE_DOWNLOAD = 12;
    private static final int MENU_WHAT_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int MENU_WHAT_PLAY = 14;
    private static final int MENU_WHAT_PLAY_TRACK = 15;
    private static final int MENU_WHAT_CACHE_PAUSE = 16;
    private static final int MENU_WHAT_CACHE_STOP = 17;
    private static final int MENU_WHAT_CACHE_RESET = 18;
    private static final int MENU_WHAT_CACHE_DELETE = 19;

    // ------------------------------------------------------------------
    // Activity request codes

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // ------------------------------------------------------------------
    // Preferences

    private static final String PREFS_FILENAME = "com.mivorio.dev710560.app928037.AudioActivity";
    /**
     * Shuffle and repeat modes are stored under these keys as enum names, and loadSavedShuffleMode
     * and loadSavedRepeatMode parse them with valueOf, so renaming an enum constant makes an
     * already stored value throw IllegalArgumentException.
     */
    private static final String MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * One file name is shared by the LOAD, SAVE and EXPAND requests and by the load intent
     * attached to cache-and-play, so all of them work on the same file.
     */
    private static final String PLAYLIST_ASSET_FILENAME = "Audio493311_playlist.json";

    // ------------------------------------------------------------------

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // ------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainedForConfig;
    private int toolbarColor;
    /**
     * Passed to AppDetails.getAppName when a share message falls back to naming the app; -1 is
     * handed over as is.
     */
    int defaultLabelRes = -1;
    /**
     * Remember which sound type and track a ringtone, notification or alarm request is for while
     * the write-settings screen or a permission dialog is open; -1 means no request, and each
     * outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with R.string.no_track to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast
     * instead of making another.
     */
    private Toast toast = null;

    // ------------------------------------------------------------------
    // Control views.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors are recomputed by applyThemeColors; active tints the transport controls and an
     * indicator that is on, inactive tints an indicator that is off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Refresh menu item whose action view is expanded while an expand runs; null before the
     * options menu exists or when the menu drops the refresh entry, in which case
     * startRefreshProgress records progressPending instead.
     */
    private MenuItem refreshItem;

    // ------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and return to the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // ------------------------------------------------------------------
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is read from the binder's serviceReference, and the steps below
            // still check it for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            connected = true;
            refreshPlaybackUi();
            // A service paused on this same list restarts the blinking time display that a Paused
            // broadcast would otherwise start.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this activity's list without
                // starting playback.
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
                // A track index from the launching intent plays only if the service is stopped, or
                // paused on another list, and the index is consumed either way. Example:
                // AutoPlayTrack 3 with the service paused on this same list leaves playback alone
                // and resets autoPlayIndex to -1.
                if (autoPlayIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayTrack = false;
                } else if (autoPlayTrack) {
                    playTrackAt(0);
                    autoPlayTrack = false;
                }
            }

            // Set indicator display now that we are sure that the service is active.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            connected = false;
        }
    };

    // ------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // selectFile runs before loadAndMerge, so the merge takes place with "audio_cache.dat"
            // already selected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio493311_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // ------------------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // ------------------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // on the first ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it, as in
     * showTrackInfo and onPrepareDialog, run on that thread.
     */
    private final Handler uiHandler = new Handler();

    // ------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar gets -1, which ProgressBar
                // clamps to its minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // ------------------------------------------------------------------
    int scrollPosition;
    /**
     * True while the info dialog is up; cleared by its OK button or by cancelling, and saved so
     * the rows can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the info dialog rows; onPrepareDialog hides any row whose text is null or empty,
     * and all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null after recreation makes onCreate treat a lookup as
     * pending and load the playlist with age 0; cleared when a result arrives, the asset cannot be
     * opened, or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask activeLoader;
    /**
     * A live stream whose uri equals this value skips the lookup task in onPrepareDialog and shows
     * empty metadata; saved under the key "LastBad7Html". Being volatile, a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    // ------------------------------------------------------------------
    private int lastRotation = -1;
    /**
     * Track to play once the service connects or the list loads; -1 means none.
     */
    private int autoPlayIndex = -1;

    // ------------------------------------------------------------------
    private boolean playlistExpandable;
    private boolean autoPlayTrack;
    /**
     * connecting is set before bindService so a second onStart does not bind again; onStop clears
     * both after unbinding.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * shareAllowed gates the share context entry and shareMenuShown keeps the toolbar share
     * action. With ringtone, notification and alarm all false, the track menu adds no sound
     * entries and onContextItemSelected ignores those groups.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The list shown; null until built or loaded. It can be swapped for the service's own instance
     * on connect or for the manager's result on a broadcast.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whether the options menu keeps its refresh entry; true for a list the manager expands, and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was requested before refreshItem existed; onCreateOptionsMenu then
     * starts it, and stopRefreshProgress clears it.
     */
    private boolean progressPending;

    // ------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this activity's list to the service and asks it to play the list's
            // current index, or index 0 when there is no list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Each control sends an intent to the service's own class with an action string the
            // service supplies, so the action names live in the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = playlist == null ? 0 : playlist.getCurrentIndex();
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and is turned off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (mode) {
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
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; RecyclerView.NO_POSITION, for one, is -1.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No entries are added for an invalid index or when there is no list, so no menu item can
        // carry a bad index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Every entry uses the track index as its item id, which onContextItemSelected reads back
        // with getItemId.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_WHAT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs telephony; hasTelephony counts a missing TelephonyManager as
        // having it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_WHAT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_WHAT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_WHAT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_WHAT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 as an item id means no track index, so such items go straight to the superclass.
        if (index != -1) {
            int what = item.getGroupId();
            switch (what) {
                case MENU_WHAT_RINGTONE: {
                    if (!ringtoneAllowed) {
                        break;
                    }

                    // Sound requests need two grants in order: write-settings first, then storage.
                    // Without the first, the write-settings flow stores the request and
                    // onActivityResult resumes it with requestStoragePermission.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_WHAT_RINGTONE, index);
                    } else {
                        requestStoragePermission(MENU_WHAT_RINGTONE, index);
                    }
                    break;
                }
                case MENU_WHAT_NOTIFICATION: {
                    if (!notificationAllowed) {
                        break;
                    }

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_WHAT_NOTIFICATION, index);
                    } else {
                        requestStoragePermission(MENU_WHAT_NOTIFICATION, index);
                    }
                    break;
                }
                case MENU_WHAT_ALARM: {
                    if (!alarmAllowed) {
                        break;
                    }

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(MENU_WHAT_ALARM, index);
                    } else {
                        requestStoragePermission(MENU_WHAT_ALARM, index);
                    }
                    break;
                }
                case MENU_WHAT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // The lookup itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            pendingItem = selected;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_WHAT_SHARE: {
                    if (!shareAllowed) {
                        break;
                    }

                    // The share entry builds its text from the chosen row, not from the playing
                    // track, and sends it with ACTION_SEND as plain text.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppDetails.getAppName(this, defaultLabelRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }
                // Cache-and-play: for a downloadable, non-live item, a PLAY intent for this track
                // and list is wrapped in a PendingIntent and handed to the cache download as its
                // autoplay action.
                case MENU_WHAT_CACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // so with flags 0 an earlier matching PendingIntent holding older
                            // extras is not returned in its place.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio493311_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                            }
                            // The play request also carries a PendingIntent for the manager's load
                            // intent for PLAYLIST_ASSET_FILENAME, alongside the manager prefix and
                            // the list id.
                            Intent loadIntent = Audio493311_PlaylistManager.createLoadIntent(this, PLAYLIST_ASSET_FILENAME);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the play PendingIntent as its autoplay extra.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_WHAT_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are skipped without
                            // a message.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Without a bound cache service a DOWNLOAD intent with AUTOPLAY
                                // false is sent; otherwise the service's download is called
                                // directly.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_WHAT_CACHE_DOWNLOAD_CANCEL: {
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_WHAT_PLAY:
                // Both play groups play the row through playTrackAt.
                case MENU_WHAT_PLAY_TRACK: {
                    playTrackAt(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_WHAT_CACHE_PAUSE: {
                    // Pause and stop act only when the service plays this list and the chosen
                    // index is its current track; for any other row nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSameList && playlist.isCurrentIndex(index);
                        if (isSameList && isValidIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_WHAT_CACHE_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSameList && playlist.isCurrentIndex(index);
                        if (isSameList && isValidIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_WHAT_CACHE_RESET: {
                    // Reset zeroes the cached size of the item. For the track the service is on,
                    // playback is also rewound to 0; for other rows the size is only reset when
                    // the cache service is bound. The rows are redrawn whenever something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSameList && playlist.isCurrentIndex(index);
                        if (isSameList && isValidIndex) {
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
                case MENU_WHAT_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete follows the same pattern: a DELETE intent when the cache
                            // service is not bound, a direct deleteCache call otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass; every matched group returns true, even when
                // a check above kept it from acting.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493311_activity_title);

        ViewStub music_controls_container = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_container != null) {
            // With the inflated id set to -1 (View.NO_ID), the inflated view keeps the id from its
            // own layout; the stub is hidden if inflation returns nothing.
            music_controls_container.setLayoutResource(R.layout.music_controls);
            music_controls_container.setInflatedId(-1);
            View layout = music_controls_container.inflate();
            if (layout == null) {
                music_controls_container.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change.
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

        final ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        final ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState;

            // The info dialog state comes back here so onPrepareDialog can refill the rows when
            // the system restores the managed dialog.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");

            // When the system restores the progress dialog after recreation, its onPrepareDialog
            // reads this item and starts the lookup again.
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            scrollPosition = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            // progressPending and needRefresh return before the options menu is built, so
            // onCreateOptionsMenu can keep the refresh entry and start its progress.
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayTrack = false;
        // When the manager is already loading or expanding, no new request is made and the result
        // is left to PlaylistManagerReceiver; progress shows if an expand is running.
        boolean expanding = Audio493311_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493311_track_types, R.array.Audio493311_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Age 0 is passed while a track info dialog is showing or a lookup was pending,
                // one day otherwise. Example: after rotation with the info dialog up,
                // showingTrackInfo is true and loadPlaylist gets 0.
                long readPlaylistAge = showingTrackInfo || gettingTrackInfo ? 0 : MILLISECS_PER_DAY;
                loadPlaylist(readPlaylistAge);
            } else {
                // A list that cannot expand is built straight from the resource arrays. It uses
                // the same key and id as expandPlaylist, so isSamePlaylist comparisons with the service
                // still match.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio493311" + "/" + "playlist_11";
                Playlist.PlaylistExpander config = builder.fromResources(this, R.array.Audio493311_track_files, R.array.Audio493311_track_titles,
                        R.array.Audio493311_track_descriptions, R.array.Audio493311_track_types);

                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                config.expandMode = Playlist.ExpandMode.AUTOMATIC;
                config.shuffleMode = getShuffleMode();
                config.repeatMode = getRepeatMode();
                config.ownerClassName = getClass().getName();
                // The built list is shown at once; with no service yet, refreshPlaylistView skips
                // auto-play, which the connection callback then handles.
                playlist = config.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy, needRefresh and playlistExpandable
                // are both taken from whether the resources describe an expandable list.
                needRefresh = Playlist.isExpandable(this, R.array.Audio493311_track_types, R.array.Audio493311_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio493311_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int primaryColor) {
        // -1 is the sentinel for taking the primary text color from the toolbar theme; if that
        // theme does not resolve, activeColor keeps its previous value. As an ARGB int -1 is also
        // opaque white, so a white color passed in takes the theme path too.
        int color = primaryColor;
        if (color == -1) {
            int lightThemeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (lightThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, lightThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Inactive starts equal to active and becomes the theme's dimmed version of it when the
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int theme_id = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, theme_id), activeColor);
        }

        // Transport buttons and time labels take the active color; the shuffle and repeat
        // indicators start inactive until updateShuffleIndicator and updateRepeatIndicator recolor
        // them.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int primaryText) {
        // -1 means no background color; the primary text color is applied either way.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored as a Parcelable so onCreate can tell a lookup was in flight.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollPosition = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row and current track are stored each time the screen leaves the
        // foreground.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if ( !connected && !connecting) {
            connecting = true;
            Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed at once; before the service connects this shows the empty state
        // until the callback refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Audio493311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (connected) {
            unbindService(playbackConnection);
            connected = false;
            connecting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its item dropped, and the service reference is
        // released.
        if (activeLoader != null) {
            activeLoader.cancel(true);
            activeLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position; both ways of closing the
                // dialog clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup, cancelling the task, clearing the pending item and removing
                        // the dialog, runs only while a task is set.
                        if (activeLoader != null) {
                            activeLoader.cancel(true);
                            activeLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Rows are filled only while showingTrackInfo is true and the view exists;
                // otherwise the dialog keeps its earlier contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        final View infoView = trackInfoView;

                        TextView target = (TextView) infoView.findViewById(R.id.title_text);
                        if (target != null) {
                            String value;
                            // An empty or missing title shows the R.string.track_has_no_title
                            // text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                value = trackInfoTitle;
                            } else {
                                value = getString(R.string.track_has_no_title);
                            }
                            target.setText(value);
                        }

                        // Each of the five rows (artist, album, year, shoutcast, description) has
                        // a heading, a divider and a value; the whole row shows when its text is
                        // non-empty and is GONE otherwise.
                        View labels[] = new View[6];
                        View horizontalLines[] = new View[6];
                        TextView values[] = new TextView[6];

                        labels[0] = infoView.findViewById(R.id.artist_heading);
                        horizontalLines[0] = infoView.findViewById(R.id.artist_line);
                        values[0] = (TextView) infoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (labels[0] != null) { labels[0].setVisibility(View.VISIBLE); }
                            if (horizontalLines[0] != null) { horizontalLines[0].setVisibility(View.VISIBLE); }
                            if (values[0] != null) {
                                values[0].setText(trackInfoArtist);
                                values[0].setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labels[0] != null) { labels[0].setVisibility(View.GONE); }
                            if (horizontalLines[0] != null) { horizontalLines[0].setVisibility(View.GONE); }
                            if (values[0] != null) { values[0].setVisibility(View.GONE); }
                        }
                        labels[1] = infoView.findViewById(R.id.album_heading);
                        horizontalLines[1] = infoView.findViewById(R.id.album_line);
                        values[1] = (TextView) infoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (labels[1] != null) { labels[1].setVisibility(View.VISIBLE); }
                            if (horizontalLines[1] != null) { horizontalLines[1].setVisibility(View.VISIBLE); }
                            if (values[1] != null) {
                                values[1].setText(trackInfoAlbum);
                                values[1].setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labels[1] != null) { labels[1].setVisibility(View.GONE); }
                            if (horizontalLines[1] != null) { horizontalLines[1].setVisibility(View.GONE); }
                            if (values[1] != null) { values[1].setVisibility(View.GONE); }
                        }
                        labels[2] = infoView.findViewById(R.id.year_heading);
                        horizontalLines[2] = infoView.findViewById(R.id.year_line);
                        values[2] = (TextView) infoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (labels[2] != null) { labels[2].setVisibility(View.VISIBLE); }
                            if (horizontalLines[2] != null) { horizontalLines[2].setVisibility(View.VISIBLE); }
                            if (values[2] != null) {
                                values[2].setText(trackInfoYear);
                                values[2].setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labels[2] != null) { labels[2].setVisibility(View.GONE); }
                            if (horizontalLines[2] != null) { horizontalLines[2].setVisibility(View.GONE); }
                            if (values[2] != null) { values[2].setVisibility(View.GONE); }
                        }
                        labels[3] = infoView.findViewById(R.id.shoutcast_heading);
                        horizontalLines[3] = infoView.findViewById(R.id.shoutcast_line);
                        values[3] = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (labels[3] != null) { labels[3].setVisibility(View.VISIBLE); }
                            if (horizontalLines[3] != null) { horizontalLines[3].setVisibility(View.VISIBLE); }
                            if (values[3] != null) {
                                values[3].setText(trackInfoShoutcast);
                                values[3].setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labels[3] != null) { labels[3].setVisibility(View.GONE); }
                            if (horizontalLines[3] != null) { horizontalLines[3].setVisibility(View.GONE); }
                            if (values[3] != null) { values[3].setVisibility(View.GONE); }
                        }
                        labels[4] = infoView.findViewById(R.id.description_heading);
                        horizontalLines[4] = infoView.findViewById(R.id.description_line);
                        values[4] = (TextView) infoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (labels[4] != null) { labels[4].setVisibility(View.VISIBLE); }
                            if (horizontalLines[4] != null) { horizontalLines[4].setVisibility(View.VISIBLE); }
                            if (values[4] != null) {
                                values[4].setText(trackInfoDescription);
                                values[4].setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out; it is
                                // restored only when a description row is shown.
                                final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, scrollPosition);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (labels[4] != null) { labels[4].setVisibility(View.GONE); }
                            if (horizontalLines[4] != null) { horizontalLines[4].setVisibility(View.GONE); }
                            if (values[4] != null) { values[4].setVisibility(View.GONE); }
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Chooses the lookup: a live stream goes to ShoutcastInfoTask unless its uri
                // matches lastBadHtml, an asset to AssetInfoTask through a file descriptor, and
                // any other item to RemoteInfoTask with its uri.
                final AudioItem current = pendingItem;
                if (current != null) {
                    if (current.type.isLiveStream()) {
                        if (isNewHtml(current.uri)) {
                            this.pendingItem = current;
                            Audio493311TrackInfoLoadListener listener = new Audio493311TrackInfoLoadListener(this, current);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            activeLoader = task;
                            task.execute(new String[]{current.uri});
                        } else {
                            showTrackInfo(current, StreamMetadata.empty());
                        }
                    } else {
                        // pendingItem is kept and each task below goes into activeLoader, so
                        // cancelling the progress dialog can stop it.
                        this.pendingItem = current;
                        Audio493311TrackInfoDialogCallback listener = new Audio493311TrackInfoDialogCallback(this, current);

                        if (current.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            activeLoader = task;
                            try {
                                String filename = current.uri;
                                // Asset paths are prefixed with the list folder, or
                                // "Audio493311/playlist_11" with no list. Example: uri "song.mp3"
                                // becomes "Audio493311/playlist_11/song.mp3"; an empty or null
                                // folder leaves the uri as is.
                                String folder = playlist != null ? playlist.folder : "Audio493311/playlist_11";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exception) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted with the item instead of running
                                // a task.
                                exception.printStackTrace();
                                activeLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio493311TrackInfoFallback(this, current));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            activeLoader = task;
                            task.execute(new String[]{current.uri});
                        }

                    }
                } else if (uiHandler != null) {
                    // With no pending item, for instance after a cancel cleared it, a runnable
                    // built with this activity is posted instead of a lookup.
                    uiHandler.post(new Audio493311TrackInfoErrorToast(this));
                }
                break;
            }
        }
    }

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh stores the list position first, since refreshPlaylistView restores that
                // position when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                processed = true;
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
            case R.id.repeat_mode_off: {
                // Repeat choices from the menu apply only when a list exists, and only then count
                // as handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers what the service plays: its now-playing text unless that
                // is the no-track string, then a shareable uri. Without a loaded track the list's
                // current item is used, and an empty result falls back to naming the app.
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if ( !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String uri = currentItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = getNowPlayingText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDetails.getAppName(this, defaultLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.stop: {
                // Stop sends the stop action when a service is bound and counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }
        // Anything not marked processed, the shuffle choices and repeat choices without a list
        // included, also goes to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isNewHtml(String uri) {
        // Returns false for a null uri or one equal to lastBadHtml. Example: lastBadHtml "a" with
        // uri "a" gives false; uri "b" gives true.
        if (uri == null) {
            return false;
        }
        return !uri.equals(lastBadHtml);
    }

    /**
     * Called by the tag callbacks (Audio493311TrackInfoDialogCallback, Audio493311TrackInfoFallback)
     * once a lookup is over: as in showTrackInfo, the loader and the pending item are cleared.
     */
    void resetTrackInfo() {
        activeLoader = null;
        pendingItem = null;
    }

    /** A new info dialog starts at the top, as in showTrackInfo. */
    void prepareTrackInfoDialog() {
        scrollPosition = 0;
    }

    /**
     * Takes a finished stream lookup: the loader and pending item are cleared at once, while the
     * dialog changes are posted through uiHandler onto the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        activeLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // A null info or the StreamMetadata.empty() value, compared by reference,
                    // leaves just the item title and no shoutcast text.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nativeLineEnd = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title goes under the item title after a blank line. Example:
                            // "Radio" and "Song" with a "\n" separator give "Radio\n\nSong".
                            trackInfoTitle = item.title + nativeLineEnd + nativeLineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from a non-zero streamStatus, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nativeLineEnd +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nativeLineEnd +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nativeLineEnd +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nativeLineEnd +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens scrolled to the top, and showDialog then runs
                    // onPrepareDialog, which fills the rows from these fields.
                    scrollPosition = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty, appends the uri when
     * the item allows sharing it, and uses the uri alone when there is no title. Example: "Intro",
     * artist "Band", album "Live", no year gives "Intro (Band, Live)". The result is always
     * wrapped in R.string.listening_to, even for a null item.
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtistValid = artist != null && artist.length() > 0;
                boolean isAlbumValid = album != null && album.length() > 0;
                boolean isYearValid = year != null && year.length() > 0;
                if (isArtistValid || isAlbumValid || isYearValid) {
                    String fullTitle = title + " (";
                    if (isArtistValid) {
                        fullTitle += artist;
                        if (isAlbumValid) {
                            fullTitle += ", " + album;
                        }
                        if (isYearValid) {
                            fullTitle += ", " + year;
                        }
                    } else if (isAlbumValid) {
                        fullTitle += album;
                        if (isYearValid) {
                            fullTitle += ", " + year;
                        }
                    } else if (isYearValid) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                    title = fullTitle;
                }

                message = title;

                if (item.hasShareableUri()) {
                    String uri = item.uri;
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other mode reset the plain shuffle icon and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the local list and the service's list, which may be the same
        // instance.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, so
                // it is not reshuffled once it already matches.
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if ( !isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name with commit, which writes synchronously; getShuffleMode
                // reads it back first on later calls.
                editor.putString(MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
            // tinted active and inactive respectively.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Service, local list, indicator and preferences are all updated; the saved preference is
        // what getRepeatMode returns afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio493311.REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both OK and Cancel, so callers switch on
        // BUTTON_POSITIVE and treat any other button as a refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Rebuilds the control bar from the service. With no service, or one on another list,
     * everything resets to the empty state; otherwise the seek bar, times and title come from the
     * loaded track and a user drag seeks the service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Empty state: disabled seek bar, play button, 0:00 times, the no-track title, no
            // blinking, and redrawn rows.
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not yet found, no text is
                    // stored, or the stored text is the no-track string, so a title or error set
                    // by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText;
                    // -1 from getDuration, like -1 from getCurrentPosition above, shows as 0:00.
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // The one-second poll starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; only user drags act, so progress
                // set by code never seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks only when the service plays this list; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons follow the service's isPlaying at the end of each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        // The label is forced visible because the blinker may stop during an invisible phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean hasPlaylist = false;
        // Pause shows only when playing and the service is on this list; anything else shows play.
        // Example: playing true while the service plays another list shows play.
        if (playing && isServicePlayingPlaylist()) {
            hasPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrackAt(int index) {
        // The local selection moves first; the track is then looked up through the adapter, and
        // nothing else happens if the adapter has no item there or there is no service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null) {
            if (audioService != null) {
                // The whole list goes to the service with the chosen index in the PLAY intent;
                // titleView is cleared so the next setTrackTitle looks the view up again.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                startService(intent);

                titleView = null;

                // When not connected, the same intent is also bound with BIND_AUTO_CREATE, and the
                // connection callback refreshes the UI.
                if ( !connected) {
                    connecting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private static String getEventPrefix() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, so the text is saved and can be
        // shown later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493311_PlaylistManager.class);

        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        String key = "Audio493311" + "/" + "playlist_11";
        config.playlistKey = key;
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = getRepeatMode();
        config.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = config.build();
        // The empty playlist is handed to the manager before EXPAND starts. The manager fills it in
        // and getLastPlaylist returns it when the EXPANDED broadcast arrives.
        Audio493311_PlaylistManager.setLastPlaylist(emptyPlaylist);

        // The manager receives the resource array ids, the file name and SAVE_AFTER_EXPANDING, and
        // refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493311_track_files);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493311_track_titles);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493311_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493311_track_types);

        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as PLAYLIST_LOADED, handled by taking the manager's last playlist,
        // or PLAYLIST_NOT_LOADED, which starts an expand.
        Intent readIntent = new Intent("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.action.LOAD", null, this, Audio493311_PlaylistManager.class);
        readIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        readIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(readIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and both track listeners;
        // later calls only swap in the new list, then the saved scroll position is restored.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493311);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending auto-play follows the rule of the connection callback: play only if the service
        // is stopped, or paused on a different list. Here autoPlayTrack obeys that rule too and
        // starts from index 0.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayTrack = false;
            } else if (autoPlayTrack) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
                autoPlayTrack = false;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    private SharedPreferences getAudioPrefs() {
        // Private preferences file shared by the shuffle and repeat settings.
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Since loadSavedRepeatMode falls back to OFF when nothing is
        // stored, the list and service fallbacks below are reached only when no preferences object
        // is returned.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, a missing stored value reads as SEQUENTIAL, so only a null preferences
        // object reaches the fallbacks.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = preferences.getString(Audio493311.REPEAT_MODE_KEY, defaultValue);
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = preferences.getString(Audio493311.MODE_KEY, defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences from getPreferences, separate from the shuffle and
        // repeat file; with nothing stored it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The list's player state
            // name and current index are stored next to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // The central check: true only when both sides exist and isSamePlaylist matches the local
        // list with the service's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a list simply takes the new one. When its list is not the same one,
        // the new list is not handed over at all; when it is the same list in another instance,
        // the service's current track is located in the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: a service index of 2 whose item matches the service's current track
                    // keeps 2 for the new list; if it does not match and that track sits at 5 in
                    // the new list, indexOf gives 5, with indexOfUri as the fallback. An index the
                    // new list rejects leaves its current index unchanged.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before being handed over, and
                // startIndex is reset to 0 after every hand-over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String filename) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the service's path for it.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // After a stop, an expandable list is refreshed from the manager's stored status: EXPANDED
        // expands again, SAVED loads with a one-day age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio493311_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.action.SAVE", null, this, Audio493311_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_FILENAME);
        // The list is handed over with setLastPlaylist before SAVE starts, the same pattern
        // expandPlaylist uses.
        Audio493311_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order: external storage mounted, a list, a valid item, not a live stream, and for
     * a ringtone a phone. Each failure shows its own toast; on success the item, folder and type
     * go to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();

        if (storageMounted) {
            if (playlist != null) {
                // An out-of-range index gives no item and the could-not-get toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only a ringtone
                    // needs it.
                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult can
     * finish the right action with pendingIndex. With permission already granted the action runs
     * at once and the pending values are reset.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user
            // confirms; refusing or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio493311.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu group to a RingtoneManager type; any other type does nothing but still
            // resets the pending values.
            switch (type) {
                case MENU_WHAT_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_WHAT_NOTIFICATION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_WHAT_ALARM: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as for an interrupted request, does nothing, and the pending
        // values are reset after every result, including ones passed to the superclass.
        switch (requestCode) {
            case MENU_WHAT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_WHAT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_WHAT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings grant to check, so it counts as held.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Confirming opens the system write-settings screen for this package with
        // REQUEST_CODE_WRITE_SETTINGS; the answer is read back in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The outcome is taken from canWriteSettings rather than resultCode; if granted
                // and a request is pending, it continues to the storage permission step.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshProgress() {
        // Without the menu item yet, progressPending records the request for onCreateOptionsMenu;
        // with it, the action view is expanded now and nothing is left pending.
        boolean progressVisible = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressVisible = false;
        }
        progressPending = progressVisible;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // Collapses the action view if present and always clears progressPending.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493311_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this list, so state from another
            // list never touches these controls.
            if ( !isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlayerState constant; a missing extra
                // makes it throw NullPointerException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        // Preparing shows the new title, the pause button and a zeroed position
                        // before any time is known.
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
                    }
                    case Playing: {
                        // Playing does a full refresh, which also restarts the one-second position
                        // poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped looks the seek bar up again in case the field was cleared,
                        // zeroes the position, and blanks the title unless it is null or already
                        // the no-track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time move only while the seek bar field is set; a missing
                    // position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; while stopped, a real title already
                // showing is blanked instead.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it.
                if (message != null) {
                    setTrackTitle(message);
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

            if ("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before playlist is replaced: true when the service has no list or holds the
                // one shown until now, and then the loaded list is handed to it.
                boolean wasPlayingList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns its list through getLastPlaylist; the saved shuffle and
                // repeat modes are applied before syncing with the service.
                Playlist config = Audio493311_PlaylistManager.getLastPlaylist();
                if (config != null) {
                    playlist = config;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the refreshed list as the default, so we'll have it next time.
                    savePlaylist();

                    // When the service held no list or the old one, it is given the loaded
                    // instance directly here as well.
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // As on connect, a service paused on this list restarts the blinking time.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but the list is not saved here, since the expand
                // request set SAVE_AFTER_EXPANDING, and refresh progress stops afterwards.
                boolean wasPlayingList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist config = Audio493311_PlaylistManager.getLastPlaylist();
                if (config != null) {
                    playlist = config;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app928037.Audio493311.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the title is untouched; only an
                // ERROR_EXPANDING status stops the refresh progress.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback in the background, returning
     * whether any entry changed. The activity field must be set before execute, since
     * doInBackground reads the list and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493311 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;

            // Nothing is checked without a list and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another list, serviceItem is only a placeholder: every use of
                        // isServiceItem below also tests samePlaylist, so its value decides
                        // nothing then.
                        serviceItem = AudioItem.empty();
                    }
                    int totalCount = activity.playlist.size();
                    for (int i = 0; i < totalCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry stays cached only while the cache is available
                                // and the file exists.
                                if (cacheItem.cached) {
                                    boolean fileFound = keepCached && activity.isCachedFilePresent(cacheItem.fileName);
                                    if ( !fileFound) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (fileFound) {
                                        // Keep the file.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when auto-download is on; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if ( !samePlaylist || !isServiceItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; any other service state leaves the entry as it is.
                            if (samePlaylist && isServiceItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setItemStatus(uri, state);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, with no playback
                    // states.
                    int totalCount = activity.playlist.size();
                    for (int i = 0; i < totalCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileFound = keepCached && activity.isCachedFilePresent(cacheItem.fileName);
                                    if ( !fileFound) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = keepCached && activity.isCachedFilePresent(cacheItem.fileName);

                                    if (fileFound) {
                                        // Keep the file.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and some entry changed.
            boolean dataSetChanged = (Boolean) result;

            if ( !isCancelled() && dataSetChanged) {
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

        }
    }
}
