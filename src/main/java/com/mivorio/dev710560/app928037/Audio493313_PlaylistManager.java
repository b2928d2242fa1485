/*
 * Runs playlist work in the background as a queued intent service. A load request reads a saved
 * playlist and can reject it as too old. An expand request rebuilds the current playlist from four
 * string-array resources, and a save request writes the current playlist to a file. Each step
 * records its status both in a field and in shared preferences, so the static helpers can read it
 * from other components. Results go out as local broadcasts, and the static current playlist is
 * shared with the getters.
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

public class Audio493313_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493313.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF = "STATUS";
    /**
     * Extra keys use a different prefix from the actions and broadcasts, so receivers must read
     * them through these constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is what the
     * static getter returns and what a later expand or save request works on.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts report it in their status extra, and
     * onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can cancel the job the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio493313_PlaylistManager() {
        super("Audio493313_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String uri) {
        Intent intent = new Intent(LOAD_ACTION, null, ctx, Audio493313_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uri);
        // A maximum age of 0 turns the staleness check in loadPlaylist off, unlike the 24-hour
        // default used when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, leaving the reason in the
     * status; a cancelled loader sets no status here, and onHandleIntent records the cancellation.
     */
    private Playlist loadPlaylist(String uri, long checkFrequencyMillisecs) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before loadHeader so the age is measured from when the request started, not
                // after a slow read.
                long now = System.currentTimeMillis();
                this.playlistLoader.loadHeader(this, uri);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long lastLoadTime = this.playlistLoader.savedTimeMillis;
                    long elapsedTime = now - lastLoadTime;
                    // A negative age, from a save time later than now, also counts as stale.
                    // Example: with a limit of 86,400,000 ms and a save made 90,000,000 ms ago,
                    // the playlist is stale and null is returned.
                    if (checkFrequencyMillisecs > 0 && (elapsedTime < 0 || elapsedTime > checkFrequencyMillisecs)) {
                        // Playlist is too old and checks are enabled, so set status accordingly.
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = this.playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent stores the playlist as
                    // current and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else if (!this.playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads only the persisted value, so it works without a running service and returns UNKNOWN
     * before any status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS_PREF)) {
            // The stored string is written by saveStatus as an enum name, so valueOf maps it back
            // to the same constant.
            result = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playList) {
        Audio493313_PlaylistManager.currentPlaylist = playList;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // the error status and broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here is what keeps a successful save out of the error path that
                // follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Persist the status
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String uri, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the error status before sending this
        // broadcast.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (uri != null) {
            intent.putExtra(EXTRA_FILENAME, uri);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they report what the last step recorded even if
     * that work has since stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled; onCreate runs before onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loading is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                // Cancel loading
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs each queued intent in turn on the service's worker thread; each branch sets a working
     * status first and ends with a broadcast for success or failure.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String uri = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a saved playlist older than one day (86,400,000 ms) is
                // treated as stale.
                final long checkFrequencyMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (uri == null || "".equals(uri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(uri, null);
                } else {
                    Playlist playlist = loadPlaylist(uri, checkFrequencyMillisecs);
                    // A cancellation overrides the result, so even a playlist that loaded is
                    // reported as CANCELLED_LOADING and is not made current.
                    if (this.cancelled
                            || ((this.playlistLoader != null && this.playlistLoader.isCancelled()))
                            || ((this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(uri, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new one.
                            Audio493313_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, uri);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Sent for a stale playlist, a missing file or a read error; the status
                        // extra tells receivers which of these it was.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, uri);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String id = null;
                Playlist result = null;
                // Expansion works only on a playlist already loaded or expanded; without one the
                // request ends in ERROR_EXPANDING with no playlist id.
                final Playlist current = Audio493313_PlaylistManager.currentPlaylist;
                if (current != null) {
                    id = current.id;
                    // An absent resource id falls back to 0 in each of these.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String uri = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the save flag is set.
                    final boolean saveAfterExpanding = !"".equals(uri)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if(this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(tracksTypesResId);
                                // The new playlist keeps the current one's id, title and metadata,
                                // so only the track lists come from the resources.
                                this.playlistExpander.description = current.description;
                                this.playlistExpander.imageUrl = current.imageUrl;
                                this.playlistExpander.author = current.author;
                                this.playlistExpander.link = current.link;
                                result = this.playlistExpander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel from onStartCommand or
                    // onDestroy can stop it partway through.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded result, which currentPlaylist is then
                            // set to.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so a save right after this writes the expanded
                                // version.
                                Audio493313_PlaylistManager.currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                            // Saving runs after the expanded broadcast, so receivers hear of the
                            // expansion even if the save then fails with ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, uri);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist current = Audio493313_PlaylistManager.currentPlaylist;
                final String uri = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(current, uri);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }

    /**
     * Cancel is caught here, on the main thread, because onHandleIntent runs intents one at a
     * time, and a cancel queued behind a long load would only run after that load ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // The flag and the state changes below reach the worker thread's running loader or
                // expander and are checked when it finishes.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
