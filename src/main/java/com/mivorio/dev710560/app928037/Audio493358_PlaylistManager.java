/*
 * Runs playlist loading, expanding and saving as queued background jobs, driven by intents and
 * reported back through local broadcasts. Callers build intents with the LOAD, EXPAND, SAVE or
 * CANCEL actions; each job runs one at a time on the worker thread, updates a PlaylistStatus and
 * sends one of the broadcast actions, usually the loaded, expanded, saved or error one. The status
 * is kept both in a field and in private SharedPreferences, so the static query methods can read
 * it through any ContextWrapper without a service instance. A loaded or expanded playlist is kept
 * in a static field that the SAVE and EXPAND jobs then read. CANCEL is acted on in onStartCommand
 * on the main thread, which flags the running loader or expander while the worker is still busy.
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
 * The base class handles intents sequentially on a single worker thread, so a LOAD, EXPAND or SAVE
 * never overlaps another in the same instance.
 */
public class Audio493358_PlaylistManager extends IntentService {

    /**
     * Broadcast actions
     */
    public static String getActionPrefix() { return "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager."; };
    public static final String ACTION_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SUFFIX_ERROR = "broadcast.ERROR";

    /**
     * Actions accepted in invoking intents
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager.action.CANCEL";

    /**
     * Extras accepted in intent
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras passed with broadcasts
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev710560.app928037.Audio493358.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Marked volatile because the worker thread writes it while onDestroy and the broadcast
     * helpers read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load or save, so cancel and onDestroy act on whichever loader ran most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static and shared by every instance; it is set only by the loaded and expanded broadcasts or
     * setCurrentPlaylist, and read by the EXPAND and SAVE jobs.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Invoke to load the playlist from the given file, without a maximum age. This will store the
     * resulting Playlist in a known location once it is loaded.
     * @see com.mivorio.dev710560.app928037.Audio493358_PlaylistManager#getCurrentPlaylist()
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio493358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, while an intent without
        // this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio493358_PlaylistManager() {
        super("Audio493358_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading as well as saving-or-expanding, so during an expand both this
     * and isSavingOrExpanding return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field for this instance's broadcasts and persists the status for readers in
     * other components, in that order.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the current status is SAVING, the loader is not marked cancelled on destroy.
        // Otherwise a loader still loading or saving is flagged, and a running or pending expander
        // is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException, recording the
     * reason in the status; the caller picks the broadcast from that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is sampled before loadHeader so the time spent reading does not add to the
                // computed age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                // A cancelled or failed loader yields null, and the caller then decides
                // between the cancelled and not-loaded broadcasts.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // For example, if the header was saved 1,800,000 ms before the sample, the age is
                // 1,800,000, which passes the default 86,400,000 limit. A negative age, meaning a
                // saved time after now, is also treated as stale.
                final long ageMillis = currentTimeMillis - loader.savedTimeMillis;
                if (maxAgeMillis > 0) {
                    if (ageMillis < 0 || ageMillis > maxAgeMillis ) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                // Only reached after the header checks pass; the status becomes FRESH before
                // AudioService is told about the new playlist.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException ne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked from three sources: the flag set by onStartCommand,
                    // the loader and any expander left from an earlier EXPAND. Any of them turns
                    // the result into CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist made current by an earlier load or expand; with
                // none, it ends in ERROR_EXPANDING with no id.
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String id = null;
                String sourcePath = null;
                if (playlist != null) {
                    id = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    sourcePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still allows save to be true here, because savePlaylist
                    // checks the name itself and reports ERROR_SAVING.
                    boolean save = !"".equals(sourcePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts ends the job early, with the
                    // source playlist's id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander copies the source playlist's description, image URL,
                                // author and link so the expanded playlist keeps them.
                                final Playlist.PlaylistExpander builder = expander;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                // The four arrays are passed to expand in files, titles,
                                // descriptions, track-types order, and build then gives the new
                                // playlist.
                                expandedPlaylist = builder.expand(files, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expand is checked before the result, so a built playlist is
                    // dropped if the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is passed the expanded playlist, which the broadcast
                            // also makes current.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Saving comes after the broadcast, so the SAVING and then SAVED or
                            // ERROR_SAVING status replaces EXPANDED in the stored status.
                            broadcastPlaylistExpanded(sourcePath, expandedPlaylist);
                            if (save) {
                                savePlaylist(expandedPlaylist, sourcePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist and filename are not checked here; savePlaylist reports
                // ERROR_SAVING if either is unusable.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Can't get here unless onStartCommand has been invoked first and sets the cancelled var.
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast. Every other path falls through to
     * ERROR_SAVING and an error broadcast, including a null playlist, a null or empty name and a
     * write IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write, which replaces the loader field,
            // so a cancel during the write reaches this loader.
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

    /**
     * Called by the system each time a client calls startService(Intent).
     * The service is stopped with {@link #stopSelf(int)} and
     * {@link #stopSelf()} or by system when appropriate. The only action handled here is
     * ACTION_CANCEL; every intent is then passed on to the base implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions we know about are ...
        // ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags reach a job
            // already running on the worker thread. The CANCEL intent itself is still queued and
            // later ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Ask for all ops to stop
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf is called here, but jobs in progress stop only when they see the
                // cancelled state.
                stopSelf();
            }
        }
        // Call base impl.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + ACTION_SUFFIX_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see it.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_SUFFIX_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading gave no playlist, such as STALE, NOT_FOUND
        // or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + ACTION_SUFFIX_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist with the expanded one, so a later SAVE writes the
            // expanded version.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_SUFFIX_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are added only when non-null. The status extra is whatever
     * setStatus stored last, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_SUFFIX_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next broadcast is sent.
                editor.commit();
            }
        }
    }

}
