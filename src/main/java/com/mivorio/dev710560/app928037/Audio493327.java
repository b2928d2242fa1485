/*
 * Runs a playlist screen that lists tracks in a RecyclerView under a bar of transport controls,
 * and drives playback through a bound AudioService. A playlist that the resource arrays mark as
 * expandable is loaded, expanded and saved by the playlist manager service, and the result comes
 * back as a local broadcast. PlaylistManagerReceiver then takes the list from the manager's static
 * holder, hands it to the service and rebuilds the adapter. Shuffle and repeat modes are kept in
 * SharedPreferences and read from there first. Track context-menu entries open a track info dialog
 * filled by async tasks, set a track as a system sound after permission checks, share a text line,
 * or act on the download cache.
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

public class Audio493327 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Tone type codes sent to SetRingtoneService as the RINGTONE_TYPE extra. getRingtoneTypeName
     * maps each one to a label and throws for any other value, so a new type needs a case there
     * too.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Dialog id that builds and fills the track info dialog in onCreateDialog and onPrepareDialog,
     * despite its name.
     */
    protected static final int RINGTONE_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Permission request codes, one per tone type. They are kept in pendingRequestCode while a
     * permission flow runs, and onRequestPermissionsResult maps them back to the TYPE_ constants.
     */
    protected static final int REQUEST_RINGTONE = 1;
    protected static final int REQUEST_NOTIFICATION_SOUND = 2;
    protected static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is distinct from the 1 to 3 range
     * above, so onActivityResult can tell this result apart.
     */
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    /**
     * The request code and track index of a tone request waiting on a permission answer. Both use
     * -1 for nothing pending, and every branch of the permission flows sets or clears them as a
     * pair.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    int shareSourceId = -1;
    private Toast toast = null;
    private int playingColor = -536870913;
    private int idleColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindingRequested covers the gap between
     * bindService and that callback, so a second onStart does not bind twice. onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindingRequested = false;
    /**
     * Gates for the matching context-menu entries. onCreateTrackContextMenu checks them when
     * adding entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * True when the resource playlist has to be expanded by the playlist manager. In that case the
     * list arrives by broadcast, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean stateRetained;
    /**
     * autoPlayTrack holds the index from the caller's AutoPlayTrack extra, or -1 for none. It is
     * used once, by whichever runs first with a bound service: onServiceConnected or
     * refreshAdapter. autoPlayPending asks for playback from index 0 instead.
     */
    private boolean autoPlayPending;
    private boolean timeHidden = false;
    private int autoPlayTrack = -1;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * showRefreshAction expands this menu item's action view. When the menu does not exist yet,
     * progressStartPending records the request, and onCreateOptionsMenu honours it once the item
     * is found.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressStartPending;
    private Playlist playlist;
    private AudioCacheApi pendingCacheItem;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Static helper shared by every instance of this activity. isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    /**
     * Content and scroll offset of the track info dialog. onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated activity can refill the dialog without fetching
     * again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask is the task fetching
     * it. showTrackInfo clears both when a result arrives. Cancelling the progress dialog or
     * destroying the activity cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared against a track uri by isNewBadHtml to decide whether stream metadata is fetched
     * for a live stream. It is volatile and persisted under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static boolean initialized = true;
    /**
     * Mirrors the last text given to setTitleText, even when the title view was not found. Several
     * checks compare it with the no_track string to tell whether the placeholder is showing.
     */
    private String statusText;

    /*
     * Toggles the visibility of the current time view while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after the view is updated, so each tick shows the opposite
                // of the previous tick. At one tick per blink period the time label flashes while
                // paused.
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Binds to the audio service, registers the three local receivers and syncs the controls.
     * onStop undoes each of these steps, so broadcasts reach the activity only between onStart and
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start because the preference can change while the
        // activity is stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        Intent serviceStartIntent;
        // Without bindingRequested, an onStart that runs before the previous bind has connected
        // would issue a second bindService for the same connection.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            serviceStartIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null. A repeated onStart therefore
        // never registers a second copy, and onStop nulls the fields so the next start registers
        // again.
        if (audioReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // audioService is only nulled in onDestroy, so after a restart this can draw the last
        // known state before the new binding connects. onServiceConnected then calls
        // refreshPlaybackUi again with the live service.
        refreshPlaybackUi();
    }

    /**
     * Update the play/pause state and progress of the playback UI to match the state of the current audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every refresh because onStop nulls the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Shows a reset state when no service is known or the service is playing a different
            // playlist. This screen never shows progress that belongs to another list.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                /*
                 * Reset UI when the service is not playing this playlist.
                 */
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeZeroText = "0:00";
                setCurrentTimeText(timeZeroText);
                setTotalTimeText(timeZeroText);
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so they reflect the reset playback state rather than a stale
                // one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                /*
                 * Load and show current state of the active audio service.
                 */
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The maximum is the track duration in the same units as getCurrentPosition
                    // and seekTo, so a progress value is a playback position. For example,
                    // progress 30000 on a 60000 maximum is the midpoint.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view is unknown, no status was
                    // set, or the placeholder shows. playTrackAt nulls titleView on purpose to
                    // force this replacement, while a text already set by a NOW_PLAYING broadcast
                    // is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }

                    String timeText;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The bar goes to 0 and
                    // the label to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    timeText = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling chain in progressUpdater, which re-posts
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. The fromUser check keeps
                // programmatic setProgress calls from being sent back to the service as seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The seek reaches the service only when it is playing this playlist.
                            // The time label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Tears down in a fixed order: stop blinking, save an expandable playlist unless a save is
     * already running, cancel cache syncing, unbind, then unregister the receivers. Saving before
     * unbinding uses the activity's own playlist, which does not depend on the binding.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimeBlink();
        if (playlistExpandable && !Audio493327_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Cached views are dropped so the next start looks them up again. A null seekBar also ends
        // the progressUpdater chain, because that runnable only runs while seekBar is set.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * True only when both the service and the playlist are known and isSamePlaylist matches them.
     * Most UI updates driven by the service go through this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts the blinking of the current-time label. Callers start it only when the service is
     * paused on this playlist.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible, so a pause that ends on the hidden phase does
     * not leave the time invisible. It does nothing while currentTimeView is still unknown.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line as the listening_to string around "title (album, artist, year) uri",
     * leaving out empty parts. For example, title "Song", empty album, artist "Band" and year
     * "1999" gives "Song (Band, 1999)", and a shareable uri is appended after a space. With no
     * title, the uri alone is used. A null item gives an empty inner text.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackInfo;
        trackInfo = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                trackInfo = title;
                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                final String id = item.uri;
                if (id != null && id.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores the request first because the grant arrives later in onRequestPermissionsResult,
     * which reads the stored index. If storage access is already granted, the tone is set at once
     * and the pending pair is cleared.
     */
    private void requestSetAudioPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio493327.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            /*
             * Set file as tone.
             */
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtoneType(itemIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneType(itemIndex, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtoneType(itemIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Sends a load request to the playlist manager service. The result arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The age limit is in
     * milliseconds, and callers pass one day or 0.
     */
    private void loadPlaylist(long maxAge) {
        /*
         * Ask the playlist manager to load the saved playlist.
         */
        final Context ctx = this;
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.LOAD", null, ctx, Audio493327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493327_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched info from a task callback and posts the dialog work to the handler, which
     * was created with the activity on the main thread. The pending fields are cleared first, so
     * onSaveInstanceState stops saving the item and the progress dialog's cancel no longer touches
     * a finished task.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog, rather than only dismissing it, so the next
                    // showDialog(PROGRESS_DIALOG) builds it again through onCreateDialog.
                    Audio493327.this.removeDialog(PROGRESS_DIALOG);
                    String shoutcastText = "";

                    // Empty metadata is detected by identity with StreamMetadata.empty(), which
                    // the non-stream paths pass. For example, song title "Live Set" on item title
                    // "Radio" gives "Radio", two line breaks, then "Live Set".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online. The listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        String statusLine = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersCountLine = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersCountLine = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersCountLine = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastText = statusLine + lineSep + currentListenersCountLine + lineSep + peakListenersCountLine + lineSep + maxListenersCountLine + lineSep + bitrateLine;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Live streams never go through the TrackInfoTask path that fills artist,
                    // album and year. Clearing them keeps values from an earlier track out of this
                    // dialog.
                    if (item.type.isLiveStream()) {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top. Only a recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the views from the trackInfo fields set above, so
                    // those fields must be assigned before this call.
                    showDialog(RINGTONE_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current icon in the active color. The other modes reset the icon
     * and use the dimmed idle color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, persists the choice and shows the optional message. Both lists are reshuffled
     * when switching to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        /*
         * Update playlist and service shuffle modes to match selected mode.
         */
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list or hasSameOrder
                // reports a different order. A list whose order already matches the freshly
                // shuffled one is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        /*
         * Update button display to match selected mode.
         */
        updateShuffleIndicator(mode);

        /*
         * Save the shuffle mode in the preferences.
         */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which loadShuffleMode parses back with valueOf. commit
                // writes synchronously, so resolveShuffleMode sees the new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        /*
         * Display the status message, if any.
         */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted in the active color and differ only by icon. OFF and any
     * other value use the plain repeat icon in the idle color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first so the running player changes at once, then to the
     * playlist. It also updates the indicator and persists the mode under REPEAT_MODE for
     * resolveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        /*
         * Update service and playlist repeat modes to match selected mode.
         */
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        /*
         * Update button display to match selected mode.
         */
        updateRepeatIndicator(mode);

        /*
         * Save the repeat mode in the preferences.
         */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        /*
         * Display the status message, if any.
         */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by the which
     * argument. Dismissal without a button goes to cancelListener, so callers can clear pending
     * state on every exit.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update play and pause buttons to reflect playback state.
     * @param playing true if playback is in progress, pause button will be displayed. False if stopped or paused, play button will
     *                be displayed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPauseButton;

        // The pause button needs playback and a service that is playing this playlist. Playback of
        // another list still shows Play here, and exactly one of the two buttons is visible.
        showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, so
     * onPrepareDialog shows a live stream with no metadata instead of fetching.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. The
     * answer returns in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which resumes
     * the stored request. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast and only updates its text, so quick repeated messages go through a single
     * toast object. Null or empty messages are ignored.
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
     * A text color of -1 means derive it from the toolbar theme's primary text color. If the theme
     * attribute is missing, playingColor keeps its earlier value. idleColor is a dimmed form of
     * playingColor when a toolbar theme exists, and equal to it otherwise.
     */
    private void applyToolbarTheme(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                playingColor = toolbarTextColor;
            }
        } else {
            playingColor = toolbarTextColor;
        }

        idleColor = playingColor;

        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), playingColor);
        }

        // Play, pause, previous, next and the time and title texts use the active color. Shuffle
        // and repeat start in the idle color until their indicator updates re-tint them by mode.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(playingColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(playingColor);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(playingColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and the device has telephony when the type is ringtone. Passing
     * all checks starts SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows its own long toast instead.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        /*
         * Set selected track as a ringtone of the selected type.
         */
         if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    /*
                     * Schedule the asynchronous set ringtone operation.
                     */
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on any device. A ringtone needs
                    // telephony, which isPhoneCapable also assumes when the telephony service is
                    // unavailable.
                    if (isPhoneCapable() || ringtoneType != TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
             Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         }
    }

    /**
     * Finds the view lazily and ignores the call while it is missing, so early updates before
     * inflation are harmless.
     */
    private void setTotalTimeText(String trackTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackTimeText);
        }
    }

    /**
     * Handles the binding: stores the service, redraws, and resumes blinking if this playlist is
     * paused. The playlist handover then gives the service this list when it has none. When the
     * service already plays the same playlist, the service's instance is adopted so both sides
     * share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Blinking restarts here because a pause that happened while the activity was stopped
            // sent its broadcast to no receiver.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset and auto-play turned off on every handover, so the
                    // service does not start playing on its own.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter switches to the service's instance so rows show the service's
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist. A paused session of this same list is kept rather than
                // restarted. The request is consumed either way.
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
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and the
            // next onStart binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The connected cache service is pointed at the shared cache file and then merges this
            // activity's own cache file into it.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493327_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheItem belongs to the cache binding, so it is dropped together with it.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Lazily found like the total time view. Here currentTimeView also decides whether
     * stopTimeBlink can act.
     */
    private void setCurrentTimeText(String trackTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTimeText);
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased, with "_event" appended.
     */
    private static String getBroadcastPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored before any playback change.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index in the playlist first, so the list handed to the service already carries
     * the selection. Nothing more happens unless the adapter has an item at that index and a
     * service is known. The play request goes out as a service start with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next refreshPlaybackUi take the service's now-playing
            // text instead of keeping the old title.
            titleView = null;
            // If the binding dropped, the service is bound again with the same intent and the UI
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps a TYPE_ code to its label. Any other value, for example 3, throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringResId;
        String typeName;

        switch (ringtoneType) {
        case TYPE_RINGTONE:
            typeStringResId = R.string.ringtone;
            break;
        case TYPE_NOTIFICATION:
            typeStringResId = R.string.notification_sound;
            break;
        case TYPE_ALARM:
            typeStringResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        typeName = getString(typeStringResId);

        return typeName;
    }

    /**
     * Reconciles cache records with the files on disk and with the live playback state, on a
     * background thread. It reads everything through the activity field, which must be set before
     * execute. It returns a Boolean that is true when any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493327 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            int count;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared against
                    // AudioItem.empty() instead of the service's current item, so no row here
                    // counts as playing.
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling the task in onStop
                    // stops it between tracks.
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemPlaying = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is
                                // unavailable, no file name is recorded, or the file is gone from
                                // disk.
                                if (cacheItem.cached) {
                                    boolean fileIsCached = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileIsCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto download is on
                                // and the track is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isItemPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // This block sits outside the containsItem check, so the playing track
                            // gets STREAMING, PLAYING or PAUSED from the service's live state even
                            // if it had no record before.
                            if (isPlayingPlaylist && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run, because nothing can be
                    // playing.
                    count = activity.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileIsCached = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileIsCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast matches. Rows are redrawn only
            // when something changed and the task was not cancelled.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList) {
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

    private void setTitleText(String trackTitleText) {
        // The status is kept even when the view is missing, so the saved instance state and the
        // no_track comparisons see the latest text.
        statusText = trackTitleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitleText);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the position once a second and re-posts itself only while playing, so pausing,
            // stopping or a null seekBar ends the chain. A position of -1 shows as 0:00.
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                String posText;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posText = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    posText = "0:00";
                }
                setCurrentTimeText(posText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds a playlist descriptor with the fixed key, the resolved modes and this class name, and
     * puts it in the manager's static holder before starting the expand request. The manager
     * receives the four resource-array ids and saves after expanding. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        /*
         * Build the playlist description and ask the playlist manager to expand it.
         */
        final Context ctx = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.EXPAND", null, ctx, Audio493327_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493327/playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist scanPlaylist = expander.build();
        Audio493327_PlaylistManager.setCurrentPlaylist(scanPlaylist);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493327_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493327_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493327_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493327_track_types);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493327_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds the adapter on first use, with this activity as the context and both listeners, and
     * afterwards only swaps its playlist. It then restores the scroll position and settles any
     * pending auto-play. Without a bound service, the auto-play request waits for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        /*
         * Create or update the adapter to use the new playlist.
         */
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493327));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /*
         * Restore last list position and start auto-play if requested.
         */
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // The same rule as in onServiceConnected applies: start only if the service is
                // stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // Returns early when no auto-play is requested. autoPlayPending is then left
                    // untouched.
                    return; // no playback changes required
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. It is separate from the
     * getPreferences file that keeps the list position and the player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Preferences win. loadShuffleMode defaults to SEQUENTIAL, so the playlist, service and
        // constant fallbacks apply only when it returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode resolveRepeatMode() {
        // Same order as resolveShuffleMode: the saved mode first, then the playlist, the service,
        // and finally OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant, so the stored value must come from mode.name().
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Parsed the same way. The default SEQUENTIAL applies until setShuffleMode first
            // stores a value.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved index, the list scrolls to the top (position 0).
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible. It also saves
            // the playlist's player state name and current index.
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION) {
                // no completely visible item found, using the first position
                visiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static holder, not through the intent, so
        // setCurrentPlaylist must run before the service starts. The file name matches the one
        // loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.SAVE", null, this, Audio493327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493327_playlist.json");
        Audio493327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands the new playlist to the audio service, keeping the current track selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service list, the new list is handed over directly. When the service plays a
            // different playlist, the method returns without touching the service.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkThread();
                // When the service's playlist is this very object, nothing
                // needs remapping, and only the player state is copied below.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when its item is the one playing.
                    // Otherwise it searches the new list for the playing item, first by item and
                    // then by uri. For example, if the service index is -1 and the playing track
                    // sits at index 4 of the new list, index 4 is selected. With nothing playing
                    // the result is -1, and the selection is left alone.
                    int trackIndexToSelect = serviceList.getCurrentIndex();
                    if (trackIndexToSelect == -1 || !AudioItem.areSameTrack(serviceList.getItem(trackIndexToSelect), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndexToSelect = newPlaylist.indexOf(currentItem);
                            if (trackIndexToSelect == -1) {
                                trackIndexToSelect = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndexToSelect = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndexToSelect)) {
                        newPlaylist.setCurrentIndex(trackIndexToSelect);
                    }
                }
                // The player state is copied so the new list reports Playing or Paused like the
                // one it replaces.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the item and service references before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, since the activity can be killed after
        // onPause without reaching onStop.
        saveListPosition();
        stateRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a restart follows the manager's status: EXPANDED expands again
        // and SAVED reloads with a one-day limit. Any other status leaves the current list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493327_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to
                // long.
                long maxAge = 1000 * 60 * 60 * 24; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the mark
        // again.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle instance) {
        /*
         * Perform basic activity setup steps and restore values from saved instance state if available.
         */
        super.onCreate(instance);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Set activity toolbar title.
         */
        setToolbarTitle(R.string.Audio493327_activity_title);

        /*
         * Inflate music control layout into placeholder view.
         */
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls into the stub. NO_ID leaves the inflated root with the id
        // from its own layout, which onToolbarSwatchReady later looks up as music_controls.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        /*
         * Wire-up prev, next, shuffle and repeat button click listeners.
         */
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

        /*
         * Set up and configure playlist view.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because the position save and restore methods need
        // it.
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Restore previous state.
         */
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem) instance.getParcelable("GettingTrackInfo");

            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

            statusText = instance.getString("StatusText");
            // The restored status replaces the title at once, so the header does not flash the
            // placeholder before the service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressStartPending = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Check for caller intent extras: auto-play track option.
         */
        final Intent caller = getIntent();
        // Caller extras are read only on a fresh start, so a recreation does not replay the
        // auto-play request.
        if (caller != null && instance == null) {
            autoPlayTrack = caller.getIntExtra("AutoPlayTrack", -1);
            caller.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation mid-load, no new load
        // is started. The pending broadcast will deliver the list.
        boolean explorerInProgress = Audio493327_PlaylistManager.isLoading(this);

        /*
         * Load or create the main activity playlist.
         */
        if (!explorerInProgress) {

            // Expandable lists go through the manager. A non-expandable list is built
            // synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493327_track_types, R.array.Audio493327_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                /*
                 * Load the saved playlist; force a reload while track info is shown or being fetched.
                 */
                long maxAge = 1000 * 60 * 60 * 24; // 1 day
                // While track info is showing or being fetched, the age limit drops to 0 before
                // the request is sent.
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio493327/playlist_25";
                expander =
                    expander.fromResources(this, R.array.Audio493327_track_files, R.array.Audio493327_track_titles,
                            R.array.Audio493327_track_descriptions, R.array.Audio493327_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                Playlist builtList = expander.build();
                playlist = builtList;
                refreshAdapter();

            }
        } else {
            /*
             * Playlist loader already in progress when the activity was re-created.
             */
            if (instance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493327_track_types, R.array.Audio493327_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the refresh spinner when the running manager job is an expansion.
            if (Audio493327_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        /*
         * Let the volume keys control music playback.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Load advertising.
         */
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);

        /*
         * Remember the initial display rotation.
         */
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a toolbar text color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. Whether writing settings is now allowed is checked directly,
        // and only then does the stored request continue into the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestSetAudioPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        /*
         * Reload advertising.
         */
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            /*
             * Handle player button clicks.
             */
            int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the list's current
            // index, or at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local selection moves, and the rows redraw without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the resolved
                // mode.
                Playlist.ShuffleMode previousMode;
                previousMode = resolveShuffleMode();
                if (previousMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode previousRepeatMode;

                previousRepeatMode = resolveRepeatMode();

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast at each step.
                switch (previousRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view now if the menu exists. Otherwise it sets
     * progressStartPending so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        boolean deferStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferStart = false;
        }

        progressStartPending = deferStart;
    }

    /**
     * Collapses the action view and clears the pending request, so a menu built later does not
     * show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * The share action is pinned to the toolbar with its icon. The refresh item stays only when
     * needRefreshAction is true, and a deferred spinner request is applied as soon as that item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;

        if (shareMenuShown) {
            shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the submenu entry that matches the resolved modes. Any shuffle mode other than
        // SEQUENTIAL marks shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
        // marks repeat_mode_off.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * Handle selected action bar menu item.
         */
        final boolean handled;
        int id = item.getItemId();
        // Refresh saves the scroll position before re-expanding, so refreshAdapter can restore it
        // when the expanded list arrives.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getBroadcastPrefix();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, unless it is the placeholder,
            // followed by the current item's shareable uri. Next comes the label of the playlist's
            // current item, and last the app name in the listening_to string.
            String format = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    format = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (format.length() > 0) {
                        format += " ";
                    }
                    format += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                format = formatTrackLabel(playlist.getCurrentItem());
            }

            if (format.length() == 0) {
                format = getString(R.string.listening_to, AppDetails.getAppName(this, shareSourceId));
            }

            Intent sender = new Intent(Intent.ACTION_SEND);
            sender.setType("text/plain");
            sender.putExtra(Intent.EXTRA_TEXT, format);

            startActivity(sender);
            handled = true;
        } else {
            handled = false;
        }

        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
        // The inflated info view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
        // restored after closing.
        case RINGTONE_DIALOG:
            /*
             * Track info dialog; its content is filled in onPrepareDialog().
             */
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case PROGRESS_DIALOG:
            // The progress dialog only shows a spinner. Its cancel listener stops the running
            // fetch and removes the dialog so it is rebuilt next time.
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        /*
         * Fill the track info dialog, or start fetching the track info for the progress dialog.
         */
        super.onPrepareDialog(dialogId, dialog);
        // For the info dialog, each section shows its heading, divider and value only when the
        // text is non-empty, and hides all three otherwise. For the progress dialog, it starts the
        // fetch that ends in showTrackInfo.
        switch (dialogId) {
        case RINGTONE_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitle.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView trackValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (trackValue != null) {
                        trackValue.setText(trackInfoArtist);
                        trackValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (trackValue != null) {
                        trackValue.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                trackValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (trackValue != null) {
                        trackValue.setText(trackInfoAlbum);
                        trackValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (trackValue != null) {
                        trackValue.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                trackValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (trackValue != null) {
                        trackValue.setText(trackInfoYear);
                        trackValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (trackValue != null) {
                        trackValue.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                trackValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (trackValue != null) {
                        trackValue.setText(trackInfoShoutcast);
                        trackValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (trackValue != null) {
                        trackValue.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                trackValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (trackValue != null) {
                        trackValue.setText(trackInfoDescription);
                        trackValue.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable because the new text
                        // is not laid out yet. It is restored only when a description is shown.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (trackValue != null) {
                        trackValue.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case PROGRESS_DIALOG:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // Assets and remote files go through a TrackInfoTask whose callback stores album,
                // artist and year. Live streams use the stream metadata task instead.
                if (!item.type.isLiveStream()) {
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String assetName = item.uri;
                            // The asset path is the folder plus the uri. For example, folder "X"
                            // and uri "a.mp3" give "X/a.mp3", while a null or empty folder leaves
                            // the bare name.
                            String assetFolder = playlist != null ? playlist.folder : "Audio493327/playlist_25";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // A live stream whose uri matches lastBadHtml is shown at once with empty
                    // metadata, without a fetch.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStreamMetadata(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
            } else {
                // With no pending item, for example after a recreation that finished the fetch,
                // the empty progress dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back with getItemId. Groups 6, 1, 2, 3 and 4 are track info,
        // ringtone, notification, alarm and share.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // group 6: track info
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (isPhoneCapable()) {
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean can;

        // Below API 23 the permission is granted at install time. From API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < 23) { // M
            can = true;
        } else {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as phone capable. Only an explicit PHONE_TYPE_NONE
        // rules out ringtones.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted state counts. Read-only and removed storage both fail the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Item id -1 carries no track index, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 6: // track info
            if (playlist != null) {
                AudioItem menuTrackItem = playlist.getItem(index);
                if (menuTrackItem != null) {
                    // Stores the track before showDialog, because onPrepareDialog reads
                    // pendingItem to choose and start the fetch.
                    pendingItem = menuTrackItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            break;
        case 1: // ringtone
            if (ringtoneAllowed) {
                // Write-settings access is obtained first. The storage permission step follows,
                // immediately or from onActivityResult.
                if (canWriteSettings()) {
                    requestSetAudioPermission(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
            }
            break;
        case 2: // notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestSetAudioPermission(REQUEST_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case 3: // alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestSetAudioPermission(REQUEST_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                }
            }
            break;
        case 4: // share
            if (shareAllowed) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(index);
                    if (shareItem != null) {
                        String shareText = formatTrackLabel(shareItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppDetails.getAppName(this, shareSourceId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        int stringResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int stringResId = R.string.error_no_playlist;
                    Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 11: // download and play
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // play intents for different tracks stay separate instead of replacing one
                    // another.
                    int requestCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;
                    String itemTitle = cacheItem.title;

                    Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493327_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", itemTitle);
                    }

                    // A nested PendingIntent that reloads the saved playlist travels with the play
                    // intent, next to the playlist id and the manager prefix.
                    Intent loadIntent = Audio493327_PlaylistManager.createLoadIntent(this, "Audio493327_playlist.json");
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (playIntent != null) {
                        // With a bound cache service, the download starts directly and carries the
                        // play intent. Otherwise an AudioCache DOWNLOAD start request carries the
                        // same uri, the autoplay flag and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(cacheItem.uri, false, true, playIntent);
                        } else {
                            final Context ctx = getApplicationContext();
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, ctx, AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getBroadcastPrefix();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // download
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    // Same two routes as download-and-play, with autoplay off and no play intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(cacheItem.uri);
                    } else {
                        final Context ctx = getApplicationContext();
                        Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, ctx, AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", cacheItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem menuSongItem = playlist.getItem(index);
                if (menuSongItem != null) {
                    audioCacheService.cancelDownload(menuSongItem.uri);
                }
            }
            break;
        case 14:
        case 15: // play
            playTrackAt(index);
            getBroadcastPrefix();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause
            // Pause and stop act only on the row that is the service's current track in this
            // playlist. Other rows are ignored.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18: // reset
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // Reset seeks to 0 only for the row that is playing. With a bound cache service,
                // the recorded size is set to 0 either way, and rows redraw only if something
                // changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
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
        case 19: // delete download
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem != null) {
                    // Without a binding, deletion goes through an AudioCache DELETE start request
                    // for the same uri.
                    if (audioCacheService == null) {
                        final Context ctx = getApplicationContext();
                        Intent intent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, ctx, AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCache(deleteItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every matched group reports handled, even when its preconditions stopped it from acting.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty grantResults array counts as a denial. The tone is set only for an
                // explicit grant on the first entry, using the stored track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionType, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionType, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionType, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle instance) {
        /*
         * Save the state needed to restore the activity.
         */
        super.onSaveInstanceState(instance);
        // The item is saved only when a fetch is pending. onCreate then reads null, which means no
        // fetch to resume.
        if (pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingItem);
        }
        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);

        instance.putBoolean("StartProgressWhenActionReady", progressStartPending);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls track only their own list.
            if (!isPlayingCurrentPlaylist()) {
                /*
                 * Don't update the status or UI of the service that isn't associated with the current playlist.
                 */
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf rejects anything
                // else.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            String trackText = audioService.getNowPlayingText();
                            setTitleText(trackText);
                        }
                        // Preparing shows the pause button at once and resets the position, before
                        // the player actually starts.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped clears a real title but keeps the placeholder, so the no_track
                        // text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormat.format(currentPos));
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder. A non-empty text received
                // while stopped blanks the title, unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playPlaylistOnNotify;

                // Decided before the playlist field is replaced, so the service's list is compared
                // with the old list here, and a service with no list qualifies.
                playPlaylistOnNotify = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The loaded list comes from the manager's static holder, not from the intent. The
                // resolved modes are applied before the service and the adapter see it.
                Playlist scanPlaylist = Audio493327_PlaylistManager.getCurrentPlaylist();
                if (scanPlaylist != null) {
                    playlist = scanPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // The loaded list is saved back right away. In the expanded branch below, the
                    // manager saves on its own, as the expand request asks.
                    savePlaylist();
                    if (playPlaylistOnNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing saved could be loaded, the playlist is expanded from the resource
                // arrays instead.
                Audio493327.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playPlaylistOnNotify;

                playPlaylistOnNotify = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist scanPlaylist = Audio493327_PlaylistManager.getCurrentPlaylist();
                if (scanPlaylist != null) {
                    playlist = scanPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (playPlaylistOnNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops once expansion finishes, even if the manager's holder
                // was empty.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the UI, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493327_activity_title);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the fixed "material" argument.
        return activityHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 means no swatch, and the controls background stays as it is. The
        // text color is always passed on, and -1 there makes applyToolbarTheme derive it from the
        // theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }
}
