/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a field and in shared preferences, and reports every
 * outcome through local broadcasts. A load reads a saved header and rejects it if it is too old.
 * An expand builds a new playlist from four string-array resources on top of the static current
 * playlist. A save writes the current playlist to a file. A cancel request is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that the worker thread
 * is still running; the volatile fields carry that signal between the two threads.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493345_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it, which works because onHandleIntent
     * only runs after onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resource ids of string arrays that the expand action reads with getIntExtra, defaulting to 0
     * when the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carried by the loaded and expanded broadcasts, and by error broadcasts whenever a playlist
     * id is known.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    /**
     * Holds the name of the current status; only the not-loaded and error broadcasts add it.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns the age check off; when the extra is absent, the load uses
     * PLAYLIST_TIME_TO_LIVE.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand intent's filename is not the empty string; a null filename
     * still lets it through, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Action and broadcast names are appended to getActionPrefix()
    private static final String ACTION_LOAD =
            "action.LOAD";
    private static final String ACTION_EXPAND =
            "action.EXPAND";
    private static final String ACTION_SAVE =
            "action.SAVE";
    private static final String ACTION_CANCEL =
            "action.CANCEL";

    /**
     * Receivers must match getActionPrefix() plus one of these suffixes; every broadcast also
     * carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "broadcast.ERROR";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
     */
    private static final long PLAYLIST_TIME_TO_LIVE = 24 * 60 * 60 * 1000;

    /**
     * The last status is stored in this file under STATUS_KEY, so other components can read it
     * through the static helpers even when no service instance exists.
     */
    public static final String PREFS_NAME =
            "com.mivorio.dev710560.app928037.Audio493345.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it, so setStatus must run
     * before broadcastError or broadcastPlaylistNotLoaded.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once an instance is cancelled, any later
     * load or expand it handles also reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: loadPlaylist puts a reader here and savePlaylist replaces it with a
     * writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives service instances; the loaded and expanded broadcasts replace it, and
     * the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is missing; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                loadedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return loadedStatus;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
                Audio493345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a load started from this intent never
        // ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app928037.Audio493345.PlaylistManager.";
    }

    public Audio493345_PlaylistManager() {
        super("Audio493345_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the writer made in savePlaylist, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_TIME_TO_LIVE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after the load returns, so AudioService may
                    // already have been told about a fresh playlist; a cancelled expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, and it goes out as EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured up front so the error broadcasts further down can name the base
                    // playlist.
                    final String playlistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An early cancel returns before any expander is built or any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and title, so the base
                                // playlist's remaining header fields are copied over to keep them
                                // on the expanded result.
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and the current playlist all get the
                        // expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saves the freshly expanded playlist, which broadcastPlaylistExpanded has
                        // already made current.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there
                // is none or the filename is null or empty.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the header is fresh. For example, with a max age of 86,400,000
     * and a header saved 90,000,000 ms ago, the age is too large, so the status becomes STALE and
     * null is returned. A negative age, meaning a save time in the future, is treated as stale
     * too. A cancelled loader leaves the status at LOADING for onHandleIntent to sort out.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the time spent reading is not
                // added to the age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTimeMillis - loader.savedTimeMillis;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success sets SAVED, broadcasts and returns early; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing loader with the writer lets onDestroy tell, through the SAVING status,
                // that it must not mark this object cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit() writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast goes out, so receivers see the
            // loaded playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included, while the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
