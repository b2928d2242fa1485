/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and handles cached
 * copies through AudioCacheService. The playlist is either built synchronously from resource
 * arrays or, when expandable, produced by Audio493347_PlaylistManager. That manager's LOADED and
 * EXPANDED broadcasts replace the playlist, reconcile it with the service and refresh the
 * RecyclerView adapter. Player state reaches the controls through local broadcasts and a
 * once-a-second poll, and these handlers act only while the service plays this playlist. Track
 * info runs from the context menu through pendingItem, the progress dialog's lookup task and the
 * track-info dialog. Shuffle and repeat modes persist in SharedPreferences.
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

public class Audio493347 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so a single checker serves every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * rotation holds this value until onCreate reads the display's rotation.
     */
    private static final int ROTATION_UNKNOWN = -1;

    /**
     * Group ids for the track context menu. onContextItemSelected switches on getGroupId() and
     * reads the track index from the item id. Ids 1 to 3 also serve as permission request codes,
     * and onRequestPermissionsResult switches on them.
     */
    private static final int PLAYLIST_CONTEXT_MENU_RINGTONE = 1;
    private static final int PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int PLAYLIST_CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int PLAYLIST_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * The ringtone request codes are the same numbers as the menu groups. A menu group, a request
     * code and an RTYPE value can therefore all be matched by the same switch cases.
     */
    private static final int RTYPE_RINGTONE = PLAYLIST_CONTEXT_MENU_RINGTONE;
    private static final int RTYPE_NOTIFICATION = PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND;
    private static final int RTYPE_ALARM = PLAYLIST_CONTEXT_MENU_ALARM_SOUND;

    /**
     * Ids for showDialog. Preparing dialog 3, the indeterminate progress dialog, starts the
     * metadata lookup. Dialog 2 shows the collected trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in the activity's own getPreferences file, written by saveListState; restoreListScroll
     * reads only the list index back.
     */
    private static final String KEY_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_STATE = "playerState";
    private static final String KEY_PLAYLIST_TRACK = "currentTrack";

    /**
     * The file name sent to the playlist manager for load, save and expand, and placed in the
     * PendingIntent built for streaming playback.
     */
    private static final String PLAYLIST_FILENAME = "Audio493347_playlist.json";

    /**
     * Name of the SharedPreferences file where setShuffleMode and setRepeatMode store their enum
     * names under the two keys that follow.
     */
    private static final String PLAYER_PREFS = "com.mivorio.dev710560.app928037.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String EMPTY_STRING = "";

    /**
     * Platform line separator, used to join the lines of the stream-status text and the title with
     * the song title.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static final String ANALYTICS_ACTIVITY_TYPE_AUDIO = "Audio";
    private static final String ANALYTICS_STREAM_EVENT = "_event";

    /**
     * Lower-cases the type and appends the suffix: "Audio" becomes "audio", which gives
     * "audio_event".
     */
    private static String buildEventName() {
        return ANALYTICS_ACTIVITY_TYPE_AUDIO.toLowerCase() + ANALYTICS_STREAM_EVENT;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar colour of -1 means none was found, so the music controls keep their
        // background. The accent colour, even -1, still goes to applyThemeColor, which handles -1
        // itself.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE_AUDIO;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493347_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the theme key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Registered on the LocalBroadcastManager in onStart and set to null in onStop. The null check
     * in onStart relies on this to avoid a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retained;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * True once bindService has been called for the player and not yet undone by onStop. It stops
     * onStart from binding again before onServiceConnected arrives.
     */
    private boolean bindRequested;
    /**
     * Asks for playback from index 0 once both the playlist and the service exist.
     * onServiceConnected or refreshPlaylistAdapter consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) instead of being
     * built from resources. It is kept across recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to expand the refresh action made before the menu existed;
     * onCreateOptionsMenu carries it out.
     */
    private boolean progressWhenReady;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Address of the last stream whose metadata failed. isDifferentFromLastBad compares against
     * it, and the value survives recreation through the saved bundle.
     */
    volatile String errorUrl;
    /**
     * The trackInfo strings are what onPrepareDialog writes into dialog 2. Empty or null values
     * hide their rows, and all six survive recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoUrl;
    /**
     * True while dialog 2 holds filled data. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean trackInfoReady;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * restored in onPrepareDialog, and a new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. The context menu sets it before showing dialog 3;
     * completion, cancel or onDestroy clear it. It is saved so that a recreated activity knows a
     * lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for its rows and scroll view.
     */
    private View trackInfoView;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * The -1 pair means nothing is pending. Otherwise the first holds the ringtone type code (1 to
     * 3) and the second the track index. The pair carries a request across the permission dialog
     * or the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Fills the track-info fields from a stream and shows the dialog on the main thread. Null or
     * StreamMetadata.empty() shows only the item title and address. The stream-status listener
     * (AudioDownloadListener) calls it with a stream's status.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog work
            // below runs there whatever thread calls showTrackInfo.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String tracking = EMPTY_STRING;
                    // Compared by reference: only the exact object that StreamMetadata.empty()
                    // returns counts as empty, just like a null.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String songTitle = streamMetadata.getSongTitle();

                        // A non-empty song title follows a blank line. For example, item "Radio"
                        // and song "News" give "Radio", two line separators, then "News".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + LINE_SEP + LINE_SEP + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines joined by LINE_SEP: offline when streamStatus is 0 and online
                        // for any other value, then current and unique listeners, peak, maximum
                        // and bitrate, each from a format resource.
                        tracking =
                            getString(streamMetadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + LINE_SEP + getString(
                                R.string.metadata_current_listeners,
                                streamMetadata.currentListeners,
                                streamMetadata.uniqueListeners) + LINE_SEP + getString(
                                R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners) + LINE_SEP + getString(
                                R.string.metadata_max_listeners,
                                streamMetadata.maxListeners) + LINE_SEP + getString(
                                R.string.metadata_bitrate,
                                streamMetadata.bitrate);
                    }

                    // Without metadata this stays the empty string, so the comment row is hidden
                    // in the dialog.
                    trackInfoComment = tracking;
                    // Streams carry no tag fields, so artist, album and genre are cleared, and the
                    // dialog hides them.
                    trackInfoArtist = EMPTY_STRING;
                    trackInfoAlbum = EMPTY_STRING;
                    trackInfoGenre = EMPTY_STRING;
                    trackInfoUrl = audioItem.uri;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only when
                    // trackInfoReady is true.
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback (AudioTrackInfoCallback) and the fallback (AudioTrackInfoRunnable)
     * once a lookup is over: as in showTrackInfo, the pending task and item are cleared.
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Called by the tag callback and the fallback before dialog 2 is shown: a new info dialog
     * starts at the top, as in showTrackInfo (showDialog runs onPrepareDialog, which fills it).
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Stores the type and track first, because the rationale dialog and onRequestPermissionsResult
     * read them later. Without WRITE_EXTERNAL_STORAGE it asks for it, explaining first when the
     * platform says to. If the permission is already held, the sound is set at once and the
     * pending pair is cleared.
     */
    private void requestPermissionForTrack(int requestCode, int trackId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = trackId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial. In that case the user sees the explanation first, and
            // only OK leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored ringtone type, so
                                    // onRequestPermissionsResult's switch on 1 to 3 maps the
                                    // answer back to the right sound type.
                                    ActivityCompat.requestPermissions(
                                        Audio493347.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, or any button other than OK, drops the pending request
                                // so that a later permission result cannot act on it.
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    Audio493347.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
            }
        } else {
            // The permission is held, so the request code picks the RingtoneManager type directly;
            // a code outside 1 to 3 sets nothing.
            switch (requestCode) {
                case PLAYLIST_CONTEXT_MENU_RINGTONE:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAYLIST_CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneOrSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * For codes 1 to 3, a grant of the single requested permission sets the sound for the track
     * saved in pendingPermissionCode. Any other code goes to the superclass. The pending pair is
     * cleared whatever the outcome, so a stale track index is never reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PLAYLIST_CONTEXT_MENU_RINGTONE:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PLAYLIST_CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon and the dimmed colour. SHUFFLE keeps the current
     * drawable and tints it with activeColor. Any other value resets both and returns before the
     * shared tint below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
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
     * The mode goes to both the activity's playlist and the service's, which may or may not be the
     * same object. The service list is reshuffled only when there is no activity list, or when
     * hasSameOrder says the two orders differ. That keeps it from being shuffled again after the
     * activity list was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit() writes synchronously; loadShuffleMode later turns the stored name back into the
        // enum with valueOf.
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor;
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so changes made there stay silent; the indicator buttons
        // pass a message, which is toasted.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon, dimmed. ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows
     * the plain icon, both tinted by the tint after the switch. An unmatched value sets the dimmed
     * plain icon and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = activeColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(com.mivorio.dev710560.app928037.ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the activity's playlist, the icon and the stored
     * preference. The service and the list therefore agree even when the preferences are
     * unavailable.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);


        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor;
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this playlist. When another playlist is
        // playing, this screen still shows the play button.
        boolean actuallyPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file for the given name exists on disk.
    private boolean cachedFileExists(String filename) {
        // A null or empty name, or an unbound cache service, counts as a missing file.
        // CacheSyncTask then clears or resets that entry.
        return audioCacheService != null
            && filename != null
            && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null url that differs from errorUrl, and false for a null url. For example,
     * with errorUrl "a", url "b" gives true and "a" gives false; while errorUrl is null, every
     * non-null url passes.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(errorUrl);
    }

    protected LinearLayoutManager layoutManager;
    private int rotation = ROTATION_UNKNOWN;
    /**
     * A single Toast reused by showToast: a new message replaces the shown text instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * The text is stored even when the view is missing, so updateServiceState and
     * onSaveInstanceState still see it. The view lookup is cached and redone after onStop or
     * playTrackAt nulls it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * -1 means no accent colour, so the active colour becomes the primary text colour of the
     * toolbar theme, when that attribute resolves. The inactive colour is a dimmed form of the
     * active one where the theme exists, and equals it otherwise. Transport controls and time
     * labels get the active colour. Shuffle and repeat start dimmed until their update methods
     * tint them by mode.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int theme = com.mivorio.dev710560.app928037.ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = com.mivorio.dev710560.app928037.ThemeUtils.getPrimaryTextColor(com.mivorio.dev710560.app928037.ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int theme = com.mivorio.dev710560.app928037.ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = com.mivorio.dev710560.app928037.ThemeUtils.getDimmedColor(com.mivorio.dev710560.app928037.ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        imgView = (ImageView)findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView)findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone. The first failed check shows a long toast and
     * stops. Passing all five hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
        if (item == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Live streams have no fixed file, so they cannot become a sound; the label names the
        // requested type in the message.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Only the ringtone type needs a phone radio. Notification and alarm sounds are allowed on
        // devices without one.
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to expand, so progressWhenReady records
     * the wish and the menu creation carries it out.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a spinner that is no
     * longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, EMPTY_STRING, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing by
     * back or by touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The view is looked up once and cached. The blink timer and stopTitleBlink use the same
     * currentTimeView field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * With a title, present album, artist and year follow in parentheses, in that order. For
     * example, "T" with album "A" and year "Y" gives "T (A, Y)", and artist "B" alone gives "T
     * (B)". A shareable uri is appended after a space. Without a title the uri itself is the text.
     * The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = EMPTY_STRING;
        if (item != null) {
            String title = item.title;
            String trackTitle = EMPTY_STRING;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumPresent = album != null && album.length() > 0;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                if (albumPresent || artistPresent || yearPresent) {
                    trackTitle = title + " (";
                    if (albumPresent) {
                        trackTitle += album;

                        if (artistPresent) {
                            trackTitle += ", " + artist;
                        }

                        if (yearPresent) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (artistPresent) {
                        trackTitle += artist;

                        if (yearPresent) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (yearPresent) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }

                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // A track with no title falls back to its uri; with no uri either, the text inside
                // the format stays empty.
                String filename = null;
                String fullPath = item.uri;

                if (fullPath != null && fullPath.length() > 0) {
                    filename = item.uri;
                    if (filename != null && filename.length() > 0) {
                        trackTitle = filename;
                    }
                }
            }

            nowPlayingText = trackTitle;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * On connection the service is taken from the binder and the controls are refreshed. If the
     * service is paused on this playlist, the time label starts blinking. The two playlists are
     * then reconciled, and any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service was already doing.
            updateServiceState();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object. Both then share the same current index and state, and the
                    // adapter is pointed at it.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one. It receives this
                    // activity's playlist without autoplay. A non-empty but different service
                    // playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent. It plays only when the service is
                // stopped, or paused on another playlist, so a paused track from this list is not
                // restarted. It is then cleared so that a reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Mirrors service broadcasts into the controls. Every action is ignored unless the service is
     * playing this playlist, so another playlist's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateAsString =
                    intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant, because Enum.valueOf throws
                // for a null or unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateAsString);
                switch (playerState) {
                    // Preparing shows the pause button at once, resets progress to 0:00 and takes
                    // the title from the service before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again, because onStop sets the field to null. The
                    // title is cleared only if it shows something other than no_track, so the
                    // no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(EMPTY_STRING);
                        }
                        break;
                    // updateServiceState reads duration and position and restarts the
                    // once-a-second progress poll while the service plays.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A pause makes the current-time label blink until Preparing, Playing or
                    // stopTitleBlink ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which
                // updateServiceState sets from getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title shows
                // anything other than no_track, the new text is blanked instead. For example, a
                // stop after "Song" leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = EMPTY_STRING;
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // A null message is ignored, so the previous title stays.
                String errMsg = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Stores the pair, then asks the user. OK opens the system write-settings screen for this
     * package with code 50. onActivityResult resumes the request there with
     * requestPermissionForTrack. Any other answer, or a cancel, drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = trackId;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                            startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer systems
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types are ever passed here; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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

    /**
     * The playlist's current index is set first, and the item is read from the adapter at the same
     * index. With a service, the whole playlist is handed over and started with a play intent
     * carrying the index. A started service keeps playing after the activity unbinds. Without an
     * item or a service, only the index changes.
     */
    private void playTrackAt(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? (AudioItem) adapter.getItem(trackId)
            : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent play =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackId);
                startService(play);
                // Nulling the cached view makes updateServiceState treat the title as unset and
                // take the service's now-playing text.
                titleView = null;
                // The service object exists but the connection is gone, so it is bound again with
                // the same play intent, and onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackId) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is not a track and is ignored.
        if (trackId < 0) {
            return;
        }
        playTrackAt(trackId);
        String eventName = buildEventName();
        String message = getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the track index as its item id and its action as the group id, which
     * onContextItemSelected decodes. Track info is offered only when the item exists. Ringtone
     * needs a phone radio as well as its flag. With the field defaults, only track info and share
     * appear.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackId) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackId)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            MenuItem trackInfoMenuItem = menu.add(
                PLAYLIST_CONTEXT_MENU_TRACK_INFO,
                trackId,
                0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneRadio()) {
            MenuItem ringtoneMenuItem = menu.add(
                PLAYLIST_CONTEXT_MENU_RINGTONE,
                trackId,
                0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            MenuItem notificationSoundMenuItem = menu.add(
                PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND,
                trackId,
                0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            MenuItem alarmSoundMenuItem = menu.add(
                PLAYLIST_CONTEXT_MENU_ALARM_SOUND,
                trackId,
                0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            MenuItem shareItem = menu.add(
                PLAYLIST_CONTEXT_MENU_SHARE_TRACK,
                trackId,
                0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 is not one and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        String message = null;
        Intent intent = null;
        switch (item.getGroupId()) {
            // Shows the progress dialog, whose onPrepareDialog reads pendingItem and starts the
            // lookup. The two must stay in this order.
            case PLAYLIST_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // The write-settings check comes first. Only after it passes is the storage
                    // permission requested, and the sound set after that.
                    if (canWriteSettings()) {
                        requestPermissionForTrack(RTYPE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(RTYPE_RINGTONE, index);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(RTYPE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(RTYPE_NOTIFICATION, index);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(RTYPE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(RTYPE_ALARM, index);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_SHARE_TRACK:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            message = buildNowPlayingText(selectedItem);
                            // Share text is built from the item and, if empty, replaced by the app
                            // name in the listening_to format, then sent as plain text through
                            // ACTION_SEND.
                            if (message.length() == 0) {
                                message = getString(
                                    R.string.listening_to,
                                    AppDetails.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int messageId;
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast msg = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                            msg.show();
                        }
                    } else {
                        int messageId;
                        messageId = R.string.error_no_playlist;
                        Toast msg = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                        msg.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stream the track while the cache service downloads it
            case 11: {
                int messageId;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be streamed while
                    // caching; the rest are ignored silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each of the two PendingIntents gets its own RequestCodes.next() code, so
                        // the system does not treat them as one.
                        int actionId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent waits inside a PendingIntent. The cache service fires
                        // it, so playback starts through AudioService with this index, playlist
                        // id, manager prefix and title. The load PendingIntent lets the playlist
                        // be reloaded from PLAYLIST_FILENAME.
                        Intent playIntent =
                            new Intent(
                                "com.mivorio.dev710560.app928037.audio.action.PLAY",
                                null,
                                Audio493347.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio493347_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio493347_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent actionIntent = PendingIntent.getService(
                            this,
                            actionId,
                            playIntent, 0);
                        if (actionIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise
                            // the same request goes to AudioCacheService by intent with AUTOPLAY
                            // true and the PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                    audioItem.uri,
                                    false,
                                    true,
                                    actionIntent);
                            } else {
                                intent = new Intent(
                                    "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                intent.putExtra(
                                    "com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
                                    actionIntent);
                                startService(intent);
                            }
                            String eventName = buildEventName();
                            String eventMessage = getActivityTitleForAnalytics();
                        } else {
                            // Shown only when PendingIntent.getService returned null.
                            messageId = R.string.error_unable_to_start_audio_service;
                            Toast msg = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                            msg.show();
                        }
                    }
                }
            }
            break;
            // Download the track into the cache
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Same filter as streaming. Without a bound cache service the download is
                        // requested by intent with AUTOPLAY false, so nothing plays when it
                        // finishes.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                    "com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;
            // Cancel a running download
            case 13: {
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Play the track
            case 14:
            case 15: {
                // Items 14 and 15 both play the chosen track, like a tap on its row.
                playTrackAt(index);
                String eventName = buildEventName();
                String eventMessage = getActivityTitleForAnalytics();
            }
            break;
            // Pause the track
            case 16: {
                // Pause, like stop, is sent to the service without autoplay and with startIndex 0.
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only on the current track of the playlist the
                    // service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            // Stop the track
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // Reset the cached size of the track
            case 18: {
                // For the service's current track of this playlist, playback also seeks to 0
                // before the cached size is reset. Any other track only gets its size reset, and
                // only with a bound cache service. The rows are redrawn only when something
                // changed.
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Delete the cached file
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as an intent; otherwise
                        // the service deletes the cached copy directly.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                "com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any handled group returns true, even when its checks skipped the action.
        return true;
    }

    /**
     * Reads the stored enum name, defaulting to OFF. It returns null only when no preferences
     * object is returned. Enum.valueOf throws for a stored name that is no longer a constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = prefs != null
            ? Playlist.RepeatMode.valueOf(
            prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and null only when there is no
     * preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
            ? Playlist.ShuffleMode.valueOf(
            prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        return shuffleMode;
    }

    /**
     * The stored preference wins. Only when loadShuffleMode returns null does the mode come from
     * the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = playlist != null
                ? playlist.shuffleMode
                : (audioService != null
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Same fallback chain as getShuffleMode: the stored mode, then the activity's playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            repeatMode = playlist != null
                ? playlist.repeatMode
                : (audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * A private file named by PLAYER_PREFS, kept apart from the activity's own getPreferences file
     * used for list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    /**
     * The seek bar is looked up fresh on each call, because onStop nulls the field. If the service
     * is not playing this playlist, everything resets to 0:00 and no_track. Otherwise, values come
     * from the loaded track, a new seek listener is installed, and the play and pause buttons
     * follow isPlaying.
     */
    private void updateServiceState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when the title is unset or still no_track.
                    // An error message or a title set by a broadcast is kept.
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means the service does not know it yet, so the bar shows 0
                    // and the label 0:00. The duration below follows the same rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the once-a-second poll; progressUpdater reschedules itself only while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Dragging seeks the service only while it
                // plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise the result is whatever
     * isSamePlaylist says for the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result =
            audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Polls the service once a second. It updates the bar and the label, and stops rescheduling
     * once the service is no longer playing. A position of -1 goes to the seek bar as is, while
     * the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blink on the current-time label and makes it visible, so a blink stopped halfway
     * never leaves the label hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes a radio when the telephony service is unavailable. PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, gives false and hides or blocks the ringtone option.
     */
    private boolean hasPhoneRadio() {
        boolean hasTelephonyRadio = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephonyRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephonyRadio;
    }

    /**
     * Builds a playlist descriptor with the playlist key, the current modes and the owner class,
     * and stores it as the manager's current playlist. It then sends EXPAND with the resource ids
     * and asks for a save afterwards. The spinner shown here is hidden by the PLAYLIST_EXPANDED
     * broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(
                "com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio493347_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistKey = "Audio493347/playlist_47";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        // Stored before the intent goes out, because the intent carries only resource ids and the
        // file name.
        Audio493347_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio493347_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio493347_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio493347_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493347_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0 when track info was
     * showing or loading at recreation.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
            new Intent(
                "com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.action.LOAD",
                null,
                this,
                Audio493347_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed to the manager's
     * static slot first.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent(
                "com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.action.SAVE",
                null,
                this,
                Audio493347_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio493347_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the audio service, keeping its current track position.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkThread();

                // When the service already holds this exact object, nothing needs reconciling;
                // only its player state is copied below.
                if (audioServicePlaylist != newPlaylist) {
                    // A playlist that is not the same as the service's is rejected, and the
                    // service keeps its own list.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to use the audio service's current index value (may be -1)
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service list's index is kept only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by uri. For example, if the track moved from index 2 to
                    // index 5, indexOf finds 5.
                    if (index == -1
                        || !AudioItem.areSameTrack(
                        audioServicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        // Try to look up the current item.
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or an out-of-range index leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached as well when the service had no playlist: the new playlist is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, becomes 0. The player
     * state and current track are also stored, but only while a playlist exists. commit() makes
     * the write finish before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(KEY_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once. Later calls only swap its playlist, so the RecyclerView keeps
     * its adapter. After the scroll is restored, a pending autoplay runs under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio493347));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                // Autoplay starts only when the service reports it is stopped, or when it is
                // paused on a different playlist. A paused track from this same playlist is left
                // paused, so the user's pause is not overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the service state kept the track from playing, so the request
                // is not retried later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay of either kind there is nothing to clear, so the method ends
                // here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row that saveListState stored, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(KEY_PLAYLIST_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the main thread. It returns whether any row changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio493347 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; when it is true and the task was not
            // cancelled, every row is redrawn.
            Boolean refresh = (Boolean)result;
            if (!isCancelled()) {
                if (refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean refresh = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return refresh;
            }

            boolean deleteOld = CacheSettings.isCacheAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is used so that no item in
                // this list counts as the current track.
                AudioItem current = isSamePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                // With a service, each row is also compared with the playing track, queued
                // downloads may start, and stale playing states are reset.
                int len = activity.playlist.size();

                for (int i = 0;
                     i < len
                         && !isCancelled();
                     i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean isSameTrack = audioItem.isSameTrack(current);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // A cached entry keeps its flag only while deleteOld is on and its
                            // file still exists. Otherwise the flag is cleared and a redraw is
                            // requested.
                            if (item.cached) {
                                // For example, a cached entry with deleteOld false loses its flag
                                // even when its file exists, and refresh becomes true.
                                if (!(deleteOld && activity.cachedFileExists(item.fileName))) {
                                    activity
                                        .audioCacheService
                                        .setItemFlag(url, false);
                                    refresh = true;
                                }
                            } else {
                                // A downloaded entry becomes cached when its file is present and
                                // deleteOld is on. Otherwise it is reset to NONE. Both branches
                                // change what a row shows, so both set refresh.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteOld && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService
                                            .setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService
                                            .setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }

                            CacheItem.CacheState itemState = item.state;
                            // With auto-download on, a queued row that can be downloaded starts
                            // now; live streams stay queued.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING) {
                                // A row still marked as playing or streaming that is not the
                                // service's current track of this playlist becomes STOPPED.
                                if (!isSamePlaylist || !isSameTrack) {
                                    activity.audioCacheService
                                        .setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The current track's row follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused. Otherwise its status is left alone.
                        if (isSamePlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService
                                    .setItemStatus(
                                        url,
                                        activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING
                                    );
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                    .setItemStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playback states and queued downloads
                // are left untouched.
                for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.cached) {
                                if (!(deleteOld && activity.cachedFileExists(item.fileName))) {
                                    activity
                                        .audioCacheService
                                        .setItemFlag(url, false);
                                    refresh = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteOld && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService
                                            .setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService
                                            .setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return refresh;
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
     * the label and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. playTrackAt and onStart use
     * it to decide whether to bind.
     */
    private boolean serviceBound = false;
    /**
     * Passed to AppDetails.getAppName when a share message would otherwise be empty.
     */
    int accentColor = -1;
    /**
     * These flags gate both the context-menu entries and their handlers. With the defaults here,
     * only sharing is allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Both colours are replaced by applyThemeColor(-1) at the end of onCreate, and again when
     * onToolbarSwatchReady supplies an accent.
     */
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on first
     * creation. -1 means none, and it is cleared once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean shareMenuShown = true;
    private boolean cacheBound;
    private AudioCacheApi cacheConnectionItem;
    /**
     * On connection it keeps the cache service and calls selectFile with the shared
     * "audio_cache.dat" name, then loadAndMerge with this activity's file, in that order. On
     * disconnection only the flag and cacheConnectionItem are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService
                .selectFile("audio_cache.dat");
            audioCacheService
                .loadAndMerge("Audio493347_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionItem = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen returns no useful result code, so the permission is checked
            // again with canWriteSettings. A grant resumes the stored request only if both parts
            // are still set.
            case REQUEST_CODE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestPermissionForTrack(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            break;
        }

        // The superclass is called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and the list. It restores track-info and menu state from the bundle,
     * reads autoplay from the intent on first creation, and then starts or builds the playlist.
     * Theme colours are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493347_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Used without a null check here and in the adapter code, so the layout must contain this
        // RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean keyGettingTrackInfo = false;

        // Track-info state is restored. keyGettingTrackInfo records that a lookup was running when
        // the state was saved.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            keyGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
            trackInfoComment = savedInstanceState.getString("TrackInfoComment");
            trackInfoUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the playlist source is decided now. If it is
        // loading, only the flags are restored and the spinner is shown while an expansion runs;
        // the result arrives by broadcast.
        if (!Audio493347_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio493347_track_types,
                R.array.Audio493347_track_files);
            // An expandable playlist, one holding a podcast feed, is loaded from the
            // saved file and may be expanded later. Any other playlist is built synchronously from
            // the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing or being fetched, and 24 hours (86400000
                // ms) otherwise.
                loadPlaylist(
                    trackInfoReady || keyGettingTrackInfo
                        ? 0L
                        : 86400000L);
            } else {
                // A playlist that cannot expand is built right away from the four resource arrays,
                // with the stored modes, so the list fills without waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistKey = "Audio493347/playlist_47";
                Playlist.PlaylistExpander trackExpander =
                    playlistExpander.fromResources(
                        this,
                        R.array.Audio493347_track_files,
                        R.array.Audio493347_track_titles,
                        R.array.Audio493347_track_descriptions,
                        R.array.Audio493347_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags come from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio493347_track_types,
                    R.array.Audio493347_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio493347_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(Audio493347.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Runs after every view is inflated, so findViewById finds the controls it tints.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Android creates each managed dialog once and calls onPrepareDialog on every show.
            // trackInfoView is kept so that step can fill it. OK and cancel clear trackInfoReady,
            // so a later recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            trackInfoReady = false;
                        }
                    })
                    .create();
                break;
            // Cancelling stops the running lookup and removes the dialog, so the next
            // showDialog(3) creates it again and starts a fresh lookup. Without a running task,
            // cancel only closes it.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                // Ids other than 2 and 3 go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Views change only while trackInfoReady is set; otherwise the dialog shows whatever
            // it held last.
            if (trackInfoReady && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty. For
                // example, a stream clears artist, album and genre, so only title, comment and URL
                // rows appear.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View genreHeading = trackInfoView.findViewById(R.id.genre_heading);
                View genreLine = trackInfoView.findViewById(R.id.genre_line);
                TextView genreText = (TextView) trackInfoView.findViewById(R.id.genre_text);
                if (trackInfoGenre != null && trackInfoGenre.length() > 0) {
                    if (genreHeading != null) {
                        genreHeading.setVisibility(View.VISIBLE);
                    }
                    if (genreLine != null) {
                        genreLine.setVisibility(View.VISIBLE);
                    }
                    if (genreText != null) {
                        genreText.setText(trackInfoGenre);
                        genreText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView commentText = (TextView) trackInfoView.findViewById(R.id.comment_text);
                if (trackInfoComment != null && trackInfoComment.length() > 0) {
                    if (commentHeading != null) {
                        commentHeading.setVisibility(View.VISIBLE);
                    }
                    if (commentLine != null) {
                        commentLine.setVisibility(View.VISIBLE);
                    }
                    if (commentText != null) {
                        commentText.setText(trackInfoComment);
                        commentText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView urlText = (TextView) trackInfoView.findViewById(R.id.url_text);
                if (trackInfoUrl != null && trackInfoUrl.length() > 0) {
                    if (urlHeading != null) {
                        urlHeading.setVisibility(View.VISIBLE);
                    }
                    if (urlLine != null) {
                        urlLine.setVisibility(View.VISIBLE);
                    }
                    if (urlText != null) {
                        urlText.setText(trackInfoUrl);
                        urlText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when the URL row is shown, posted
                        // so that it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the text is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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

                // No year, stream block or description is kept here (a stream's status goes in
                // the comment row): their rows stay hidden.
                int[] unusedRows = {R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line, R.id.description_text};
                // Rows missing from the inflated layout are skipped.
                for (int rowId : unusedRows) {
                    View row = trackInfoView.findViewById(rowId);
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the metadata lookup when it is prepared. Streams query
            // stream metadata, assets are read locally, and everything else is fetched remotely.
            // Each path ends by posting the track-info dialog, or by removing the progress dialog
            // with the error toast.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals errorUrl skips the network query and shows the
                    // item with empty metadata.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The lookup is kept in currentTask so the progress dialog's cancel can
                        // stop it. Its listener later calls showTrackInfo on the main thread.
                        AudioDownloadListener metadataListener = new AudioDownloadListener(this, audioItem);
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream that failed before skips the network query, and the dialog shows
                    // only the item title and address.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                AudioTrackInfoCallback trackInfoListener = new AudioTrackInfoCallback(this, audioItem);
                // Asset tracks are read through an AssetFileDescriptor. Other tracks go to the
                // remote lookup with their uri, and both report to the same callback.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    currentTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        // The folder is the playlist's folder, or the fixed playlist key when
                        // there is no playlist. For example, folder "Audio493347/playlist_47" with
                        // uri "a.mp3" opens "Audio493347/playlist_47/a.mp3", while an empty folder
                        // opens the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audio493347/playlist_47";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset makes openFd throw. The lookup state is cleared and the
                        // fallback runnable shows the item's own details.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to look up. The progress dialog is removed, with
            // the error toast, on the next loop pass, after the dialog machinery has finished
            // showing it.
            if (handler != null) {
                handler.post(new Audio493347TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Loads the content ad again into the same layout when the superclass delays ad loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio493347.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Each key written here is read back in onCreate under the same name. pendingItem is written
     * only when set, so a missing key means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", errorUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll is read from the live view only while the dialog shows filled data; otherwise
        // the key is absent and onCreate restores 0.
        if (trackInfoReady && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoGenre", trackInfoGenre);
        outState.putString("TrackInfoComment", trackInfoComment);
        outState.putString("TrackInfoUrl", trackInfoUrl);

        // Keeps the deferred spinner request and the menu flags, so the refresh item comes back
        // the same way after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entry for each current mode. Any shuffle mode other than SEQUENTIAL
     * counts as on. Repeat maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                boolean isShuffle =
                    getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem subItem =
                    submenu.findItem(
                        isShuffle
                            ? R.id.shuffle_mode_on
                            : R.id.shuffle_mode_off);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode =
                    getRepeatMode();
                MenuItem subItem =
                    submenu.findItem(
                        repeatMode == Playlist.RepeatMode.ONE_TRACK
                            ? R.id.repeat_mode_single
                            : repeatMode == Playlist.RepeatMode.ALL_TRACKS
                                ? R.id.repeat_mode_all
                                : R.id.repeat_mode_off);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = EMPTY_STRING;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // True sends the item to the superclass; false means this method handled it and returns
        // true.
        boolean callSuper;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                }
                callSuper = false;
                break;
            // This entry always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                callSuper = false;
                break;
            // Repeat entries act only with a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    callSuper = false;
                } else {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    callSuper = false;
                } else {
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    callSuper = false;
                } else {
                    callSuper = true;
                }
                break;
            // Shuffle entries apply the mode, then also hand the item to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                callSuper = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                callSuper = true;
                break;
            // The list scroll is saved first, so the rebuilt list can return to the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventName = buildEventName();
                String eventMessage = getActivityTitleForAnalytics();
                callSuper = false;
                break;
            case R.id.share: {
                AudioItem currentItem;
                // The service's now-playing text is preferred unless it is empty or the no_track
                // text, and its item's shareable uri follows after a space. Otherwise the
                // playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    } else {
                        message = EMPTY_STRING;
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(
                        R.string.listening_to,
                        AppDetails.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            callSuper = false;
            break;

            default:
                callSuper = true;
                break;
        }

        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Keeps the refresh item only when the playlist can be refreshed, and shows its spinner if
     * showRefreshAction ran before the menu existed. Otherwise the item is removed and its
     * reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater =
            getMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu,
            menu);
        if (shareMenuShown) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent playIntent;
        switch(v.getId()) {
            // The whole playlist goes to the service, and play starts at the playlist's current
            // index, or at 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    playIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                        "com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    playIntent.putExtra(
                        "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);
                    String eventName = buildEventName();
                    String message = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    playIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // If the service is playing this playlist, it moves to the previous track.
                // Otherwise only the local cursor moves and the rows redraw, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    playIntent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                break;
            // Same split as previous: the service advances when it plays this playlist; otherwise
            // the local cursor moves with the MANUAL reason.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    playIntent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                break;
            // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the new
            // state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(
                        shuffleMode,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(
                        shuffleMode,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting each new mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(
                            repeatMode,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                            repeatMode,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(
                            repeatMode,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * Binds the player service once, with a START intent. It registers the three local receivers
     * only if they are not already registered. The controls are then refreshed, and they show
     * no_track until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent play =
                new Intent(
                    "com.mivorio.dev710560.app928037.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            play.putExtra(
                "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE",
                0);
            // bindRequested was set just before, so a second onStart before the connection arrives
            // does not bind again.
            bindService(play, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateServiceState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position survives even if the process is killed in
        // the background.
        saveListState();

        retained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable playlist is refreshed based on the manager's
     * last status. After an expansion it expands again; after a save it reloads with a 24-hour
     * maximum age. Any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio493347_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the blink before anything else, so the label is visible when the activity comes
        // back.
        stopTitleBlink();

        if (playlistExpandable) {
            // Skipped while a save or an expansion is already running, so two writes of the same
            // file never overlap.
            if (!Audio493347_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The cache reconciliation is cancelled; its onPostExecute skips the redraw once
        // cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are reset, so the next onStart binds again.
            bindRequested = false;
        }

        // Receivers are unregistered and set to null, which lets onStart register fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup and clears the item, then drops the service reference before
        // the superclass finishes.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Set by onToolbarSwatchReady and used as the music controls' background.
     */
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {return true;}

    /**
     * Handles the playlist manager's results. Load and expand install the manager's playlist, and
     * expand also hides the spinner. A failed load starts an expansion, and an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or when its playlist matches the one this activity showed before the
                // load.
                boolean samePlaylist =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override those in the loaded file.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist volatilePlaylist =
                    Audio493347_PlaylistManager.getCurrentPlaylist();
                if (volatilePlaylist != null) {
                    playlist = volatilePlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Runs before the adapter refresh, so the new list already carries the
                    // service's current index and state when the rows draw.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the reconciled playlist back to the file through the manager.
                    savePlaylist();

                    // If the service was on this playlist, it now holds the new object, so later
                    // index changes are shared.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateServiceState();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same sequence as a load, except nothing is saved here, because the expand
                // request asked the manager to save afterwards.
                boolean samePlaylist =
                        audioService != null
                            && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist volatilePlaylist =
                        Audio493347_PlaylistManager.getCurrentPlaylist();

                if (volatilePlaylist != null) {
                    playlist = volatilePlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493347.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusCode =
                    intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assigned in onCreate. Every adapter access goes through it, and CacheSyncTask reads it
     * through its activity field.
     */
    protected RecyclerView recyclerView;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
}
