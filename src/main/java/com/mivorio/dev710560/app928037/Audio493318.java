/*
 * Runs a playlist screen for audio: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls that drive a separately running AudioService. onStart binds that
 * service and registers local broadcast receivers for player state, position, now-playing text,
 * ringtone results and playlist-manager results, and onStop saves, unbinds and unregisters, so the
 * broadcast-driven updates run only between those two calls. The playlist is either built at once
 * from array resources or loaded and expanded by Audio493318_PlaylistManager, whose replies arrive
 * as broadcasts and replace the shared playlist field. Per-row context menus open a track-info
 * dialog fed by background tasks, set ringtones after permission checks, share text and start
 * cache downloads. An AsyncTask walks the rows to update cache records and then redraws them.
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

public class Audio493318 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one checker serves every instance; only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Yields "audio_event": the type name lowercased plus a fixed suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passed to AppDetails.getAppName when share text falls back to the app name; starts at -1.
     */
    int artworkId = -1;
    /**
     * Each of these flags gates a context-menu entry in onCreateTrackContextMenu and is checked
     * again in onContextItemSelected before acting; shareMenuEnabled instead decides whether the
     * share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager reports a
     * load or expansion, and by the service's own instance when both hold the same playlist, so
     * the service may share this very object.
     */
    private Playlist playlist;
    /**
     * True when the playlist needs expanding; onCreateOptionsMenu keeps the refresh action only
     * then, and the value survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no-track string to
     * decide whether a title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Background color of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1 the
     * first time both playlist and service are available, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the refresh indicator is requested before the menu item exists, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, kept in fields so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can refill the view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows; a non-null value restored in onCreate
     * marks track info as being restored.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. It is declared volatile so
     * writes are seen across threads: onStreamMetadata writes it and onPrepareDialog reads it
     * through isDifferentFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen; set before showDialog(2) and cleared by the
     * dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created along with the activity, so it posts to the thread that built the activity; task
     * results are moved onto the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * Tints the playback controls to match the toolbar. With defaultColor -1 the control color
     * comes from the toolbar theme's primary text color and stays unchanged when that theme
     * attribute is missing; any other value is used directly. The accent color is a dimmed form of
     * the control color when the theme exists, else the same color. In this method the accent
     * tints only the shuffle and repeat indicators. Views missing from the layout are skipped.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            controlColor = defaultColor;
        }
        accentColor = controlColor;
        int themeResId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeResId), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(controlColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(controlColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(controlColor);
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, then scrolls
     * back to the saved row. Once both playlist and service exist it handles pending autoplay,
     * playing only when the service is stopped or paused on a different playlist. A track playing
     * elsewhere, or this same playlist paused, is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493318));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                // Holds isStopped(), so the branch fires for a stopped service, or for a paused
                // one that holds another playlist.
                boolean wasPlaying = audioService.isStopped();
                if (wasPlaying || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing was started, so the launch extra is considered only
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean wasPlaying = audioService.isStopped();
                if (wasPlaying || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            // Cleared whenever playlist and service both exist, whether or not playback started.
            autoPlayPending = false;
        }
    }


    /**
     * Reads the row saved by saveListPosition from this activity's own preferences file and
     * scrolls there; row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Key shared with saveListPosition.
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible
     * (NO_POSITION), plus the playlist's player state name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns or a refresh starts.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        // playerState is read without a null check, so a playlist is expected to
                        // carry a state here.
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * On connect it takes the service from the LocalBinder, selects the "audio_cache.dat" file and
     * merges this screen's cache file into it. Disconnect drops the bound flag and any pending
     * cache operation, but keeps the service reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheOp = null;
        }
    };
    private AudioCacheApi pendingCacheOp; // Pending operation requiring cache binding

    /**
     * Each tick flips the current-time text between visible and invisible; with blinkState
     * starting false the first tick hides it. It is started when playback pauses, and
     * resetTimeBlink stops it and shows the text again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;

    private AudioService audioService;
    /**
     * serviceBinding marks a bind already requested, so onStart does not bind twice; serviceBound
     * turns true only in onServiceConnected.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Runs once binding completes. It refreshes the controls and resumes blinking if the service
     * is paused on this playlist. It then reconciles playlists: an empty service receives this
     * screen's list, and a service holding the same playlist keeps its instance, which this screen
     * adopts so both see one current index and state. A different non-empty service playlist is
     * left alone. Pending autoplay and the shuffle and repeat icons come last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            Playlist retrievedPlaylist;
            updatePlaybackUi();

            if (audioService != null) {
                boolean currentTrackIsPlaying = isCurrentTrackPlaying();
                if (currentTrackIsPlaying && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                retrievedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this list without
                // autoplay.
                if (retrievedPlaylist == null || retrievedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(retrievedPlaylist)) {
                    // Sharing one object keeps later index changes on either side in step.
                    playlist = retrievedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(retrievedPlaylist);
                }
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays only over a stopped service or one paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Plays track 0 without checking the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the service is known, since getShuffleMode and
            // getRepeatMode may fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service for the position and shows it; a position of -1 means none is known and
     * shows 0:00. It reposts itself after 1000 ms only while the service is playing, so a pause or
     * stop ends the loop until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String text = TimeFormat.format(progress);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Looked up again by updatePlaybackUi on every call and dropped in onStop.
     */
    private SeekBar seekBar;

    /**
     * Builds the share line for an item: the title, then album, artist and year in parentheses,
     * each only when non-empty and joined by commas, then the uri when it is shareable. With no
     * title the uri alone is used. For title Intro, artist Band and no album or year the inner
     * text is "Intro (Band)". The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String nowPlayingText = "";
        if (selectedItem != null) {
            final String itemTitle = selectedItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String title = itemTitle;
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ')';
                }
                // title is non-empty on this branch, so a space always separates it from the uri.
                if (selectedItem.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += selectedItem.uri;
                }
                nowPlayingText = title;
            } else {
                String filename = selectedItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the text in statusText even when the view is missing, and finds the view lazily
     * because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed time.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(current);
    }

    /**
     * Same lazy lookup, for the total duration.
     */
    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(total);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tints, overwritten by applyToolbarColors in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Adapter callback for a row tap; ids below 0 are ignored and anything else goes to playTrack.
     */
    @Override
    public void onTrackClick(int id) {
        if (id < 0) return;
        playTrack(id);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the playlist. When the adapter has an item there and the service is
     * known, it hands the whole playlist to the service and sends a play action with TRACK_INDEX;
     * before the service connects only the selection changes. It relies on onCreate having set
     * recyclerView.
     */
    private void playTrack(int itemId) {
        AudioItem trackItem = null;
        if (playlist != null) playlist.setCurrentIndex(itemId);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        trackItem = adapter != null ? adapter.getItem(itemId) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio493318.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemId);

            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the control tints are
     * reapplied either way from defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(defaultColor);
    }

    /**
     * Receives the ringtone service's success and error broadcasts once onStart registers it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app928037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. Every broadcast is dropped while the
     * service holds a different playlist, so playback started from another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentTrackPlaying()) return;

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name; valueOf throws on null or
                // on any other text.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // A stop clears position and title, but a title already showing the
                        // no-track string is kept.
                        resetTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // any position exists.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // A pause keeps the position and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                }
                // Rows are redrawn after every state change so their per-track state matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until a seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; when the service is stopped and the title
                // holds anything other than no-track, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist and a track is loaded, the bar's maximum becomes the duration and the
     * title is filled only if it is unset or no-track; with no track loaded only the bar is
     * zeroed. When another playlist or no service is active, the controls are disabled and reset
     * to 0:00 and no track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        boolean isPlaying = (audioService != null && isCurrentTrackPlaying());
        if (isPlaying) {
            seekBar.setEnabled(true);
            String text;
            int position;
            // isTrackLoaded decides whether duration and position can be asked for.
            boolean hasInfo = audioService.isTrackLoaded();
            if (!hasInfo) {
                seekBar.setProgress(0);
            } else {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                duration = audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                text = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                setTotalTimeText(text);
                // Starts the one-second polling only while playback runs.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // The listener is replaced on every call. Only user drags seek, and only while the
            // service holds this playlist, yet the time text follows the drag whenever the service
            // is known.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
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
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager to expand the track resources in the background. A fresh playlist
     * with the key, automatic expansion, the current modes and this class as owner is placed in
     * the manager's shared slot, and the intent carries the four resource arrays and the file to
     * save to. The reply is a PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING, and
     * both stop the refresh indicator started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493318_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist currentPlaylist = expander.build();
        // The manager reads the playlist from this static slot, so it is set before the service
        // starts.
        Audio493318_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493318_track_files);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493318_track_titles);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493318_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493318_track_types);

        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving is requested here, which is why the expanded branch of PlaylistManagerReceiver
        // does not save again.
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Key of the playlist, and also the asset folder used for track info when no playlist exists.
     */
    private static final String PLAYLIST_PATH = "Audio493318/playlist_19";
    /**
     * File the manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Audio493318_playlist.json";
    /**
     * Cache file merged into the cache service on connect.
     */
    private static final String CACHE_FILENAME = "Audio493318_cache.dat";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists are taken from the
     * manager's shared slot and replace this screen's list; a missing saved playlist triggers an
     * expansion; an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old list, in which case the new list is handed to
                // it below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493318_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the view refresh so the rows show the service's current
                    // track and state.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again with the reapplied modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentTrackPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resources again.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving here and without refreshing the playback
                // controls.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio493318_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a playlist came back.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected if it is in the new list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkThread();
                // When the service already holds this very playlist object, the
                // index is left alone and only the player state is copied over. A service playlist
                // that is a different playlist altogether returns here and is not replaced.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old list's index is kept when its item there is the track the service
                    // holds; otherwise the service's current item is searched in the new list by
                    // item, then by uri, giving -1 when absent. For example, with the old list at
                    // index 4 holding the playing track, index 4 is set on the new list as is.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = newPlaylist.indexOf(currentTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copied for both a same-object and a same-playlist match, so the rows follow the
                // player.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a cache service present, a non-empty path and an existing file at the path
     * the service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Does nothing until the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause. A playing flag counts only while the service holds this
     * playlist, so playback from another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isCurrentTrackPlaying());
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
     * True whenever the service holds the same playlist as this screen, whatever the player's
     * state; most UI paths use it to decide whether the player concerns this list.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493318_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Age limit for a saved playlist: 1000 * 60 * 60 * 24 * 1 = 86,400,000 ms, one day; the
     * product fits in an int before it is widened to long.
     */
    private static final int CACHED_FILE_DAYS = 1;

    /**
     * Sets up the controls, restores dialog and title state, then builds or requests the playlist.
     * If the manager is idle, an expandable list is loaded from file with an age limit and a plain
     * one is built from resources at once. If the manager is busy, only the expandability flag and
     * refresh indicator are set, and the manager's broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493318_activity_title);
        boolean restoringTrackInfo = false;

        final ViewStub includeStub = (ViewStub) findViewById(R.id.music_controls);
        if (includeStub != null) {
            includeStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the id the inflated layout declares instead of replacing it.
            includeStub.setInflatedId(-1);

            final View inflated = includeStub.inflate();
            if (inflated == null) {
                includeStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The layout is expected to contain R.id.recycler; later code dereferences this field
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote under the same keys; an open info dialog or a
        // pending track-info item marks track info as being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Lets a refresh indicator that was running before recreation restart once the menu is
            // built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not play
        // it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Playlist setup:
        if (!Audio493318_PlaylistManager.isLoading(this)) {
            // Decides from the track type and file arrays whether any entry needs expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493318_track_types, R.array.Audio493318_track_files);
            if (playlistExpandable) { // The playlist has items that need expanding.
                // Check if we have a saved (expanded) playlist. If so, use it. Otherwise, expand it.
                needRefreshAction = true;
                // One day normally; zero while track info is shown or being restored.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 1000 * 60 * 60 * 24 * CACHED_FILE_DAYS : 0;
                loadPlaylistIfStale(maxAgeMillis);
            } else { // No items need to be expanded. Create the playlist here.
                // Builds the playlist synchronously from the four track arrays with the current
                // modes and shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio493318_track_files,
                        R.array.Audio493318_track_titles, R.array.Audio493318_track_descriptions, R.array.Audio493318_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // restore keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493318_track_types, R.array.Audio493318_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio493318_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the control color from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 a spinner while it is fetched. Dismissing dialog 2 by
     * OK or cancel clears showingTrackInfo, which is saved with the instance state. Cancelling
     * dialog 3 stops the fetch task and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Asks the manager to load the saved playlist file with an age limit in milliseconds; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.action.LOAD", null, this, Audio493318_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Dispatches the control bar. Play, pause and stop act only once the service is connected.
     * Previous and next go to the service when it holds this playlist, else only move this list's
     * selection, and toast when there is no playlist. Shuffle toggles between sequential and
     * shuffle; repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        String text;
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service, starting at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio493318.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    int playerType = 0;
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio493318.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio493318.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // The service is dereferenced here only after isCurrentTrackPlaying has confirmed
                // it exists.
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio493318.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service, only the highlighted row moves and the adapter redraws.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio493318.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than sequential switches back to sequential.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                switch (shuffle) {
                    case SEQUENTIAL:
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                        break;
                }
                setShuffleMode(shuffle, text);
                break;
            case R.id.indicator_repeat:
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, text);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, text);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, text);
                        break;
                }
                break;
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the full control color; sequential uses the
     * accent color. Nothing happens without the indicator view.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to this list and to the service's list, persists it, and toasts the text
     * when given. Turning shuffle on reshuffles this list, and reshuffles the service's list only
     * when this screen has no list or hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                // Stored under the shuffle key so every later getShuffleMode returns this choice.
                edit.putString(ShuffleModePref, mode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Repeat one uses its own drawable; one and all use the control color, off uses the accent
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the mode on the service and on this list, updates the icon, persists the choice under
     * RepeatModePref, and toasts when text is given; menu paths pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(RepeatModePref, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Unlike getPreferences, this file is addressed by a fixed name and holds the shuffle and
     * repeat choices.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences sharedPref = getSharedPreferences(AppPreferences, Context.MODE_PRIVATE);
        return sharedPref;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; valueOf throws if the stored
     * text is not a ShuffleMode name. Returns null only when the preferences file is unavailable.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = sharedPref.getString(ShuffleModePref, defaultValue);
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Intent extra carrying the row to autoplay on launch.
     */
    private static final String AUTO_PLAY_TRACK     = "AutoPlayTrack";

    private static final String AppPreferences      = "com.mivorio.dev710560.app928037.AudioActivity";
    private static final String RepeatModePref      = "REPEAT_MODE";
    private static final String ShuffleModePref     = "PLAYLIST_MODE";

    /**
     * Same as loadShuffleModePref, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = sharedPref.getString(RepeatModePref, defaultValue);
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * loadRepeatModePref returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    /**
     * The intent carries only the filename, so the playlist goes into the manager's shared slot
     * before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.action.SAVE", null, this, Audio493318_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio493318_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads. The dialog's scroll offset is captured only while track info
     * is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        boolean wasShowingTrackInfo = showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", wasShowingTrackInfo);
        if (wasShowingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Expands the refresh action view when the menu item exists; otherwise onCreateOptionsMenu
     * starts it through startProgressWhenReady.
     */
    private void startRefreshIndicator() {
        boolean startIndicatorAnimation;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startIndicatorAnimation = false;
        } else {
            startIndicatorAnimation = true; // Will be started when action view is first added.
        }
        startProgressWhenReady = startIndicatorAnimation;
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast instance is reused, so quick toggles change the text of one toast instead of
     * queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio493318.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;


    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Below API 23 there is no write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(Audio493318.this));
        }
        return true;
    }

    /**
     * A missing telephony manager counts as phone-capable; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * First step when system settings cannot be written: the request code and item index are
     * parked in the pending fields, and OK opens the write-settings screen for this package. The
     * flow resumes in onActivityResult under WRITE_SETTINGS_ACTIVITY; cancel, back or any other
     * button clears the pending fields.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        String title;
        title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open settings panel and ask for setting permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        Audio493318.this.startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Second step: ensures the external-storage write permission. Without it a rationale dialog or
     * a direct request is shown, and the flow continues in onRequestPermissionsResult with the
     * same request code. With it the request code picks the type, 1 ringtone, 2 notification, 3
     * alarm, and the sound is set at once.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title;
                title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the parked request code so onRequestPermissionsResult maps
                                // it back to a type.
                                ActivityCompat.requestPermissions(Audio493318.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case READ_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_EXTERNAL_STORAGE_REQUEST_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the sound has been handed on, so a later result cannot reuse it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Parked state for the two-step ringtone flow: the request code and, in pendingRingtoneType,
     * the item index; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * These request codes also choose the ringtone type when permission results come back.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_ALARM = 3;
    private static final int WRITE_SETTINGS_ACTIVITY = 50;

    /**
     * Builds a row's menu with the row position as each item's id and the group id naming the
     * action: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid position gets
     * no entries; a null item drops only the info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int positionInList) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(positionInList)) return;
        AudioItem item = playlist.getItem(positionInList);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, positionInList, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone-capable device.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(1, positionInList, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            contextMenu.add(2, positionInList, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            contextMenu.add(3, positionInList, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, positionInList, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reverses onCreateTrackContextMenu: the group id picks the action and the item id is the list
     * position. Ringtone-type groups check the write-settings grant first to choose between the
     * two permission steps. Groups 11 to 19 handle cache and player actions on the same position
     * scheme, and each handled group returns true even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsAndSetRingtone(READ_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                    }
                }
                return true;
            case 4:
                // Share text comes from buildNowPlayingText for the selected row.
                if (shareAllowed) {
                    Intent share = null;
                    String message;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            String text = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppDetails.getAppName(this, artworkId))
                                    : nowPlayingText;

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            case 6: {
                // The progress dialog's onPrepareDialog reads this item and starts the fetch.
                if (playlist == null) return true;
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
                return true; }
            case 11: {
                if (playlist == null) return true;
                final AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null) return true;

                // Only downloadable, non-live items are fetched.
                if (!selectedItem.isDownloadable()) return true;

                if (selectedItem.type.isLiveStream()) {
                    return true;
                }

                // Each PendingIntent gets its own request code from RequestCodes.next, so the load
                // intent and the play intent do not replace each other.
                int requestCode = RequestCodes.next();
                final String title = selectedItem.title;

                // The play intent carries the row, the playlist id, the manager's action prefix,
                // the title when non-empty, and a PendingIntent that loads the saved playlist
                // file.
                Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, Audio493318.this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493318_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                }
                Intent playlistLoadIntent = Audio493318_PlaylistManager.createLoadIntent(Audio493318.this, PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                PendingIntent autoplay = PendingIntent.getService(this, requestCode, intent, 0);
                // Without a PendingIntent the download is not started and a toast reports the
                // failure.
                if (autoplay == null) {
                    String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service present the download starts directly; otherwise a
                // DOWNLOAD intent passes the uri and the play PendingIntent to the cache service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplay);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, Audio493318.this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", autoplay);
                    startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                return true; }
            case 12: {
                if (playlist == null) return true;
                final AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null) return true;

                if (!selectedItem.isDownloadable()) return true;

                if (selectedItem.type.isLiveStream()) {
                    return true;
                }

                // Download without autoplay, sent by intent when the cache service is not present.
                if (audioCacheService == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, Audio493318.this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                } else {
                    audioCacheService.download(selectedItem.uri);
                }
                return true; }
            case 13: {
                if (playlist == null) return true;
                if (audioCacheService == null) return true;
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true; }
            case 14:
            case 15: {
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                return true; }
            case 16: {
                if (audioService == null) return true;

                // Pause and stop act only when this row is the current index of the service's
                // playlist, and that playlist is this one.
                boolean playlistsEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = playlistsEqual && playlist.isCurrentIndex(itemId);
                if (!isThisTrack) return true;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio493318.this, audioService.getClass());

                startService(intent);
                return true; }
            case 17: {
                if (audioService == null) return true;

                boolean playlistsEqual = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = playlistsEqual && playlist.isCurrentIndex(itemId);
                if (!isThisTrack) return true;

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Audio493318.this, audioService.getClass());
                startService(intent);
                return true; }
            case 18: {
                if (audioService == null || playlist == null) return true;

                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrack = playlistsEqual && playlist.isCurrentIndex(itemId);
                // For the current track the player rewinds to 0 and the cached size is reset; for
                // other rows only the size is reset, and only with the cache service present.
                boolean needUiUpdate = false;
                if (isThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                    }
                    needUiUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                    needUiUpdate = true;
                }

                if (needUiUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true; }
            case 19: {
                if (playlist == null) return true;
                final AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null) return true;

                // Deletes the cached file by intent when the cache service is not present.
                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, Audio493318.this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                } else {
                    audioCacheService.deleteCache(selectedItem.uri);
                }
                return true; }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resumes the ringtone flow on return from the write-settings screen: with the grant now
     * present and an action parked it proceeds to the storage step; without the grant the parked
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_ACTIVITY: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage step. An empty result array, as for a cancelled request, or a denial
     * sets nothing. The parked fields are cleared afterwards for every request code, including
     * ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the item index parked earlier.
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_EXTERNAL_STORAGE_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is only set on a phone-capable device,
     * toasting the reason on failure. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int itemIndex, int type) {
        String message;

        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio493318.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns stream metadata into dialog 2. The task fields are cleared at once and the rest runs
     * through the handler. Without metadata only the item title is shown; with it, the song title
     * follows the item title after a blank line and a block lists online status, listeners, peak,
     * maximum and bitrate. Artist, album and year are emptied so their rows hide.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus is shown as online.
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null link; true for any other link that differs from lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String link) {
        if (link != null) {
            if (!link.equals(lastBadHtml)) return true;
        }
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flag set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps share as an always-visible action with its icon when shareMenuEnabled, else removes
     * it. The refresh item is kept and remembered only when the playlist needs expanding, and a
     * start requested before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; a repeat mode
     * other than one track or all tracks checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Returns true for items handled here; otherwise the base class also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean treated = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {
                // The position is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                treated = true;
                break;
            }
            case R.id.share: {
                // Share text: the service's now-playing text plus the current item's shareable uri
                // when a track is loaded, else the selected row of this playlist.
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the app name from AppDetails when neither the service nor
                // the playlist gave any text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDetails.getAppName(this, artworkId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);

                treated = true;
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                treated = true;
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio493318.this, audioService.getClass());
                    startService(intent);
                }
                treated = true;
                break;
            }
            // treated stays false for the shuffle entries, so the base class also sees them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only when a playlist exists; otherwise the base
                // class gets the item.
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    treated = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    treated = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    treated = true;
                    break;
                }
                break;
            }
        }
        return treated || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable playlists on return to the screen: an EXPANDED status runs the expansion
     * again and a SAVED one reloads the file if older than one day (86,400,000 ms); other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493318_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24 * CACHED_FILE_DAYS);
            }
        }
    }

    /**
     * Binds to the service with a START action unless a bind is done or under way, registers each
     * receiver once with local broadcasts, then refreshes the controls from whatever service state
     * is known now.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            int playerType = 0;
            startIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app928037.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts sent with that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app928037.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493318.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist unless the manager is already
     * saving, cancels the cache task, unbinds, unregisters and nulls the receivers so onStart
     * registers fresh ones, and drops cached views that updatePlaybackUi and setTrackTitle look up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        resetTimeBlink();

        // Only expandable playlists are saved; a resource-built list is rebuilt in onCreate.
        if (playlistExpandable) {
            boolean alreadySaving = Audio493318_PlaylistManager.isSaving(this);
            if (!alreadySaving) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset along with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Cancels any track-info fetch before the activity goes away and forgets the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the title, falling back to the no-title
     * string, and for artist, album, year, stream info and description shows heading, divider and
     * text only when the field is non-empty. For dialog 3 it starts the fetch whose result
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    int headingId, firstRowId, secondRowId;
                    headingId = R.id.artist_heading;
                    firstRowId = R.id.artist_line;
                    secondRowId = R.id.artist_text;
                    View heading = trackInfoView.findViewById(headingId);
                    View line = trackInfoView.findViewById(firstRowId);
                    TextView trackInfoDetailText = (TextView) trackInfoView.findViewById(secondRowId);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfoDetailText != null) {
                            trackInfoDetailText.setText(trackInfoArtist);
                            trackInfoDetailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfoDetailText != null) trackInfoDetailText.setVisibility(View.GONE);
                    }
                    headingId = R.id.album_heading;
                    firstRowId = R.id.album_line;
                    secondRowId = R.id.album_text;
                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(firstRowId);
                    trackInfoDetailText = (TextView) trackInfoView.findViewById(secondRowId);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfoDetailText != null) {
                            trackInfoDetailText.setText(trackInfoAlbum);
                            trackInfoDetailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfoDetailText != null) trackInfoDetailText.setVisibility(View.GONE);
                    }
                    headingId = R.id.year_heading;
                    firstRowId = R.id.year_line;
                    secondRowId = R.id.year_text;
                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(firstRowId);
                    trackInfoDetailText = (TextView) trackInfoView.findViewById(secondRowId);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfoDetailText != null) {
                            trackInfoDetailText.setText(trackInfoYear);
                            trackInfoDetailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfoDetailText != null) trackInfoDetailText.setVisibility(View.GONE);
                    }
                    headingId = R.id.shoutcast_heading;
                    firstRowId = R.id.shoutcast_line;
                    secondRowId = R.id.shoutcast_text;
                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(firstRowId);
                    trackInfoDetailText = (TextView) trackInfoView.findViewById(secondRowId);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfoDetailText != null) {
                            trackInfoDetailText.setText(trackInfoShoutcast);
                            trackInfoDetailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfoDetailText != null) trackInfoDetailText.setVisibility(View.GONE);
                    }
                    headingId = R.id.description_heading;
                    firstRowId = R.id.description_line;
                    secondRowId = R.id.description_text;
                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(firstRowId);
                    trackInfoDetailText = (TextView) trackInfoView.findViewById(secondRowId);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (trackInfoDetailText != null) {
                            trackInfoDetailText.setText(trackInfoDescription);
                            trackInfoDetailText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it happens after layout, restoring the offset
                            // saved across recreation.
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
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (trackInfoDetailText != null) trackInfoDetailText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // A null item, as after a cancel, only removes the progress dialog.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose metadata failed last time is shown at once with empty
                        // metadata instead of being asked again.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.Listener onDone = new ShoutcastInfoTask.Listener() {

                                @Override
                                public void onStreamMetadata(final StreamMetadata metadata) {
                                    // Empty metadata marks this uri as bad for the next request.
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(onDone);
                            trackInfoTask = task;
                            String path = item.uri;

                            // The stream uri is the task's only argument.
                            task.execute(new String[]{path});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Results are posted to the handler, so fields and dialogs are changed on
                        // the handler's thread whatever thread calls back.
                        TrackInfoTask.Listener tagFields = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks read tags through an asset file descriptor; other uris go
                        // to RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagFields);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist's folder, if it has one.
                                String filename = item.uri;
                                // With no playlist the fixed playlist key serves as the folder; an
                                // empty folder leaves the bare uri.
                                String subfolder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    filename = subfolder + "/" + filename;
                                }

                                AssetFileDescriptor descriptor = Audio493318.this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(tagFields);
                            trackInfoTask = task;
                            String filename = item.uri;
                            task.execute(new String[]{filename});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    // Reconciles the cache entries of the playlist with the files on storage and the player's state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its fields on a background thread.
         */
        Audio493318 activity;

        /**
         * Walks every playlist row until cancelled and returns whether any cache entry changed.
         * With the audio service known it also aligns play states with the player; without it only
         * the cached flag and the DOWNLOADED state are checked. Nothing changes without both a
         * playlist and the cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() matches no item, so no row is treated as the current one
                    // when another playlist is playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag without its file on available storage is
                                    // cleared.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is a downloadable, non-live track.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves it untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is present needs no change and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only after an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
