/*
 * An activity that lists one playlist's tracks, drives playback through a bound AudioService, and
 * shows per-track info dialogs. The playlist comes from Audio493337_PlaylistManager: LOAD, EXPAND
 * and SAVE requests go out as service intents, and the answers come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the list into the adapter and the service.
 * AudioServiceReceiver mirrors the service's state, position and now-playing text into the
 * controls, but only while the service holds this list. Shuffle and repeat modes are stored in
 * shared preferences and read back on each use. onStart binds the service and registers the
 * receivers, and onStop undoes both, so these steps come in pairs.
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

import com.mivorio.dev710560.app928037.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the track click listener, the track menu listener and the click listener
 * for every control button. refreshAdapter passes it to PlaylistAdapter, and onCreate wires it to
 * the buttons.
 */
public class Audio493337 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When set and no autoPlayTrack waits, refreshAdapter or the service connection starts track 0
     * and then clears it. onCreate sets it to false.
     */
    private boolean autoStartPending;
    /**
     * The list shown by the adapter. It is replaced by the manager's list on load or expansion,
     * and by the service's own object when both hold the same list. Comparisons therefore go
     * through isSamePlaylist rather than reference equality.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the AutoPlayTrack extra of a fresh start; -1 means none. It is consumed
     * once, by refreshAdapter or by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track list can be expanded from resources. onRestart and onStop act on the
     * playlist file only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set whenever the list is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Vertical scroll of dialog 2's scroll view. It is saved in onSaveInstanceState, reapplied by
     * configureUrl, and set back to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Passed to AppDetails.getAppName when share text falls back to the app name.
     */
    int themeFallback = -1;
    /**
     * Values shown in dialog 2, filled by setTrackInfo or the tag callbacks and kept across
     * recreation through the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Item whose info is being looked up. It is set before showDialog(3), read in onPrepareDialog,
     * and cleared when the lookup ends or is cancelled. While set it is saved as a parcelable, so
     * a recreated activity knows a lookup was running.
     */
    AudioItem pendingItem;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list index that wait for a permission
     * answer; -1 means nothing waits. Every path that ends a request resets both fields together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while dialog 2 shows track info. onPrepareDialog fills dialog 2 only when it is set,
     * and it is saved as ShowingTrackInfo so the dialog is refilled after recreation.
     */
    boolean downloadPending;
    /**
     * The lookup in flight. It is kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml. A live stream whose address equals it skips the network lookup and
     * shows empty metadata. It is restored from the LastBad7Html key.
     */
    volatile String failedTrackUrl;
    /**
     * The last text given to setTrackTitle, kept apart from the view. Checks against the no_track
     * string still work after onStop drops titleView.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Replaced by applyTheme once a swatch color or a toolbar theme color is found.
     * updateRepeatIcon and updateShuffleIcon tint with these two values.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Bound playback service; it is null until onServiceConnected and again after onDestroy. Every
     * use checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is pending, so onStart does not bind a second time. onStop
     * clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is paused. resetBlinkTimer stops it and forces the label visible.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so the runnables posted to it by the lookup
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private static boolean enabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Class names of the parent activities, read from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static ParentChecker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493337_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needed no user grant, so the method
     * reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives the service's local broadcasts and mirrors them into the controls. The action
     * strings match the filter built in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so the controls never show a list
            // this activity does not hold.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Each state sets the play/pause buttons and the blink timer. Only Paused starts
                // the blink, and every other handled state stops it.
                switch (state) {
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        // A leftover title is blanked when playback stops, but the no_track text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        // The service's own text is used for the title while the track prepares,
                        // and the bar and time restart from zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi also schedules the one-second progress updater while
                        // the service plays.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update any highlighting.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are repainted after every state change so the playing row's highlight
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra shows 0. The same number goes to the bar and, formatted by
                    // TimeFormat, to the time label.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty text is blanked while the
                // service is stopped and the title is not no_track, the same rule as the Stopped
                // case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                // An error with no message keeps the current title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reports a phone unless the TelephonyManager says PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as a phone. Used to keep ringtone entries off devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reconciles each track's cache record with the files on disk and with what the service plays.
     * doInBackground returns TRUE when any record changed, and onPostExecute then repaints the
     * list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493337 activity;

        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }

        /**
         * Needs both a playlist and the bound cache service, and does nothing otherwise. The loop
         * checks isCancelled at each track, so a cancel from onStop stops it part way through.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    // currentItem is only the service's item when the service holds this same
                    // list.
                    boolean matchesPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, no track here can be current. The empty
                    // item makes isSameTrack false for all tracks.
                    AudioItem currentItem = matchesPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record flagged cached loses its flag when caching is off or
                                // its file is gone.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the track is a downloadable, non-live file.
                                if(downloadQueued && cacheState == CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!matchesPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // mark as it is.
                            if(matchesPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    AudioCacheService cacheService;
                                    CacheState playState;
                                    if(this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        playState = CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        playState = CacheState.PLAYING;
                                    }

                                    cacheService.setItemStatus(uri, playState);
                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached flags and DOWNLOADED records are
                    // reconciled. Play marks and queued downloads are left alone.
                    int trackCount = this.activity.playlist.size();

                    for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * True for any non-null address that differs from failedTrackUrl. A null address never counts
     * as new, so onPrepareDialog shows empty metadata for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.failedTrackUrl);
    }

    /**
     * The refresh item expands into a spinner only once the menu exists. Before that, the request
     * is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean startLater = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears any stored request, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Null or empty messages are dropped. The Toast is created once and then only has its text
     * replaced.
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
     * Tints the repeat indicator by mode. OFF keeps the dimmed accentColor, while ONE_TRACK and
     * ALL_TRACKS end with primaryColor. Only the last setColorFilter call stays in effect, so the
     * tint is highlightColor as it stands after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int highlightColor = accentColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    highlightColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    highlightColor = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(highlightColor);
                    highlightColor = primaryColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, to this list, to the icon, and to preferences under
     * REPEAT_MODE, which currentRepeatMode reads first. commit writes synchronously, so the next
     * read already sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save setting.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Only SHUFFLE tints with primaryColor. SEQUENTIAL and any other mode keep the dimmed
     * accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int highlightColor = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    highlightColor = primaryColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            shuffleIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this list and on the service's list, updates the icon, and saves it under
     * PLAYLIST_MODE for currentShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // SHUFFLE reorders this list at once. Switching back to SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist too, unless it already has the same order as ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save setting.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Hands newPlaylist to the service. If the service holds another object for a different list,
     * it returns at once and the service keeps its own list. For the same list in another object,
     * the current index is carried over first, and the service's player state is copied onto
     * newPlaylist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist) {
            Playlist.checkThread();
            if (servicePlaylist != newPlaylist) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Same playlist but different ShuffleMode and/or RepeatMode; sync up the track index.
                int sameListIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept if it still points at the playing item. Otherwise
                // the item is searched in newPlaylist by equality and then by uri. Example:
                // service index -1, with the playing item at position 2 of newPlaylist, gives 2.
                if (sameListIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(sameListIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        sameListIndex = newPlaylist.indexOf(currentItem);
                        if (sameListIndex == -1) {
                            sameListIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        sameListIndex = -1;
                    }
                }

                // An index that is still -1 (item not found) leaves newPlaylist's own current
                // index.
                if (newPlaylist.isValidIndex(sameListIndex)) {
                    newPlaylist.setCurrentIndex(sameListIndex);
                }
            }

            newPlaylist.playerState = audioService.getPlayerState();
        }

        // Reached for a matching list and also when the service held no list, which then simply
        // receives this one.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the action bar when showShareAction is set, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set and is captured in refreshItem for
     * the spinner. A spinner asked for earlier is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust menu icons as needed.
        if (showShareAction) {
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
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that are not handled here go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text: with a loaded track, listening_to with the now-playing text, plus the
            // item's address when it is shareable. Without the service, describeTrack of the
            // list's current item is used. If both leave it empty, listening_to with the app name
            // is used.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDetails.getAppName(this, themeFallback));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Saves the scroll position, then asks the manager to rebuild the list from resources.
            // PLAYLIST_EXPANDED later swaps the new list in and hides the spinner.
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu opens and ticks the submenu entries that match the current modes. A
     * repeat mode without its own entry ticks repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each configure helper shows a row's heading, divider and value only for a non-empty value,
     * and hides all three otherwise, so null and "" look the same. This one reads trackArtist.
     */
    private void configureArtist(View trackInfoView) {
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueText != null) {
                valueText.setText(trackArtist);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same show-or-hide rule, for trackAlbum.
     */
    private void configureAlbum(View trackInfoView) {
        View heading = trackInfoView.findViewById(R.id.album_heading);
        View line = trackInfoView.findViewById(R.id.album_line);
        TextView valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueText != null) {
                valueText.setText(trackAlbum);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same show-or-hide rule, for trackGenre; stream results always leave this row hidden.
     */
    private void configureGenre(View trackInfoView) {
        View heading = trackInfoView.findViewById(R.id.genre_heading);
        View line = trackInfoView.findViewById(R.id.genre_line);
        TextView valueText = (TextView) trackInfoView.findViewById(R.id.genre_text);
        if (trackGenre != null && trackGenre.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueText != null) {
                valueText.setText(trackGenre);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same show-or-hide rule, for trackComment, which setTrackInfo fills with the stream's
     * status lines.
     */
    private void configureComment(View trackInfoView) {
        View heading = trackInfoView.findViewById(R.id.comment_heading);
        View line = trackInfoView.findViewById(R.id.comment_line);
        TextView valueText = (TextView) trackInfoView.findViewById(R.id.comment_text);
        if (trackComment != null && trackComment.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueText != null) {
                valueText.setText(trackComment);
                valueText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same show-or-hide rule, for trackUrl. When the row is shown, the saved scroll offset is
     * reapplied, posted so that it runs after the views have been laid out. With an empty address
     * the offset is not reapplied.
     */
    private void configureUrl(View trackInfoView) {
        View heading = trackInfoView.findViewById(R.id.url_heading);
        View line = trackInfoView.findViewById(R.id.url_line);
        TextView valueText = (TextView) trackInfoView.findViewById(R.id.url_text);
        if (trackUrl != null && trackUrl.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (valueText != null) {
                valueText.setText(trackUrl);
                valueText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The track-info helpers fill no year, stream status or description, so these rows (shown by
     * default in audio_track_info) stay hidden; a stream's status goes in the comment row.
     */
    private void hideUnfilledRows(View trackInfoView) {
        int[] ids = {R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_line, R.id.description_text};
        for (int rowViewId : ids) {
            View view = trackInfoView.findViewById(rowViewId);
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog 2 is built around audio_track_info, and its view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog. Any
     * other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int whichButton) {
                            // OK and cancel both end the showing state, so a recreated activity
                            // does not show the dialog again.
                            downloadPending = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface di) {
                            downloadPending = false;
                        }
                    })
                    .create();
                return dialog;
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the running lookup and forgets the item. removeDialog makes
                    // the next showDialog(3) build the dialog anew. With no task set, the cancel
                    // changes nothing here.
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                dialog = super.onCreateDialog(id);
                return dialog;
            }
        }
    }

    /**
     * False whenever the service or the list is missing. Otherwise isSamePlaylist decides, not
     * object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Dialog 3 is the progress dialog and starts a metadata task for pendingItem. Live streams use
     * ShoutcastInfoTask, assets use AssetInfoTask on an opened descriptor, and other files use
     * RemoteInfoTask. A stream's path ends in showTrackInfo (AudioTrackListener), a file's in
     * AudioMetadataCallback or, when the asset cannot be opened, AudioResetRunnable; each swaps
     * dialog 3 for dialog 2. With no item, AudioInfoErrorRunnable closes dialog 3 with a toast.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts a lookup and returns. Dialog 2 falls through to the code below, which
        // copies the track fields into its views.
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        // A stream whose address matches failedTrackUrl, or a null address, skips
                        // the network and shows empty metadata at once.
                        if (isNewHtml(html)) {
                            // Launch a task to get the stream's metadata.
                            ShoutcastInfoTask.Listener callback = new AudioTrackListener(this, item);

                            // pendingItem stays set while the task runs, so onSaveInstanceState
                            // still records the lookup.
                            pendingItem = item;
                            ShoutcastInfoTask trackInfoLoader = new ShoutcastInfoTask(callback);
                            infoTask = trackInfoLoader;
                            trackInfoLoader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Create the callback.
                        final TrackInfoTask.Listener callback = new AudioMetadataCallback(this, item);

                        // Launch the task to get the file info.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
                            infoTask = assetInfoLoader;

                            try {
                                String filename = item.uri;
                                // Asset names are relative to the playlist's folder, or to the
                                // fixed key when there is no list. An empty folder means the bare
                                // name is used. Example: folder "Audio493337/playlist_37" and uri
                                // "a.mp3" open "Audio493337/playlist_37/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio493337/playlist_37";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetInfoLoader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup state is cleared before posting, so the failed lookup
                                // is not saved as still running.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioResetRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask fileMetadataTask = new RemoteInfoTask(callback);
                            infoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Nothing to look up: close the progress dialog and say the track info could not
                    // be had.
                    if (handler != null) {
                        handler.post(new AudioInfoErrorRunnable(this));
                    }
                }
            }

            return;
        }

        // Dialog 2 is filled only while downloadPending is set. That flag is cleared by the
        // dialog's button and cancel handlers.
        if (downloadPending == false || trackInfoView == null) {
            return;
        }

        // An empty or missing title shows track_has_no_title instead.
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
        }

        configureArtist(trackInfoView);
        configureAlbum(trackInfoView);
        configureGenre(trackInfoView);
        configureComment(trackInfoView);
        configureUrl(trackInfoView);
        hideUnfilledRows(trackInfoView);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Named preferences file for the shuffle and repeat modes. The list position uses
     * getPreferences, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // Scroll back to previous position if possible.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int currentListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. The list's player state and current index are saved with the position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Save position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Looks the view up lazily and caches it; a layout without time_total is skipped quietly.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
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

    /**
     * Exactly one of play and pause shows. Pause shows only when hasTrack is true and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean hasTrack) {
        boolean playing = hasTrack && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Label used in the failure toasts. Any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid, the track is not
     * a live stream and, for ringtones, that a phone exists. The first failing check shows a toast
     * and stops. Otherwise SetRingtoneService receives the item, the folder and the type.
     */
    private void setAsSound(int index, int type) {
        // Get the selected playlist item.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Make sure if it's a ringtone that we're not on WiFi only.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to set the ringtone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is 1, 2 or 3 and doubles as the permission request code, so onRequestPermissionsResult
     * can map the answer back. The pending fields hold the track for that callback. When
     * permission is already held the sound is set at once and they are cleared.
     */
    private void setRingtoneWithPermission(final int type, int indexInList) {
        pendingRequestCode = type;
        pendingTrackIndex = indexInList;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still equals type here, unless the rationale
                                // dialog was cancelled first.
                                ActivityCompat.requestPermissions(Audio493337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsSound(indexInList, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(indexInList, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(indexInList, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Group ids carry the action (6 info, 1 to 3 sound types, 4 share) and item ids carry the list
     * index, and onContextItemSelected reads both back. An invalid index gives an empty menu. A
     * null item still gets the sound and share entries, but not the info entry.
     */
    public void onCreateTrackContextMenu(ContextMenu menu, int indexInList) {
        // Get the selected playlist item.
        if (playlist != null && playlist.isValidIndex(indexInList)) {
            AudioItem item = playlist.getItem(indexInList);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, indexInList, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasPhone()) {
                menu.add(1, indexInList, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, indexInList, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, indexInList, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, indexInList, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title checks keep working.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expects the cache file name, which CacheSyncTask passes. Null or empty names, or no bound
     * cache service, count as not cached.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHolder;

    /**
     * Creates the adapter on first use and otherwise swaps the current list into it, then restores
     * the scroll position. Without both a list and the service it stops there, and any autoplay
     * request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493337));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore to the old scroll position if possible.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The requested track plays when the service is stopped, or paused on another list. A
            // paused same list is left paused. The request is used up in either case.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoStartPending = false;
        }
    }

    /**
     * Looks the bar up lazily, then zeroes both the bar and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Moves this list's index, hands the list to the service with autoplay off, and sends a play
     * intent with the index. An index the adapter cannot resolve changes only the list's index.
     * Without the service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start the playback service on the selected track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);

                startService(intent);

                // Forget the cached title view.
                titleView = null;

                // Bind to the service if it's not already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    // The service is bound with the play intent. Until onServiceConnected runs,
                    // serviceBinding keeps onStart from binding again.
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Publishes a list built from the expander settings to the manager, then starts an EXPAND with
     * the resource ids for files, titles, descriptions and types, asking for a save to
     * Audio493337_playlist.json afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs until then.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493337_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493337/playlist_37";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493337_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493337_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493337_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493337_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493337_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493337_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Looks the seek bar up again each time. When the service holds this list, the bar is enabled,
     * its max is set to the duration, the times are filled and, while playing, the one-second
     * updater starts. Otherwise everything returns to the no-track state and the rows are
     * repainted.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update track title if it is empty.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update progress bar and times.
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; a duration of -1 likewise shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener on each call replaces the previous one. Only user drags seek,
                // and only while the service holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only when this playlist is the one in the service.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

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

                resetBlinkTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays. It stops once playback stops, the
     * service is gone, or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        // ProgressBar clamps the -1 to 0, so the bar shows the start.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the manager's local broadcasts. The action strings match the filter built in
     * onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded; get it and re-sync.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, because currentShuffleMode and
                // currentRepeatMode can fall back to the list's own fields.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio493337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Re-sync won't work with different list objects so make them the same.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync up the service playlist if there is one.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded list is sent back to the manager for saving.
                    savePlaylistFile();

                    // If the service was synced, set the playlist to keep them in sync.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Start blinking the time if this playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load the playlist; expand the list from resources.
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same check as for a loaded list, made before the swap.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Re-sync won't work with different list objects so make them the same.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio493337_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync up the service playlist if there is one.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no list to give.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has any
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Keeps the bound cache service, which CacheSyncTask, isFileCached and the download menu
     * actions use. Without it those actions send intents to AudioCacheService instead. On connect
     * it selects audio_cache.dat and then merges this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493337_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * On connect the controls are refreshed and the time blinks if this list is paused. Then the
     * lists are reconciled: a matching service list replaces the activity's object, so both share
     * one index and state, and an empty or missing one receives this list. After that, a pending
     * autoplay or auto start runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Sync up the service playlist if there is one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with no tracks counts as no list and is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist is the same; replace the activity's.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays when the service is stopped, or paused on another list; a paused same
                    // list is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * A swatch color of -1 leaves the controls bar as it is. applyTheme then falls back to the
     * toolbar theme's text color.
     */
    protected void onToolbarSwatchReady(int primaryAccentColor, int toolbarTitleColor) {
        if (primaryAccentColor != -1) {
            toolbarColor = primaryAccentColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(toolbarTitleColor);
    }

    /**
     * A value of -1 asks for the toolbar theme's primary text color. If no theme is found either,
     * primaryColor keeps its last value. accentColor is a dimmed primaryColor from the same theme,
     * or equals primaryColor without one, and tints the shuffle and repeat icons.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        accentColor = primaryColor;
        int themeResourceId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeResourceId), primaryColor);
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
     * The saved state is restored before the playlist is requested, because a shown or running
     * track-info lookup asks for the saved list with max age 0 instead of one day.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showingTrack = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        setToolbarTitle(R.string.Audio493337_activity_title);

        // The control bar is inflated into the stub before any button lookups. Without the
        // inflated view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is set up before the playlist code below, since refreshAdapter needs
        // it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            // ShowingTrackInfo comes back as downloadPending, so dialog 2 is refilled when the
            // framework re-shows it.
            downloadPending = showingTrack;
            failedTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null ? true : false;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoGenre");
            trackComment = savedInstanceState.getString("TrackInfoComment");
            trackUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get parameters.
        Intent startingIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation does not replay the track.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // While the manager is loading, its broadcast will deliver the list. Otherwise expandable
        // lists are loaded from the file and fixed lists are built from resources right here.
        if (!Audio493337_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493337_track_types, R.array.Audio493337_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((!showingTrack && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Build the playlist directly from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio493337/playlist_37";
                Playlist.PlaylistExpander fromResources = expander.fromResources(this, R.array.Audio493337_track_files,
                        R.array.Audio493337_track_titles,
                        R.array.Audio493337_track_descriptions,
                        R.array.Audio493337_track_types);
                fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = currentShuffleMode();
                fromResources.repeatMode = currentRepeatMode();
                fromResources.ownerClassName = getClass().getName();
                playlist = fromResources.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // After a fresh start during a running load, the refresh action is still decided
                // here. After recreation it was restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493337_track_types, R.array.Audio493337_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }

            if (Audio493337_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the color theme.
        applyTheme(-1);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * The running lookup is cancelled and the item and service dropped, so no callback reaches a
     * stale service reference.
     */
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Acts only on expandable lists. Status EXPANDED starts a new expansion, and SAVED reloads the
     * file with a one-day max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493337_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds with a START intent unless already bound or binding, then registers the three local
     * receivers, each only if not already held, and refreshes the controls. onStop undoes each
     * step.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this); // Get the preferred source for audio.

        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        // Listen for state changes from the service.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for the SetRingtoneService's broadcasts.
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for the PlaylistManager's broadcasts.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Unbinds and unregisters everything set up in onStart. titleView and seekBar are dropped,
     * which ends the progress updater and makes the views be looked up again.
     */
    public void onStop() {
        super.onStop();
        resetBlinkTimer();

        // Save the playlist state.
        if (playlistExpandable && !Audio493337_PlaylistManager.isSaving(this)) {
            // An expandable list is saved on every stop unless the manager is already saving.
            savePlaylistFile();
        }

        // Stop the sync task if there is one going.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect receiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the title and seekbar.
        titleView = null;
        seekBar = null;

        // Stop the spinner if it's going.
        hideRefreshSpinner();
    }

    /**
     * The list reaches the manager through setCurrentPlaylist, not through the intent, so it is
     * set before the SAVE request starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.SAVE", null, this, Audio493337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493337_playlist.json");
        Audio493337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.LOAD", null, this, Audio493337_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493337_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-empty song title from the stream is shown under the item title, separated by a blank
     * line. Artist, album and genre are always blanked, so only title, stream status (in the
     * comment row) and address appear for these items.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        // The empty sentinel is compared by reference, so it must be the shared StreamMetadata.empty()
        // instance to be treated as "no info".
        if (info != null && info != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Hit" give "Radio", two line separators, then
            // "Hit". An empty song title leaves only the item title.
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

            StringBuilder shoutcastBuilder = new StringBuilder();
            // A streamStatus of 0 reads offline and any other value online. Four more lines
            // follow: listeners (current and unique), peak, maximum and bitrate.
            shoutcastBuilder.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            shoutcastBuilder.append(newLine);

            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(newLine).append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate));

            trackComment = shoutcastBuilder.toString();
        } else {
            trackTitle = item.title;
            trackComment = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackUrl = item.uri;
    }

    /**
     * Callbacks may arrive from a background task, so the UI work is posted to the main thread.
     * The task and pending item are cleared first so that onSaveInstanceState no longer saves a
     * lookup in flight. The stream-status listener (AudioTrackListener) calls it with a stream's
     * status.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // Each new result opens the info dialog at the top.
                    trackInfoScrollY = 0;
                    downloadPending = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback (AudioMetadataCallback) and the fallback (AudioResetRunnable) once
     * a lookup is over: as in showTrackInfo, the pending task and item are cleared.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** A new info dialog starts at the top, as in showTrackInfo. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)", leaving out absent parts, then adds the address if it
     * is shareable, all wrapped in listening_to. Example: title "T", no album, artist "A" and year
     * "1999" give "T (A, 1999)". Without a title only the address is used. With neither, an empty
     * description is formatted.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String fullTitle = item.title;
            if (fullTitle != null && fullTitle.length() > 0) {
                // Append album, artist and year if present.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle += " (";
                    if (hasAlbum) {
                        fullTitle += album;
                        if (hasArtist) {
                            fullTitle += ", " + artist;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        fullTitle += artist;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }

                    fullTitle += ")";
                }

                if (item.hasShareableUri()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }

                    fullTitle += item.uri;
                }

                trackDescription = fullTitle;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * The item id is the list index and the group id is the action, as set in
     * onCreateTrackContextMenu. Handled groups return true, and unknown groups or an id of -1 go
     * to the superclass.
     */
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        // Get the selected playlist item.
        int indexInList = contextMenuItem.getItemId();
        if (indexInList != -1) {
            int groupId = contextMenuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    // Setting a system sound first needs the write-settings grant, then storage
                    // permission through setRingtoneWithPermission. The same order holds for the
                    // notification and alarm entries below.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, indexInList);
                        } else {
                            // Ask for permission.
                            requestWriteSettingsThenSet(1, indexInList);
                        }
                    }
                    break;
                }

                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, indexInList);
                        } else {
                            // Ask for permission.
                            requestWriteSettingsThenSet(2, indexInList);
                        }
                    }
                    break;
                }

                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, indexInList);
                        } else {
                            // Ask for permission.
                            requestWriteSettingsThenSet(3, indexInList);
                        }
                    }
                    break;
                }

                case 4: {
                    // sendIntent stays null on every failure path, so nothing is started after a
                    // toast.
                    Intent sendIntent = null;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(indexInList);
                            if (item != null) {
                                String trackDescription = describeTrack(item);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppDetails.getAppName(this, themeFallback));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }

                // A cacheable, non-live track is downloaded and then played through a
                // PendingIntent to the audio service. Each PendingIntent uses a fresh request code
                // from RequestCodes, so earlier ones are not overwritten. The playlist load intent
                // lets the service reload this list when it starts.
                case 11: {
                    // Download the track and play it once it's cached.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", indexInList);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493337_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio493337_PlaylistManager.createLoadIntent(this, "Audio493337_playlist.json");
                            PendingIntent playlistLoadPI = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", playlistLoadPI);

                            PendingIntent playPI = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPI != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent, with the play PendingIntent as its autoplay
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, playPI);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playPI);
                                    startService(serviceIntent);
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

                // Downloads a downloadable, non-live track without playing it afterwards.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly when the service is bound and through a DELETE
                // intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // For the current track of the list in the service, playback seeks to 0 and the
                // stored size is zeroed. For any other track only the size is zeroed, and that
                // needs the cache service. Rows are repainted only when one of these ran.
                case 18: { // Start Over.
                    boolean result = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            result = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexInList);
                            if (result) {
                                // Restart from zero.
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(indexInList), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(indexInList), 0);
                                result = true;
                            }
                        }
                    }

                    if (result) {
                        // Repaint list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Both entries start the chosen track the same way a row tap does.
                case 14:
                case 15: {
                    playTrack(indexInList);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause, and Stop below, act only on the current track of the list the service
                // holds. Any other row is ignored.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean result = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexInList);
                            if (result) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean result = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexInList);
                            if (result) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                }

                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(indexInList);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(contextMenuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(contextMenuItem);
    }

    // Call to set up the activity's main content.
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 equal the sound type set by setRingtoneWithPermission. On a grant, the
     * stored index is used. The pending fields are cleared whatever the answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then retries with the pending fields. Any other button, or a cancel, drops
     * them.
     */
    private void requestWriteSettingsThenSet(final int type, int indexInList) {
        pendingRequestCode = type;
        pendingTrackIndex = indexInList;

        // Show explanation - on OK launch permission request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        startActivityForResult(startIntent, 50);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen the sound is retried only if the grant now exists and a
     * request still waits. Without the grant both pending fields are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: { // Write settings.
                if (canWriteSettings()) {
                    // Try setting the sound again.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this list, prev and next go to the service. Otherwise
                // only this list's index moves and the rows repaint.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle repeat mode.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
            }
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing was saved. valueOf throws on an unknown stored name. It
     * is null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Defaults to OFF when nothing was saved; the same valueOf and null rules apply.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * The saved preference wins. The list's mode, then the service's, then SEQUENTIAL are used
     * only when no preference value comes back.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * The same order as for shuffle, ending with OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * pendingItem is written only while a lookup runs, so its absence on restore means none ran.
     * The dialog's scroll offset is read from the live view and saved only while info is shown and
     * the scroll view exists.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", failedTrackUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", downloadPending);
        if (downloadPending && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoGenre", trackGenre);
        savedInstanceState.putString("TrackInfoComment", trackComment);
        savedInstanceState.putString("TrackInfoUrl", trackUrl);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The same listener receives both OK and Cancel, and callers tell them apart by the which
     * argument. A dismissal without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
