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

import com.mivorio.dev710560.app928037.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

// Audio playlist activity
public class Audio493342 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean refreshEnabled = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady when a parent color is supplied, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new now-playing text may replace it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set from the binder when the connection completes and cleared in onDestroy; while it is
     * null, play, pause, stop and mode commands that need the service are skipped.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound = false;
    /**
     * When this is null, the cache actions in the context menu fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so a pending cache reconciliation cannot post into a stopped
     * screen.
     */
    private PlaylistCacheTask loadTask;
    /**
     * Inflated each time the track-info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved on recreation and re-applied
     * after the description is laid out; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackTitle to trackDescription fields are the dialog contents. showTrackInfo writes
     * them, and instance state carries them across recreation so onPrepareDialog can refill the
     * dialog without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is running or about to start. A non-null value is saved, and on
     * recreation it makes onCreate treat track info as being reloaded.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI before a Shoutcast lookup: when they are equal the lookup
     * is skipped and the dialog opens with empty metadata. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onRestart reloads, whether onStop saves, and whether onCreate loads through the
     * manager or builds the list locally.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bind or view refresh starts track 0 and then clears the flag; onCreate
     * clears it at startup.
     */
    private boolean refreshOnResume;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed; in that
     * case startRefreshAnimation only records progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested while no menu item existed, so
     * onCreateOptionsMenu can start it once the item is created; it survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is meant to be open; cleared by its OK button or by
     * cancelling, and saved so a recreated screen reopens the lookup with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It can be swapped for the service's own instance on bind, or for the
     * manager's list after a load or expand, so other code must not keep an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed as the icon resource when the app name is looked up for share text; -1 is the value
     * used here.
     */
    int iconResId = -1;
    /**
     * Together with pendingTrackIndex, remembers which tone type and track a permission round trip
     * was for; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    /**
     * These three codes serve both as permission request codes and as the key that picks the
     * ringtone type in applyToneWithPermission and onRequestPermissionsResult.
     */
    public static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    public static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    /**
     * Each context menu entry uses one of these values as its group and the track index as its
     * item id, so onContextItemSelected reads the group to choose the action and the id to choose
     * the track.
     */
    private static final int AUDIO_TRACK_INFO = 6;
    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int DOWNLOAD_CANCEL_GROUP = 13;
    private static final int TRACK_SOURCE_GROUP = 14;
    private static final int AUDIO_PLAY_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_START_OVER_GROUP = 18;
    private static final int DOWNLOAD_DELETE_GROUP = 19;

    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * accentColor colors the play, pause, previous and next buttons and the texts; tintColor
     * colors the shuffle and repeat indicators when they are off. applyThemeColors overwrites
     * both.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set once the connection completes and serviceBinding as soon as a bind is
     * requested; onStart binds only when both are false, which keeps it from binding twice while a
     * bind is in flight. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu offers and are
     * checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick to alternate the visibility of the elapsed-time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the UI thread; showTrackInfo and
     * the lookup failure paths use it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation; the
     * first bind or view refresh that has both playlist and service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            // The activity reaches the service object through the binder's serviceReference; the
            // checks below allow for it yielding null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before reconciliation so the controls immediately reflect whatever the service
            // is doing.
            refreshPlaybackUi();

            // A track of this playlist that is already paused resumes the blinking elapsed time,
            // matching what AudioServiceReceiver does for a Paused broadcast.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // The service outlives this activity, so on every bind the local playlist is
            // reconciled with the one the service already holds. An empty or missing service list
            // is replaced with ours. A service list that isSamePlaylist ours is adopted in place of
            // ours, so the screen and the service share one object and its current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Both branches set startIndex to 0 and turn auto-play off, so binding alone
                // never starts playback. Playback starts only through the explicit playTrackAt
                // calls below.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Example: launched with AutoPlayTrack 4 while the service is paused on another
                // playlist, track 4 starts; if it is paused on this playlist, nothing restarts.
                // autoPlayTrack becomes -1 in both cases.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it has no bindService call in this class.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file is merged
            // into it afterwards, so the merge works on the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio493342_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader tied to the cache service is dropped together with the binding.
            pendingInfoLoader = null;
        }
    };

    /**
     * Although it is named for the title, each tick toggles the elapsed-time text; it is started
     * when a track of this playlist is paused and stopped through stopTitleBlink, which also makes
     * the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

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
     * Handles player broadcasts from AudioService through the local broadcast manager; it is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts describe the service's current playlist, so they are dropped unless that
            // is this screen's playlist; otherwise another list's progress would show here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; valueOf
                // rejects a null or unknown name with an exception.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(strState);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so a no_track text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which reads duration and position and
                        // schedules progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // rewinds progress to 0:00 until the new track reports positions.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION uses the same unit as the duration set as the seek bar's max in
                // refreshPlaybackUi, and it is also formatted for the elapsed-time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A real text is blanked when the
                // service is stopped and the title shows something other than no_track; for
                // example, a stopped player with an error message on screen receives "" rather
                // than the old track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives results from Audio493342_PlaylistManager; LOADED and EXPANDED both take the
     * manager's current playlist, carry the active modes over, and reconcile it with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service list with
                // the old local one; a missing service list counts as the same, which makes sure
                // the new list is pushed.
                boolean isSame = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isSame = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                // Modes are read before the swap so the new list inherits the active modes;
                // getRepeatMode and getShuffleMode consult saved preferences first, so those
                // usually decide.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio493342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the service's current track index over to the new list before the
                    // adapter is given it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // isSame can only be true when audioService was non-null above, so the service
                    // is set here only while it is bound.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isSame = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio493342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops after an expand whether or not the manager produced
                // a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes anything here, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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

    /**
     * Runs in the background to bring cache records in line with the files on disk and with the
     * player, and returns Boolean.TRUE when any record changed so onPostExecute can redraw the
     * rows. It reads playlist, cacheService and audioService from the activity while it runs.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean checkLocalFiles = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service holds another playlist, an empty item stands in for the
                    // current item, so isSameTrack compares against that placeholder rather than
                    // against a track from another list.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // Items flagged cached lose the flag when their file is gone.
                            // When checkLocalFiles is off, fileExists is always false, so every
                            // flag is cleared.
                            if (cacheItem.cached) {
                                boolean fileExists = checkLocalFiles && cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else {
                                // A downloaded item without the cached flag gains the flag when its
                                // file exists and is reset to NONE when it does not. In both cases
                                // modified is set.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = checkLocalFiles && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            CacheState cacheState = cacheItem.state;
                            // Only QUEUED items are auto-downloaded, and only when auto-download
                            // is on and the item is downloadable and not a live stream.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) {
                                // A PLAYING or STREAMING record left on a track that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (!isCurrent || !isCurrentItem) {
                                    cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // update current status
                        if (isCurrent && isCurrentItem) {
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playback status records
                    // are not touched.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = checkLocalFiles && cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = checkLocalFiles && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // doInBackground returns a Boolean, which this unboxes; a cancelled task does not
            // redraw.
            boolean modified = (Boolean) res;
            if (!isCancelled()) {
                if (modified) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty file name counts as missing; otherwise the path comes from the cache
     * service, and the result is false while that service is unbound.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Pushes newPlaylist into the service while keeping the track the service is on. When the
     * service list differs from the current local playlist but still isSamePlaylist newPlaylist, the
     * service's current index is carried over to newPlaylist. If that index no longer points at
     * the service's current item, the item is looked up first by identity and then by URI.
     * Example: the service is on item "b" at index 3, but the reloaded list puts "b" at index 1.
     * The stored index 3 fails the areSameTrack check, indexOf finds 1, and
     * newPlaylist.setCurrentIndex(1) is called.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkThread();
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    boolean ok = serviceIndex != -1;
                    if (ok) {
                        AudioItem serviceItem = serviceList.getItem(serviceIndex);
                        ok = AudioItem.areSameTrack(serviceItem, audioService.getCurrentItem());
                    }
                    if (!ok) {
                        serviceIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This runs whenever the service is bound, including when the service had no playlist.
            // In that case newPlaylist becomes the service playlist with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing loadAge as the
     * MAX_AGE_MILLISECS extra; onCreate passes one day, or 0 while track info is shown or being
     * reloaded, and onRestart passes one day.
     */
    private void loadPlaylist(long loadAge) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.action.LOAD", null,
                this, Audio493342_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493342_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAge);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, save the result to
     * the JSON file, and report back through PLAYLIST_EXPANDED or ERROR; the refresh animation
     * runs until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.action.EXPAND",
                null, context, Audio493342_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Audio493342/playlist_35";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The unexpanded playlist is published through the manager's static slot before the
        // request is sent, and the receiver later reads the result from the same slot through
        // getCurrentPlaylist.
        Audio493342_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493342_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493342_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493342_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493342_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                "Audio493342_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Returns at once when the list view is missing. It creates the adapter the first time and
     * otherwise hands it the current playlist, restores the saved scroll position, and then
     * consumes a pending auto-play or resume-play request when both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio493342));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto-play request starts playback only when the service is stopped, or
                // when it is paused on another playlist. A paused track of this same playlist is
                // not restarted. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshOnResume) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // The resume case applies the same test as auto-play but always starts from track
                // 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshOnResume = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", 0);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
     * fallbacks apply only when the preferences object is null. For example, with nothing saved
     * and a playlist set to ALL_TRACKS, this returns OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Works like getRepeatMode: with no stored value the preferences default of SEQUENTIAL wins
     * over the playlist's or the service's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be an exact RepeatMode name, because valueOf rejects anything
            // else with an exception.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeat;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under the key PLAYLIST_MODE; the value must be an exact ShuffleMode name for
            // valueOf to accept it.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffle;
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, refreshes the
     * indicator, stores the mode, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when hasSameOrder reports that its order
                    // differs from the freshly shuffled local list; with no local list it is
                    // always reshuffled.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before any later
                // getShuffleMode call reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with the accent color; SEQUENTIAL resets
     * the drawable and uses the dimmer tint. Any other value sets drawable and tint itself and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color = 0;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, refreshes the indicator, stores
     * the mode, then shows the optional message.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end up painted with the
     * accent color and OFF with the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color = 0;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Empty or null messages are ignored.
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
     * One listener serves both buttons and must tell them apart by its which argument; dismissing
     * with back or outside taps goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this screen's
     * playlist, play in every other case. Both buttons are looked up again if onStop or
     * playTrackAt cleared them.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and then asks the manager
     * to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.action.SAVE", null,
                this, Audio493342_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493342_playlist.json");
        Audio493342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks the seek bar up on every call. When the service plays this playlist it enables
     * seeking, loads duration and position, and schedules progress updates while playing. In every
     * other case it resets the controls to an idle state with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // The service text replaces the title only when none is shown or it reads
                    // no_track, so an error set by AudioServiceReceiver is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String current = "0:00";
                    // A position of -1 is treated as unknown: the bar goes to 0 and the text shows
                    // "0:00". The same applies to a duration of -1 for the total time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        current = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(current);

                    length = audioService.getDuration();
                    String total = "0:00";
                    if (length != -1) {
                        total = TimeFormat.format(length);
                    }
                    setTotalTime(total);
                    if (audioService.isPlaying()) {
                        // The updater is posted on the seek bar so it runs on the UI thread and
                        // repeats itself about once a second while playing.
                        seekBar.postDelayed(progressUpdater, 1000 /*ms*/);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls from the
                        // updater and receivers arrive with fromUser false, so they do not feed
                        // back into seekTo. Dragging still updates the elapsed text when the
                        // service holds another playlist, but does not seek.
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
                // audioService is known to be non-null here because of the check on the enclosing
                // branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once per second and reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop until refreshPlaybackUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String current = "0:00";
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        current = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTime(current);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /*ms*/);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers for service and playlist-manager broadcasts are registered with this local
        // manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493342_activity_title);
        // The control bar comes from a ViewStub; clearing the inflated id keeps the stub's own id
        // (music_controls) on the inflated layout, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are laid out in a vertical list; fixed size lets the RecyclerView skip relayout
        // when only row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean reloadAudioInfo = false;
        // Restores the track-info dialog contents, the last status text and the refresh-menu
        // flags. An open dialog or a pending item means track info is being reloaded, which later
        // loads the playlist with no age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            reloadAudioInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                reloadAudioInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshOnResume = false;
        // When the manager is idle, an expandable list is loaded through it and arrives later
        // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, while a plain list is built from the
        // resource arrays right away and shown at once.
        if (!Audio493342_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493342_track_types, R.array.Audio493342_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean isAge = !showingTrackInfo && !reloadAudioInfo;
                // Example: on a fresh launch the saved playlist may be up to one day old; while
                // the info dialog is being restored the age is 0.
                long loadAge = (isAge) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(loadAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio493342/playlist_35";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio493342_track_files,
                        R.array.Audio493342_track_titles, R.array.Audio493342_track_descriptions,
                        R.array.Audio493342_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; only a fresh
            // launch recomputes the flags, because restored state already carries them, and a
            // running expand restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493342_track_types, R.array.Audio493342_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio493342_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int parentColor, int toolbarColor) {
        // A parentColor of -1 leaves the control bar background alone; any other value becomes its
        // background.
        if (parentColor != -1) {
            this.toolbarColor = parentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * With -1, the accent becomes the primary text color of the toolbar theme, or keeps its
     * previous value if no theme resolves; otherwise the given color is the accent. The tint is a
     * dimmed version of the accent when the theme resolves, or the accent itself when it does not.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = toolbarColor;
            }
        } else {
            // accent color is toolbar color
            this.accentColor = toolbarColor;
        }
        tintColor = this.accentColor;
        int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeResId),
                    this.accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493342_activity_title);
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored; any other position is handed to playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index as current in the local playlist, then needs both a row item from the adapter
     * and a bound service before anything is sent. It pushes the playlist to the service and
     * starts the track by index with a play intent. It binds if needed, letting the connection
     * callback refresh the controls, or refreshes them right away when already bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, 1);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The header uses the track title, or a generic title when the slot is empty; optional entries
     * appear only for allowed features, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When no TelephonyManager is available the device is assumed to have telephony; otherwise
     * telephony means a phone type other than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = true;
        if (manager != null) {
            telephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so such items go to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case SHARE_GROUP:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(index);
                            if (playItem != null) {
                                // When the built text is empty the share text names the app
                                // instead.
                                String text = buildNowPlayingText(playItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppDetails.getAppName(this, iconResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_SOURCE_GROUP:
                case AUDIO_PLAY_GROUP:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_PAUSE_GROUP:
                    // Pause and stop are sent only when the service holds this playlist and the
                    // chosen row is its current track; other rows do nothing.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                }
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case AUDIO_STOP_GROUP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                }
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case AUDIO_START_OVER_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        // For the playing track the service seeks to 0 and the cached size is
                        // reset to 0; for any other track only the cached size is reset, and only
                        // while the cache service is bound. The rows are redrawn in both cases.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            isCurrent = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            isCurrent = true;
                        }
                        if (isCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_CANCEL_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            cacheService.cancelDownload(playItem.uri);
                        }
                    }
                    break;
                case DOWNLOAD_DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // naming the URI is sent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCache(playItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", playItem.uri);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case DOWNLOAD_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // so it is not merged with an earlier PendingIntent for the same
                            // service.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio493342_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent that reloads the saved playlist travels
                            // inside the play intent, next to the playlist id and manager prefix.
                            Intent loadIntent = Audio493342_PlaylistManager.createLoadIntent(
                                    this, "Audio493342_playlist.json");
                            PendingIntent loadPlaylist = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The play PendingIntent goes with the download request, either by
                                // a direct call or inside a DOWNLOAD intent with AUTOPLAY set,
                                // depending on whether the cache service is bound.
                                if (cacheService != null) {
                                    cacheService.startDownload(playItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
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
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Plain downloads skip live streams and non-downloadable items, and
                            // use AUTOPLAY false when going through an intent.
                            if (cacheService != null) {
                                cacheService.download(playItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case AUDIO_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null) {
                            // pendingItem must be set before showDialog because onPrepareDialog
                            // starts the lookup from it.
                            pendingItem = playItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        // Tone changes require write-settings access first; once it is granted,
                        // applyToneWithPermission also checks storage permission.
                        if (canWriteSettings()) {
                            applyToneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyToneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyToneWithPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending tone request and asks for confirmation. OK opens the system
     * write-settings screen for this package, and onActivityResult resumes the request; cancelling
     * or any other button clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored: the permission is queried again, and the stored request resumes
        // only if it is now granted.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyToneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M the permission cannot be revoked, so the check returns true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Records the request, then checks storage write permission. When a rationale is due it asks
     * the user first; when the permission is missing it requests it with requestCode so
     * onRequestPermissionsResult can match it; when it is granted it sets the tone at once and
     * clears the pending request.
     */
    private void applyToneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio493342.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The pending track index recorded before the request chooses the track. The pending request
     * is cleared on every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Tones need mounted external storage, a playlist, a valid index and a non-live track; a plain
     * ringtone additionally needs telephony. Each failure shows its own toast, and success hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringType) {
        if (refreshEnabledCheck()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringType) {
        int resId = 0;
        switch (ringType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringType));
        }
        return getString(resId);
    }

    // true when external storage is mounted
    private static boolean refreshEnabledCheck() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the managed dialogs. The info dialog is inflated once per creation and reused by
     * showDialog; the progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loading = new ProgressDialog(this);
                loading.setMessage(getString(R.string.getting_track_info));
                loading.setIndeterminate(true);
                loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a lookup running stops the task, drops the pending item,
                        // and removes the dialog so a later request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return loading;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Clears the pending lookup at once, then does the dialog work through the handler so callers
     * on other threads can use it safely.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Metadata equal to StreamMetadata.empty() is treated as none. Example: item
                    // title "A" with song title "B" gives "A", two line separators, then "B"; an
                    // empty song title leaves just "A".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        if (description.length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The status line reads online when streamStatus is non-zero, followed by
                        // the listener counts and the bitrate, each on its own line.
                        shoutcast = getString((metadata.streamStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callbacks (Audio493342TrackInfoListener, LoadFailedRunnable) once a lookup
     * is over: as in showTrackInfo, the pending task and item are cleared.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** A new info dialog starts at the top, as in showTrackInfo. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty and hidden
     * otherwise. Preparing the progress dialog is what starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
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
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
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
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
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
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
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
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // applied directly it would act on the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream gets a Shoutcast lookup unless its URI equals lastBadHtml, in
                // which case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        Audio493342StreamInfoCallback callback = new Audio493342StreamInfoCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                Audio493342TrackInfoListener listener = new Audio493342TrackInfoListener(this, item);
                if (item.isAsset()) {
                    // attempt to load local file
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        // Example: URI "a.mp3" with folder "f" opens the asset "f/a.mp3"; an empty
                        // folder uses the URI alone.
                        String folder = (playlist != null) ? playlist.folder : "Audio493342/playlist_35";
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(url);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new LoadFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up remotely by URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so ClearPendingRunnable is posted.
            if (handler != null) {
                handler.post(new ClearPendingRunnable(this));
            }
        }
    }

    /**
     * A null URL counts as not different.
     */
    private boolean differsFromLastBad(String newUrl) {
        boolean differs = false;
        if (newUrl != null) {
            differs = !newUrl.equals(lastBadHtml);
        }
        return differs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is enabled it is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when needed, and an animation requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Collapses the action view if present and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)", and a shareable URI is appended
     * after a space. With no title the URI alone is used. The result is always formatted through
     * the listening_to string.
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
                nowPlaying = title;
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = null;
        Intent shareIntent;
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so the expanded list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's loaded track unless its text is no_track, then
                // the local current item, and finally the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppDetails.getAppName(this, iconResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes on to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                            mode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(mode, message);
                } else {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    case R.id.shuffle_mode_off:
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }
                setShuffleMode(mode, message);
                processed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // The checked submenu entries follow the effective modes, which come from saved
                // preferences first.
                MenuItem shuffleModeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bound with a START intent and BIND_AUTO_CREATE; serviceBinding is set first so a second
        // onStart before the connection completes does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to service
            Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // which keeps registrations and unregistrations paired.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows a provisional state of the controls before the service connection completes.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the playlist's player state and current track every time
        // the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A playlist left in EXPANDED state is expanded again, and a SAVED one is reloaded if it
        // is at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493342_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blinker only when the elapsed-time view is known, and leaves that view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse: the blink stops, the playlist is saved unless the manager is
        // busy, the cache task is cancelled, the service is unbound and receivers unregistered,
        // and cached views are dropped so later lookups find current ones.
        super.onStop();
        stopTitleBlink();
        if (playlistExpandable) {
            if (!Audio493342_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play pushes this playlist to the service and starts its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The index comes from the local playlist, so play resumes the row the screen last
                // selected.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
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
                Intent playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and each toggle shows
            // a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each
            // step shows a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the service's playlist isSamePlaylist this screen's playlist. A bound service
     * playing another list counts as false.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first fully visible row, or 0 when none is fully visible, and stores it with the
     * playlist's player state and current track in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
}
