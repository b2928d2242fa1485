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

public class Audio493340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch colour other than -1, set in onToolbarSwatchReady and painted onto the
     * music controls background.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title, and it is saved and restored with the
     * instance state so the title survives recreation.
     */
    private String statusText;

    /**
     * Bound player service, taken from the binder in onServiceConnected and cleared in onDestroy.
     * It can be null at any time before binding, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingLoader;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, read from its ScrollView when state is
     * saved and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Content of track-info dialog 2. These fields are filled by showTrackInfo or the
     * TrackInfoTask listener, read by onPrepareDialog, and saved in onSaveInstanceState so an open
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is showing. A non-null value
     * at save time is restored in onCreate as a pending fetch, which also makes onCreate load the
     * playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and the info listener clear it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri whose stream metadata last came back empty; isNewFailedUrl checks against it so repeat
     * requests skip the network. It is volatile, so a write from any thread is seen by later
     * reads, and it is carried through saved state.
     */
    volatile String lastBadUrl;

    /**
     * Whether the playlist comes from the manager service (load or expand) rather than straight
     * from resources; onRestart and onStop only reload or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 once both a playlist and the
     * service are available; onCreate clears it.
     */
    private boolean pendingStart;
    private boolean configChanging;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the progress spinner; null until the
     * options menu is built or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Passed to AppDetails.getAppName to build the fallback share text when no track label is
     * available.
     */
    int iconIndex = -1;

    private Playlist playlist;

    /**
     * These request codes serve as both the permission request codes and the selector in
     * setRingtoneWithPermission and onRequestPermissionsResult, which map them to RingtoneManager
     * types.
     */
    private static final int PERMISSIONS_CODE_SET_RINGTONE = 1;
    private static final int PERMISSIONS_CODE_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_CODE_SET_ALARM = 3;
    /**
     * Remember which ringtone action and which playlist row are waiting on a permission step; -1
     * means nothing is pending. Every finish, deny and cancel path resets both to -1 so a later
     * result cannot replay a stale request.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * True while track-info dialog 2 is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Link items have their uri appended. Without a
     * title only the uri is used, and a null item gives an empty label. The result is always
     * wrapped in the listening_to string, so it is never empty.
     */
    private String formatTrackLabel(AudioItem item) {
        // Worked case for an album-only item: title "Song" with album "B" and no artist or year
        // gives "Song (B)" before the listening_to wrapping.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // genre holds item.year here, so the parenthesised parts are always artist, album
                // and year in that order, joined by ", ".
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the request code and row first, because the dialog callbacks and
     * onRequestPermissionsResult only see these fields. With storage write access already granted
     * it starts the ringtone service at once and clears them. Otherwise it shows a rationale
     * dialog or asks directly, and the work resumes in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;
        boolean permitted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permitted = false;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored field, so the system result comes back with the
                                // same code that onRequestPermissionsResult dispatches on.
                                ActivityCompat.requestPermissions(Audio493340.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending state so a later onActivityResult
                                // or permission result cannot act on this row.
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        // A code outside the three constants starts nothing, but the pending state is still
        // cleared below.
        if (permitted) {
            switch (requestCode) {
                case PERMISSIONS_CODE_SET_RINGTONE:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_CODE_SET_NOTIFICATION:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_CODE_SET_ALARM:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist JSON, passing a max age in milliseconds.
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadService = new Intent("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.LOAD", null, this, Audio493340_PlaylistManager.class);
        loadService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493340_playlist.json");
        loadService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadService);
    }

    /**
     * Clears infoTask and trackInfoItem at once so a state save taken now no longer records a
     * fetch in progress. The UI work is posted to the main handler so callers on any thread can
     * use it; it removes progress dialog 3 and opens info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compares against the shared empty instance by reference; empty metadata, as
                    // after a failed status read, leaves only the item title.
                    if (meta != null && meta != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a song title the title becomes the item title, a blank line, then
                        // the song title.
                        trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + sep + sep + meta.getSongTitle() : item.title;

                        // A nonzero streamStatus counts as online. The listener, peak, max and
                        // bitrate lines follow, each ending in the line separator except the last.
                        shoutcast = getString(meta.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493340_activity_title);
    }

    /**
     * SHUFFLE only changes the tint to the active colour; every other mode resets the drawable and
     * applies the dimmed inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When shuffling,
     * the activity list is shuffled first, and the service list is reshuffled only if its order
     * does not already match, so when both hold the same order they stay in step. With no activity
     * playlist the service list is always reshuffled. The mode is then stored by enum name, which
     * getSavedShuffleMode reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = getAudioServicePlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());

                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }
        // Button clicks pass a status string and get a toast; menu selections pass null and stay
        // silent.
        if (statusText != null && statusText.length() > 0) {
            showStatusToast(statusText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first so current playback follows it, then mirrors it on the
     * activity playlist, refreshes the icon and stores it under PREF_REPEAT_MODE by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());

                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showStatusToast(statusText);
        }
    }

    /**
     * Both buttons share one listener, so each listener must switch on the button index.
     * Dismissing the dialog without a button goes only to the cancel listener, which is why
     * callers pass both.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The play button shows unless the service is playing and is on this screen's playlist;
        // exactly one of the two buttons is visible. Example: the service is playing another list,
        // so playing is true but the second test fails, and play stays visible.
        boolean enablePlay = !playing || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // True when the url differs from the last one that failed.
    private boolean isNewFailedUrl(String urlString) {
        return urlString != null && !urlString.equals(lastBadUrl);
    }

    /**
     * Needs a connected cache service to turn the file name into a path; with no service, or a
     * null or empty name, the file counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks the view up lazily because onStop drops the cached references.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reuses one Toast, so rapid taps replace the shown text instead of queueing several toasts.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package. The result comes back to
     * onActivityResult with ACTIVITY_CODE_SET_RINGTONE_PERMISSION, which checks canWriteSettings
     * again and then continues with the storage permission step for the stored row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app928037"));
                        startActivityForResult(intent, ACTIVITY_CODE_SET_RINGTONE_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Initial tints, replaced by applyColorTheme once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * A toolbarColor of -1 means none was given, so the active colour is taken from the toolbar
     * theme's primary text colour. The inactive colour is a dimmed form of the active one when the
     * theme resolves, otherwise the same colour. Shuffle and repeat get the inactive tint here
     * until updateIcons applies the active tint for enabled modes.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int contrast = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = contrast;
            }
        } else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int tId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (tId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, tId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for the
     * ringtone type only, phone service; each failure shows its own long toast and stops. On
     * success it passes the item, the playlist folder and the type to SetRingtoneService, whose
     * broadcasts reach SetRingtoneReceiver.
     */
    private void startRingtoneService(int pos, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set on devices without phone service
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev710560.app928037.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, and the callers in
     * this class pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, reads the row from the adapter, hands the whole playlist to the
     * service and sends a play intent carrying the index. startService comes before bindService,
     * so the service is running before the first bind. When not yet bound, onServiceConnected
     * refreshes the UI; otherwise the refresh runs here. The list must already exist, which
     * onCreate ensures.
     */
    private void playTrack(int pos) {
        Playlist worker = getPlaylist();
        if (worker != null) {
            worker.setCurrentIndex(pos);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(pos);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(getPlaylist());
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", pos);
            startService(intent);

            // Nulling the cached title view makes updateNowPlayingUi treat the title as unset and
            // write the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Visibility phase for the blinking time view; each blinker tick flips it.
     */
    private boolean blinkState;
    /**
     * Created during construction, so it posts to the main looper; info callbacks use it to reach
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Row to autoplay, read from the launch intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. onServiceConnected or refreshList, whichever first has both a playlist and the
     * service, consumes it and resets it.
     */
    private int pendingTrackIndex = -1;


    /**
     * Ringtone files need external storage, so anything other than MEDIA_MOUNTED, including
     * read-only, counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone service; a missing TelephonyManager is treated as
     * having service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
        return hasService;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                allowed = false;
            }
        }
        return allowed;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The spinner is the refresh item's expanded action view. If the menu is not built yet,
     * progressPending records the request and onCreateOptionsMenu starts it.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears any deferred request so a menu built later does not start a spinner after the
     * work has finished.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * With the service on this playlist it enables seeking, sizes the bar to the duration, writes
     * the title only when none is shown or it reads no_track, and fills both time labels, using
     * "0:00" for a value of -1. While the service plays it schedules progressUpdater one second
     * out. Otherwise it disables and zeroes the bar, shows no_track, stops blinking and refreshes
     * the rows so none looks active.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the time label still follows
                // the thumb when the service plays another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String time = "0:00";
                setCurrentTimeText(time);
                setTotalTimeText(time);

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Built in the instance initializer so it exists before any lifecycle method; a tick does
     * nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker;
    {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
    }

    /**
     * On connect, the service comes from the binder's reference and may be null. An empty service
     * playlist gets this screen's list; a matching one replaces the local instance, so both sides
     * share one object with one current index and shuffle order. Pending autoplay then runs only
     * when the service is stopped, or paused on a different list. A disconnect only clears
     * serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            Playlist workerPlaylist = getPlaylist();
            if (workerPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(workerPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (workerPlaylist.isSamePlaylist(servicePlaylist)) {
                    workerPlaylist = servicePlaylist;
                    setPlaylist(workerPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(workerPlaylist);
                    }
                }
                // samePlaylist is checked after the adoption above, so a paused service on this
                // same list is left alone rather than restarted.
                if (pendingTrackIndex >= 0) {
                    boolean samePlaylist = workerPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(pendingTrackIndex);
                    }
                    pendingTrackIndex = -1;
                    pendingStart = false;
                } else if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
            updateIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file before merging the activity's own cache file into it; the merge
     * relies on the selected file. A disconnect also drops pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio493340_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Preference keys under which the repeat and shuffle modes are stored as enum names.
     */
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file rather than the per-activity one, so the player modes are kept
     * across launches of this activity.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app928037.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins; since the lookup defaults to OFF, the playlist, service and OFF
     * fallbacks apply only when no preferences object is returned. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the activity playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String rmString = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(rmString);
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String shuffleModeString = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return result;
    }

    /**
     * Uses the per-activity preferences written by saveListScroll; with nothing saved it scrolls
     * to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). When a
     * playlist exists, its player state name and current index are stored alongside.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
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
     * Used when playback stops; the total-time label is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private Playlist getAudioServicePlaylist() {
        return audioService != null ? audioService.getPlaylist() : null;
    }

    private void setPlaylist(Playlist worker) {
        playlist = worker;
    }

    private Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The gate for all service-driven UI: true only when the service exists and its playlist
     * matches this screen's by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && getPlaylist() != null && getPlaylist().isSamePlaylist(getAudioServicePlaylist());
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist worker) {
        // With no service playlist it goes straight to handing over the new one. When the service
        // holds a different object for the same list, the current index is rebuilt: if the
        // service's index is -1 or no longer points at its current item, the item is found in the
        // new list by identity, then by uri. Example: the current track was row 4 and sits at row
        // 7 after a reload, so indexOf returns 7. A different list returns early without handing
        // over.
        if (audioService != null && worker != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkThread();
                if (svcPlaylist != worker) {
                    if (!svcPlaylist.isSamePlaylist(worker)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = worker.indexOf(item);
                            if (index == -1) {
                                index = worker.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (worker.isValidIndex(index)) {
                        worker.setCurrentIndex(index);
                    }
                }
                worker.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(worker);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code for the write-settings screen. The MENU_ID values are context-menu group ids
     * naming the action, while each item id carries the playlist row.
     */
    final static int ACTIVITY_CODE_SET_RINGTONE_PERMISSION = 50;
    final static int MENU_ID_RINGTONE = 1;
    final static int MENU_ID_NOTIFICATION = 2;
    final static int MENU_ID_ALARM = 3;
    final static int MENU_ID_SHARE = 4;
    final static int MENU_ID_TRACK_INFO = 6;
    final static int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    final static int MENU_ID_DOWNLOAD = 12;
    final static int MENU_ID_CANCEL_DOWNLOAD = 13;
    final static int MENU_ID_PLAY = 15;
    final static int MENU_ID_PAUSE = 16;
    final static int MENU_ID_STOP = 17;
    final static int MENU_ID_REWIND = 18;
    final static int MENU_ID_DELETE_CACHE = 19;

    /**
     * Adds items only for a valid row; track info needs a non-null item and the ringtone entry
     * also needs phone service. Each ringtone-type entry also depends on its allowed flag, and
     * with these flags' initial values only share and track info are added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist uri with the files on disk and with
     * current playback, and returns whether any record changed. The activity field must be set
     * before execute. onPostExecute refreshes the rows only when something changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493340 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needCacheUpdate = false;
            Playlist uiPlaylist = activity.playlist;
            // Without a playlist or cache service nothing is reconciled and the task reports no
            // change.
            if (uiPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                boolean keepFiles = CacheSettings.isCacheAvailable();
                boolean download = CacheSettings.isAutoDownloadEnabled();
                // isCurrentPlaylist is worked out once, because every row's playing state depends
                // on it.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list; the
                    // current-row branch below also requires isCurrentPlaylist, so no row is
                    // marked current then.
                    AudioItem audioCurrentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The loop checks cancellation before each row, so onStop's cancel ends it
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isAudioCurrentItem = item.isSameTrack(audioCurrentItem);
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A cached entry stays cached only while the cache is available and
                                // its file is still on disk. Otherwise the cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = keepFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        needCacheUpdate = true;
                                    }
                                } else {
                                    // An uncached entry marked DOWNLOADED is cached when its file
                                    // exists and reset to NONE when it does not. Either way the
                                    // row changes, so a refresh is flagged.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepFiles && activity.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        needCacheUpdate = true;
                                    }
                                }
                                // QUEUED rows start downloading when auto-download is on and the
                                // item is downloadable and not live. Rows marked PLAYING or
                                // STREAMING that are no longer the service's current item drop to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isAudioCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        needCacheUpdate = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; a stopped service leaves its state as
                            // set above.
                            if (isCurrentPlaylist && isAudioCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    needCacheUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    needCacheUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no row can be current, so this pass only
                    // reconciles cached flags and downloaded files against the disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.cached) {
                                boolean exists = keepFiles && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(key, false);
                                needCacheUpdate = true;
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needCacheUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needCacheUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The result is the Boolean returned by doInBackground, unboxed for the test.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needCacheUpdate = (Boolean) result;
            if (!isCancelled() && needCacheUpdate && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handled groups return true; a row of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position, as set in onCreateTrackContextMenu, and the group id
        // holds the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow the same two steps: on API 23+ the
                // write-settings permission first, then storage permission inside
                // setRingtoneWithPermission.
                case MENU_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSIONS_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                // The share text comes from formatTrackLabel, with the app-name line used if that
                // text is empty.
                case MENU_ID_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String socialText = formatTrackLabel(audioItem);
                                if (socialText.length() == 0) {
                                    socialText = getString(R.string.listening_to, AppDetails.getAppName(this, iconIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, socialText);
                            } else {
                                Toast.makeText(Audio493340.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio493340.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only stores the item and opens progress dialog 3; the fetch starts in
                // onPrepareDialog.
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_ID_PLAY:
                // Group 14 is handled exactly like MENU_ID_PLAY.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case MENU_ID_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_ID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // On the current track this seeks to 0 and resets the cached size to 0. For any
                // other row only the size is reset, and only with a connected cache service. Both
                // paths refresh the rows.
                case MENU_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentSong = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isCurrentSong = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                                isCurrentSong = true;
                            }
                        }
                        if (isCurrentSong) {
                            RecyclerView.Adapter adapter = this.list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With no connected cache service the delete goes to AudioCacheService as an
                // intent; otherwise it is a direct call.
                case MENU_ID_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                // For downloadable, non-live items only. It builds a play intent with the row,
                // player type 0, playlist id, manager prefix and title, plus a nested
                // PendingIntent that reloads the playlist JSON. The download receives the play
                // PendingIntent for autoplay. Two separate RequestCodes.next() values keep the two
                // PendingIntents from matching each other.
                case MENU_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist workerPlaylist = getPlaylist();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev710560.app928037.audio.action.PLAY", null, Audio493340.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                                if (workerPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_ID", workerPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_MANAGER_PREFIX", Audio493340_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev710560.app928037.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio493340_PlaylistManager.createLoadIntent(Audio493340.this, "Audio493340_playlist.json");
                                playIntent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio493340.this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(Audio493340.this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio493340.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Starts a download without autoplay, either through an intent or directly on the
                // connected cache service.
                case MENU_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one nothing happens.
                case MENU_ID_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this screen's playlist.
     * STATE_CHANGED updates buttons, title, seek bar and blinking by state, then refreshes the
     * rows. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlayerState exactly.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTimeText(time);
                        break;
                    // Blanks the title unless it already reads no_track, so the no_track text
                    // stays in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Shows play and starts the blinking time label; Preparing, Stopped and
                    // Playing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app928037.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev710560.app928037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Example: the service is Stopped, the title shows
                // "Song A", and new text arrives; it is replaced by "", so a stopped player shows
                // a blank title rather than a stale one.
                String text = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app928037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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

    /**
     * LOADED and EXPANDED both take the manager's static playlist, apply the stored modes, sync
     * the service and refresh the list. LOADED also saves the list, redraws the player and
     * restarts blinking when paused; EXPANDED instead stops the spinner. NOT_LOADED falls back to
     * expanding, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before setPlaylist so it compares the service's list with the old
                // activity playlist; a service with no list always counts.
                boolean isCurrentSongSyncNeeded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the playlist is replaced, because their fallbacks read the
                // playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist worker = Audio493340_PlaylistManager.getLoadedPlaylist();
                if (worker != null) {
                    setPlaylist(worker);
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    Audio493340.this.refreshList();

                    updateIcons();

                    savePlaylist();

                    if (isCurrentSongSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentSongSyncNeeded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist worker = Audio493340_PlaylistManager.getLoadedPlaylist();
                if (worker != null) {
                    setPlaylist(worker);
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    Audio493340.this.refreshList();

                    updateIcons();

                    if (isCurrentSongSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing and stops when it does
     * not; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormat.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so comparisons and saved state
     * still see the latest title.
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

    /**
     * Publishes a playlist built from the expander settings in the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save it to the JSON file. The
     * spinner starts here and stops on the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandService = new Intent("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493340_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio493340/playlist_33";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493340_PlaylistManager.setLoadedPlaylist(expander.build());
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493340_track_files);
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493340_track_titles);
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493340_track_descriptions);
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493340_track_types);
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493340_playlist.json");
        expandService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);

        startProgress();
    }

    /**
     * Pending autoplay fires only if the service is stopped, or is paused on a different
     * list, so a track that is already playing is not restarted. A pending index is cleared even
     * when it does not fire.
     */
    private void refreshList() {
        // Does nothing before onCreate has found the RecyclerView. The first call creates the
        // adapter; later calls swap its playlist. With no pending index and pendingStart unset it
        // returns early, leaving pendingStart as it is.
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(this, this, this, getPlaylist(), R.layout.audio_list_row_audio493340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(getPlaylist());
            }
        }

        restoreListScroll();

        if (getPlaylist() != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean currentSongSame = getPlaylist().isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentSongSame)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingStart) {
                boolean currentSongSame = getPlaylist().isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentSongSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingStart = false;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the manager service reads the list from that slot.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.SAVE", null,
                Audio493340.this, Audio493340_PlaylistManager.class);
        saveService.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493340_playlist.json");
        Audio493340_PlaylistManager.setLoadedPlaylist(getPlaylist());
        startService(saveService);
    }

    /**
     * Forces the time label visible, so a stop in the hidden phase does not leave it invisible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An empty grant array, as when the request is interrupted, counts as denied and starts
     * nothing. Pending state is cleared on every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int position = -1;
        switch (requestCode) {
            case PERMISSIONS_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPosition;
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPosition;
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingPosition;
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The write-settings screen gives no result code to rely on, so the permission is checked
     * again. When granted and a request is pending, setRingtoneWithPermission continues with the
     * storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_CODE_SET_RINGTONE_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingPosition != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Lifecycle Methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, wires the buttons to onClick and sets up the list before any
        // refreshList. Saved state restores dialogs and flags; the autoplay index comes only from
        // a fresh launch intent. If the manager is busy the playlist arrives by broadcast.
        // Otherwise an expandable playlist is loaded with a max age of 86400000 ms, one day, or 0
        // when a track-info dialog was showing or its fetch pending, and a fixed playlist is built
        // from resources and shown at once.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493340_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing, it is hidden.
            boolean success = musicControls.inflate() != null;
            if (!success) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingStart = false;

        if (!Audio493340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493340_track_types, R.array.Audio493340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean fullRefresh = !showingTrackInfo && !gettingTrackInfo;
                loadPlaylist(fullRefresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio493340/playlist_33";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio493340_track_files, R.array.Audio493340_track_titles, R.array.Audio493340_track_descriptions, R.array.Audio493340_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                setPlaylist(resourceExpander.build());
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493340_track_types, R.array.Audio493340_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio493340_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView for onPrepareDialog to fill; its OK and
     * cancel clear showingTrackInfo so it is not rebuilt after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and drops the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio493340.this).inflate(R.layout.audio_track_info, null);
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned as an always-shown action when shareMenuVisible is set. The refresh item is
     * kept only when needRefreshAction is set, and any spinner request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Cancels the info fetch so its callback does not open dialogs after destruction, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share, repeat (with a playlist), stop, refresh and go-to-track report the click as handled;
     * the shuffle cases leave onClickReceived false, so the result comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onClickReceived = false;
        switch (item.getItemId()) {
            case R.id.share:
                onClickReceived = true;
                {
                    String socialText = "";
                    // With a loaded track the text is the service's now-playing text wrapped in
                    // listening_to, then the item's uri after a space if it is shareable. A
                    // no_track title gives only the uri. With nothing loaded, the playlist's
                    // current item is formatted instead.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            socialText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (socialText.length() > 0) {
                                socialText += " ";
                            }
                            socialText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        socialText = formatTrackLabel(audioItem);
                    }
                    if (socialText.length() == 0) {
                        socialText = getString(R.string.listening_to, AppDetails.getAppName(this, iconIndex));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, socialText);
                    startActivity(shareIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    onClickReceived = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    onClickReceived = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    onClickReceived = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                onClickReceived = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Saves the scroll first so refreshList can restore it when the expanded playlist
            // arrives.
            case R.id.refresh:
                {
                    onClickReceived = true;
                    saveListScroll();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.goto_current_track:
                {
                    onClickReceived = true;
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return onClickReceived || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so restoreListScroll has a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        configChanging = false;
    }

    /**
     * Dialog 2 copies the stored fields into its views, hiding the heading, divider line and text
     * of each empty section. Dialog 3 starts the fetch for trackInfoItem: Shoutcast metadata for
     * live streams, asset tags for bundled files, or a remote read otherwise. A null item removes
     * the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView v;
                        v = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (v != null) {
                            v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoArtist);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        v = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoAlbum);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        v = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoYear);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoShoutcast);
                                v.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        v = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (v != null) {
                                v.setText(trackInfoDescription);
                                v.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description text has
                                // been laid out.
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri that failed last time skips the network and goes straight to the
                        // info dialog with empty metadata.
                        if (isNewFailedUrl(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask.Listener handler = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onStreamMetadata(StreamMetadata callbackMeta) {
                                    // An empty metadata result (the status page could not be
                                    // read) records the uri as failed, so the next request for
                                    // it skips the network.
                                    if (callbackMeta == StreamMetadata.empty()) {
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfo(item, callbackMeta);
                                }

                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(handler);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Show metadata for stream without trying to download.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String date) {
                                infoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = date;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(handler);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Audio493340/playlist_33" and uri "a.mp3" open
                                // "Audio493340/playlist_33/a.mp3". An empty folder leaves the uri
                                // unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio493340/playlist_33";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted rather than run directly, so the removal happens after
                    // onPrepareDialog has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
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

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for manager-backed playlists: an EXPANDED status runs the expansion again, and a SAVED
     * status reloads the JSON with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio493340_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll is read from the live dialog view only while the info dialog is showing; otherwise
     * the last stored value is not written. trackInfoItem is saved only when non-null, and
     * onCreate reads its presence as a fetch in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceStarting stops a second bind while the first is still waiting for onServiceConnected.
     * Each receiver is registered only when its field is null, so repeated starts do not register
     * twice; onStop clears the fields again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev710560.app928037.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds and resets the bind flags so onStart binds again, unregisters
     * and nulls the receivers, drops cached views so later lookups use fresh ones, and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable) {
            if (!Audio493340_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * A swatch of -1 means none, so the controls keep their background; the colours are reapplied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Next and previous use the service when it is on this playlist, otherwise they move the local
     * index and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(getPlaylist());
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio493340.this, audioService.getClass());
                    int index = getPlaylist() != null ? getPlaylist().getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app928037.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio493340.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio493340.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio493340.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (getPlaylist() != null) {
                        getPlaylist().moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio493340.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (getPlaylist() != null) {
                        getPlaylist().moveToPrevious();
                        RecyclerView.Adapter adapter = this.list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarting marks a bind
     * or start that is still waiting to connect.
     */
    private boolean serviceBound;
    private boolean serviceStarting;

    /**
     * Gate the share action and the context-menu entries; only read in this class, never
     * reassigned.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;

    /**
     * Cached view lookups, filled lazily by the setters and cleared in onStop (title and seek
     * bar).
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Single reused toast for status messages; see showStatusToast.
     */
    private Toast toast = null;
}
