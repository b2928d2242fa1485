/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing one static current playlist between them. Each step sets a status that is kept both in a
 * volatile field and in SharedPreferences, so static helpers such as readStatus can report
 * progress from any context. Results go out as local broadcasts: a loaded, expanded, not-loaded,
 * saved or error action, with the filename, playlist id or status name as extras. A cancel intent
 * is handled in onStartCommand on the main thread, where it sets flags and cancels the active
 * loader or expander that the worker checks after loading or expanding.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio493301_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service; set by a successful load, by an
     * expansion, or by setCurrentPlaylist, and read by the expand and save requests.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Default staleness limit, used only when a load intent has no max-age extra: 1000*60*60*24 =
     * 86,400,000 ms.
     */
    private static final int MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, so volatile makes
     * the change visible between the two.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Name of the private preferences file; the KEY_STATUS entry holds the enum name of the latest
     * status.
     */
    private static final String prefKey = "com.mivorio.dev710560.app928037.Audio493301.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Actions and broadcasts share this prefix, while the extras below use a separate prefix.
     */
    private static final String actionPrefix = "com.mivorio.dev710560.app928037.Audio493301.PlaylistManager.";
    private static final String action_LOAD = actionPrefix + "action.LOAD";
    private static final String action_EXPAND = actionPrefix + "action.EXPAND";
    private static final String action_SAVE = actionPrefix + "action.SAVE";
    private static final String action_CANCEL = actionPrefix + "action.CANCEL";
    private static final String broadcast_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String broadcast_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String extra_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    private static final String extra_MAX_AGE = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extra_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    /**
     * Replaced for each request on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    public Audio493301_PlaylistManager() {
        super("Audio493301_PlaylistManager");
    }
    /** Creates an intent for loading the specified playlist, in background.
     * @param context Context.
     * @param filename Playlist file's name; may be {@code null}.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(action_LOAD, null, context, Audio493301_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(extra_MAX_AGE, 0l);
        return intent;
    }
    /* Loads the playlist synchronously.
     * Do not invoke on UI thread.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that a cancel arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the header is read; for example, a saved time of 1000 and a now
                // of 5000 give an estimated age of 4000 ms.
                long now = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long est_age = now - loader.savedTimeMillis;
                    // A negative age means the saved time lies in the future and is treated as
                    // stale; with maxAge 86,400,000 and est_age 90,000,000 the status becomes
                    // STALE and null is returned.
                    if (maxAge > 0 && (est_age < 0 || est_age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A playlist is built only when the loader is neither cancelled nor failed and
                        // the age check passed; every other path returns null.
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    /** Get indicator of current status of the {@code PlaylistManager}.
     * @param cw Context.
     * @return The latest known status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Works whether or not the service is running, because it reads only the persisted value;
        // a missing file or key yields UNKNOWN.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(prefKey, MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_STATUS)) {
            String status = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Values are written by putStatus with name(), so the stored string maps back to an
            // enum constant.
            return PlaylistStatus.valueOf(status);
        }
        return defaultStatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    private void savePlaylist(Playlist pl, String filename) {
        boolean ok = false;
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the error path below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                ok = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException from writeFile.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Every status change goes through here, so the in-memory field and the persisted value change
     * together.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        putStatus(KEY_STATUS, ps);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void putStatus(String name, PlaylistStatus ps) {
        SharedPreferences pref = getSharedPreferences(prefKey, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, ps.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }
    /**
     * The status name tells receivers which failure happened, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since the IntentService calls onHandleIntent only
        // after onCreate, so the broadcast helpers can use it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Marks the loader cancelled when it is running or saving, except while the status is
        // SAVING, so a save in progress is not cut short; a pending or running expander is
        // cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (action_LOAD.equals(action)) { // playlist load
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // The default applies only when the extra is missing; intents from
                // createLoadIntent carry 0, which turns the age check off.
                final long max_age = intent.getLongExtra(extra_MAX_AGE, MAX_AGE_MILLISECS);
                // The error broadcast then carries the null or empty filename as given.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, max_age);
                    // The result is dropped if a cancel arrived, the loader reports cancelled, or an
                    // expander was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the load produced a
                                // playlist and nothing was cancelled.
                                currentPlaylist = playlist;
                                broadcast.putExtra(extra_FILENAME, filename);
                                broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without cancellation; the
                            // status extra is then STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(extra_STATUS, status.name());
                            broadcast.putExtra(extra_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else {
                String playlistId;
                if (action_EXPAND.equals(action)) { // playlist expansion
                    setStatus(PlaylistStatus.EXPANDING);
                    playlist = currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (playlist != null) {
                        // a playlist has already been loaded
                        playlistId = playlist.id;
                        // Each resource id defaults to 0 when its extra is missing.
                        int filesArrayId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                        int titlesArrayId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                        int descArrayId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                        int typeArrayId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(extra_FILENAME);
                        // Saving happens only when the filename is not "" and the save extra is
                        // true; a null filename with saving requested still reaches savePlaylist,
                        // which reports ERROR_SAVING.
                        boolean saveAfterExpanding = true;
                        if ("".equals(filename)) saveAfterExpanding = false;
                        boolean saveRequested = intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
                        saveAfterExpanding = saveAfterExpanding && saveRequested;
                        // Checked before any expansion work, so a cancel that arrived earlier
                        // makes this request end with CANCELLED_EXPANDING.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander for each request, stored in the field so that
                                // onStartCommand or onDestroy can cancel it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {            // copy the old playlist to the expander
                                    String[] files = res.getStringArray(filesArrayId);
                                    String[] titles = res.getStringArray(titlesArrayId);
                                    String[] descs = res.getStringArray(descArrayId);
                                    String[] types = res.getStringArray(typeArrayId);
                                    // The expander takes the current playlist's details from its feed
                                    // (description, image, author and link) before expanding.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                        // A cancelled expander takes precedence over any result it built.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the shared one before the optional
                                // save, so later saves and expansions use it.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // No playlist has been loaded, so the error carries neither a filename nor
                        // a playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (action_SAVE.equals(action)) { // playlist save
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(extra_FILENAME);
                    // Saves whatever playlist is current; with none loaded, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                } else if (action_CANCEL.equals(action)) { // cancellation is handled in onStartCommand

                }
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel takes
        // effect at once instead of waiting behind the request being processed.
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels the loader or expander if it is
                // still active.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a cancel intent does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

}
