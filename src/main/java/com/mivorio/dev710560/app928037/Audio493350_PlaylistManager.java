/*
 * Loads a saved playlist file, expands the current playlist from string-array resources, and
 * writes it to a file, one request at a time on the IntentService worker thread. onHandleIntent
 * routes LOAD, EXPAND and SAVE to their handlers. CANCEL is acted on earlier, in onStartCommand,
 * so it can reach a request that is still running. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so the static isLoading, isBusy and isExpanding
 * queries can read it from any context. Results go out through the static currentPlaylist,
 * AudioService callbacks and local broadcasts.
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

public class Audio493350_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load, save or expand; volatile so onStartCommand and onDestroy on the main
     * thread see the instance the worker is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances and with callers of
     * getCurrentPlaylist/setCurrentPlaylist; set after a successful load or expand and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by a CANCEL intent and checked after loading and before expanding; it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    public Audio493350_PlaylistManager() {
        // The name is given to the IntentService worker thread; the UNKNOWN status is held in
        // memory only, and the stored status is untouched until setStatus runs.
        super("Audio493350_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age test, so a saved playlist is accepted
     * however old it is; without this extra, handleActionLoad would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.LOAD", null,
                context, Audio493350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads only the header first to learn the saved time, and builds the playlist only when it is
     * fresh enough; returns null when the file is stale, missing, unreadable or cancelled, leaving
     * the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.loadHeader(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 (one day) and a file saved 90,000,000 ms
                    // ago, ie exceeds the limit and the status becomes STALE. A negative ie,
                    // meaning a saved time in the future, counts as stale too. A maxAge of 0 skips
                    // both tests.
                    long ie = now - this.loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0L && (ie < 0L || ie > maxAgeMillisecs)) {
                        // The playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before handleActionLoad sets
                        // currentPlaylist and sends its broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.loader.hasFailed()) {
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN here means nothing failed, so a status already set above is kept.
            if (errStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errStatus);
            }
        }
        return result;
    }

    /**
     * Reads the status stored by saveStatus, so it works without a service instance; it returns
     * UNKNOWN until something has been stored. saveStatus writes the result of name(), so valueOf
     * maps that string back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev710560.app928037.Audio493350.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String sStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sStatus);
        }
        return result;
    }

    /**
     * The action and broadcast names of this service start with this prefix; the extra keys use a
     * different prefix and do not.
     */
    public static String getActionPrefix() {
        final String val = "com.mivorio.dev710560.app928037.Audio493350.PlaylistManager."; //$NON-NLS-1$
        return val;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio493350_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING plus an error broadcast that carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String m3uFileName) {
        boolean successful = false;
        if (playlist != null && m3uFileName != null && !"".equals(m3uFileName)) {
            // everything is valid
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.writeFile(this, m3uFileName);
                successful = true;
                setStatus(PlaylistStatus.SAVED);
                // Let the interested parties know
                sendSavedBroadcast(m3uFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The status is set before the broadcast because sendErrorBroadcast copies the current
        // status name into the intent.
        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(m3uFileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists it, so static queries from other components see
     * each change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        this.broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev710560.app928037.Audio493350.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the handler goes
                // on, and a following getStatus reads it.
                se.commit();
            }
        }
    }

    /**
     * Either identifier may be null, and is then left out of the intent; receivers read the
     * failure reason from the STATUS extra.
     */
    private void sendErrorBroadcast(String filename, String playlistUUID) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistUUID != null) {
            i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlistUUID);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return Audio493350_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * An expand in progress also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; pending or running loads and expands are cancelled
        // before the service goes away.
        if (this.status != PlaylistStatus.SAVING) {
            // Do not interrupt if we are currently saving
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.LOAD".equals(action)) {
                handleActionLoad(intent);
            } else if ("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.EXPAND".equals(action)) {
                handleActionExpand(intent);
            } else if ("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.SAVE".equals(action)) {
                handleActionSave(intent);
            } else if ("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void handleActionLoad(Intent intent) {
        // LOADING is stored first, so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
        // 86,400,000 ms, a one-day limit, applies only when the intent carries no max-age extra.
        long maxAge = intent.getLongExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS",
                24 * 3600 * 1000);
        if (fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(fileName, null);
        } else {
            Playlist p = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after the load, so a cancel that arrives mid-load overrides
            // a playlist that was already built.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
            } else {
                if (p != null) {
                    // This will notify those, who are interested in this playlist UUID
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        Audio493350_PlaylistManager.currentPlaylist = p;
                        i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", fileName);
                        i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        this.broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Builds a new playlist from four string-array resources named in the intent, keeping the id,
     * title and metadata of currentPlaylist, then publishes it and, if asked, saves it.
     */
    private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist p = Audio493350_PlaylistManager.currentPlaylist;
        if (p != null) {
            Resources resources;
            String uuid = p.id;
            int aFilesResId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", 0);
            int aTitlesResId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", 0);
            int aDescrsResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int aMimeTypesResId = intent.getIntExtra(
                    "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String m3uFileName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that is
            // not empty. A missing filename passes this test and is then rejected inside
            // savePlaylist with ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(m3uFileName) && intent.getBooleanExtra(
                    "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            // A CANCEL received before expansion starts stops here, without creating an expander.
            if (this.cancelled) {
                // Cancelled
                expanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, uuid);
                return;
            } else if (p == null || (resources = this.getResources()) == null) {
                expanded = null;
            } else {
                // The expander is stored in the field before it runs, so onStartCommand or
                // onDestroy can cancel it midway.
                this.expander = new Playlist.PlaylistExpander(p.id, p.title);
                if (this.expander != null) {
                    // The title/filename etc arrays define the playlist
                    String[] filenames = resources.getStringArray(aFilesResId);
                    String[] titles = resources.getStringArray(aTitlesResId);
                    String[] descrs = resources.getStringArray(aDescrsResId);
                    String[] mimetypes = resources.getStringArray(aMimeTypesResId);
                    this.expander.description = p.description;
                    this.expander.imageUrl = p.imageUrl;
                    this.expander.author = p.author;
                    this.expander.link = p.link;
                    // The arrays are passed in this order: file names, titles, descriptions, track
                    // types.
                    expanded = this.expander.expand(filenames, titles, descrs, mimetypes).build();
                }
            }

            // The expander's cancel flag is checked before the result, so a cancelled run is
            // reported as CANCELLED_EXPANDING even if build returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, uuid);     // Current playlist ID
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    // This will notify those, who are interested in this playlist UUID
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist before the broadcast, so a
                    // later SAVE writes the expanded version.
                    Audio493350_PlaylistManager.currentPlaylist = expanded;
                    i.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpand) {
                    // savePlaylist then moves the stored status on from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, m3uFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, uuid);     // Current playlist ID
            }
        } else {
            // No playlist has been loaded or set, so the error broadcast has neither a filename
            // nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);     // No current playlist ID
        }
    }

    private void handleActionSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds when this intent is handled, which may come from an
        // earlier load or expand in the queue.
        Playlist currentPlaylist = Audio493350_PlaylistManager.getCurrentPlaylist();
        String m3uFileName = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, m3uFileName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so the
        // flags reach a loader or expander that the worker is still busy with.
        if (intent != null && "com.mivorio.dev710560.app928037.Audio493350.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
