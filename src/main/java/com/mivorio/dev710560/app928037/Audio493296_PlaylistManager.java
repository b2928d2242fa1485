/*
 * An IntentService that runs load, expand and save requests for one shared Playlist, one at a
 * time, on its worker thread. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Each step
 * then announces its outcome with a local broadcast. A cancel request is caught in onStartCommand
 * on the main thread, where it flags and cancels the in-flight loader or expander; the worker
 * checks these flags after its work returns. Loaded and expanded playlists become the static
 * currentPlaylist inside the broadcast helpers and are also handed to AudioService.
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

public class Audio493296_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.action.SAVE";
    /**
     * Prefix that every action and broadcast string here starts with, exposed to callers by
     * getActionPrefix.
     */
    private static final String ACTION_SPACE = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev710560.app928037.Audio493296.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it is shared with callers and outlives any one service instance; the broadcast
     * helpers and setCurrentPlaylist write it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last persisted status, read by the broadcast helpers to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns the freshness check in loadPlaylist off, so any saved playlist that is
     * found is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493296_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads only the header first and builds the full playlist only if that read was neither
     * cancelled nor failed and the playlist is fresh enough. Every null return sets ERROR_LOADING,
     * STALE or NOT_FOUND, except a cancel, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        PlaylistStatus newStatus;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // Captured before the header read, so age is measured from the start of this request.
            long startTime = System.currentTimeMillis();
            this.playlistLoader.loadHeader(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (!this.playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long ageOfPlaylist = startTime - this.playlistLoader.savedTimeMillis;
            // Example: max age 86400000 and a save time 1000 ms before startTime give age 1000,
            // which is accepted. A save time after startTime gives a negative age, which counts as
            // stale.
            if (maxAgeMilliseconds <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMilliseconds)) {
                Playlist playlist = this.playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before returning; currentPlaylist is set later, by
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException fnfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return null;
    }

    /**
     * Reads the persisted value, so it works from any component even when no service instance
     * exists; it returns UNKNOWN when the preferences or the key are absent.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PLAYLIST_MANAGER, 0);
        if (prefs == null || !prefs.contains(STATUS)) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers reflect the last status persisted by setStatus, not the state of a live
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_SPACE;
    }

    public Audio493296_PlaylistManager() {
        // The name given here is used for the worker thread.
        super("Audio493296_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can rely on it being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current job. The cancel intent is still
        // queued by super, but it does nothing when it reaches onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // The loader is cancelled by setting its state directly; the expander is cancelled
                // through its own cancel().
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress; savePlaylist also
        // uses playlistLoader, so a write is not flagged as cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated; commit() writes synchronously on the calling thread, so
        // readStatus sees the new value once this returns.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing; intents from
                // createLoadIntent always carry 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns and takes priority over its
                    // result, including a non-null playlist.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them
                        // apart through EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static reference keeps the source fixed even if
                // setCurrentPlaylist is called during the expand.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // All four array resource ids must be supplied; a missing extra leaves 0, which is
                // not a valid resource id for getStringArray.
                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String mediaStoreFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off, while a null filename passes this check
                // and is rejected later in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(mediaStoreFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Cancellation is checked before the expander is built, so no arrays are read
                // after a cancel.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that a cancel arriving in onStartCommand can
                        // reach it mid-expand; the metadata is copied from the source playlist,
                        // and the tracks come from the resource arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Outcomes: not cancelled with a result gives EXPANDED, not cancelled without one
                // gives ERROR_EXPANDING, and cancelled gives CANCELLED_EXPANDING; the id captured
                // earlier tags the error broadcasts.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, the same one the broadcast
                        // carries.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // This also makes the expanded playlist the current one.
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // The save runs only after the EXPANDED broadcast, so status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, mediaStoreFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Reuses the playlistLoader field for writing, which is why onDestroy checks for SAVING before
     * cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Status is always included; filename and id are added only when non-null, so receivers must
     * treat both as optional.
     */
    private void broadcastError(String mediaStoreFilename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (mediaStoreFilename != null) {
            intent.putExtra(EXTRA_FILENAME, mediaStoreFilename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String mediaStoreFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, mediaStoreFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String mediaStoreFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see it; unlike the error broadcasts, this one carries no status
            // extra.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, mediaStoreFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String mediaStoreFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, mediaStoreFilename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
