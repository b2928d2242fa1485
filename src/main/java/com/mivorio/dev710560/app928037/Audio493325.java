/*
 * Runs the audio playlist screen: a RecyclerView of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, driven by a bound AudioService. onStart binds the player service
 * and registers three local broadcast receivers, onServiceConnected reconciles this screen's
 * Playlist with the one the service holds, and the receivers keep the seek bar, times, title and
 * rows in step with player state and with playlists loaded, expanded or saved by the
 * Audio493325_PlaylistManager service. The playlist is either built directly from resource arrays
 * in onCreate or loaded asynchronously, and onStop saves an expandable playlist, unbinds and
 * unregisters. Context menu entries open a track info dialog filled from stream status or file
 * tags, build share text, drive cache downloads, or set a track as a ringtone after a
 * write-settings and storage permission chain. Shuffle and repeat modes persist in a named
 * SharedPreferences file, and the list scroll position in the activity's own preferences.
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * menu listener; refreshAdapter passes this for all three roles when it creates the
 * PlaylistAdapter, so row taps arrive in onTrackClick and row menus in onCreateTrackContextMenu.
 */
public class Audio493325 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills it before
     * every showing, and removeDialog discards the built instance so the next showDialog builds it
     * again.
     */
    static final int DIALOG_TRACK_INFO = 2,
            DIALOG_GET_TRACK_INFO = 3;

    private int toolbarColor;
    private String statusText;
    /**
     * The bound player service. It is set in onServiceConnected and cleared in onDestroy; clicks,
     * menu items and broadcasts can arrive before binding finishes, so nearly every use is guarded
     * by a null check.
     */
    AudioService service;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While cacheService is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * The track info dialog's content: onSaveInstanceState saves these fields and onCreate
     * restores them, so a dialog open during a configuration change reopens with the same text and
     * scroll position.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. Menu group 6 sets it before showing the progress
     * dialog, onPrepareDialog reads it to choose a fetch task, and it is cleared once the result
     * is shown or the fetch is cancelled. A non-null value is saved under "GettingTrackInfo" so
     * the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose status page could not be read; isDifferentFromLastBad compares
     * against it so that stream is not queried again. Declared volatile, so a write is seen by any
     * thread that reads it afterwards.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * between an asynchronous load and a direct build in onCreate, whether onStop saves the
     * playlist, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onCreate sets it
     * false, and onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean autoPlayPending;
    private boolean resumingFromConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu; until then
     * startRefreshAnimation records the request in startProgressWhenReady, and onCreateOptionsMenu
     * replays it. needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel listeners
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppDetails.getAppName when share text falls back to the app name.
     */
    int appLabelId = -1;
    /**
     * Remembered across the rationale dialog, the system write-settings screen and the permission
     * request: the code is 1 for ringtone, 2 for notification sound and 3 for alarm sound, the
     * index is the playlist row, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Default control colors until the toolbar theme or swatch supplies one.
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop. bindRequested stops onStart and
     * playTrack from issuing a second bindService while the first connection is still pending;
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which row menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks the same flag again before acting. With the values set here,
     * the three sound entries are not offered and share is.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; each tick of blinkTimer applies it to the current time view
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread; posts through it run UI work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start on launch, read from the "AutoPlayTrack" intent extra on first creation only;
     * -1 means none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service, used by the bindService calls in onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls at once; until now updatePlaybackUi could only show the idle
            // state because service was null.
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if (service != null && isPlayingThisPlaylist() && service.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that
            // isSamePlaylist matches, this screen adopts the service's instance and hands it to
            // the adapter, so both share one current index and order. If the service holds nothing
            // or an empty list, it is given this screen's list. A different non-empty list in the
            // service is left alone, so playback started elsewhere continues.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }
                // A requested launch track plays only when the service is stopped, or paused on
                // some other list, so a track already playing or paused here is not restarted.
                // Example: autoPlayTrack 3 with a stopped service calls playTrack(3); either way
                // both flags are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                    if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike refreshAdapter, this path starts track 0 without checking the
                    // service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed last because getShuffleMode and getRepeatMode can fall back to the
            // service's modes once it is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; service keeps its reference, so later calls reach the last
            // known instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects "audio_cache.dat" and merges
     * "Audio493325_cache.dat" into it, and on disconnect it drops pendingAction.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio493325_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Toggles the current time between visible and invisible on each timer tick while playback is
     * paused; startBlinking and stopBlinking drive it, and stopBlinking leaves the view visible
     * whichever phase the timer stopped in.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and copies the position into the seek bar and the current
     * time label. It reschedules itself only while the service reports playing, so pausing or
     * stopping ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = service.getCurrentPosition();
            String timeText;
            // A position of -1 from the service is shown as 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeText = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(pos);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            if (service.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Shows the info dialog with empty stream data for an item whose asset could not be opened.
     * The activity is held weakly so a queued post does not keep a finished activity alive, and
     * both fields are cleared after the first run.
     */
    private class ShowTrackRunnable implements Runnable
    {
        WeakReference<Audio493325> ref;
        AudioItem item;

        public ShowTrackRunnable(Audio493325 a, AudioItem i)
        {
            ref = new WeakReference<>(a);
            item = i;
        }

        @Override
        public void run()
        {
            Audio493325 a = ref.get();
            if (a != null)
            {
                a.showTrackInfo(item, StreamMetadata.empty());
                ref = null;
                item = null;
            }
        }
    }

    /**
     * Removes the progress dialog when onPrepareDialog finds no pending item; it holds the
     * activity weakly for the same reason as ShowTrackRunnable and clears the reference after
     * running.
     */
    private class TrackInfoErrorRunnable implements Runnable
    {
        WeakReference<Audio493325> ref;

        public TrackInfoErrorRunnable(Audio493325 a)
        {
            ref = new WeakReference<>(a);
        }

        @Override
        public void run()
        {
            Audio493325 a = ref.get();
            if (a != null)
            {
                a.removeDialog(DIALOG_GET_TRACK_INFO);
                ref = null;
            }
        }
    }

    /**
     * Receives tags read from an asset or a remote file for one item.
     */
    private class TrackInfoListener implements TrackInfoTask.Listener
    {
        AudioItem item;

        public TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        // A file or asset that cannot be read gives no tags, and comes here too.
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            // The tag title is not passed on: the dialog title comes from item.title through
            // applyTrackInfo, while artist, album and year replace the blanks applyTrackInfo
            // leaves.
            showTrackInfo(this.item, StreamMetadata.empty(), artist, album, year);
        }
    }

    /**
     * Receives live-stream status for one item and routes failures through onTaskError.
     */
    private class TrackDownloadListener implements ShoutcastInfoTask.Listener
    {
        AudioItem item;

        public TrackDownloadListener(AudioItem item) {
            this.item = item;
        }

        public void onTaskError(StreamMetadata result) {
            // Remember the failing stream so the status page is not queried again.
            lastBadHtml = this.item.uri;
            showTrackInfo(this.item, StreamMetadata.empty());
        }

        // A status page that cannot be read comes back as StreamMetadata.empty().
        @Override
        public void onStreamMetadata(StreamMetadata result) {
            // Reference comparison: only the shared empty instance counts as a failure, so a real
            // result with empty fields is still shown.
            if (result == StreamMetadata.empty()) {
                onTaskError(result);
                return;
            }
            showTrackInfo(this.item, result);
        }
    }

    /**
     * Builds share text for one item. With a title it is the title, then any of album, artist and
     * year in that order in brackets, then the item's uri after a space if it is shareable.
     * Example: title "Intro", artist "Band", year "2001", no album gives "Intro (Band, 2001)".
     * Without a title only the uri is used; a null item gives empty text. The result always goes
     * through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound-setting chain. It records the request, then either acts at once
     * when storage write permission is already granted, or asks for it and leaves the work to
     * onRequestPermissionsResult, which reads pendingItemIndex for the same request code.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        final String PERMISSION_NAME = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, PERMISSION_NAME);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // True when the user has already declined once; the explanation dialog is shown before
            // asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSION_NAME)) {

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission with the remembered code; cancel or any other
                        // button abandons the request and clears the pending values.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio493325.this,
                                        new String[]{PERMISSION_NAME},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_NAME},
                        requestCode);
            }
            // Returns with the pending values kept, because onRequestPermissionsResult needs
            // pendingItemIndex when the answer arrives.
            return;
        }
        // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and alarm
        // types; any other code does nothing. The pending values are cleared afterwards in every
        // case.
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the maximum age travels
     * as an extra. onCreate passes one day or 0, and onRestart passes one day. The outcome returns
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.LOAD",
                null, this, Audio493325_PlaylistManager.class);
        final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
        final String SOURCE_URI = "Audio493325_playlist.json";
        i.putExtra(EXTRA_FILENAME, SOURCE_URI);
        final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
        i.putExtra(EXTRA_MAX_AGE, maxAgeMillis);
        startService(i);
    }

    /**
     * The stream status lines are built only for real metadata. Comparing by reference with
     * StreamMetadata.empty() treats the shared empty instance as "no data". Artist, album and year
     * are cleared, for showTrackInfo to set from a file's tags. Example: online with 12 of 100
     * listeners gives the status line, then "current" filled with 12 and 100, each on its own
     * line.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator joins the dialog lines, so a song title sits one blank
            // line below the item title.
            String ls = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                infoTitle = item.title + ls + ls + metadata.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            int id;
            String status;
            String current;
            // Any non-zero streamStatus counts as online.
            if (metadata.streamStatus != 0) {
                id = R.string.metadata_status_online;
            } else {
                id = R.string.metadata_status_offline;
            }
            status = getString(id);
            id = R.string.metadata_current_listeners;
            current = getString(id, metadata.currentListeners, metadata.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

            shoutcast = status + ls + current + ls + peak + ls + maxListeners + ls
                    + bitrate;
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Stream variant: no file tags, so artist, album and year are shown empty.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        showTrackInfo(item, metadata, "", "", "");
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata,
            final String artist, final String album, final String year)
    {
        // Cleared before posting, so onSaveInstanceState no longer saves the item and the progress
        // dialog's cancel listener finds no task to cancel.
        metadataTask = null;
        pendingItem = null;
        // Posted to the main handler so the dialog calls run on the main thread whichever thread
        // delivers the result.
        if (mainHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // applyTrackInfo blanks artist, album and year, so the tag values must be
                    // assigned after it; the scroll offset is reset so a new result opens at the
                    // top.
                    applyTrackInfo(item, metadata);
                    infoArtist = artist;
                    infoAlbum = album;
                    infoYear = year;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            };
            mainHandler.post(r);
        }
    }

    /**
     * Sequential mode restores the plain shuffle icon tinted with the dimmed icon color; shuffle
     * mode keeps the current drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, then to the service's list, redraws the icon,
     * persists the mode and shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports its order differs from the local one; when the service shares the local
                // instance it has just been reordered above.
                boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE in the named preferences file, where loadShuffleMode reads it
        // back, so the choice outlives this activity; commit writes synchronously.
        SharedPreferences prefs = getVolatilePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";
                String modeName = shuffleMode.name();
                editor.putString(PLAYLIST_MODE, modeName);
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Off shows the plain repeat icon in the dimmed color; repeat one switches to the repeat-one
     * icon and repeat all to the plain icon, both tinted with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local list, then redraws the icon and persists the
     * mode under REPEAT_MODE for loadRepeatMode; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getVolatilePrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String REPEAT_MODE = "REPEAT_MODE";
                String modeName = mode.name();
                editor.putString(REPEAT_MODE, modeName);
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from cancel by the which
     * argument; the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause when both views exist. Pause is shown only when the
     * caller asks for it and the service is playing this screen's list; the views are looked up
     * once and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean wantPause) {
        boolean playing = wantPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is available, the name is non-empty and a file exists at
     * the path the cache service resolves for that name.
     */
    private boolean hasCachedFile(String cacheFileName) {
        boolean result = false;
        if (cacheService != null && cacheFileName != null && cacheFileName.length() > 0) {
            String path = cacheService.getFilePath(cacheFileName);
            File file = new File(path);
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False for a null uri, so such an item is never queried; otherwise true unless the uri equals
     * lastBadHtml. Example: with lastBadHtml null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBad(String uri) {
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * First step of the sound-setting chain when the app cannot write system settings. It records
     * the request and, after confirmation, opens the system write-settings screen for this package
     * with request code 50; onActivityResult picks up from there.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final String PACKAGE_NAME = "com.mivorio.dev710560.app928037";
                        i.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service on its
     * current track. A service holding a different playlist is left untouched.
     */
    private void adoptPlaylist(Playlist source)
    {
        if (service == null || source == null)
        {
            return;
        }
        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            // The thread check runs before isSamePlaylist(), so that comparison runs on the main
            // thread.
            Playlist.checkThread();
            if (servicePlaylist != source) {
                if (!servicePlaylist.isSamePlaylist(source)) {
                    return;
                }
                // Keep the track the service is on, looked up in the new playlist if needed.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when it still points at the service's
                // current item; otherwise the item is found in the new list by identity, then by
                // uri, and -1 means it is not there.
                if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
                    AudioItem serviceItem = service.getCurrentItem();
                    if (serviceItem != null) {
                        trackIndex = source.indexOf(serviceItem);
                        if (trackIndex == -1) {
                            trackIndex = source.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // A track not found (-1) leaves the new list's own current index in place.
                if (source.isValidIndex(trackIndex)) {
                    source.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes the service's player state so rows can show play or pause
            // correctly.
            source.playerState = service.getPlayerState();
        }
        // Reached directly when the service had no list, so a first list is installed without
        // index matching.
        service.setPlaylist(source);
        service.startIndex = 0;
    }

    /**
     * Reuses one Toast, created on first use with empty text, and sets each message on it; null or
     * empty messages show nothing.
     */
    private void showToast(String message)
    {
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
     * Picks the control colors. -1 means no custom color, so the accent becomes the primary text
     * color of the toolbar theme; any other value is used as the accent. The icon color is the
     * accent dimmed for the toolbar theme, or the accent itself when no toolbar theme is set.
     * Play, pause, previous, next, title and both times take the accent; the shuffle and repeat
     * indicators take the icon color.
     */
    private void applyColorTheme(int customColor)
    {
        // When the theme attribute is missing too, accentColor keeps its previous value, the field
        // default on first use.
        if (customColor == -1)
        {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = customColor;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        ImageView buttonIcon = (ImageView)findViewById(R.id.prev);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView)findViewById(R.id.next);
        if (buttonIcon != null)
        {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone radio unless the type is notification or alarm. Example: on a device
     * without telephony, TYPE_NOTIFICATION proceeds while TYPE_RINGTONE shows the no-phone
     * message. Passing every check starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        if (externalStorageIsMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String ringtoneLabel = getRingtoneLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneLabel = getRingtoneLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this field.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of row index: the local list's current index moves, the item comes from the
     * adapter so the index follows the adapter's rows, and the service receives this list and a
     * play intent carrying the index. Nothing happens without both an item and a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent i = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
            String extra = "com.mivorio.dev710560.app928037.extra.TRACK_INDEX";
            i.putExtra(extra, index);
            startService(i);
            // Cleared so the next title update looks the view up again.
            titleView = null;
            // When the connection was lost, binding again with the same intent lets
            // onServiceConnected refresh the controls, so the direct refresh is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the "Audio" prefix and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        String activityPrefix = "Audio";
        activityPrefix = activityPrefix.toLowerCase();
        final String EVENT_SUFFIX = "_event";
        String result = activityPrefix + EVENT_SUFFIX;
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException naming it. Example: TYPE_ALARM gives the alarm_sound string.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        final int ALARM_LABEL_ID = R.string.alarm_sound;
        final int RINGTONE_LABEL_ID = R.string.ringtone;
        final int NOTIFICATION_LABEL_ID = R.string.notification_sound;
        int labelId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = RINGTONE_LABEL_ID;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = NOTIFICATION_LABEL_ID;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = ALARM_LABEL_ID;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        String result = getString(labelId);
        return result;
    }

    /**
     * The text is also kept in statusText, which onSaveInstanceState saves and updatePlaybackUi
     * and the broadcast handlers compare with the no_track string.
     */
    private void setTrackTitleText(String status)
    {
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist carrying
     * only the key, current modes and owner class is handed over through the manager's static
     * setter, the intent names the four arrays and the file to save to afterwards, and the refresh
     * spinner starts; PlaylistManagerReceiver handles the expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        Intent refreshIntent = new Intent("com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio493325_PlaylistManager.class);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.playlistKey = "Audio493325/playlist_24";
        e.expandMode = Playlist.ExpandMode.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = getRepeatMode();
        e.ownerClassName = getClass().getName();
        Audio493325_PlaylistManager.setCurrentPlaylist(e.build());
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493325_track_files);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493325_track_titles);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493325_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493325_track_types);
        String SOURCE_URI = "Audio493325_playlist.json";
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                SOURCE_URI);
        refreshIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call with this activity as all its listeners; later calls
     * only swap the playlist in. The saved scroll position is then restored.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio493325));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Pending auto-play runs here only when the service is already bound; otherwise
        // onServiceConnected handles it. Both the launch track and track 0 play only if the
        // service is stopped, or paused on another list.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private file that holds the scroll
     * position, so any screen opening the same name sees the same modes.
     */
    private SharedPreferences getVolatilePrefs()
    {
        final String APPSETTINGS = "com.mivorio.dev710560.app928037.AudioActivity";
        SharedPreferences result = getSharedPreferences(APPSETTINGS, MODE_PRIVATE);
        return result;
    }

    /**
     * Because loadRepeatMode supplies OFF when nothing is stored, the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getVolatilePrefs();
        if (prefs != null)
        {
            final String REPEAT_MODE = "REPEAT_MODE";
            String defValue = Playlist.RepeatMode.OFF.name();
            String savedValue = prefs.getString(REPEAT_MODE, defValue);
            result = Playlist.RepeatMode.valueOf(savedValue);
        }
        return result;
    }

    /**
     * Same pattern as loadRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getVolatilePrefs();
        if (prefs != null)
        {
            final String PLAYLIST_MODE = "PLAYLIST_MODE";
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedValue = prefs.getString(PLAYLIST_MODE, defValue);
            result = Playlist.ShuffleMode.valueOf(savedValue);
        }
        return result;
    }

    /**
     * Restores the first visible row stored by saveScrollPosition, row 0 when nothing is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final String PREFS_KEY = "listIndex";
            int listIndex = settings.getInt(PREFS_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the manager
     * returns -1. With a playlist it also stores the player state name and current index. onPause
     * and the refresh action call it.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final String PREFS_KEY = "listIndex";
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_KEY, listIndex);
                    if (playlist != null) {
                        final String PREFS_KEY_STATE = "playerState", PREFS_KEY_POSITION = "currentTrack";
                        editor.putString(PREFS_KEY_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_KEY_POSITION, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the seek bar and current time to the start.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and isSamePlaylist matches the service's list, which need not be
     * the same instance. Most control updates and all player broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (service != null && playlist != null) {
            result = playlist.isSamePlaylist(service.getPlaylist());
        }
        return result;
    }

    /**
     * Before Android 6.0 no separate grant is needed, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device whose phone type is NONE cannot take a ringtone; when no telephony service is
     * returned the check passes.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm;
        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result;
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            result = true;
        }
        return result;
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Compares with "mounted", the value Environment.MEDIA_MOUNTED holds; read-only and absent
     * storage fail.
     */
    private static boolean externalStorageIsMounted()
    {
        String mediaState = Environment.getExternalStorageState();
        boolean result = "mounted".equals(mediaState);
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag defers the
     * animation to onCreateOptionsMenu and is saved across recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws every playback control from the service. The seek bar is looked up again each time
     * because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Idle branch when the service is missing or on another list: disabled seek bar, zero
            // times, the no_track title, no blinking, and a row redraw.
            if (service == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String message = getString(R.string.no_track);
                setTrackTitleText(message);
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Duration sets the seek bar range, so progress and duration share one unit. The
                // service's title is used only when no title is shown yet or it is no_track, so
                // text delivered by broadcasts is kept; -1 positions and durations show as 0:00.
                if (service.isTrackLoaded()) {
                    seekBar.setMax(service.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = service.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    int pos = service.getCurrentPosition();
                    String timeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int dur = service.getDuration();
                    if (dur != -1) {
                        timeText = TimeFormat.format(dur);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress loop; progressRunnable stops rescheduling
                    // itself when playback ends.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act: the service seeks only while it plays this list,
                        // while the time label follows the drag either way.
                        if (fromUser && service != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                service.seekTo(progress);
                            }
                            String text;
                            text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to write the
     * playlist file.
     */
    private void savePlaylist()
    {
        Intent executeIntent = new Intent("com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.action.SAVE",
                null, this, Audio493325_PlaylistManager.class);
        String fileName = "Audio493325_playlist.json";
        executeIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME",
                fileName);
        Audio493325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(executeIntent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Does nothing until the current time view has been looked up; otherwise it stops the timer
     * and leaves the time visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the row in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid row, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final int TITLE_RES_ID = R.string.Audio493325_activity_title;
        String result = getString(TITLE_RES_ID);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestSettingsPermission uses for the system write-settings screen. If
        // writing is now allowed and a request is pending, the chain moves to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands this list to the service and starts it at the current row, or row 0 without a
        // list, with player type 0; it does not bind the service.
        if (viewId == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent i = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                String extra = "com.mivorio.dev710560.app928037.extra.TRACK_INDEX";
                i.putExtra(extra, index);
                extra = "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE";
                i.putExtra(extra, 0);
                startService(i);
                buildEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (service != null) {
                Intent i = new Intent(service.getPauseAction(), null,
                        this, service.getClass());
                startService(i);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (service != null) {
                Intent i = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(i);
            }
            return;
        }
        // With the service on this list, previous and next go to the service; otherwise only the
        // local selection moves and the rows are redrawn, and without a list an error toast is
        // shown.
        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(service.getPreviousAction(), null,
                        this, service.getClass());
                startService(i);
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
            return;
        }
        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(service.getNextAction(), null,
                        this, service.getClass());
                startService(i);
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
            return;
        }
        // Toggles between sequential and shuffle, announcing the new state.
        if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String statusMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusMessage);
            }
            else {
                String statusMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusMessage);
            }
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
        // ALL_TRACKS with the repeating_all_songs message.
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    String statusMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusMessage);
                    break;
                case ONE_TRACK:
                    statusMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusMessage);
                    break;
                case ALL_TRACKS:
                    statusMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, statusMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes row menu picks: the group id selects the action and the item id is the playlist row.
     * Items without an id and unknown groups go to the superclass; every handled group returns
     * true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        // Sound requests pass through write-settings permission first and storage
                        // permission second; each step records the same code and row so the chain
                        // can resume after a system screen or dialog.
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The row is looked up in this screen's playlist, so the item id must be a
                        // playlist index.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppDetails.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Downloads a file and starts it afterwards. A PLAY intent for AudioService
                    // carries the row, player type 0, the playlist id, the manager prefix and the
                    // title, plus a PendingIntent that reloads the saved playlist; it is wrapped
                    // in its own PendingIntent and handed over as the auto-play intent. Each
                    // PendingIntent gets a fresh request code, because with flags 0 an existing
                    // match with the same request code and intent would be reused with its old
                    // extras.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent autoStartIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY",
                                null, this, AudioService.class);
                        final String EXTRA_INDEX = "com.mivorio.dev710560.app928037.extra.TRACK_INDEX";
                        autoStartIntent.putExtra(EXTRA_INDEX, itemId);
                        final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE";
                        final int DEFAULT_PLAYER_TYPE = 0;
                        autoStartIntent.putExtra(EXTRA_PLAYER_TYPE, DEFAULT_PLAYER_TYPE);
                        if (p != null) {
                            final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.extra.PLAYLIST_ID";
                            autoStartIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        }
                        String prefix = Audio493325_PlaylistManager.getActionPrefix();
                        final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX";
                        autoStartIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
                        if (title != null && !title.isEmpty()) {
                            final String EXTRA_TITLE = "com.mivorio.dev710560.app928037.extra.TITLE";
                            autoStartIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Audio493325_PlaylistManager.createLoadIntent(
                                this, "Audio493325_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent playlistPi = PendingIntent.getService(
                                this, loadRequestCode, loadIntent, 0);
                        final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT";
                        autoStartIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistPi);
                        PendingIntent autoStartPi = PendingIntent.getService(this,
                                requestCode, autoStartIntent, 0);
                        if (autoStartPi != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with the same uri, auto-play flag and
                            // intent as extras.
                            if (cacheService != null) {
                                boolean autoPlay = true;
                                cacheService.startDownload(audioItem.uri, false, autoPlay, autoStartPi);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                        audioItem.uri);
                                final String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app928037.extra.AUTOPLAY";
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                final String EXTRA_INTENT = "com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT";
                                downloadIntent.putExtra(EXTRA_INTENT, autoStartPi);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download without auto-play, limited to downloadable items that are not
                    // live streams.
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                    audioItem.uri);
                            final String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app928037.extra.AUTOPLAY";
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (service != null && playlist != null) {
                    // Pause and stop act only when the service is on this list and this row is the
                    // current track.
                    boolean nowPlaying = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (nowPlaying) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        Intent i = new Intent(service.getPauseAction(), null,
                                this, service.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (service != null && playlist != null) {
                    boolean nowPlaying = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (nowPlaying) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        Intent i = new Intent(service.getStopAction(), null,
                                this, service.getClass());
                        startService(i);
                    }
                }
                break;
            case 18:
                if (service != null && playlist != null) {
                    boolean changed = false;
                    boolean nowPlaying = playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    // For the current track playback seeks to 0 and the cached size is reset; for
                    // another row only the size is reset, and only with the cache service bound.
                    // Rows are redrawn when either happened.
                    if (nowPlaying) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service or, failing that, a DELETE
                        // intent carrying the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleRes = R.string.Audio493325_activity_title;
        setToolbarTitle(titleRes);

        // Replaces the controls stub with the music_controls layout.
        final int CONTROLS = R.id.music_controls;
        ViewStub stub = (ViewStub)findViewById(CONTROLS);
        if (stub != null)
        {
            int layoutResId = R.layout.music_controls;
            stub.setLayoutResource(layoutResId);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local also becomes true when a fetch was in progress, so either an open dialog or a
        // pending fetch makes the playlist load below use a zero maximum age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The launch track is read on first creation only, so recreation does not play it again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded asynchronously and arrives
        // through PlaylistManagerReceiver, while a fixed list is built from the resource arrays
        // and shown at once.
        if (!Audio493325_PlaylistManager.isLoading(this)) {
            int typesRes = R.array.Audio493325_track_types;
            int urlsRes = R.array.Audio493325_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesRes, urlsRes);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day.
                long maxAge = 1000 * 60 * 60 * 24;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.playlistKey = "Audio493325/playlist_24";
                int filesResId = R.array.Audio493325_track_files,
                    titlesResId = R.array.Audio493325_track_titles,
                    descriptionsResId = R.array.Audio493325_track_descriptions,
                    typesResId = R.array.Audio493325_track_types;
                Playlist.PlaylistExpander withResources = e.fromResources(this, filesResId, titlesResId,
                        descriptionsResId, typesResId);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();

                playlist = withResources.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy, for example after a configuration change; this screen
            // waits for its broadcast, restarting the spinner if it is still expanding.
            if (savedInstanceState == null) {
                int typesRes = R.array.Audio493325_track_types;
                int urlsRes = R.array.Audio493325_track_files;
                playlistExpandable = Playlist.isExpandable(this, typesRes, urlsRes);
                needRefreshAction = playlistExpandable;
            }
            if (Audio493325_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adTarget = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adTarget, AdConfig.AdPosition.CONTENT);

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 uses the toolbar theme colors until onToolbarSwatchReady supplies a vibrant color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            // The info dialog's OK and cancel both clear showingTrackInfo so a later recreation
            // does not reopen it; the rows are filled in onPrepareDialog.
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            // Cancelling the progress dialog stops the fetch and discards the dialog, but only
            // when a task is running.
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog dlg = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
                dlg.setOnCancelListener(cancelListener);
                result = dlg;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        final int MENU_ID = R.menu.audio_list_options_menu;
        inflater.inflate(MENU_ID, menu);
        // Share is kept as an always-shown action with the share icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int showAsActionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAsActionFlags);

                if (item != null) {
                    showAsActionFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    item.setShowAsAction(showAsActionFlags);

                    final int DRAWABLE_ID = R.drawable.ic_share_black_24dp;
                    item.setIcon(DRAWABLE_ID);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; keeping its reference lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adTarget = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adTarget, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running info fetch; unbinding and unregistering happen in onStop.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final boolean CONSUMED = true;
        boolean result = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = CONSUMED;
                break;
            // The scroll position is saved first so refreshAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = CONSUMED;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = CONSUMED;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = CONSUMED;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = CONSUMED;
                }
                break;
            // Share text prefers the service's now-playing text, ignoring no_track, with the
            // current item's uri appended when shareable; without a loaded track it describes this
            // list's current row, and empty text falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (service != null && service.isTrackLoaded()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = service.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppDetails.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = CONSUMED;
                break;
            // The two shuffle entries leave result false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (service != null) {
                    Intent i = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(i);
                }
                result = CONSUMED;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position each time the screen is paused.
        saveScrollPosition();
        resumingFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and value only when its text is non-empty and hides all three otherwise; an
            // empty title shows track_has_no_title.
            if (showingTrackInfo && infoView != null) {
                TextView tv;

                final int TITLE_ID = R.id.title_text;
                tv = (TextView) infoView.findViewById(TITLE_ID);
                if (tv != null) {
                    String title;
                    if (infoTitle != null && infoTitle.length() > 0) {
                        title = infoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                final int ARTIST_HEADING_ID = R.id.artist_heading,
                        ARTIST_LINE_ID = R.id.artist_line,
                        ARTIST_VALUE_ID = R.id.artist_text;
                View v = infoView.findViewById(ARTIST_HEADING_ID);
                View w = infoView.findViewById(ARTIST_LINE_ID);
                tv = (TextView) infoView.findViewById(ARTIST_VALUE_ID);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (w != null) {
                        w.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (w != null) {
                        w.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final int ALBUM_HEADING_ID = R.id.album_heading,
                        ALBUM_LINE_ID = R.id.album_line,
                        ALBUM_VALUE_ID = R.id.album_text;
                v = infoView.findViewById(ALBUM_HEADING_ID);
                w = infoView.findViewById(ALBUM_LINE_ID);
                tv = (TextView) infoView.findViewById(ALBUM_VALUE_ID);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (w != null) {
                        w.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (w != null) {
                        w.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final int YEAR_HEADING_ID = R.id.year_heading,
                        YEAR_LINE_ID = R.id.year_line,
                        YEAR_VALUE_ID = R.id.year_text;
                v = infoView.findViewById(YEAR_HEADING_ID);
                w = infoView.findViewById(YEAR_LINE_ID);
                tv = (TextView) infoView.findViewById(YEAR_VALUE_ID);
                if (infoYear != null && infoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (w != null) {
                        w.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (w != null) {
                        w.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final int SHOUTCAST_HEADING_ID = R.id.shoutcast_heading,
                        SHOUTCAST_LINE_ID = R.id.shoutcast_line,
                        SHOUTCAST_VALUE_ID = R.id.shoutcast_text;
                v = infoView.findViewById(SHOUTCAST_HEADING_ID);
                w = infoView.findViewById(SHOUTCAST_LINE_ID);
                tv = (TextView) infoView.findViewById(SHOUTCAST_VALUE_ID);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (w != null) {
                        w.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (w != null) {
                        w.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final int DESCRIPTION_HEADING_ID = R.id.description_heading,
                        DESCRIPTION_LINE_ID = R.id.description_line,
                        DESCRIPTION_VALUE_ID = R.id.description_text;
                v = infoView.findViewById(DESCRIPTION_HEADING_ID);
                w = infoView.findViewById(DESCRIPTION_LINE_ID);
                tv = (TextView) infoView.findViewById(DESCRIPTION_VALUE_ID);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (w != null) {
                        w.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out,
                        // restoring the offset saved across recreation.
                        final int ID = R.id.scrollview;
                        final ScrollView sv = (ScrollView) infoView.findViewById(ID);
                        if (sv != null) {
                            Runnable r = new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, infoScrollY);
                                }
                            };
                            sv.post(r);
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (w != null) {
                        w.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the fetch for the pending item: stream status for a live stream not already
            // marked bad, asset tags for a bundled file, remote tags otherwise. Each task reports
            // to a listener that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean needUpdate = isDifferentFromLastBad(item.uri);
                    if (needUpdate) {
                        pendingItem = item;
                        final TrackDownloadListener listener = new TrackDownloadListener(item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    return;
                }
                pendingItem = item;
                final TrackInfoListener listener = new TrackInfoListener(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String filename = item.uri;
                        // The asset path is the folder and the item uri joined by "/", using the
                        // fixed folder when there is no playlist. Example: folder "F" and uri
                        // "a.mp3" give "F/a.mp3". An empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : "Audio493325/playlist_24";
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            ShowTrackRunnable r = new ShowTrackRunnable(Audio493325.this, item);
                            mainHandler.post(r);
                        }
                    }
                    return;
                }
                final RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a later post, after the dialog system finishes showing it.
            if (mainHandler != null) {
                TrackInfoErrorRunnable r = new TrackInfoErrorRunnable(this);
                mainHandler.post(r);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current shuffle and repeat modes, defaulting
        // the repeat check to off.
        final int SHUFFLE_ID = R.id.shuffle_mode,
            SHUFFLE_OFF_ID = R.id.shuffle_mode_off,
            SHUFFLE_ON_ID = R.id.shuffle_mode_on;
        MenuItem modeItem = menu.findItem(SHUFFLE_ID);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_OFF_ID : SHUFFLE_ON_ID;
                MenuItem checkedItem = subMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final int REPEAT_MODE_ID = R.id.repeat_mode,
                REPEAT_MODE_OFF_ID = R.id.repeat_mode_off,
                REPEAT_MODE_ONE_TRACK_ID = R.id.repeat_mode_single,
                REPEAT_MODE_ALL_TRACKS_ID = R.id.repeat_mode_all;
        modeItem = menu.findItem(REPEAT_MODE_ID);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = REPEAT_MODE_OFF_ID;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = REPEAT_MODE_ONE_TRACK_ID;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = REPEAT_MODE_ALL_TRACKS_ID;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatModeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as from a cancelled request, leaves the sound unset;
                // either way the pending values are cleared afterwards.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status expands again, and a SAVED status
        // reloads with a maximum age of 86,400,000 milliseconds, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so it is saved only while the dialog is
        // showing.
        if (showingTrackInfo && infoView != null) {
            final int ID = R.id.scrollview;
            View sv = infoView.findViewById(ID);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second onStart from binding again while a connection is pending;
        // START with player type 0 is the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null,
                    this, AudioService.class);
            final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE";
            final int DEFAULT_PLAYER_TYPE = 0;
            i.putExtra(EXTRA_PLAYER_TYPE, DEFAULT_PLAYER_TYPE);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once, guarded by its null field; onStop unregisters
        // it and clears the field so the next onStart registers a new one.
        if (audioReceiver == null) {
            final String ACTION_STATE = "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED",
                ACTION_TEXT = "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED",
                ACTION_POSITION_CHANGED = "com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED",
                ACTION_TRACK_CHANGED = "com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED",
                ACTION_ERROR = "com.mivorio.dev710560.app928037.broadcast.ERROR";
            IntentFilter audioFilter = new IntentFilter(ACTION_STATE);
            audioFilter.addAction(ACTION_TEXT);
            audioFilter.addAction(ACTION_POSITION_CHANGED);
            audioFilter.addAction(ACTION_TRACK_CHANGED);
            audioFilter.addAction(ACTION_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final String ACTION_RINGTONE_SET = "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET",
                ACTION_ERROR = "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR";
            IntentFilter ringtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(ACTION_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_LOADED",
                ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_SAVED",
                ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.ERROR";
            IntentFilter playlistFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistFilter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects, so the controls start in the idle state.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopBlinking();

        // Saves an expandable list unless the manager is already saving.
        if (playlistExpandable && !Audio493325_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed connection; both flags reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are cleared so later updates look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        // -1 means no swatch, so the controls keep their background; the vibrant color still goes
        // to applyColorTheme, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        final int LAYOUT = R.layout.audio_main;
        setContentView(LAYOUT);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String ACTION_RINGTONE_SET = "com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET",
                    ACTION_ERROR = "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR";
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded list is adopted and saved, a failed load
     * triggers expansion from resources, an expanded list is adopted and the spinner stopped, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev710560.app928037.Audio493325.PlaylistManager.broadcast.ERROR";
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // This must be worked out before playlist is replaced below, because isSamePlaylist()
                // compares the service list against the old playlist. The service list is replaced
                // only when it is empty or was this screen's list, so another screen's playback is
                // left alone.
                boolean replaceServicePlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced, so any fallback uses the old
                // list, then reapplied so the stored modes win over the modes in the loaded list.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist source = Audio493325_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // adoptPlaylist keeps the service on its current track within the new list
                    // before the rows are rebuilt.
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (service != null && isPlayingThisPlaylist() && service.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is rebuilt from the resource arrays.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as a load, without savePlaylist here; expandPlaylist already asks
                // the manager to save after expanding.
                boolean replaceServicePlaylist = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist source = Audio493325_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (replaceServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                final String EXTRA_ERROR = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
                String error = intent.getStringExtra(EXTRA_ERROR);
                if (error != null)
                {
                    // The status extra must be a PlaylistStatus name, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring every broadcast while the service is
     * not on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();
            if (!isPlaying) {
                return;
            }
            final String ACTION_STATE = "com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED",
                ACTION_TEXT = "com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED",
                ACTION_POSITION_CHANGED = "com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED",
                ACTION_TRACK_CHANGED = "com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED",
                ACTION_ERROR = "com.mivorio.dev710560.app928037.broadcast.ERROR";
            if (ACTION_STATE.equals(action)) {
                final String EXTRA_STATE = "com.mivorio.dev710560.app928037.extra.STATE",
                        EXTRA_TYPE = "com.mivorio.dev710560.app928037.extra.PLAYER_TYPE";
                final int DEFAULT_PLAYER_TYPE = 0;
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_TYPE, DEFAULT_PLAYER_TYPE);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Preparing shows the new title and the pause button from 0:00; Stopped resets the
                // bar and blanks a real title; Playing redraws everything; Paused shows play and
                // starts blinking. The rows are redrawn afterwards so their indicators match.
                switch (state) {
                    case Preparing:
                        if (service != null) {
                            String title = service.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            final String EMPTY_TITLE = "";
                            setTrackTitleText(EMPTY_TITLE);
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    final String EXTRA_POSITION = "com.mivorio.dev710560.app928037.extra.SEEK_POSITION";
                    final int DEFAULT_POSITION = 0;
                    // A missing position extra counts as 0.
                    int p = intent.getIntExtra(EXTRA_POSITION, DEFAULT_POSITION);
                    seekBar.setProgress(p);
                    String text = TimeFormat.format(p);
                    setCurrentTimeText(text);
                }
                return;
            }

            if (ACTION_TEXT.equals(action)) {
                final String EXTRA_TEXT = "com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT";
                String text = intent.getStringExtra(EXTRA_TEXT);
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // and a real title is shown becomes blank, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (service != null && service.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
                return;
            }

            // An error broadcast with a message shows that message in the title line.
            if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                final String EXTRA_MESSAGE = "com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE";
                String text = intent.getStringExtra(EXTRA_MESSAGE);
                if (text != null)
                {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each row of the owner's playlist with the files
     * on disk and, when the player service exists, with the player's state. The loop stops early
     * on cancellation, and true means a record changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask
            extends AsyncTask<Audio493325,
            Void, Boolean>
    {
        Audio493325 owner;

        @Override
        protected final Boolean doInBackground(Audio493325[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean autoLoad = CacheSettings.isAutoDownloadEnabled();
                if (owner.service != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
                    AudioItem currentItem;
                    // With the service on another list, an empty item is the comparison target for
                    // every row.
                    if (sameList) {
                        currentItem = owner.service.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A cached entry whose file is gone, or with the cache unavailable,
                                // is uncached. A downloaded entry is marked cached when its file
                                // exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    boolean fileCached = autoCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (!fileCached) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = autoCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (fileCached) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Reads the record fetched before any status update in this pass.
                                // Queued rows start downloading when auto-download is on and the
                                // item is a downloadable non-stream; a row still marked playing or
                                // streaming that is not the service's current track here is set to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoLoad && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !current)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the row is skipped and
                            // keeps its record.
                            if (sameList && current) {
                                CacheItem.CacheState newState;
                                if (owner.service.isPlaying()) {
                                    if (owner.service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs: cached records
                    // whose file is missing are uncached, and downloaded records are marked cached
                    // or reset to NONE.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileCached = autoCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (fileCached) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileCached = autoCache && owner.hasCachedFile(cacheItem.fileName);
                                    if (fileCached) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
