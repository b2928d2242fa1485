/*
 * Shows a playlist of audio tracks with a control bar and drives a separate AudioService. Commands
 * go to the service as start-service intents, and its state comes back as local broadcasts that
 * AudioServiceReceiver uses to update the seek bar, title and buttons. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio493331_PlaylistManager. That
 * manager reports back through PlaylistManagerReceiver, which swaps in the new playlist,
 * reconciles it with the service's copy and refreshes the rows. onStart binds the player service
 * and registers the receivers, and onStop undoes both, so live UI updates arrive only while the
 * screen is started. A per-track context menu covers ringtone, notification and alarm sounds
 * behind a write-settings then storage permission chain, sharing, a track-info dialog filled by
 * background tasks, and cache downloads; shuffle and repeat modes persist in shared preferences.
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

import com.mivorio.dev710560.app928037.AudioService.PlayerState;
import com.mivorio.dev710560.app928037.CacheItem.CacheState;
import com.mivorio.dev710560.app928037.Playlist.AdvanceReason;
import com.mivorio.dev710560.app928037.Playlist.ExpandMode;
import com.mivorio.dev710560.app928037.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app928037.Playlist.RepeatMode;
import com.mivorio.dev710560.app928037.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio493331 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate before onStart registers the three receivers on it, so only broadcasts
     * sent through this in-process bus reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects; the download and delete menu actions then fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog, so a recreated dialog opens where the
     * user left it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are written by showTrackInfo on the UI thread and read by
     * onPrepareDialog for dialog 2. All of them survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch for this item is pending; onSaveInstanceState stores it under
     * "GettingTrackInfo", and on recreation that also switches the initial playlist load to a zero
     * max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Passed to AppDetails.getAppName when the share text would otherwise be empty.
     */
    int fallbackTrackIconRes = -1;
    /**
     * A pending ringtone request carries its type code (1 to 3) and track index across the
     * settings screen, the rationale dialog and the permission prompt; -1 in both means no request
     * is pending, and every denial, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle, even if the view was missing. It is saved across
     * recreation and compared with the no_track string to decide whether a later title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Inflated once in onCreateDialog(2) and filled on every onPrepareDialog(2);
     * onSaveInstanceState also reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Tint for the play, pause, skip and time controls; inactiveColor is a dimmed variant used for
     * the shuffle and repeat indicators when off, and swatchColor is the control bar background.
     */
    private int activeColor;
    private int inactiveColor;
    private int swatchColor;

    private Playlist playlist;
    /**
     * True when the resource track list must be expanded by the playlist manager; it selects
     * manager loading over a direct build in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * If true when the service connects or the list is refreshed, track 0 is played; each path
     * that reads it resets it to false.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 should be on screen; the dialog's OK button and cancel clear it, and it
     * is saved so a recreated activity keeps the refresh timeout at zero.
     */
    boolean showingTrackInfo;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Set when the activity is handing on a non-configuration instance and cleared again on the
     * next onPause.
     */
    private boolean retainingInstance;
    /**
     * Uri of the last live stream whose metadata fetch came back empty; onPrepareDialog skips a
     * repeat fetch for the same uri. It is volatile because the metadata listener writes it and
     * the UI thread reads it.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * One toast reused for every showToast call, so a new message replaces the text on screen
     * instead of queueing behind the last one.
     */
    private Toast toast;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again if the item
     * was removed; the refresh-animation helpers check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBinding stops onStart from issuing a second bind while one is in flight, and
     * serviceBound is set in the connection callback; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * The playback views are looked up lazily and cached. onStop and playTrack drop some of them
     * so the next lookup finds the current view.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Feature switches fixed in the constructor; onCreateTrackContextMenu adds an entry only for
     * enabled ones, and onContextItemSelected checks the same flag again.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareAsAction;
    /**
     * Toggled on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioCacheApi dialogHelper;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is consumed once, by the service connection or by refreshPlaylistView, whichever finds both
     * the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * When the player service connects, it first refreshes the controls. It then reconciles the
     * activity's playlist with the service's, plays a requested track, and updates the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder) {
            // The binder hands back the service through serviceReference; the steps below still
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // A service already paused on this list starts the blinking time display at once, as
            // AudioServiceReceiver would on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // A service with no playlist (or an empty one) is handed this list without autoplay. A
            // service already holding the same playlist keeps its own instance, which the activity
            // and adapter adopt so rows show its current index and player state.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same rule as refreshPlaylistView: the requested track plays only if the service
                // is stopped or paused on another list. samePlaylist is taken after the step above
                // may have given the service this list, so in that case only a stopped service
                // plays.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // Unlike refreshPlaylistView, the pending refresh here plays track 0 without
                    // checking the player state.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The saved preference is read first, so these indicators normally show the persisted
            // modes; the playlist or service values are used only when no preferences are
            // returned.
            ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service, selects the shared "audio_cache.dat" store and merges
     * this screen's own cache file into it; on disconnect it drops the flag and dialogHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493331_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            dialogHelper = null;
        }
    };

    /**
     * Created in onCreate with a runnable that flips the current-time label's visibility;
     * resetBlink stops it and leaves the label visible.
     */
    private BlinkTimer progressBlinker;

    /**
     * Both tint colors start at the same value until applyToolbarColors derives them from the
     * toolbar theme or the swatch.
     */
    public Audio493331() {
        super();

        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;

        playerType = PlayerType.STREAM;

        toast = null;

        serviceBound = false;
        serviceBinding = false;

        ringtoneAllowed = false;
        notificationSoundAllowed = false;
        alarmSoundAllowed = false;
        shareAllowed = true;
        shareAsAction = true;

        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the "listening to" line as "title (album, artist, year)", leaving out empty parts; an
     * item with a shareable uri also gets its uri appended. For example, title "Song" with only
     * year "1999" gives "Song (1999)". With no title the uri alone is used, and with neither the resource string is
     * formatted with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        AudioItem trackItem = item;
        String nowPlayingText = "";

        boolean hasInfo = false;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (trackItem != null) {
            final String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;

                final String album = trackItem.album;
                final String artist = trackItem.artist;
                final String year = trackItem.year;

                if (album != null && album.length() > 0) {
                    hasInfo = true;
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasInfo = true;
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasInfo = true;
                    hasYear = true;
                }

                // With album empty but artist "Band" and year "2001", title "Song" gives "Song
                // (Band, 2001)"; each later part gets a comma only because an earlier one was
                // written.
                if (hasInfo) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Items with a shareable uri carry a uri worth sharing, so it follows the title,
                // separated by a space only when there is text before it.
                if (trackItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;
                }
            } else {
                // Without a title only the uri is used, and then without any album, artist or
                // year.
                String source = trackItem.uri;
                if (source != null && source.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all find which sound type and which track the request is for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage write permission is the second gate; callers reach this only after
        // canWriteSettings passed or the settings screen granted it.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the platform says a rationale should be shown, the request waits for the
                // user's OK in this dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        final String[] permissions = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };

                                        // The pending code (1, 2 or 3) doubles as the permission
                                        // request code, so onRequestPermissionsResult maps it back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Audio493331.this,
                                                permissions,
                                                pendingRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining clears the pending request so a later
                                        // onActivityResult or permission result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.

                final String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // Without a rationale the request goes out at once; the result path in
                // onRequestPermissionsResult clears the pending fields.
                ActivityCompat.requestPermissions(this,
                        permissions,
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                // With permission already held, the code maps straight to a RingtoneManager type;
                // any code other than 1, 2 or 3 does nothing here.
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request completed within this call, so the pending fields are reset here rather
            // than in a callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing the
     * timeout as the maximum age in milliseconds; onCreate passes one day (86,400,000 ms) or 0.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.LOAD", null,
                this, Audio493331_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493331_playlist.json");

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        startService(intent);
    }

    /**
     * Overload for callers with no tag data; artist, album and year become empty, so
     * onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        showTrackInfo(item, result, "", "", "");
    }

    /**
     * Clears the task and item first: the fetch is finished, so onSaveInstanceState stops saving
     * "GettingTrackInfo". The dialog work is posted to uiHandler because the fetch listeners that
     * call this may run off the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result,
            final String artist, final String album, final String year) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog before showing the info dialog; removing it
                    // also discards it, so the next showDialog(3) builds a new one.
                    removeDialog(3);

                    StreamMetadata metadata = result;
                    String shoutcast = "";
                    // Compared by reference to the shared empty instance, so only metadata from a
                    // fetch that returned something fills the title and status lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title, when present, is appended to the title after
                            // a blank line.
                            trackInfoTitle = item.title + newline
                                    + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 is shown as offline and any other value as online;
                        // the remaining lines list listener counts and bitrate, one per line.
                        shoutcast = getString((metadata.streamStatus != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blank unless a file's tags gave them, and
                    // onPrepareDialog hides blank rows.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // Each newly shown result starts scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog(2) then copies the fields above into the dialog views.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the active color, and
     * SEQUENTIAL or any other mode resets the icon and uses the dimmed color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        final int buttonId = R.id.indicator_shuffle;

        final ImageButton button = (ImageButton) findViewById(buttonId);
        if (button != null) {
            // A null mode would throw here; getShuffleMode always returns a value.
            switch (mode) {
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case SEQUENTIAL:
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's copy, refreshes the
     * indicator, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // Reading the field into a local once keeps the null check and the uses on the same
        // object.
        Playlist playlistCopy = playlist;
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlistCopy.shuffle();
            }
        }

        // The service's list is reshuffled only when this activity has no playlist or hasSameOrder
        // says the orders differ; when the service already shares the object shuffled above, it is
        // not shuffled a second time.
        AudioService serviceCopy = audioService;
        playlistCopy = (serviceCopy != null) ? serviceCopy.getPlaylist() : null;
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !playlistCopy.hasSameOrder(playlist)) {
                    playlistCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name under "PLAYLIST_MODE" and read back by loadShuffleMode; commit
        // writes synchronously, so the value is on disk before the toast.
        SharedPreferences preferencesCopy = getPreferences2();
        if (preferencesCopy != null) {
            SharedPreferences.Editor prefsEdit = preferencesCopy.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes text and gets
        // feedback.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Maps each repeat mode to an icon and tint: OFF plain and dimmed, ONE_TRACK the single-repeat
     * icon in the active color, ALL_TRACKS plain in the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        final int buttonId = R.id.indicator_repeat;

        final ImageView button = (ImageView) findViewById(buttonId);
        if (button != null) {
            switch (mode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service first (when bound), then on the activity's playlist, refreshes
     * the indicator and persists the enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // Without a bound service only the local playlist and the preference change; the service
        // gets the mode from this playlist when it is next handed the list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferencesCopy = getPreferences2();
        if (preferencesCopy != null) {
            SharedPreferences.Editor prefsEdit = preferencesCopy.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String msg,
                                      DialogInterface.OnClickListener answerListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);

        // Uses the support AlertDialog builder with the platform OK and Cancel labels.
        adb.setMessage(msg)
                .setPositiveButton(android.R.string.ok, answerListener)
                .setNegativeButton(android.R.string.cancel, answerListener)
                .setOnCancelListener(cancelListener);
        adb.create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when the caller reports playing and
     * the service holds this playlist, so playback of another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // isPlayingCurrentPlaylist only checks playlist identity, so the playing argument supplies
        // the actual playback state.
        final boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from the last failed stream; a null lastBadHtml makes
     * every non-null uri count as different.
     */
    private boolean isDifferentFromLastBad(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First permission step for ringtone types: records the pending request and asks the user to
     * open the system screen for modifying settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // On OK the settings screen opens with request code 50, and onActivityResult resumes with
        // setRingtoneWithPermission if the grant was given.
        final String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:

                                // The data uri names this app's package so the system screen opens
                                // on its own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over which track the service is on. A
     * list that isSamePlaylist rejects is not pushed at all, so the service keeps playing the list
     * it has.
     */
    private void playlistChanged(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkThread();
                // Compares the service playlist with the new playlist object itself.
                if (servicePlaylist != newPlaylist) {
                    // A different but matching playlist object takes over the service's current
                    // position below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only if the item at that index matches
                    // the service's current item; otherwise the current item is searched for in
                    // the new list, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index -1 with current item uri found at row 5 of the
                    // new list gives index 5; with no current item, index becomes -1 and the new
                    // list's index is left alone.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Out-of-range results, including -1, leave the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's player state, so rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // startIndex is reset to 0 each time a playlist is pushed, as every other push in this
            // class does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single cached toast is reused.
     */
    private void showToast(String newText) {
        if (newText != null && newText.length() > 0) {
            // Created lazily with empty text, then given the real text below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(newText);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active tint and a dimmed inactive tint, then applies them to every control in
     * the bar. A color of -1 means use the toolbar theme's primary text color.
     */
    private void applyToolbarColors(int color) {
        // If the toolbar theme attribute does not resolve, activeColor keeps its earlier value,
        // for example the constructor default.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Without a resolvable toolbar theme the inactive color stays equal to the active one, so
        // the indicators look the same on or off.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        // The dimmed color is derived from the active one within the toolbar's themed context.
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request and hands the work to SetRingtoneService. Its outcome comes back as a
     * RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        // The checks run in order (storage mounted, playlist present, valid index, not a live
        // stream, phone present for the ringtone type), and each failure shows its own long toast.
        if (Audio493331.isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null) {
                    // A live stream has no file to copy, so every sound type is refused for it.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the localized name used in the failure toasts.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            // Only the three RingtoneManager types used by setRingtone are accepted; any other
            // value throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameResId);
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes index current in the activity's playlist, pushes the list to the service and sends the
     * play action for that index. It binds first if needed so the UI can follow.
     */
    private void playTrack(int index) {
        // The current index moves even if nothing is played afterwards, because no adapter item or
        // no service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter rather than the playlist, so recyclerView must
        // already be set up; onCreate does that.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The intent targets the service's own class with its play action; the index
                // travels as TRACK_INDEX.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi overwrite the title with
                // the service's now-playing text, since a null view is one of its overwrite
                // conditions.
                trackTitleView = null;
                // An unbound activity binds with the same intent; the connection callback then
                // refreshes the UI, otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player state, then refreshes the rows if any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a check.
         */
        Audio493331 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is boxed into an Object and unboxed in onPostExecute.
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache unavailable fileExists stays false, so every cached flag is
                // cleared and every downloaded record is reset.
                final boolean keepCache = CacheSettings.isCacheAvailable();
                final boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback state applies only when the service holds this playlist.
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item stands in as the current
                    // one, so no row is treated as playing.
                    final AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int size = activity.playlist.size();

                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlaying = item.isSameTrack(currentItem);

                            // Only items the cache already knows are reconciled; others are
                            // skipped apart from the playback step below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached item keeps its flag only while the cache is available and
                                // its file still exists on disk; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else {
                                    // An uncached DOWNLOADED item is cached if its file is still
                                    // there, or reset to NONE if the file is missing or the cache
                                    // is not available.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }

                                final CacheState status = cacheItem.state;
                                // With auto-download on, queued entries start downloading unless
                                // they cannot be downloaded or are live streams.
                                if (download && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is reset to STOPPED.
                                    if (!isSamePlaylist || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its state unchanged.
                            if (isSamePlaylist && isPlaying) {
                                AudioCacheService service = null;
                                CacheState state = CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    state = CacheState.PAUSED;
                                }
                                if (service != null) {
                                    service.setItemStatus(uri, state);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are not touched.
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            // Any change at all, even one row, makes onPostExecute redraw the whole list.
            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped when the task was cancelled, for example by onStop, so a stopped screen is
            // not redrawn.
            final Boolean needsRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A row tap plays that track through playTrack.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        final int index = trackIndex;
        // Negative indices such as RecyclerView's NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        Audio493331.getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share, 6 = track info
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                               int trackIndex) {
        // Each entry's item id is the track index and its group id is the action, which
        // onContextItemSelected reads back; an invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the item exists; otherwise a generic
                // header is shown.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493331_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared static checker.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        final int requestCode2 = requestCode;
        switch (requestCode2) {
            case 50:
                // On return the grant is checked afresh; if it holds and a request is pending, the
                // storage permission step follows, otherwise the pending request is dropped.
                if (Audio493331.this.canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode2, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int buttonId = v.getId();
            // Play pushes this playlist to the service and sends the play action for its current
            // index, or 0 without a playlist, with player type 0.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The service takes this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // An index of -1 from a list with no current track is sent as is.
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    Audio493331.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service holds this list, prev and next are delegated to it;
                // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Otherwise only the local cursor moves and the rows are redrawn to show the
                    // new current track.
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // A manual advance is passed as the reason, so the playlist can treat it
                    // unlike an automatic one.
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the persisted mode
                // first.
                final ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackContextMenu; -1 is not one of this
        // screen's track entries, so it goes to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        // The group id selects the action; every handled case returns true and unknown groups go
        // to the base class.
        switch (item.getGroupId()) {
            case 1: {
                // The same flag as for adding the entry is checked again before acting.
                if (ringtoneAllowed) {
                    // Two gates in order: the system write-settings grant first, then storage
                    // permission inside setRingtoneWithPermission.
                    if (Audio493331.this.canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (Audio493331.this.canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (Audio493331.this.canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // Shares the row's text, not the service's current track.
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // The text is built as "listening to" with the title, tags and any
                            // shareable uri.
                            String nowPlayingText = buildNowPlayingText(trackItem);

                            // If the text came out empty, the app name fills the same resource
                            // string instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppDetails.getAppName(this, fallbackTrackIconRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Storing the item before showDialog lets onPrepareDialog(3) start the
                        // matching fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download and play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads are offered only for downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes so it
                        // does not replace an earlier one with the same intent.
                        final int requestCode = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        // The item's title serves as the identifier sent with the autoplay intent.
                        final String currentItemId = audioItem.title;

                        // The play intent fires after the download finishes; it carries the index,
                        // the playlist id and the manager prefix, so the service can find this
                        // list again.
                        final Intent autoPlayIntent =
                                new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            // Without a playlist no id is attached, though the branch above
                            // already requires one.
                            autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio493331_PlaylistManager.getActionPrefix());
                        if (currentItemId != null && !currentItemId.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", currentItemId);
                        }

                        final String playlistFilename = "Audio493331_playlist.json";

                        // A pending load intent for the saved playlist file rides along, so the
                        // service can have the manager reload the list before playing.
                        final Intent loadIntent = Audio493331_PlaylistManager
                                .createLoadIntent(this, playlistFilename);

                        // Created with no flags, so an existing PendingIntent with the same
                        // request code and intent would be returned instead of a new one.
                        final PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        autoPlayIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // If the PendingIntent cannot be created, a toast reports that the audio
                        // service could not start.
                        final PendingIntent autoPlayIntentPending =
                                PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayIntentPending != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the uri, autoplay
                            // true and the pending intent.
                            if (audioCacheService != null) {
                                final String itemId = audioItem.uri;
                                audioCacheService.startDownload(itemId, false, true, autoPlayIntentPending);
                            } else {
                                // Uses the application context, so the request does not depend on
                                // this activity.
                                final Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoPlayIntentPending);
                                startService(intent);
                            }

                            Audio493331.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final Intent intent;
                        // Same fallback as above: without a bound cache service the download is
                        // requested by intent with autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            final String fromUri = audioItem.uri;
                            audioCacheService.download(fromUri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);

                Audio493331.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; other rows are ignored.
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only if the service plays this list and the row is its
                    // current track.
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                boolean positionChanged = false;
                if (audioService != null && playlist != null) {
                    final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // For the current track, restart seeks the service to 0 and resets the
                        // cache record's stored size to 0.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            final String itemId = playlist.getItemUri(trackIndex);
                            // Skipped when the cache service is not bound; the seek above still
                            // applies.
                            audioCacheService.setItemSize(itemId, 0);
                        }
                        positionChanged = true;
                    } else if (audioCacheService != null) {
                        // For any other row only the cache record size is reset, and only with a
                        // bound cache service.
                        final String itemId = playlist.getItemUri(trackIndex);
                        audioCacheService.setItemSize(itemId, 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final Intent intent;
                        // Delete falls back to a DELETE intent when the cache service is not
                        // bound, like the download entries.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            final String fromUri = audioItem.uri;
                            audioCacheService.deleteCache(fromUri);
                        }
                    }
                }
                break;
            }
            default: {
                // Groups not handled here, such as 5 and 7 to 10, go to the base class.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, then the broadcast manager is obtained before onStart
        // registers receivers on it.
        super.onCreate(savedInstanceState);

        final Context context = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // The blink task toggles the current-time label each tick; it runs only while
        // progressBlinker is started.
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    final int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        this.setToolbarTitle(R.string.Audio493331_activity_title);

        // Embedded audio controller bar
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        // The control bar is inflated from its stub; NO_ID (-1) as inflated id lets the inflated
        // root keep the id it has in its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // Passing -1 here is the NO_ID value.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler; it is used without null checks here and in later
        // refreshes.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            final Bundle savedState = savedInstanceState;

            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            // A missing key gives null, so a fresh start has no remembered failed stream.
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info fetch was cut off by recreation.
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // The saved title is restored into the view straight away, before any service
            // connection.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The menu state flags come back so onCreateOptionsMenu rebuilds the same items and
            // animation.
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so recreation after rotation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            // -1 (no extra) means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false here; only the playback paths above reset it.
        refreshPending = false;
        // If the manager is already loading, no second load is started. A fresh start still
        // computes expandability, and an expansion in progress keeps the refresh animation
        // running.
        if (Audio493331_PlaylistManager.isLoading(this)) {
            // After recreation these values came from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio493331_track_types, R.array.Audio493331_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, so startRefreshAnimation may only record the request.
            if (Audio493331_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio493331_track_types, R.array.Audio493331_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted; the max age becomes 0
                // when the track-info dialog was showing or its fetch was pending.
                long timeout = (!showingTrackInfo && !gettingTrackInfo) ? TimeUnit.DAYS.toMillis(1) : 0;
                loadPlaylist(timeout);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // under a fixed key, with the persisted modes.
                final PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistKey = "Audio493331/playlist_28";

                final PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio493331_track_files,
                        R.array.Audio493331_track_titles,
                        R.array.Audio493331_track_descriptions,
                        R.array.Audio493331_track_types);
                // The same key, expand mode and modes are used by expandPlaylist, so both paths
                // describe the same list.
                trackExpander.expandMode = ExpandMode.AUTOMATIC;

                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // The service is not yet bound at this point, so any autoplay waits for the
                // connection callback.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load later into the same layout.
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation; -1 remains if no display is returned.
            displayRotation = display.getRotation();
        }

        // Theme-based colors apply until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog(id) is called, which
        // showTrackInfo does for id 3.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The info view is inflated here and kept in trackInfoView so onPrepareDialog can
                // fill it each time.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // An indeterminate spinner shown while the info fetch started in
                // onPrepareDialog(3) runs.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch only if one exists, then drops the dialog so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is an action, the share item is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (shareAsAction) {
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

        // The refresh item stays only for expandable playlists, and a deferred animation request
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Cancelling with interrupt allowed stops a running fetch; the pending item is dropped
        // too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;

        switch (itemId) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle items change the mode without a toast and then still reach the base class,
            // since handled stays false.
            case R.id.shuffle_mode_off: {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Refresh saves the scroll position first, then rebuilds the list through the playlist
            // manager.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                Audio493331.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // With a loaded track the service's now-playing text is shared, minus the no_track
            // placeholder, plus any shareable uri; otherwise the playlist's current item is
            // described.
            case R.id.share: {
                String nowPlayingText = "";

                // isTrackLoaded is asked even when the service is playing another list, so sharing
                // can describe that list's track.
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The placeholder text is compared so "no track" is never shared as a
                        // title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    // The uri follows the title after a space, or stands alone when there is no
                    // title.
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the list has a current track; -1 leaves the text empty.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name, as in the context-menu share.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDetails.getAppName(this, fallbackTrackIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }
            // Stop is sent whenever a service is known, whichever list it plays.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause so restoreListPosition can scroll back later.
        saveListPosition();

        // Cleared here, so it stays true only from a retain request until the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        // Called on every showDialog, so dialog 2 refreshes its views and dialog 3 starts a new
        // fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The views are filled only while the flag is set; otherwise the dialog keeps its
                // last contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field hides its heading, divider and text together when
                        // blank, so no empty section is left.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Only rows with a description restore the scroll offset, by a
                                // runnable posted to the scroll view.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted instead of run at once, so the scroll applies after
                                    // this pass over the views.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // The field is read once so the callbacks below keep the item even if the field is
                // cleared meanwhile.
                AudioItem localTrackInfoItem = trackInfoItem;
                if (localTrackInfoItem != null) {

                    // Live streams get server metadata; files get tags from an asset or a remote
                    // source.
                    if (localTrackInfoItem.type.isLiveStream()) {
                        // A stream whose uri last returned no metadata is not fetched again; the
                        // dialog opens at once with empty metadata.
                        if (isDifferentFromLastBad(localTrackInfoItem.uri)) {
                            trackInfoItem = localTrackInfoItem;
                            // The listener records an empty or null result as the last failed uri,
                            // then shows the dialog either way.
                            final ShoutcastInfoTask.Listener streamInfo =
                                    new ShoutcastInfoTask.Listener() {
                                        @Override
                                        public final void onStreamMetadata(StreamMetadata metadata) {
                                            // Compared by reference to the shared empty instance,
                                            // as in showTrackInfo.
                                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                                showTrackInfo(localTrackInfoItem, metadata);
                                            } else {
                                                lastBadHtml = localTrackInfoItem.uri;
                                                showTrackInfo(localTrackInfoItem, StreamMetadata.empty());
                                            }
                                        }
                                    };
                            final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamInfo);
                            trackInfoTask = streamInfoTask;
                            // The task runs with the stream uri as its single parameter.
                            streamInfoTask.execute(new String[]{localTrackInfoItem.uri});
                        } else {
                            // The same empty-metadata path a failed fetch would take.
                            showTrackInfo(localTrackInfoItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = localTrackInfoItem;
                        final TrackInfoTask.Listener remoteInfo =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onTrackInfo(String title, String album, String artist, String year) {
                                        // The tag listener shows the dialog with the returned
                                        // artist, album and year; the title argument is not used.
                                        final AudioItem streamItem = localTrackInfoItem;
                                        if (streamItem != null) {
                                            showTrackInfo(streamItem, StreamMetadata.empty(), artist, album, year);
                                        } else if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Assets are opened through the asset manager; everything else is fetched
                        // by uri.
                        if (localTrackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfo);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = localTrackInfoItem.uri;
                                // The asset path is the playlist folder plus the item uri, with
                                // the fixed key as folder when there is no playlist; an empty
                                // folder leaves the uri alone.
                                String folder = (playlist != null) ? playlist.folder : "Audio493331/playlist_28";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd can throw for missing or compressed assets, which the
                                // catch below handles.
                                final AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // On failure the fetch is abandoned: the pending fields are
                                // cleared and the progress dialog removed.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are fetched with their uri as the single parameter.
                            final RemoteInfoTask remoteInfoTask
                                    = new RemoteInfoTask(remoteInfo);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{localTrackInfoItem.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the persisted modes each time
        // the menu opens.
        final MenuItem shuffleModeRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeRootItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeRootItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int selectedModeItemId;
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    selectedModeItemId = R.id.shuffle_mode_off;
                } else {
                    selectedModeItemId = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = shuffleModeSubMenu.findItem(selectedModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeRootItem != null) {
            SubMenu repeatModeSubMenu = repeatModeRootItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // Starts at the OFF entry, so a mode outside the three cases still ticks an entry.
                int selectedModeItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        selectedModeItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedModeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedModeItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem selectedItem = repeatModeSubMenu.findItem(selectedModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types requested in setRingtoneWithPermission; the track
        // comes from pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial does nothing beyond the reset at the end.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is reset for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again after returning to this screen.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's saved status decides whether to expand again or reload.
            final PlaylistStatus status = Audio493331_PlaylistManager.readStatus(this);
            // An expanded status triggers a new expansion from the resource arrays.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved status reloads the file with the usual one-day maximum age.
                final long timeout = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(timeout);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag read by the activity while it hands on a non-configuration instance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate can tell a cut-off fetch apart.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved even when null; getString then restores null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog shows and its view exists;
        // otherwise the last stored field value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // Stored in the field as well, so the next prepare uses it without the bundle.
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle; serviceBinding covers the gap until the connection
        // callback sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

            // The connection callback later refreshes the UI and reconciles the playlists.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent; onStop unregisters and nulls
        // them, so each start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered for its five actions in the default category.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this shows the no-track state, since audioService is null or
        // holds another list.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the blink leaves the time label visible for the next start.
        resetBlink();

        // An expandable playlist is saved through the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Audio493331_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interrupt allowed stops a reconciliation pass so it does not redraw a
        // stopped screen.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Only a completed bind is undone; a bind still in flight keeps serviceBinding set.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Dropped so the next start finds them again; refreshPlaybackUi looks up the seek bar
        // anew, and the null seekBar also stops updatePlaybackUi from rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // -1 means no swatch; then the control bar keeps its background and only the tints are
        // refreshed.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        // The fallback color goes to applyToolbarColors, where -1 again means use the theme color.
        applyToolbarColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshPlaylistView() {
        // Called before onCreate has set up the recycler this does nothing.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as tap and menu listener; later
        // calls swap the playlist into the existing adapter.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio493331);
            recyclerView.setAdapter(adapter);
        } else {
            // The adapter is always the PlaylistAdapter installed above.
            final PlaylistAdapter myAdapter = (PlaylistAdapter) adapter;
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // A requested track is played only if the service is stopped, or is paused on
                // another list; it never interrupts playback of this list. The request is cleared
                // either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                // Same rule as autoplay above: track 0 plays only on a stopped service or one
                // paused on another list.
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private SharedPreferences getPreferences2() {
        // A fixed name keeps the shuffle and repeat modes separate from the class-named file that
        // getPreferences uses for list position.
        return getSharedPreferences(
                "com.mivorio.dev710560.app928037.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // The persisted mode takes priority; the playlist, then the service, then OFF are used
        // only when no preferences are returned.
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            final String name = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; a missing key gives OFF.
            repeatMode = RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            final String name = preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            // Same as loadRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the result arrives as a PLAYLIST_EXPANDED broadcast.
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493331_PlaylistManager.class);

        // A base playlist with the same key, modes and owner as in onCreate is handed to the
        // manager as its current list before the request.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistKey = "Audio493331/playlist_28";
        expander.expandMode = ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static current playlist while it expands.
        Audio493331_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493331_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493331_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493331_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493331_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493331_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startService(intent);

        startRefreshAnimation();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; when none is fully visible (NO_POSITION) it saves
            // 0.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // The value is saved under "listIndex", which restoreListPosition reads.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            // getPreferences uses a file named after this activity class, separate from
            // getPreferences2.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored next to the
                        // list position.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Means the service holds this playlist, not that it is playing; paused and stopped
        // services also pass.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // A missing key scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded or expanded lists replace the activity's
     * playlist, a failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced: true when the service has no list
                // or holds one matching the old playlist.
                final boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through the static current playlist; a null
                // result leaves everything unchanged.
                final Playlist loadedPlaylist = Audio493331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlistChanged carries the service's current track into the new list before
                    // the rows are rebuilt.
                    playlistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back so the manager's file reflects the persisted
                    // modes.
                    savePlaylist();

                    // A service that followed the old list, or had none, is pointed at the new
                    // one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file was loaded, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, without the save, since the expansion request asked the
                // manager to save.
                final boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio493331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Pushed again here after playlistChanged, for the same services as in the
                    // loaded case.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the manager returned no playlist.
                Audio493331.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; its status name is parsed with valueOf,
                // which throws on an unknown name.
                final String statusExtra =
                        intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Only ERROR_EXPANDING stops the animation; other statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio493331.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager and asks it to write the JSON file.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493331.PlaylistManager.action.SAVE", null,
                this, Audio493331_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493331_playlist.json");
        // The manager reads the static current playlist, so it is set before the request starts.
        Audio493331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls and rows, but only while the service
     * holds this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored entirely, so they never touch this screen.
            final boolean actuallyPlaying = isPlayingCurrentPlaylist();
            if (!actuallyPlaying) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                // A null or unknown state name makes valueOf throw.
                final String stateExtra = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

                // Each state resets a different part of the controls; after any state the rows are
                // redrawn below.
                final PlayerState playerState = PlayerState.valueOf(stateExtra);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the new title and zeroed progress, and treats the track
                        // as playing for the buttons.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset to "0:00" as the new track starts.
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused:
                        // Paused shows play again and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped: {
                        // The seek bar is looked up again if onStop dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked after stopping unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Row icons depend on the player state, so the whole list is redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached.
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; a stopped service blanks any other
                // non-placeholder title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // This check runs on the current statusText, before the new text is set.
                    if (audioService != null &&
                            audioService.getPlayerState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when present; TRACK_CHANGED is ignored.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Stores the text even when no view is found, so it survives recreation through the saved
     * state.
     */
    private void setTrackTitle(String title) {
        // refreshPlaybackUi and the Stopped handler compare this copy with the no_track text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Periodic update driven by progressUpdater: it sets progress and time from the service and
     * re-posts itself every 1000 ms while the service plays.
     */
    private void updatePlaybackUi() {
        if (audioService != null && seekBar != null) {
            // -1 is the unknown position; the label then shows "0:00".
            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // The loop stops once playback stops or onStop drops the seek bar.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True below API 23 (M), where apps need no runtime grant for system settings; otherwise the
     * system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // From API 23 on, Settings.System.canWrite reflects the user's grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Does nothing before onCreate or before the time view is found.
     */
    private void resetBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats a device as having telephony unless it reports PHONE_TYPE_NONE; with no
     * TelephonyManager the answer stays true.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;

        // A null manager leaves the default true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Expands the refresh item's action view, or records the request in startProgressWhenReady
     * when the menu is not built yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu checks this flag and starts the animation once the item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu built later does not animate.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A duration of -1 is shown as "0:00".
     */
    private void updateTotalTime() {
        if (audioService != null) {
            final int duration = audioService.getDuration();
            final String durationText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
            setTotalTime(durationText);
        }
    }

    /**
     * Rebuilds the whole control bar from the service's state. Without a service holding this
     * playlist it shows the disabled no-track state, and otherwise it sets range, position, title
     * and buttons.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, so a seek bar dropped in onStop is found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Covers both a missing service and a service on another list.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // From here the service holds this playlist.
            seekBar.setEnabled(true);

            // The seek bar range is the track duration, so progress values are playback positions
            // in the service's units.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the current one only when no view is cached, no
                // status is set, or the placeholder is showing; playTrack clears the view to force
                // this.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                updateTotalTime();

                // Starts the periodic update; updatePlaybackUi keeps re-posting while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is installed on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar sb,
                                                    int progress,
                                                    boolean fromUser) {
                    // Only user drags seek, and only when the service holds this list; the time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }
            });

            // The button state is taken from the service's actual playback.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Posted to the seek bar, so updates stop once the seek bar is no longer cached.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            updatePlaybackUi();
        }
    };

    /**
     * Builds the event name from the lower-cased activity type: "Audio" gives "audio_event".
     */
    private static String getEventName() {
        StringBuilder buf = new StringBuilder();

        final String activityType = "Audio";
        buf.append(activityType.toLowerCase()).append("_event");

        return buf.toString();
    }

    private static boolean isExternalStorageMounted() {
        // Get the external storage state.
        String state = Environment.getExternalStorageState();

        // If the external storage is mounted, the state will be equal to MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
