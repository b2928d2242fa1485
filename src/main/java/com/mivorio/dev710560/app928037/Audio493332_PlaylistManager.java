/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome to in-process receivers through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and also commits it to SharedPreferences, so other components can query
 * progress through readStatus and the is… helpers without holding this instance. A successful load
 * or expand replaces the static currentPlaylist, which expand and save both read, so expanding or
 * saving only does useful work after a playlist has been loaded or set. Cancel intents are handled
 * in onStartCommand on the main thread, where they flag the loader and expander that the worker
 * checks.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio493332_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers through the static getter and setter.
     * A successful load or expand replaces it, expand needs it to be non-null, and save writes
     * whatever it holds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Every action and broadcast name below is built from this prefix; the extra keys use their
     * own fixed strings instead.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app928037.Audio493332.PlaylistManager.";
    }

    /**
     * Load, expand and save are queued for onHandleIntent. A cancel intent is acted on in
     * onStartCommand before it reaches the queue.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file in which the last status is stored as its enum name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493332.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side reads what the other writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only onStartCommand sets this, when a cancel intent arrives; nothing in this class clears
     * it.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Builds an intent that loads the playlist from the given file without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An age of 0 makes loadPlaylist accept a file of any age. If the extra is missing,
        // onHandleIntent falls back to 86400000 ms instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio493332_PlaylistManager() {
        super("Audio493332_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone. In any
        // other state a pending or running loader is marked cancelled, and the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent built without this extra gets 86400000 ms as its maximum age;
                // createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is broadcast only if nothing cancelled it: not the service flag,
                    // not the loader, and not an expander left over from an earlier expand in the
                    // same instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // When no playlist is returned, the status set inside loadPlaylist
                            // (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
                            // why.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // This status replaces whatever loadPlaylist set, FRESH included. In that
                        // case AudioService has already been told about the loaded playlist, but
                        // currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing in this method catches that.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so that a cancel intent or onDestroy can cancel it
                            // while expand is still running. Descriptive fields are copied over
                            // from the unexpanded playlist.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.author = unexpandedPlaylist.author;
                                expander.link = unexpandedPlaylist.link;
                                // The four arrays are passed in parallel, the files first and then
                                // the matching titles, descriptions and track types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after expand, because a cancel can arrive while it runs; a
                    // cancelled expansion never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is told using the expanded playlist, before
                            // currentPlaylist is replaced with it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers see that
                            // broadcast first, and the status then moves on to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                } else {
                    // Expanding requires a loaded playlist, so with none available this fails
                    // without any playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - onStartCommand handles the service cancellations
                // The service should automatically stop after its current task is done.
            }
        }
    }

    /**
     * Reads only the file header first and compares its age, startTime minus savedTimeMillis, with
     * the limit; the full playlist is built only when that age is acceptable. Example: with a
     * limit of 86400000 and a file saved 3600000 ms before the start, the age of 3600000 is within
     * the limit, so the status becomes FRESH. A saved time after the start gives a negative age,
     * which is STALE unless the limit is 0 or less. Returns null in every other case.
     */
    private Playlist loadPlaylist(String filename, long maxCacheMilliSeconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistCacheMilliSeconds = startTime - loader.savedTimeMillis;
                    if (maxCacheMilliSeconds <= 0 || (playlistCacheMilliSeconds >= 0 && playlistCacheMilliSeconds <= maxCacheMilliSeconds)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks whether the load
                        // was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it out. The early return on success skips the
     * error path, so any rejected input or IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy, which skips the loader while the status
            // is SAVING, leaves this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (unexpandedPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so any
     * ContextWrapper can call them without a running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean result = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
}
