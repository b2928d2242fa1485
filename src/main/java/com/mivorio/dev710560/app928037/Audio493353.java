/*
 * Shows a list of audio tracks defined by resource arrays and lets the user play, pause, skip,
 * shuffle and repeat them through a bound AudioService, mirroring the service's state in a seek
 * bar, time labels, a title and play/pause buttons. When the list is expandable, the playlist is
 * loaded, rebuilt and saved by Audio493353_PlaylistManager: it is started with intents, takes
 * playlists through a static shared slot, and answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new current playlist. Otherwise the playlist is built
 * directly in onCreate. onStart binds the service and registers three local receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters them. Shuffle and repeat choices persist
 * in a preferences file and are applied to both this screen's playlist and the service's. Track
 * context menus open a track info dialog filled by background tasks, set a track as a system sound
 * after permission checks, share it, or drive cache downloads.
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
 * Serves as its own click listener for the transport buttons and as the adapter's track click and
 * context-menu listener. PlaylistAdapter therefore calls back into onTrackClick and
 * onCreateTrackContextMenu with a playlist index, and that index is also the item id used later in
 * onContextItemSelected.
 */
public class Audio493353 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * first visible row.
     */
    protected LinearLayoutManager trackLayoutManager;
    protected RecyclerView trackList;
    /**
     * Passed to AppDetails.getAppName when share text is built without a track, producing the
     * "listening to <app name>" fallback.
     */
    int playerLabel = -1;
    private static boolean defaultEnabled = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Everything below looks views up with findViewById, so the layout must already be in
        // place when the base onCreate returns.
        super.onCreate(savedInstanceState);

        // The broadcaster has to exist before onStart, which registers all three receivers on it
        // and would fail on a null instance.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493353_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout. With
        // setInflatedId(View.NO_ID) the inflated root keeps its own id, and if inflation yields
        // nothing the stub is hidden.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if ( audioControls != null ) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View layout = audioControls.inflate();
            if ( layout == null ) audioControls.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them later.
        // Each may be missing from the layout, which is why every use is null-checked.
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) repeatButton.setOnClickListener(this);

        // Unlike the buttons, the RecyclerView is used here without a null check. Fixed size lets
        // it skip relayout when only row contents change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Restores the dialog, title and refresh-menu state after recreation. A saved pendingItem
        // means a track info lookup was still running, and that flag shortens the playlist load's
        // max age below to 0.
        boolean gettingTrackInfo = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_72_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if ( pendingItem != null ) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTrackTitle also writes statusText, so the restored text is both shown and kept
            // for later comparisons with the no_track string.
            if ( statusText != null ) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        // A final copy of the restore result, used to choose the max age of the playlist load.
        final boolean wasGettingTrackInfo = gettingTrackInfo;

        // get track to play, if any.
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity, for example on
        // rotation, does not restart the requested track. -1 means no track was asked for.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // startPending is cleared on every create; refreshTrackList and onServiceConnected start
        // index 0 only while it is set.
        startPending = false;

        // Three paths. If the manager is idle and the list is expandable, a saved list is
        // requested. If it is idle and the list is fixed, the list is built now. If the manager is
        // already loading, this screen waits for its broadcast and, if it is expanding, shows
        // refresh progress.
        if ( !Audio493353_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493353_track_types, R.array.Audio493353_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // Try to load saved playlist
                loadPlaylistWithMaxAge((showingTrackInfo || wasGettingTrackInfo) ? 0L : 86400000L); // 24 hr
            } else {
                // A fixed list is built synchronously from the four resource arrays. It takes the
                // persisted shuffle and repeat modes and is shown at once, without going through
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string names the playlist in expandPlaylist and serves as the asset
                // folder fallback in onPrepareDialog, so the three must stay equal.
                expander.playlistKey = "Audio493353/playlist_41";
                expander = expander.fromResources(this, R.array.Audio493353_track_files,
                        R.array.Audio493353_track_titles,
                        R.array.Audio493353_track_descriptions,
                        R.array.Audio493353_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = getCurrentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the list is expandable.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493353_track_types, R.array.Audio493353_track_files);

                // The refresh menu item is offered only for expandable lists; onCreateOptionsMenu
                // removes it otherwise.
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is already running, expandRefreshAction shows progress in the
            // refresh item. If the menu does not exist yet, it marks progress as pending instead.
            if ( Audio493353_PlaylistManager.isExpanding(this) ) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        // Record the current orientation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at its initial -1.
        if ( display != null ) lastRotation = display.getRotation();

        // -1 makes applyToolbarColors take the text color from the toolbar theme rather than from
        // a given color.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true handled flag keeps the selection from the base class. Ids not matched here, and
        // the two shuffle cases, which leave the flag false, fall through to
        // super.onOptionsItemSelected.
        boolean handled = false;
        // Handle item selection
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    // Stop is sent as a start command carrying the service's own stop action,
                    // rather than as a method call on the bound instance.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus the current item's
                // shareable uri. Next comes the local playlist's current item, and last a generic
                // line with the app name. Example: now-playing "Song A" with a shareable uri gives
                // listening_to("Song A"), then a space and the uri.
                String share_string = "";
                if ( audioService != null && audioService.isTrackLoaded() ) {
                    final String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never worth sharing, so it is treated like an
                    // empty title.
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        share_string = getString(R.string.listening_to, title);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if ( current != null && current.hasShareableUri() ) {
                        if ( share_string.length() > 0 ) {
                            share_string += " ";
                        }
                        share_string += current.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    share_string = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( share_string.length() == 0 ) {
                    share_string = getString(R.string.listening_to, AppDetails.getAppName(this, playerLabel));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_string);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left unhandled and goes
                // to super.
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh keeps the current scroll position, then asks the manager to rebuild the
                // list from resources. The rebuilt list replaces the current one when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
    * Cancel any running track info task.
    */
    @Override
    public void onDestroy() {
        // Stops any running metadata lookup and drops the pending item and the service reference
        // before the base teardown, so no dialog work is left tied to this instance.
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon when shareMenuVisible is
        // set, and removed from the menu otherwise.
        if ( shareMenuVisible ) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only for expandable lists, because expandRefreshAction and
        // collapseRefreshAction act on it. A progress request made before the menu existed,
        // recorded in progressPending, is applied now.
        if ( refreshNeeded ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the radio item that matches the current
        // shuffle and repeat modes. Changes made with the on-screen indicators are therefore
        // reflected the next time the menu opens.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if ( submenuItem != null ) {
            final SubMenu submenu = submenuItem.getSubMenu();
            if ( submenu != null ) {
                final MenuItem item = submenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if ( submenuItem != null ) {
            final SubMenu submenu = submenuItem.getSubMenu();
            if ( submenu != null ) {
                int checkedId;
                switch ( getCurrentRepeatMode() ) {
                    case OFF:
                    // default shares the OFF branch, so any mode not listed shows "repeat off" as
                    // checked.
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = submenu.findItem(checkedId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** If delayed ad loading is enabled, this method is called to load any outstanding ad */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    private static String getAudioEventName() {
        // Yields "audio_event": the literal "Audio" lowercased, followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A single checker shared by all instances of this activity, asked with the key "material" in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list shown in the RecyclerView. After onServiceConnected or a playlist broadcast it may
     * be the very object the service plays from, so shuffling it or changing its modes can also
     * affect playback.
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change teardown and the next pause.
     */
    private boolean retainingConfig;
    /**
     * Uri of the last live stream that returned no metadata. isNotLastBadUrl uses it to skip
     * another query, and it is kept across recreation in the saved state.
     */
    volatile String lastBadHtml;
    AudioItem pendingItem;                // used to display track info dialog
    TrackInfoTask     infoTask;           // used to get metadata
    private int       autoPlayTrack = -1; // track to autostart. Use if service not bound yet.
    private boolean   startPending;       // set when we need to tell service to start playing item at playlist index 0.
    private boolean   playlistExpandable;
    private boolean   refreshNeeded;      // need to be able to refresh playlist
    private MenuItem  refreshItem;        // refresh item to control
    private boolean   progressPending;    // need to show progress in refresh item

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in only one place
     * would silently lose that value on restore.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_72_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Contents of the track info dialog. showTrackInfoDialog or the TrackInfoTask callback fills
     * them, onPrepareDialog writes them into the view, and they are saved so the dialog can be
     * filled again after recreation.
     */
    boolean   showingTrackInfo;
    String    trackInfoTitle;
    String    trackInfoAlbum;
    String    trackInfoArtist;
    String    trackInfoYear;
    String    trackInfoShoutcast;
    String    trackInfoDescription;
    int       trackInfoScrollY;
    /**
     * Created in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View    trackInfoView;
    /**
     * The last text given to setTrackTitle, even when no title view exists. It is compared with
     * the no_track string to decide when the title may be replaced.
     */
    private String  statusText;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Each receiver is null while unregistered. onStart registers it only when null, and onStop
     * unregisters and clears it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The request code is 1 for ringtone, 2 for notification and 3 for alarm, matching both the
     * context-menu group ids and the permission request codes; -1 means nothing is pending.
     * pendingRingtoneType carries the track's playlist index, which setTrackAsSound receives as
     * its id.
     */
    private int pendingRequestCode = -1; // Need to save this if it needs user permission to write external storage
    private int pendingRingtoneType = -1;

    /**
     * The positive button opens the system write-settings screen for this app with request code
     * 50, which onActivityResult picks up. Any other button drops the pending request.
     */
    private final DialogInterface.OnClickListener settingsPermissionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            switch ( which ) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri must name this app so the settings screen shows this app's
                    // own toggle.
                    intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
            }
        }
    };

    /**
     * Dismissing the dialog without a button also drops the pending request, so a later permission
     * result cannot replay it.
     */
    private final DialogInterface.OnCancelListener settingsCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    };

    /**
     * The request is stored before the dialog opens, so onActivityResult can replay it when the
     * user comes back from the settings screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                settingsPermissionListener, settingsCancelListener);
    }

    /**
     * The positive button asks for storage permission using pendingRequestCode as the request
     * code, so onRequestPermissionsResult can map the answer back to the sound type.
     */
    private final DialogInterface.OnClickListener storagePermissionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            switch ( which ) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio493353.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
            }
        }
    };

    private final DialogInterface.OnCancelListener storageCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    };

    private void requestStoragePermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.file_save_permission_request),
                storagePermissionListener, storageCancelListener);
    }

    /**
     * Setting a system sound needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
     * or the system prompt appears, and the work resumes in onRequestPermissionsResult with the
     * same code. With it, the code picks the sound type. Example: code 2 with track 5 sets track 5
     * as the notification sound.
     */
    private void setAudioWithPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                requestStoragePermission(requestCode, type);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Returns with the pending fields still set, because the permission callback needs the
            // track index.
            return;
        }
        // A code outside 1–3 does nothing, but it still clears the pending fields below.
        switch ( requestCode ) {
            case 1: // ringtone
                setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
    * Called when an activity returns a result.
    * <p>
    * If we asked for, and got, WRITE_SETTINGS permission, reissue the ringtone request.
    */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is not
        // consulted; the permission is read again with canWriteSettings.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                // The replay goes through setAudioWithPermission again, so the storage permission
                // check still applies after write settings were granted.
                if ( pendingRequestCode != -1 && pendingRingtoneType != -1 ) {
                    setAudioWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
    * Called when a request for permission is completed
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1–3 match the ones passed by setAudioWithPermission and the storage dialog. The
        // track comes from pendingRingtoneType because the result carries none. A denial, or an
        // empty result from an interrupted request, does nothing.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every code, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /** Called after {@link #onCreate} or after {@link #onRestart}. */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while the first connection is still
        // pending. Both flags are reset in onStop, so each visible period binds once. The intent
        // carries the START action and a PLAYER_TYPE of 0.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev710560.app928037.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcaster, so only broadcasts sent inside this
        // app's process reach them.
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) localBroadcaster.registerReceiver(audioServiceReceiver, filter);
        }
        if ( ringtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register BroadcastReceiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) localBroadcaster.registerReceiver(ringtoneReceiver, filter);
        }
        if ( playlistReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register BroadcastReceiver
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) localBroadcaster.registerReceiver(playlistReceiver, filter);
        }
        // Redraws the controls at once. With no service bound yet this shows the idle state, and
        // onServiceConnected redraws again once the service arrives.
        refreshPlaybackState();
    }

    /** Save state, after {@link #onPause} and before {@link #onStop}. */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set; on restore, its presence is what marks an
        // interrupted lookup.
        if ( pendingItem != null ) outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD_72_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the description reopens at the
        // same place.
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if ( scroll != null ) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's stored status decides the action on returning to
        // this screen. EXPANDED starts another expansion, and SAVED reloads the file if it is less
        // than one day old. Any other status leaves the current list alone.
        if ( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus status = Audio493353_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistWithMaxAge(86400000L); // 24 hr
            }
       }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();
        // Save the playlist, if it needs it.
        if ( playlistExpandable && !Audio493353_PlaylistManager.isSaving(this) ) {
            // Saves the list unless the manager is already saving it; the current playlist travels
            // through the manager's shared slot.
            savePlaylistToFile();
        }

        // A cache sync still running is cancelled, so it stops early, and its onPostExecute skips
        // the redraw.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are cleared so the next
        // onStart binds again.
        if ( serviceBound ) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ( audioServiceReceiver != null ) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up afresh: setTrackTitle finds titleView
        // again, and refreshPlaybackState finds progressBar again.
        titleView = null;
        progressBar = null;
        // Also clears progressPending, so a stopped screen does not restart refresh progress when
        // its menu is rebuilt.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. The cached track info dialog is therefore refilled from the
        // trackInfo fields each time, not only when it is first created.
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( title != null ) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider and text) is shown only when its value
                // is non-empty; otherwise all three views are hidden.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied to the measured text.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // Showing the progress dialog starts the lookup here, and each path ends by removing
            // that dialog. Live streams, local assets and other uris each use their own task type
            // with a shared callback shape.
            final AudioItem item = pendingItem;
            if ( item != null ) {
                // A live stream is queried for stream metadata unless its uri is the one that last
                // gave none; in that case the dialog opens at once with empty metadata.
                if ( item.type.isLiveStream() ) {
                    if ( isNotLastBadUrl(item.uri) ) {
                        pendingItem = item;
                        final ShoutcastInfoTask.Listener streamCallback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStreamMetadata(final StreamMetadata metadata) {
                                // Remember a stream that gave no metadata so it isn't queried again
                                if ( metadata == null || metadata == StreamMetadata.empty() ) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        final ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // The callback posts to the main handler before touching dialogs.
                // showTrackInfoDialog first sets the title to the item's title and blanks the
                // tags. The file's title is used only if the item had none, and the file's album,
                // artist and year fill the blank tags.
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        pendingItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfoDialog(item, StreamMetadata.empty());
                                    if ( (trackInfoTitle == null || trackInfoTitle.length() == 0) && title != null ) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist's folder, or from the fixed key when there
                // is no playlist. Example: folder "f" and file "a.mp3" give "f/a.mp3"; an empty
                // folder uses the file name alone.
                if ( item.isAsset() ) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        final String assetFile = item.uri;
                        final String assetFolder = playlist != null ? playlist.folder : "Audio493353/playlist_41";
                        final String fullPath = assetFolder != null && !"".equals(assetFolder)
                            ? assetFolder + "/" + assetFile : assetFile;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                        return;
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is looked up by its uri with a remote task that shares the same
                // callback.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next pass of the message loop.
            if ( handler != null ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Managed dialogs are built once here and then reused. removeDialog drops the cached copy,
        // so the next showDialog builds it again.
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Closing by OK or cancel clears the flag, so the saved state no
                            // longer marks the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and forgets the item, so a late
                // result finds no pending lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Ids other than these two are passed to the base class in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493353_activity_title);
    }

    /** Return the generic event type to use in analytics */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void applyToolbarColors(final int color) {
        // themeColor is the given color, or with -1 the toolbar theme's primary text color.
        // accentColor is a dimmed form used for inactive indicators. If the theme attribute is
        // missing, themeColor keeps its previous value and accentColor equals it.
        if ( color == -1 ) {
            final int theme = ThemeUtils.resolveAttributeResourceId(Audio493353.this, R.attr.toolbar_theme);
            if ( theme != 0 ) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(Audio493353.this, theme));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        final int theme = ThemeUtils.resolveAttributeResourceId(Audio493353.this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(Audio493353.this, theme), themeColor);
        }

        // Play, pause, previous, next and the texts get themeColor. Shuffle and repeat start with
        // accentColor, and updateShuffleIcon and updateRepeatIcon later give an active mode
        // themeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int strongAccentColor) {
        // A normalColor of -1 means no swatch color, and the control bar keeps its background.
        // strongAccentColor, or -1 for the theme color, then retints the controls.
        if ( normalColor != -1 ) {
            toolbarColor = normalColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls !=  null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(strongAccentColor);
    }

    private void savePlaylistToFile() {
        // The playlist goes through the manager's static shared slot rather than the intent, and
        // the intent names only the JSON file. Each call replaces whatever the slot held.
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.SAVE",
                null, this, Audio493353_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493353_playlist.json");
        Audio493353_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistWithMaxAge(final long milliseconds) {
        // The manager receives the file name and the max age, and reports back with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.LOAD",
                null, this, Audio493353_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493353_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // A playlist built from modes and key, without the resource arrays, goes into the shared
        // slot. The manager gets the four array ids, saves the result afterwards and broadcasts
        // PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493353/playlist_41";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493353_PlaylistManager.setSharedPlaylist(expander.build());

        // The four array ids must describe the same tracks in the same order, as in the direct
        // build in onCreate.
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493353_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493353_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493353_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493353_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493353_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows in the refresh item until PLAYLIST_EXPANDED or an expansion error
        // collapses it.
        expandRefreshAction();
    }

    private void refreshTrackList() {
        // Creates the adapter once and later swaps the playlist into it, then scrolls to the saved
        // row. With a bound service it also starts pending playback: autoPlayTrack takes
        // precedence over startPending, and a track starts only if the service is stopped or
        // paused on another list.
        if ( trackList == null )
            return;

        if ( trackList.getAdapter() == null ) {
            // Construct new data adapter and set Recycler as its adapter
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493353);
            trackList.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling to the saved row happens before any autoplay, so the list keeps its position
        // even when a track starts.
        restoreListPosition();
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // A new track starts only when the service is stopped, or paused on a different
                // playlist; a paused same playlist is left for the user to resume.
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !same) ) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a requested track is tried only
                // once.
                autoPlayTrack = -1;
            } else if ( !startPending ) {
                return;
            } else {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !same) ) {
                    playTrackAt(0);
                }
            }
            startPending = false;
        }
    }

    /**
    * Get the shared preferences that are used for storing
    * playlist mode settings.
    */
    private SharedPreferences getAudioPreferences() {
        // A named preferences file for shuffle and repeat modes, separate from the activity's own
        // preferences, which hold the list position.
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", MODE_PRIVATE);
    }

    /**
    * If we have a record of what repeat mode we're using, return that. If not, use
    * the one of our playlist, or the current audio service, or the default.
    */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        // getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
        // branches run only when no preferences object comes back.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
    * If we have a record of what shuffle mode we're using, return that. If not, use
    * the one of our playlist, or the current audio service, or the default.
    */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
    * Get the repeat mode saved in shared preferences, if available,
    * else return null.
    */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences settings = getAudioPreferences();
        if ( settings != null ) {
            // An unrecognised stored name makes valueOf throw, so only enum names may be written
            // under this key.
            mode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
    * Get the shuffle mode saved in shared preferences, if available,
    * else return null.
    */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings = getAudioPreferences();
        if ( settings != null ) {
            mode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
    * Remember the list position and the playlist state.
    */
    private void saveListPosition() {
        // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
        // player state and current index, in the activity's own preferences. commit writes
        // synchronously before returning.
        if ( trackLayoutManager != null ) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }
            final SharedPreferences previous = this.getPreferences(MODE_PRIVATE);
            if ( previous != null ) {
                final SharedPreferences.Editor editor = previous.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
    * Apply the saved list position
    */
    private void restoreListPosition() {
        // Only the row index is read back here; the stored player state and track are not applied.
        final SharedPreferences previous = this.getPreferences(MODE_PRIVATE);
        if ( previous != null ) {
            final int listIndex = previous.getInt("listIndex", 0);
            if ( trackLayoutManager != null ) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // store off the previous screen orientation
    private int lastRotation = -1;

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist matching ours by isSamePlaylist, not by identity,
        // whatever the player state. Most UI updates and the service receiver are gated on it.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
    * Return true if it is either possible or no longer necessary to explicitly request
    * system write settings permission.
    * <p>
    * Permission is never denied with Android level < M (SDK 23).
    */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio493353.this) : true;
    }

    private boolean hasPhoneRadio() {
        // Return true unless the device reports that it has no phone radio
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws.
     */
    private String getSoundTypeLabel(final int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
    * Test if external storage is mounted.
    */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            return true;
        }
        return false;
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String feedback) {
        // Applies the mode to both this screen's list and the service's list. The service's list
        // is shuffled only when its order differs from ours, so a shared object or an already
        // matching order is not shuffled twice. Then the icon, the PLAYLIST_MODE preference and an
        // optional toast follow.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if ( audioService != null ) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's list may be the same object as playlist, in which case hasSameOrder holds
        // and the second shuffle is skipped.
        if ( audioPlaylist != null ) {
            audioPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                if ( playlist == null ? true : !audioPlaylist.hasSameOrder(playlist) ) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The new mode is stored so getCurrentShuffleMode returns it even before any playlist or
        // service exists.
        final SharedPreferences settings = getAudioPreferences();
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( feedback != null && feedback.length() > 0 ) {
            showToast(feedback);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String feedback) {
        // The service gets the mode through its setter, while the local list's field is set
        // directly; the icon and preference follow as with shuffle.
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences settings = getAudioPreferences();
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( feedback != null && feedback.length() > 0 ) {
            showToast(feedback);
        }
    }

    /**
    * Simple dialog that has simple callbacks, for reuse.
    */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the which argument,
        // while back or outside taps reach only the cancel listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    // If no toast, create one.
    private Toast toast = null;

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The starting tints, used until applyToolbarColors replaces them.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;         // Non-null if widget loaded in layout
    private ImageButton pauseButton;        // Non-null if widget loaded in layout
    private AudioService audioService;
    /**
     * serviceBound is true while connected; serviceBinding is true from bindService until onStop,
     * so a second bind is not issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private void playTrackAt(final int index) {
        // Sets the local current index before anything else, so the row shows as current even when
        // no service is bound yet.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so an index the adapter cannot resolve, or a missing
        // service, leaves playback untouched.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackState take the title from the service again.
            titleView = null;
            // A service that dropped its connection is still referenced. It is bound again with
            // the play intent, and onServiceConnected then redraws the controls.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            // The binder exposes a reference to the service. audioService may still be null
            // afterwards, which is why every later step checks it.
            final ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();
            // If it was paused when app was brought to front
            if ( audioService != null && isPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                startTimeBlink();
            }
            // An empty service list takes ours. A matching list held by the service replaces ours,
            // so both share one object and the adapter shows the live one. A different list is
            // left playing untouched.
            if ( playlist != null && audioService != null ) {
                final Playlist liveList = audioService.getPlaylist();
                if ( liveList == null || liveList.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSamePlaylist(liveList) ) {
                    // From here on, this screen's playlist and the service's are the same object.
                    playlist = liveList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(liveList);
                    }
                }
                // The same autoplay rule as in refreshTrackList applies: start only when the
                // service is stopped, or paused on a different list, and clear both requests
                // afterwards.
                if ( autoPlayTrack >= 0 ) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPending = false;
                } else if ( startPending ) {
                    playTrackAt(0);
                    startPending = false;
                }
            }
            // The icons are refreshed last, because the mode fallback may now read the service's
            // modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService is kept, so playTrackAt can see it and bind
            // again.
            serviceBound = false;
        }
    };

    /**
     * Cache state used by the cache context-menu entries and CacheSyncTask; a null cacheService
     * sends those requests to AudioCacheService as intents.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingCallback;

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The cache file is selected before this screen's own cache data is merged in; the two
            // calls run in that order.
            final ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio493353_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };
    /**
     * Fixed flags that gate the context menu. With these values only track info and share are
     * added, and onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
    * Bring the seek bar, times, title and play/pause buttons in line with the service.
    */
    private void refreshPlaybackState() {
        // Two outcomes. With no service or another playlist live, the controls reset to 0:00 and
        // "no track", and the list redraws. Otherwise they follow the service: duration, position,
        // title, updater and the seek listener.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if ( progressBar != null ) {
            // The idle branch also redraws the list so rows lose any playing indicator.
            if ( audioService == null || !isPlaylistPlaying() ) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A loaded track sets the bar's maximum to its duration; before loading, the bar stays
            // at 0.
            progressBar.setEnabled(true);
            if ( audioService.isTrackLoaded() ) {
                progressBar.setMax(audioService.getDuration());
                // The title comes from the service when it was never set or still shows the
                // no_track placeholder, so a message such as an error text is not overwritten.
                if ( titleView == null || statusText == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if ( statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String displayTime;
                int seekPosition;
                // -1 from getCurrentPosition means the position is unknown; it is shown as 0 and
                // "0:00".
                if ( (seekPosition = audioService.getCurrentPosition()) != -1 ) {
                    progressBar.setProgress(seekPosition);
                    displayTime = TimeFormat.format(seekPosition);
                } else {
                    seekPosition = 0;
                    progressBar.setProgress(seekPosition);
                    displayTime = "0:00";
                }
                setCurrentTimeText(displayTime);

                int totalTime;
                if ( (totalTime = audioService.getDuration()) != -1 ) {
                    displayTime = TimeFormat.format(totalTime);
                } else {
                    displayTime = "0:00";
                }
                setTotalTimeText(displayTime);

                // Make sure updates are running
                if ( audioService.isPlaying() ) {
                    // Starts the once-a-second updater, which keeps reposting itself only while
                    // the service reports that it is playing.
                    progressBar.postDelayed(progressUpdater, 1000); // 1 sec.
                }
            } else {
                progressBar.setProgress(0);
            }

            // Only user drags reach the player. Programmatic setProgress calls arrive with
            // fromUser false and are ignored.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar,
                        final int progress, final boolean fromUser) {
                    // Propagate progress to player if it changes as a result of
                    // user input like dragging slider to new position
                    if ( fromUser && audioService != null ) {
                        // When another playlist is live, a drag moves just the displayed time and
                        // does not seek.
                        if ( isPlaylistPlaying() ) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void updatePlayPauseVisibility(final boolean isPlaying) {
        // Playing audio from another playlist still shows Play here, because pause would act on a
        // list this screen does not show.
        boolean isReallyPlaying = isPlaying && isPlaylistPlaying();
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            if ( isReallyPlaying ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( isReallyPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( image != null ) {
            // SHUFFLE changes only the tint and keeps the current drawable; sequential and any
            // other mode reset the drawable and use the dim accent.
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if ( image != null ) {
            // ONE_TRACK switches to the repeat-one drawable, while ALL_TRACKS keeps the normal
            // drawable and shows it as active in themeColor.
            switch ( repeatMode ) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    private void expandRefreshAction() {
        // Expands the refresh item's action view to show progress. With no menu yet,
        // progressPending is set instead and is applied in onCreateOptionsMenu.
        boolean pending;
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Menu not ready yet; start progress once it is
            pending = true;
        }
        progressPending = pending;
    }

    private void collapseRefreshAction() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The visibility the next blink tick will apply.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track's
     * time blinks; without a view, nothing changes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(
                    timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping needs the label as well, so it can be made visible again after a blink left it
        // hidden.
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The bar is looked up again if onStop dropped it.
        if ( progressBar == null ) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( progressBar != null ) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(final String timeText) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view exists, so later comparisons still see the
        // latest text.
        statusText = title;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

    // For firing progressbar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position on each tick. A -1 is passed to setProgress, which clamps to the
            // bar's minimum, and "0:00" is shown. The loop ends once the service stops playing or
            // is gone.
            if ( audioService != null ) {
                if ( progressBar != null ) {
                    final int seekPosition = audioService.getCurrentPosition();
                    if ( seekPosition != -1 ) {
                        progressBar.setProgress(seekPosition);
                        final String displayTime = TimeFormat.format(seekPosition);
                        setCurrentTimeText(displayTime);
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        progressBar.postDelayed(progressUpdater, 1000); // 1 sec.
                    }
                }
            }
        }
    };

    private String buildNowPlayingText(final AudioItem item) {
        // Formats "title (artist, album, year)" with only the parts that exist, then adds a
        // shareable uri. Example: title "T", artist "A", year "Y" gives "T (A, Y)". Without a
        // title the uri alone is used. The result is always wrapped in listening_to.
        String nowPlaying = "";
        String nowPlayingText = "";
        if ( item != null ) {
            if ( (nowPlaying = item.title) != null && nowPlaying.length() > 0 ) {
                final String artist = item.artist;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final String album = item.album;
                final boolean hasAlbum = album != null && album.length() > 0;
                final String year = item.year;
                final boolean hasYear = year != null && year.length() > 0;
                // Without artist, album or year the bare title is used, with no parentheses.
                if ( hasArtist || hasAlbum || hasYear ) {
                    nowPlayingText = nowPlaying + " (";
                    if ( hasArtist ) {
                        nowPlayingText += artist;
                        if ( hasAlbum ) {
                            nowPlayingText += ", " + album;
                        }
                        if ( hasYear ) {
                            nowPlayingText += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        nowPlayingText += album;
                        if ( hasYear ) {
                            nowPlayingText += ", " + year;
                        }
                    } else if ( hasYear ) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = nowPlaying;
                }
                // The shareable uri is added only in the titled branch; the untitled branch
                // already uses the uri itself.
                if ( item.hasShareableUri() ) {
                    if ( nowPlayingText.length() > 0 ) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if ( (nowPlaying = item.uri) != null && nowPlaying.length() > 0 ) {
                nowPlayingText = item.uri;
            } else {
                nowPlayingText = "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
    * Carry the service's current track and state over to a newly loaded playlist,
    * then hand that playlist to the service.
    */
    private void migrateProgress(final Playlist newList) {
        // Carries the service's position over to a newly loaded list. The current index is kept
        // when it still matches the playing item. Otherwise the item is searched for in the new
        // list, first as an item and then by uri. Example: service on index 3 playing a track that
        // is now at 5 moves the new list to 5.
        if ( audioService != null && newList != null ) {
            final Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.checkThread();
                // When the service already holds this very list object, there is nothing to carry
                // over; only the player state is copied and the list handed back.
                if ( serviceList != newList ) {
                    // A different playlist is left alone: the method returns before setPlaylist,
                    // so the service keeps playing its own list.
                    if ( !serviceList.isSamePlaylist(newList) ) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service is playing.
                    int index = serviceList.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem()) ) {
                        final AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = newList.indexOf(item);
                            if ( index == -1 ) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's own current
                    // index.
                    if ( newList.isValidIndex(index) ) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this very list.
                newList.playerState = audioService.getPlayerState();
            }
            // The service takes the new list whether or not a current index was found.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private boolean cacheFileExists(final String path) {
        // False without a bound cache service or a file name; otherwise it checks whether the
        // cache service's path for the name exists on disk.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Mirrors service broadcasts in the controls. Every action is ignored while the service plays
     * another playlist, so this screen only follows its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
        * Action to update UI when playback state changes
        */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The check uses isPlaylistPlaying, so with no bound service every broadcast is
            // dropped.
            if ( !isPlaylistPlaying() ) {
                return;
            }
            if ( "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action) ) {
                // Service state changed
                final String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, so the sender must use
                // PlayerState names.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch ( state ) {
                    // Preparing already shows the pause button and resets the time, before audio
                    // actually starts.
                    case Preparing:
                        if ( audioService != null ) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if ( progressBar != null ) progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the seek bar and time return to zero and blinking stops.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // A real title is cleared to an empty line on stop, while the no_track
                        // placeholder stays.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( progressBar != null ) {
                    // The broadcast position is used directly; a missing extra shows 0.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    final String displayTime = TimeFormat.format(seekPosition);
                    setCurrentTimeText(displayTime);
                }
            } else if ( "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped ) {
                    // While stopped, a new text replaces a real title with an empty line but
                    // replaces the placeholder normally.
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ( "com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action) ) {
                final String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces this screen's list, takes
     * the stored modes, and inherits the service's position. An unloaded list triggers a rebuild,
     * and an expansion error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // same is computed before the list is replaced. It is true when a service is bound
                // and holds either no playlist or one matching the current list, so a service
                // playing something else is not disturbed.
                final boolean same = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                // getSharedPlaylist hands over the manager's shared list; a null result means the
                // manager holds none, and nothing is changed.
                final Playlist cachedPlaylist = Audio493353_PlaylistManager.getSharedPlaylist();
                if ( cachedPlaylist != null ) {
                    // The stored modes overwrite whatever the loaded list carried, so user choices
                    // survive a reload.
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    migrateProgress(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list is saved straight back through the shared slot.
                    savePlaylistToFile();
                    // Hands the new list to the service when it held none or the old matching one;
                    // migrateProgress has already done this for a matching list.
                    if ( same ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    if ( audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                        startTimeBlink();
                    }
                }
            } else if ( "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved list means the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ( "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as for a loaded list, but without saving here, because the expansion
                // was started with SAVE_AFTER_EXPANDING.
                final boolean same = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                final Playlist cachedPlaylist = Audio493353_PlaylistManager.getSharedPlaylist();
                if ( cachedPlaylist != null ) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    migrateProgress(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if ( same ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends even when the manager's shared slot was empty.
                collapseRefreshAction();
            } else if ( "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.mivorio.dev710560.app928037.Audio493353.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String statusName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect here.
                    final PlaylistStatus state = PlaylistStatus.valueOf(statusName);
                    switch ( state ) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    private void setTrackAsSound(final int id, final int type) {
        // Checks run in order, each ending with a toast: storage mounted, a playlist present, a
        // valid index, not a live stream, and a phone radio for ringtones. Only then does
        // SetRingtoneService receive the item, its folder and the type.
        if ( !isExternalStorageMounted() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // id is a playlist index; an index out of range gives no item.
        final AudioItem item = playlist.isValidIndex(id)
                ? playlist.getItem(id) : null;
        if ( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if ( item.type.isLiveStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without a phone radio may still set notification and alarm sounds; only
        // ringtones are refused.
        if ( !hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The folder is sent with the item so the service can resolve an asset path as
        // onPrepareDialog does.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
    * Fill the track info fields from the item and any stream metadata.
    */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        final String shoutcastText;
        // Stream metadata adds the current song under the item title and a status block. Example:
        // item "Radio" playing "Song" gives "Radio", a blank line, then "Song". Without metadata
        // only the item's title and description are used.
        if ( metadata != null && metadata != StreamMetadata.empty() ) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator
                    + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // The tags are blanked here; for file tracks the TrackInfoTask callback fills them right
        // after.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and item references are cleared at once; the dialog work is posted to the main
        // thread.
        infoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            // Removing the progress dialog, filling the fields and showing the info dialog happen
            // in one posted step, so the info dialog opens with its fields already set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoDialog(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(final String url) {
        // A null uri counts as bad, so a live stream without a uri skips the metadata query.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
    * Called when a track is selected
    */
    @Override
    public final void onTrackClick(final int id) {
        // Negative ids, such as RecyclerView.NO_POSITION, are ignored.
        if ( id < 0 ) {
            return;
        }

        playTrackAt(id);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
    * Called when a track menu is created.
    */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int id) {
        // The group id encodes the action (6 info, 1–3 system sounds, 4 share), and the item id
        // carries the playlist index read back in onContextItemSelected.
        if ( playlist != null && playlist.isValidIndex(id) ) {
            final AudioItem item = playlist.getItem(id);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index resolves to an item; the sound and
                // share entries are added either way.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && hasPhoneRadio() ) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if ( view == null ) {
            return;
        }
        // Button ids are compared one by one; an id matching none of them is ignored.
        final int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play hands the whole list to the service and starts at the list's current index,
                // or 0 without a list; a list with no current item sends -1.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.prev ) {
            // Previous and next go to the service when this list is live. Otherwise only the local
            // current index moves and the list redraws, with no playback.
            if ( isPlaylistPlaying() ) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if ( playlist != null ) {
                playlist.moveToPrevious();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.next ) {
            if ( isPlaylistPlaying() ) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if ( playlist != null ) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.indicator_shuffle ) {
            // The indicator toggles between sequential and shuffle and shows a toast for the new
            // state.
            if ( getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if ( id == R.id.indicator_repeat ) {
            // Each tap steps the repeat mode: OFF goes to one track, one track goes to all tracks,
            // and all tracks goes back to OFF.
            switch ( getCurrentRepeatMode() ) {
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
    * Called when a track menu option is selected.
    */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // -1 is not a track index, so that item goes to the base class.
        final int id = menuItem.getItemId();
        if ( id == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        Intent startIntent;
        // The group id selects the action and the item id is the playlist index. Groups 14 and 15
        // both play; unknown groups go to the base class, and every handled group returns true.
        switch ( menuItem.getGroupId() ) {
            case 6: // track info
                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem(id);
                    if ( item != null ) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // set as ringtone
                if ( ringtoneEnabled ) {
                    // With write-settings permission the storage check and the sound change follow
                    // at once. Without it, the user is sent to the settings screen first and the
                    // request is replayed from onActivityResult.
                    if ( canWriteSettings() ) {
                        setAudioWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // set as notification sound
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        setAudioWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // set as alarm sound
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        setAudioWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4: // share
                if ( shareEnabled ) {
                    startIntent = null;
                    String shareExtra;
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(id);
                        if ( item != null ) {
                            shareExtra = buildNowPlayingText(item);
                            // The fallback applies when the built text is empty.
                            if ( shareExtra.length() == 0 ) {
                                shareExtra = getString(R.string.listening_to, AppDetails.getAppName(this, playerLabel));
                            }
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, shareExtra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( startIntent != null ) {
                        startActivity(startIntent);
                    }
                }
                break;
            case 11: // download, then play
                // Download-then-play builds a PendingIntent to the service's PLAY action with the
                // index, playlist id, manager prefix and title. It also nests a PendingIntent that
                // reloads this list from its JSON file, and then starts the download through the
                // bound cache service or by intent.
                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem(id);
                    // Live streams and items that are not downloadable are ignored.
                    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // because PendingIntents differing only in extras would otherwise match
                        // and reuse each other.
                        final int autoplayRequestCode = RequestCodes.next();
                        final Playlist autoplayPlaylist = playlist;
                        final String autoplayTrackTitle = item.title;
                        final Intent autoplayIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY",
                                    null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", id);
                        autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if ( autoplayPlaylist != null ) {
                            autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio493353_PlaylistManager.getActionPrefix());
                        if ( autoplayTrackTitle != null && !autoplayTrackTitle.isEmpty() ) {
                            autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", autoplayTrackTitle);
                        }
                        // The load intent names the same JSON file as savePlaylistToFile, so the
                        // player can rebuild the list after the download.
                        final Intent playlistIntent = Audio493353_PlaylistManager.createLoadIntent(
                                this, "Audio493353_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0));
                        // With flags 0 an existing matching PendingIntent is reused as it is.
                        final PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode,
                                autoplayIntent, 0);
                        if ( autoplayPendingIntent == null ) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with the DOWNLOAD action and the same
                            // autoplay PendingIntent.
                            if ( cacheService != null ) {
                                cacheService.startDownload(item.uri, false, true, autoplayPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12: // download
                // A plain download uses the bound service when present, else a DOWNLOAD intent
                // with AUTOPLAY false.
                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem(id);
                    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                        if ( cacheService == null ) {
                            final Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the request is dropped.
                if ( playlist != null && cacheService != null ) {
                    final AudioItem item = playlist.getItem(id);
                    if ( item != null ) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Group 15 shares the play path with 14.
            case 15: // play
                playTrackAt(id);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only on the row that is the current track of the live list,
                // so a row menu cannot stop another list's playback.
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 17: // stop
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Rewinding seeks only when this playlist is live and the item is the current one;
            // otherwise just the cached size is reset.
            case 18: // rewind
                // Any change to the cached size or the seek position leads to a list redraw.
                if ( audioService != null && playlist != null ) {
                    boolean playlistNeedsRefresh = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if ( cacheService != null  ) {
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                        playlistNeedsRefresh = true;
                    } else if ( cacheService != null ) {
                        cacheService.setItemSize(playlist.getItemUri(id), 0);
                        playlistNeedsRefresh = true;
                    }
                    if ( playlistNeedsRefresh ) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                // Deleting goes to the bound service, or to AudioCacheService with the DELETE
                // action and the item's uri.
                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem(id);
                    if ( item != null ) {
                        if ( cacheService == null ) {
                            final Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Walks the playlist in the background and reconciles each cache entry's flag and state with
     * the files on disk and with the service's current track. It returns whether any row changed,
     * so onPostExecute can redraw, and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio493353 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Void... unused) {
            // Nothing is done without both a playlist and a bound cache service, and then the
            // result is false.
            final Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            if ( currentPlaylist != null && activity.cacheService != null ) {
                // Both cache settings are read once, so every row in one pass sees the same
                // values.
                final boolean keepCache = CacheSettings.isCacheAvailable();
                final boolean autoDownloadCache = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is live, an empty item stands in for the current one, so
                    // no row counts as the current track.
                    final AudioItem lastItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    // isCancelled is checked on every row so onStop's cancel ends the loop early.
                    for ( int i = 0; i < length && !isCancelled(); i++ ) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameTrack(lastItem);
                            if ( activity.cacheService.containsItem(url) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Cached items stay cached only if the cache is available and the file exists.
                                if ( cacheItem.cached ) {
                                    if ( !(keepCache && activity.cacheFileExists(cacheItem.fileName)) ) {
                                        activity.cacheService.setItemFlag(url, false);
                                        needsRefresh = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( keepCache && activity.cacheFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items start
                                // downloading. A PLAYING or STREAMING row that is no longer the
                                // current live track is marked STOPPED.
                                if ( autoDownloadCache && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack) ) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current live track is marked STREAMING or PLAYING while playing,
                            // or PAUSED; other service states leave it as set above.
                            if ( samePlaylist && sameTrack )  {
                                if ( activity.audioService.isPlaying() ) {
                                    activity.cacheService.setItemStatus(url, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needsRefresh = true;
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled; no playback states change.
                    final int length = activity.playlist.size();
                    for ( int i = 0; i < length && !isCancelled(); i++ ) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            final String url = item.uri;
                            if ( activity.cacheService.containsItem(url) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if ( cacheItem.cached ) {
                                    if ( keepCache && activity.cacheFileExists(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( keepCache && activity.cacheFileExists(cacheItem.fileName) ) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                final AudioCacheService service = activity.cacheService;
            }
            return needsRefresh;
        }

        @Override
        protected void onPostExecute(final Boolean needsRefresh) {
            // The redraw is skipped after a cancel, when nothing changed, or when the list view is
            // gone.
            if ( !isCancelled() && needsRefresh && activity.trackList != null ) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
