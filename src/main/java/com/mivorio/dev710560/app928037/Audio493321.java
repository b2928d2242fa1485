/*
 * Shows a playlist of tracks in a RecyclerView above a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat toggles) that drives a bound AudioService. onStart binds the
 * service and registers local broadcast receivers for player state, ringtone results and
 * playlist-manager results, and onStop undoes this. The playlist is either built straight from
 * resource arrays or loaded and expanded by the Audio493321_PlaylistManager service, whose
 * broadcasts swap the playlist field and pass it to the service when the service was on the same
 * list. A track's context menu encodes its action in the menu group and the track index in the
 * item id. It offers a track info lookup (progress dialog 3, then info dialog 2 filled from the
 * info fields), ringtone setting behind the write-settings and storage permissions, sharing, and
 * cache and player actions. Shuffle and repeat modes are kept in SharedPreferences and read back
 * first by getShuffleMode and getRepeatMode.
 */
package com.mivorio.dev710560.app928037;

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
 * Acts as the click listener for the control bar buttons, and as the adapter's row-click and
 * row-context-menu callback; refreshAdapter passes this instance for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio493321 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean configEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The repeat and shuffle keys live in the named file from getPrefs(), while LIST_INDEX,
     * CURRENT_TRACK and PLAYER_STATE go into the activity's own getPreferences file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key text is not the constant's name. Changing the text would orphan saved shuffle
     * settings, and loadShuffleMode would fall back to SEQUENTIAL.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers and
     * updateSeekBar compare it with the no_track string to decide whether the title may be
     * replaced or cleared; it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and null before the first connection, so most
     * callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of info dialog 2, inflated once in onCreateDialog and then read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog: reset to 0 for each new lookup, captured in
     * onSaveInstanceState, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The info fields from infoTitle to infoUrl are filled before dialog 2 is shown and rendered
     * by onPrepareDialog. Empty or null values hide their rows, and all of them survive a restart
     * through the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Item whose info is being looked up. It must be set before showDialog(3) because
     * onPrepareDialog reads it to start the lookup. It is saved as a parcelable, so a restart
     * finds it and reruns the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel listener cancels it only while this is
     * non-null.
     */
    TrackInfoTask pendingLoader;
    /**
     * A live-stream address equal to this makes dialog 3 show empty metadata without fetching. It
     * is saved and restored with the instance state; volatile makes writes visible across threads.
     */
    volatile String resultPath;
    /**
     * True when the resource arrays hold entries that the playlist manager has to expand; this
     * decides between loading from file and building directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until onCreateOptionsMenu runs or whenever the refresh action is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should show the info fields. OK or cancel clears it, and it is
     * saved so a restart knows the dialog was open.
     */
    boolean infoPending;
    /**
     * The activity's own playlist. After onServiceConnected adopts the service's list, it can be
     * the very object the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 is passed to AppDetails.getAppName for the share text fallback.
     */
    int audioSourceId = -1;
    /**
     * Request code 1, 2 or 3 of a ringtone flow in progress (ringtone, notification or alarm). It
     * stays set across the permission dialogs and is reset to -1 when the flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, not a RingtoneManager
     * type; -1 means no flow is in progress.
     */
    private int pendingRingtoneType = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint; applyToolbarColors replaces both colours in onCreate and again when the swatch
     * arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbind. serviceBinding is true from the
     * bindService call, which keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility phase for the blinking current-time view; each blink tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, so work that lookup callbacks post through
     * it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
     * playlist and the service are ready and then reset to -1, so it fires only once.
     */
    private int autoPlayPosition = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. A null result leaves the audioService
            // checks below false, but serviceBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar, times, title and play/pause state are brought in line with the service
            // before the playlists are reconciled.
            updateSeekBar();

            // If the service is paused on this playlist, the current-time view starts blinking to
            // show the pause.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance, with its current index and
            // state, and rebinds the adapter. If the service's list is a different one, nothing is
            // changed. If the service has no list or an empty one, it gets the activity's list.
            if (playlist != null && audioService != null) {
                Playlist listPlaylist = audioService.getPlaylist();
                if (listPlaylist != null && listPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(listPlaylist)) {
                        playlist = listPlaylist;
                        // Resets the service's start index and turns off its auto play after
                        // adopting its list, as playTrack does before starting a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto play starts only if the service is stopped, or paused on a
                // different playlist. A paused track of this list is left alone, but the request
                // is still cleared. Example: autoPlayPosition 2 with the service paused on this
                // list does not play, and autoPlayPosition becomes -1.
                if (autoPlayPosition >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayPosition);
                    }
                    autoPlayPosition = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored modes, which take precedence over those of the
            // playlists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cache service reference comes from the same kind of binder wrapper as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge, so the merge of this screen's file goes into
            // the file just selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493321_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache session together with the bound flag.
            cacheSession = null;
        }
    };

    // Audio UI elements
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current-time view between visible and invisible. stopBlinking
            // stops the timer and forces the view visible, so a blink never leaves it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Audio event handlers
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once a second. The runnable reposts itself only while the
            // service is playing, so pausing or stopping ends the loop, and updateSeekBar starts
            // it again. A position of -1 is shown as 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String s = TimeFormat.format(position);
                    setCurrentTime(s);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493321_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The layout holds the control bar stub, the RecyclerView and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        // -1 means the swatch gave no muted colour, and the control bar keeps its current
        // background.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Passes the swatch text colour on; a -1 there makes applyToolbarColors derive the colours
        // from the theme.
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate filled.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", empty artist and year
     * "1999" give "Song (A, 1999)", followed by " " and the address if the item has a shareable
     * uri. With no title, only the address is used, and with neither the empty string is used. The
     * result is always passed through the listening_to format string.
     */
    private String buildTrackDescription(AudioItem item) {
        String s = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // Records whether "(" has been written, so that later parts are joined with ", " and a
            // single ")" closes the group.
            boolean bracketsStarted = false;
            s = item.title;
            if (item.album != null && item.album.length() > 0) {
                s += " (";
                bracketsStarted = true;
                s += item.album;
            }
            if (item.artist != null && item.artist.length() > 0) {
                if (!bracketsStarted) {
                    s += " (";
                    bracketsStarted = true;
                }
                else {
                    s += ", ";
                }
                s += item.artist;
            }
            if (item.year != null && item.year.length() > 0) {
                if (!bracketsStarted) {
                    s += " (";
                    bracketsStarted = true;
                }
                else {
                    s += ", ";
                }
                s += item.year;
            }
            if (bracketsStarted) {
                s += ")";
            }
            // The address is added after the bracketed details, separated by a space.
            if (item.hasShareableUri()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Without a title, the address alone stands for the item.
            s = item.uri;
        }
        // Every path ends here, so the returned text is the listening_to string around whatever
        // was built.
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets a ringtone, notification sound or alarm (request code 1, 2 or 3) for the track at the
     * given index once external storage can be written. The code and index are stored first so
     * that onRequestPermissionsResult can finish the job after the system dialog. Without the
     * permission, it either shows a rationale dialog or asks at once, using the same code. With
     * the permission, it sets the sound immediately and clears the stored values.
     */
    private void setRingtoneWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(Audio493321.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio493321.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK and Cancel buttons share this listener, so the button id
                                // decides. Cancel, or any other id, abandons the flow.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, the same value as requestCode
                                        // here, so the permission result maps back to the right
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio493321.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog abandons the flow just as Cancel
                                // does.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio493321.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the request code to the RingtoneManager type. Any other code sets nothing but
            // still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared so a later permission or settings result cannot repeat this request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * 34. May be called off the main thread by a loader callback. The UI work is posted to the
     * handler. The stream-status listener (Audio493321StreamInfoListener) calls it with a stream's status.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before posting, so cancelling the progress dialog no longer tries to cancel a
        // finished lookup, because the cancel listener acts only while pendingLoader is set.
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // infoPending must be true before showDialog(2), because onPrepareDialog fills
                    // the rows only when it is set.
                    infoPending = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback (Audio493321TrackInfoLoadListener) and the fallback (Audio493321ShowTrackInfoRunnable) once a lookup
     * is over: as in showTrackInfo, the pending loader and item are cleared.
     */
    void resetTrackInfo() {
        pendingLoader = null;
        pendingItem = null;
    }

    /**
     * Called by the tag callback and the fallback before dialog 2 is shown: a new info dialog
     * starts at the top, as in showTrackInfo (showDialog runs onPrepareDialog, which fills it).
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // 36. The shared empty metadata instance counts as no metadata, so only the title and
        // address are shown.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Uses the platform line separator between the lines of the title and status text.
            String lineEnd = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune". An empty song title leaves just "Radio".
            infoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineEnd + lineEnd + metadata.getSongTitle() : item.title;
            // 38. A nonzero streamStatus is shown as online and zero as offline. The lines that
            // follow show listener counts and bitrate. This status goes in the comment row.
            infoComment = (metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // One format string takes both the current and the unique listener counts.
            infoComment += lineEnd + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            infoComment += lineEnd + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            infoComment += lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            infoComment += lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            infoTitle = item.title;
            infoComment = "";
        }
        // Artist, album and genre are emptied so onPrepareDialog hides their rows and no values
        // from an earlier file lookup remain.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoUrl = item.uri;
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, repaints the
     * indicator, stores the mode and optionally shows a toast. Choosing SEQUENTIAL only changes
     * the mode field; nothing here restores the original order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or when its
                // order does not already match the local one, so a list whose order already
                // matches the local list is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, and getShuffleMode reads this stored value before
                // the playlist's own mode.
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the control bar toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint. SHUFFLE keeps the current icon and
     * only applies the active tint. Any other value gets the icon and the inactive tint and
     * returns early. The view is found again on each call, and nothing happens if it is missing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton seek = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (seek != null) {
            int filterColor = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
                default:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    seek.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            seek.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF gives the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint; the final
     * setColorFilter decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView seek = (ImageView) findViewById(R.id.indicator_repeat);
        if (seek != null) {
            int filterColor = inactiveColor;
            switch (mode) {
                case OFF:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    seek.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
                default:
                    seek.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    seek.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            seek.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local list, repaints the indicator, stores the mode
     * with commit() and shows the message if one is given.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Handles player broadcasts only while the service is on this activity's playlist. Broadcasts
     * for another list leave the control bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlayerState
                    // constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPause(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text, which then stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets progress to 0:00 until playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reads duration and position again and restarts the
                        // progress loop if the service is playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlinking();
                            break;
                        // A paused player shows the play button and starts blinking the current
                        // time.
                        case Paused:
                            updatePlayPause(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row can show its own
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which shows 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String s = TimeFormat.format(position);
                        setCurrentTime(s);
                    }
                }
                else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. While the player is stopped, a
                    // non-empty text becomes an empty title unless the current status is the
                    // no_track text.
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves the
                    // title as it is.
                    String error = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither branch
     * changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the field, a list that
     * is not saved yet triggers an expansion, and an expansion error collapses the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncPlaylist;
            if ("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. The service follows the new list only if
                // it had no list or held the list this activity is about to drop; checking after
                // the swap would compare against the new list.
                syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stored modes are read before the swap and written onto the new list, so the
                // modes saved in the loaded file do not override the user's choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio493321_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Carries the service's current track over to the new list and gives it to the
                    // service when the two lists match.
                    syncListIndex(playlist);
                    // Rebinding the adapter may also start a pending auto play.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved back right after loading, through the manager's static
                    // hand-off.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restores the paused blink, as onServiceConnected does.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so the manager is asked to expand one from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except that nothing is saved here and the seek
                // bar and blink are not updated. The expand request already asks the manager to
                // save after expanding.
                syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio493321_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncListIndex(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Collapses the refresh progress even when the manager returned no playlist.
                disableRefreshAction();
            }
            else if ("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getEventName() {
        // Lower-cases the fixed text and appends a suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; any other index plays that track through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row's item exists, and then the
                // item's title is the header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries also need a phone radio; hasPhoneRadio is false on devices without
            // telephony.
            if (ringtoneAllowed && hasPhoneRadio()) {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 if there is no playlist.
            if (id == R.id.play) {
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
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service is on this list, it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                // Same split as previous: the service advances while it is on this list; otherwise
                // the local index moves with a MANUAL advance reason.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with a toast.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given in onCreateTrackContextMenu; -1 marks an entry not
        // added there, which the base class handles.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info; 1-3 set ringtone types, 4 shares, 11-19 are cache and player actions
        if (groupId == 6) {
            // Group 6: stores the item before showDialog(3) so onPrepareDialog can start the
            // lookup for it.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone flow: on API 23 and later the write-settings grant comes first, coming
                // back through onActivityResult with code 50, and the storage permission follows
                // in setRingtoneWithPermission. Groups 2 and 3 do the same for notification and
                // alarm sounds.
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, position);
                        break;
                    }
                    setRingtoneWithPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, position);
                        break;
                    }
                    setRingtoneWithPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, position);
                        break;
                    }
                    setRingtoneWithPermission(3, position);
                }
                break;
            case 4:
                // Shares the row's description as plain text through a chooser-less ACTION_SEND; a
                // missing item or playlist shows an error toast and sends nothing.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppDetails.getAppName(this, audioSourceId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setAction(Intent.ACTION_SEND);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download and play: builds a PLAY intent for AudioService with the track index,
            // playlist id, manager prefix, title and a pending intent that reloads the playlist.
            // Wrapped as a PendingIntent, it is handed to the cache service to fire once the
            // download finishes. Live streams and items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the reload and play intents are not merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493321_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio493321_PlaylistManager.createLoadIntent(this, "Audio493321_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started through the cache service's DOWNLOAD action with the same
                            // uri and autoplay intent in extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same bound-or-start split as above, with autoplay set to false
            // and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the row is the current track of the
            // service's own playlist, so a menu opened on another row has no effect.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track, playback seeks to 0 and the cached size is reset.
            // For any other track, only the size is reset, and only when the cache service is
            // bound. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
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
            case 19:
                // Deletes the cached file through the bound service, or through the cache
                // service's DELETE action when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every group handled above reports the
                // selection as consumed.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending code and index, then offers to open the system write-settings screen for
     * this package. onActivityResult with code 50 continues the flow; declining clears the pending
     * values.
     */
    private void requestSettingsPermission(int requestCode, int currentPosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = currentPosition;
        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If writing is now allowed and a flow
        // is pending, it moves on to the storage permission step; if not, the flow is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the codes setRingtoneWithPermission requested. A denied or cancelled
        // request, whose result array is empty, sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index and an item, not a live stream,
     * and a phone radio when the type is the ringtone. Only then does it start SetRingtoneService
     * with the item, the playlist folder and the type. Example: index -1 is not valid, so the item
     * is null and the "could not get selected item" toast appears.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName throws IllegalArgumentException for any type other than the three
        // RingtoneManager types used here.
        String specificMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, specificMessage, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist reports as
        // this activity's list; most receivers and controls use it to tell whether the service is
        // playing this screen's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean trackInfoLoading = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493321_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields that updatePlayPause reuses; each control that is present
        // gets this activity as its click listener.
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
        ImageButton playerControl = (ImageButton) findViewById(R.id.prev);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.next);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }
        playerControl = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerControl != null) {
            playerControl.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, here and in several other methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            resultPath = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was in progress when the activity was destroyed.
            if (pendingItem != null) {
                trackInfoLoading = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text again; setTrackTitle also stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the auto
        // play.
        if (intent != null && savedInstanceState == null) {
            autoPlayPosition = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is not busy, an expandable list is loaded from its saved file (the
        // manager answers with loaded or not loaded), and any other list is built directly from
        // the resource arrays.
        if (!Audio493321_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493321_track_types, R.array.Audio493321_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                // With the info dialog showing or a lookup pending, a max age of 0 is passed
                // instead of one day (86,400,000 ms = 24 × 60 × 60 × 1000).
                boolean refreshTrackList = (!infoPending && !trackInfoLoading);
                loadPlaylist(refreshTrackList ? maxAge : 0);
            }
            else {
                // No expandable items; build the list directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist uses, and onPrepareDialog falls back to it as the
                // asset folder.
                expander.playlistKey = "Audio493321/playlist_21";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio493321_track_files, R.array.Audio493321_track_titles, R.array.Audio493321_track_descriptions, R.array.Audio493321_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter can be bound right away.
                this.playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already working. A fresh start works out the flags again, while a
            // restart keeps the saved ones, and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493321_track_types, R.array.Audio493321_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio493321_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // content ads
        //
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        // Save current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a text colour.
        applyToolbarColors(-1);
    }

    /**
     * textColor -1 takes the active colour from the toolbar theme's primary text colour; any other
     * value is used as it is. The inactive colour is a dimmed version of the active one when the
     * theme attribute resolves, and equals it otherwise. Play, pause, previous, next, title and
     * times get the active colour; shuffle and repeat start inactive until their indicator methods
     * run.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
        }
        ImageView musicControl = (ImageView)findViewById(R.id.play);
        if (musicControl != null) {
            musicControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        musicControl = (ImageView)findViewById(R.id.pause);
        if (musicControl != null) {
            musicControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView musicText = (TextView)findViewById(R.id.track_title);
        if (musicText != null) {
            musicText.setTextColor(activeColor);
        }
        musicText = (TextView)findViewById(R.id.time_current);
        if (musicText != null) {
            musicText.setTextColor(activeColor);
        }
        musicControl = (ImageView)findViewById(R.id.prev);
        if (musicControl != null) {
            musicControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        musicControl = (ImageView)findViewById(R.id.next);
        if (musicControl != null) {
            musicControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        musicControl = (ImageView)findViewById(R.id.indicator_shuffle);
        if (musicControl != null) {
            musicControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        musicControl = (ImageView)findViewById(R.id.indicator_repeat);
        if (musicControl != null) {
            musicControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        musicText = (TextView)findViewById(R.id.time_total);
        if (musicText != null) {
            musicText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (infoPending && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider line, text) is shown or hidden as a
                    // group, depending on whether its field has text.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View genreHeading = trackInfoView.findViewById(R.id.genre_heading);
                    View genreLine = trackInfoView.findViewById(R.id.genre_line);
                    TextView genreText = (TextView)trackInfoView.findViewById(R.id.genre_text);
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (genreHeading != null) {
                            genreHeading.setVisibility(View.VISIBLE);
                        }
                        if (genreLine != null) {
                            genreLine.setVisibility(View.VISIBLE);
                        }
                        if (genreText != null) {
                            genreText.setText(infoGenre);
                            genreText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // 2. Hide the genre heading, divider and text together so that the dialog
                        // shows no empty section.
                        if (genreHeading != null) {
                            genreHeading.setVisibility(View.GONE);
                        }
                        if (genreLine != null) {
                            genreLine.setVisibility(View.GONE);
                        }
                        if (genreText != null) {
                            genreText.setVisibility(View.GONE);
                        }
                    }
                    View commentHeading = trackInfoView.findViewById(R.id.comment_heading);
                    View commentLine = trackInfoView.findViewById(R.id.comment_line);
                    TextView commentText = (TextView)trackInfoView.findViewById(R.id.comment_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.VISIBLE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.VISIBLE);
                        }
                        if (commentText != null) {
                            commentText.setText(infoComment);
                            commentText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // 3. Hide the comment (a stream's status) heading, divider and text together so
                        // that the dialog shows no empty section.
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.GONE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.GONE);
                        }
                        if (commentText != null) {
                            commentText.setVisibility(View.GONE);
                        }
                    }
                    View urlHeading = trackInfoView.findViewById(R.id.url_heading);
                    View urlLine = trackInfoView.findViewById(R.id.url_line);
                    TextView urlText = (TextView)trackInfoView.findViewById(R.id.url_text);
                    if (infoUrl != null && infoUrl.length() > 0) {
                        if (urlHeading != null) {
                            urlHeading.setVisibility(View.VISIBLE);
                        }
                        if (urlLine != null) {
                            urlLine.setVisibility(View.VISIBLE);
                        }
                        if (urlText != null) {
                            urlText.setText(infoUrl);
                            urlText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out; trackInfoScrollY is 0 for a new lookup and the saved
                            // offset after a restart. It runs only when the address row is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // 4. Hide the address heading, divider and text together so that the
                        // dialog shows no empty section.
                        if (urlHeading != null) {
                            urlHeading.setVisibility(View.GONE);
                        }
                        if (urlLine != null) {
                            urlLine.setVisibility(View.GONE);
                        }
                        if (urlText != null) {
                            urlText.setVisibility(View.GONE);
                        }
                    }
                    // No year is looked up and a stream's status goes in the comment row, the
                    // item's address in the url row: the year, stream status and description
                    // rows stay hidden.
                    int[] unusedRows = {R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line, R.id.description_text};
                    // These rows are hidden on every pass, whatever their layout default.
                    for (int rowId : unusedRows) {
                        View row = trackInfoView.findViewById(rowId);
                        if (row != null) {
                            row.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Captured in a local final variable so the callbacks created below keep this item
                // even after the field is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream info task only when the address differs from
                    // resultPath. Local assets read their tags from an asset file descriptor, and
                    // anything else is read from its remote uri. The listeners report back through
                    // showTrackInfo, resetTrackInfo and prepareTrackInfoDialog.
                    if (item.type.isLiveStream()) {
                        // 90. The stream page is fetched only when its URL differs from
                        // resultPath. Otherwise empty metadata is shown straight away.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio493321StreamInfoListener(this, item));
                            pendingLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new Audio493321TrackInfoLoadListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingLoader = task;
                            try {
                                String url = item.uri;
                                // Example: folder "Audio493321/playlist_21" and uri "a.mp3" open
                                // "Audio493321/playlist_21/a.mp3"; a null or empty folder opens
                                // the uri as it is.
                                String directory = playlist != null ? playlist.folder : "Audio493321/playlist_21";
                                if (directory != null && !"".equals(directory)) {
                                    url = directory + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                // 93. When the asset cannot be opened, the progress dialog is
                                // dismissed and the item's own title and address are shown.
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio493321ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Reached with no pending item, for example after a restore: closes the
                    // spinner and says that no track info can be had.
                    if (handler != null) {
                        // With no item, an error runnable is posted instead of leaving the spinner
                        // up.
                        handler.post(new Audio493321TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String url) {
        // A null address gives false, so a stream without an address shows empty metadata instead
        // of being fetched. Example: resultPath "x" and url "x" give false, while url "y" gives
        // true.
        return url != null && !url.equals(resultPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog, by OK or by cancelling, clears infoPending,
                                // so a saved state no longer shows the info dialog as open.
                                infoPending = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoPending = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup with interruption, clears the
                // lookup state and discards the dialog. If the lookup has already finished,
                // pendingLoader is null and nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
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

    private void setTotalTime(String elapsed) {
        // The view is looked up lazily and then cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(elapsed);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping instance data; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493321_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores a playlist built from the key and modes as the manager's current list, then asks the
     * manager to expand the resource arrays into it and save the result to the JSON file. The
     * refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493321_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493321/playlist_21";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static hand-off has to come before startService, because the manager works on the
        // list stored there.
        Audio493321_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493321_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493321_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493321_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493321_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493321_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        enableRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", resultPath);
        savedInstanceState.putBoolean("ShowingTrackInfo", infoPending);
        if (infoPending && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoGenre", infoGenre);
        savedInstanceState.putString("TrackInfoComment", infoComment);
        savedInstanceState.putString("TrackInfoUrl", infoUrl);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
                // setup.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Local broadcasts only: the receivers hear this app's own player, ringtone and
            // playlist-manager messages.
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the connection arrives, this shows the disabled no-track state.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio493321_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection; both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlinking();
        // With trackTitleView null, the next updateSeekBar also refreshes the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        disableRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows. Example: isPlaying true with the service on another list still shows play.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean correctTrack = false;
        if (isPlaying && isPlayingPlaylist()) {
            correctTrack = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (correctTrack) {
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
            if (correctTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the fully mounted read-write state; read-only media
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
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

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current index, so
        // restoreScrollPosition can return to the row.
        saveScrollState();
        configRetained = false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and a file on disk at the
        // path the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background, matching each playlist row's cache entry with the files on disk and
     * with the player's state, and returns whether any entry changed. It reads the activity's
     * fields through owner from the worker thread; onPostExecute redraws the rows if something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio493321 owner = Audio493321.this;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // With no playlist or no bound cache service, nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service is on another list, the current item is the empty item, so
                    // no row counts as the current track.
                    boolean correctTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = correctTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean currentTrack = listItem.isSameTrack(currentItem);

                            // A cached entry whose file is gone, or whose cache is disabled, loses
                            // its cached flag. A DOWNLOADED entry without the flag gets it when
                            // its file exists, and is reset to NONE otherwise.
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem existingCacheItem = owner.audioCacheService.getItem(url);
                                if (existingCacheItem.cached) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(existingCacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(existingCacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = existingCacheItem.state;
                                // With auto-download on, queued entries that can be downloaded and
                                // are not live are submitted again. PLAYING or STREAMING entries
                                // other than the service's current track are set to STOPPED.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(listItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!correctTrack || !currentTrack)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Any other player state
                            // leaves it unchanged.
                            if (correctTrack && currentTrack) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flags are reconciled. The
                    // continue statements skip entries that need no change, so changed is set only
                    // after an update.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem existingCacheItem = owner.audioCacheService.getItem(url);
                                if (existingCacheItem.cached) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(existingCacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (existingCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(existingCacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected void onPostExecute(Boolean changed) {
            // Results of a cancelled run are dropped; onStop cancels the task.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list goes through the manager's static slot, which must be set before startService,
     * because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.SAVE",
                null, this, Audio493321_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493321_playlist.json");

        Audio493321_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks up the seek bar on every call. While the service is on this playlist, it enables
     * seeking, sets the maximum to the duration, refreshes the title if needed, shows position and
     * total time, starts the progress loop if playing and sets up drag-to-seek. Otherwise it
     * resets everything to the no-track state.
     */
    private void updateSeekBar() {
        String s;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no status is set yet,
                    // or the status is the no_track text, so an error shown as the title is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String posText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);
                    // Reset first so that a duration of -1 shows 0:00 as the total.
                    posText = "0:00";
                    int length = audioService.getDuration();
                    if (length != -1) {
                        posText = TimeFormat.format(length);
                    }
                    setTotalTime(posText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Recreated on each call; only user drags seek, and only while the service is
                // still on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String s = TimeFormat.format(progress);
                                setCurrentTime(s);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                s = "0:00";
                setCurrentTime(s);
                setTotalTime(s);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so that none of them keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so later comparisons and the saved state see the
        // text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the timer and
        // leaves the view visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on
    private void syncListIndex(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                // Same object: no index to copy. A different playlist: return without handing it
                // over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is still the service's current
                    // item. Otherwise the current item is looked up in the new list by item and
                    // then by uri. Example: the current track was at 3 and is at 5 in the reloaded
                    // list, so indexOf returns 5. An index that is not valid leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state before it is handed over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void restoreScrollPosition() {
        // Reads from the activity's own preference file; with no saved index, it scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file, separate from the activity's getPreferences file, that holds the shuffle
        // and repeat modes.
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the file name; the result comes back
     * as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493321.PlaylistManager.action.LOAD",
                null, this, Audio493321_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493321_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity for all three listeners, and afterwards only
     * swaps its playlist. It then restores the scroll position. With a bound service, a pending
     * auto play starts when the service is stopped, or paused on another list. Example:
     * autoPlayPosition 2 with the service paused on this list does not play, but the position is
     * still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio493321));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayPosition >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayPosition);
                    } else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(autoPlayPosition);
                        }
                    }
                    autoPlayPosition = -1;
                } else if (refreshPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(0);
                        }
                    }
                } else {
                    // With neither auto play nor refresh pending, there is nothing to start.
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Sets the local current index first and takes the item from the adapter. Only with both an
     * item and a service does it hand over the list and start playback at the index.
     * trackTitleView is dropped so that updateSeekBar takes the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected updates the seek bar; otherwise the update happens here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode wins. loadShuffleMode returns null only when no preferences object is
        // available, and then the playlist's mode, the service's mode or SEQUENTIAL is used, in
        // that order.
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
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name matching no ShuffleMode constant makes valueOf throw; a missing key
            // reads as SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: stored mode, then the playlist, then the service, then OFF.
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
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // A missing key reads as OFF; a stored name matching no RepeatMode constant makes
            // valueOf throw.
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode and, below, the one
        // matching the stored repeat mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void enableRefreshAction() {
        // Expands the refresh action view if the menu item exists. Otherwise it records the
        // request in progressWhenReady so that onCreateOptionsMenu can show it later.
        boolean pendingProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pendingProgress = true;
        }
        progressWhenReady = pendingProgress;
    }

    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            // Also clears any recorded request.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean overflowMenu = false;
        // Share is shown as an action with its icon when visible, and removed otherwise.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable lists, and a request recorded before the
        // menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                enableRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's variant that takes the inflater and an overflow flag.
        return super.onCreateOptionsMenu(menuInflater, menu, overflowMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Repeat entries count as handled only when a playlist exists. Shuffle entries are applied
        // but return false, so the base class also sees them.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // With a loaded track, the text is the listening_to form of the now-playing text,
                // followed by the current item's shareable uri. Without one, it is built from the
                // local current item, and an empty result falls back to the app name. Example:
                // now-playing text "Song" and a shareable uri give the listening_to text for
                // "Song", a space and the uri.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppDetails.getAppName(this, audioSourceId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setAction(Intent.ACTION_SEND);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before a new expansion replaces the rows.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
