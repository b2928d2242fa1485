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
 * IntentService runs queued intents one at a time on a single worker thread. Only CANCEL is acted
 * on at once, in onStartCommand(), while a load, save or expand may be running.
 */
public class Audio493320_PlaylistManager extends IntentService {

    /**
     * Action strings are built from getActionPrefix(), so a change to the prefix renames every
     * action and broadcast together. Receivers registered with literal strings would then stop
     * matching.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys use a different fixed prefix from the actions. Senders and receivers must use
     * these constants, not rebuilt strings.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Stores the status of the Playlist, for use in determining the state of the PlaylistService.
     * It is also kept in the SharedPreferences, see setStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from the main thread in onStartCommand() and read on the worker thread, hence volatile.
     * It is never reset, so once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and outlives the service. It is replaced after a
     * successful load or expansion, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Returns the prefix (including trailing period) for the playlist activity action strings.
     * @return the prefix
     */
    public static String getActionPrefix() { return "com.mivorio.dev710560.app928037.Audio493320.PlaylistManager."; }

    /**
     * Creates an Intent to request a playlist file to be loaded.
     * After this intent is processed, a broadcast is sent with
     * ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED for the caller to handle.
     * The Service Component Name is embedded in this Intent so that it is unnecessary
     * for the caller to do so.
     * @param context The Context used to build the ComponentName of the Service.
     * @param filename The playlist filename
     * @return The Intent to start the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent go to this service, so callers need not set a
        // ComponentName.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493320_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is accepted whatever its age; see loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Gets the current Playlist that is loaded.
     * @return The Playlist, or null if there is no Playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the current Playlist that is loaded.
     * @param playlist The Playlist to set as the current Playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Is a Playlist currently being loaded or expanded?
     * @param context The Context in which to get the SharedPreferences
     * @return true if a Playlist is currently being loaded or expanded, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // The status is read from the preferences, not from the instance field, so it works from
        // any Context even when the service is not running.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a Playlist currently being expanded?
     * @param context The Context in which to get the SharedPreferences
     * @return true if a Playlist is currently being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a Playlist currently being saved or expanded?
     * @param context The Context in which to get the SharedPreferences
     * @return true if a Playlist is currently being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current PlaylistStatus from the SharedPreferences.
     * @param context The Context in which to get the SharedPreferences
     * @return The PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in saveStatus(), or status written there is
        // never seen here.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant. Renaming a constant breaks reading values stored earlier.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio493320_PlaylistManager() {
        super("Audio493320_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the Service is terminated. This happens if the Service is explicitly stopped,
     * or if it is stopped by the OS to free up resources.
     * Cancels a running load (unless a save is underway) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // Avoid corrupting the playlist file if a save is underway.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is marked cancelled by setting its state directly, while the expander
            // uses cancel(). The same pairing is used in onStartCommand().
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        // Called last, after the running work has been told to stop.
        super.onDestroy();
    }

    /**
     * Sets the playlist status in the preferences.
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field drives the EXTRA_STATUS value in broadcasts within this instance. The
        // preference copy is what the static is*() and getStatus() calls see.
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoading() is true even for a request
                // that fails at once on an empty filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default 24 hours in milliseconds
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Blocks this worker thread until loading finishes or is cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Note short-circuit testing will prevent NPE if 2nd and 3rd test fail
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked before the result, so a playlist that did load
                        // is still reported as cancelled. Note that loadedPlaylist is not replaced
                        // in that case.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // Saves whatever static playlist is current when this intent is handled, not one
                // captured when the intent was sent.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so a concurrent setLoadedPlaylist() cannot change the playlist part
                // way through expansion.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // A missing resource id defaults to 0. getStringArray(0) then throws
                // Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackIdsResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null filename still counts as "not empty" here. savePlaylist() then rejects it
                // and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander replaces any earlier one, so a CANCEL arriving now
                        // reaches this one.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);


                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackIds = resources.getStringArray(trackIdsResId);

                            // The expander starts from the id and title only, so the other
                            // metadata is copied across by hand.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.link = currentPlaylist.link;
                            // The four arrays are passed in this order. They come from separate
                            // resources, so their lengths are not checked against each other here.
                            expandedPlaylist =
                                    playlistExpander
                                        .expand(files, titles, descriptions, trackIds)
                                        .build();
                        }
                        // else expandedPlaylist remains null
                    }
                    // else if getResources() == null, expandedPlaylist remains null
                }
                // If cancelled during expansion, update the UI to say cancelled, and send an error broadcast.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The loadedPlaylist is replaced before any save, so the save writes the
                    // expanded playlist.
                    broadcastPlaylistExpanded(currentPlaylist, expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * {@inheritDoc}
     * A CANCEL request is handled here right away, before it is queued for onHandleIntent(),
     * so that a running load or expansion can be cancelled.
     * @param intent the Intent to process
     * @param flags additional flag Intent.START_FLAG_REDELIVERY or Intent.START_FLAG_RETRY
     * @param startId The id to use when stopping the service
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                // The flag is checked only between steps in onHandleIntent(). Running work is
                // stopped through the loader and expander below.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy(), which cancels the work again. Any intents still
                // queued are discarded.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSuccess = false;
        // The status is set to ERROR_SAVING and an error is broadcast for a null playlist as well
        // as for a null or empty name.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy() and CANCEL can reach it. onDestroy() leaves it
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    saveSuccess = true;
                    // Any exception other than IOException escapes this method without setting an
                    // error status.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Loads the Playlist from the given file using the Playlist.PlaylistLoader.
     * @param filename The playlist filename
     * @param maxAgeInMilliseconds The maximum age of the file; 0 or less accepts any age.
     * @return The Playlist, or null if it was not loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so slow loading does not add to the file's
                // age.
                long presentTime = System.currentTimeMillis();
                playlistLoader.loadHeader(this, filename);
                // If playlist was not cancelled, playlistLoader has it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, a file last modified at 1,000 with a present time of 4,000 is
                    // 3,000 ms old. This is accepted for a max age of 3,000 and rejected for
                    // 2,999.
                    long playlistFileAge = presentTime - playlistLoader.savedTimeMillis;
                    if (maxAgeInMilliseconds <= 0
                            || (playlistFileAge >= 0 && playlistFileAge <= maxAgeInMilliseconds)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }  else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(Audio493320_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio493320_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio493320_PlaylistManager.ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only here and in broadcastPlaylistExpanded(), so
            // receivers that call getLoadedPlaylist() see the new one.
            loadedPlaylist = playlist;
            intent.putExtra(Audio493320_PlaylistManager.EXTRA_FILENAME, playlistFilename);
            intent.putExtra(Audio493320_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(Audio493320_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers why nothing loaded: STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(Audio493320_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio493320_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist origPlaylist, Playlist expandedPlaylist) {
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio493320_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(Audio493320_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio493320_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setStatus() must run before this call, since the extra carries the status at send time.
        intent.putExtra(Audio493320_PlaylistManager.EXTRA_STATUS, status.name());
        // Null filename or id means the extra is left out, not sent as null.
        if (filename != null) {
            intent.putExtra(Audio493320_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio493320_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493320.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus() call right after sees the new
                // value.
                editor.commit();
            }
        }
    }
}
