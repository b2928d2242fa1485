/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome by local broadcast, and writes every status change to shared preferences so
 * that static helpers can read it from any context. A load reads a playlist file header and
 * rejects the file as stale when it is older than a requested max age. Otherwise it builds the
 * playlist, hands it to AudioService and stores it as the static current playlist. An expand takes
 * that current playlist, fills in its tracks from four string-array resources given by id, hands
 * the result to AudioService, replaces the current playlist and can then save it. Cancel intents
 * are caught on the main thread in onStartCommand, which flags the volatile loader, expander and
 * cancelled fields that the worker checks after each long step.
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

public class Audio493357_PlaylistManager extends IntentService {
    /**
     * Used as the shared-preferences file name for the persisted status and, through ACTION, as
     * the prefix of every action and broadcast name.
     */
    private static final String STATUS_PERSISTENCE_NAME = "com.mivorio.dev710560.app928037.Audio493357.PlaylistManager";

    private static final String STATUS_PERSISTENCE_KEY = "STATUS";

    private static final String ACTION = STATUS_PERSISTENCE_NAME + '.';

    public static final String ACTION_LOAD = ACTION + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = ACTION + "broadcast.ERROR";

    /**
     * 86400000 ms is 24 h (24*60*60*1000); it is used when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and other classes
     * can reach it through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it
     * rather than a file.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the
     * remaining intents this instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when nothing is stored;
     * valueOf throws on text that is not a constant name, which persistStatus never writes because
     * it stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PERSISTENCE_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PERSISTENCE_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_PERSISTENCE_KEY,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio493357_PlaylistManager() {
        super(Audio493357_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending loader work is cancelled unless a save is in progress; a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so cancellation is signalled here through the shared fields instead of
        // waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the built playlist, or null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND; if the loader ends cancelled but not failed, null comes back with the status left
     * at LOADING, and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loadHeader, so the time spent loading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.loadHeader(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = currentTimeMillis - loader.savedTimeMillis;
                    // With the default max age, a file saved 25 h earlier gives ageMillis
                    // 90000000, which is above 86400000, so it is STALE; a saved time in the
                    // future gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        // A max age is given and the playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets the status before broadcasting, because broadcastError and the
        // NOT_LOADED broadcast copy the current status name into EXTRA_STATUS.
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty name still goes into the error broadcast, while a null one is left out
                // by broadcastError.
                if (fileName == null || "".equals(fileName)) {
                    // We must exit
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String)null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loadPlaylist, so a cancel that arrives during loading wins over
                // any result; a built playlist is then neither broadcast nor stored as current,
                // although loadPlaylist has already passed it to AudioService.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()) ) {
                    // We must exit
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, (String)null);
                    return;
                }
                if (playlist != null) {
                    // Playlist has been loaded and handed to AudioService, so just send the broadcast
                    if (playlist != null) {
                        Intent callIntent = new Intent(ACTION_PLAYLIST_LOADED);
                        callIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current only on success, so a later EXPAND or SAVE works on
                        // this playlist.
                        currentPlaylist = playlist;
                        callIntent.putExtra(EXTRA_FILENAME, fileName);
                        callIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(callIntent);
                    }
                    return;
                } else {
                    // We must exit
                    Intent callIntent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
                    callIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed, for example STALE or
                    // NOT_FOUND as set in loadPlaylist.
                    callIntent.putExtra(EXTRA_STATUS, status.name());
                    callIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(callIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Build the full list of tracks from the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Read once into a local, so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces the current one meanwhile.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // A missing extra yields 0, which is not a valid resource id for
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
                    // A null file name passes this test, so a save may be requested without a
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // This tests only the flag set before expansion starts; a cancel that arrives
                    // during expand is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand or onDestroy can reach the running expander.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String filesArray[] = resources.getStringArray(filesResId);
                                String titlesArray[] = resources.getStringArray(titlesResId);
                                String descriptionArray[] = resources.getStringArray(descriptionsResId);
                                String trackTypesArray[] = resources
                                        .getStringArray(trackTypesResId);
                                // Copies the header fields the expander constructor does not take,
                                // so the built playlist keeps them.
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                playlist = expander.expand(filesArray,
                                        titlesArray, descriptionArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    // A null expander means expansion never started (no resources),
                    // and the branch below then reports ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        // playlist stays null when getResources returned null, which leads to
                        // ERROR_EXPANDING.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Let AudioService know that the playlist has been expanded
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Send a broadcast so the activity 'knows' the playlist
                                Intent callIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
                                callIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                callIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(callIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers learn of
                            // the expansion before they get SAVED or an error.
                            if (doSave) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String)null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its arguments, so even an invalid request passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which may be null; savePlaylist turns a null
                // playlist into ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * Writes the playlist through a new loader that wraps it; a null playlist, a null or empty
     * name, or an IOException falls through to ERROR_SAVING and an error broadcast that carries
     * the name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets onStartCommand cancel the write like a load, while
            // onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, (String)null);
    }

    /**
     * Every status change goes through here, so the persisted copy read by readStatus matches the
     * field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_PERSISTENCE_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent callIntent = new Intent(ACTION_PLAYLIST_SAVED);
        callIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(callIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(STATUS_PERSISTENCE_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs, and the worker thread blocks briefly while it does.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    /**
     * Null arguments are left out of the intent rather than put in as null extras, so receivers
     * see those extras as absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent callIntent = new Intent(ACTION_ERROR);
        callIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            callIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            callIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(callIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not a running instance, so they need no binding and
     * report the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
