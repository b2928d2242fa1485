/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private shared preferences, so the static is* helpers can read
 * progress from any context without a service instance. A successful load or expansion hands the
 * playlist to AudioService and then stores it in the static currentPlaylist, which save and expand
 * requests read as their input. Cancel requests are caught in onStartCommand on the main thread,
 * where they flag the running loader or expander while the worker is still busy.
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

public class Audio493327_PlaylistManager extends IntentService
{
    /**
     * Request actions; each starts with P_PREFIX plus a dot, the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493327.PlaylistManager.action.EXPAND";

    private static final String P_PREFIX = "com.mivorio.dev710560.app928037.Audio493327.PlaylistManager";

    // Extras use a prefix without the audio component id.
    private static final String E_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager";

    /**
     * Broadcast actions sent through the local broadcast manager; like the request actions they
     * start with P_PREFIX plus a dot.
     */
    private static final String ACTION_PLAYLIST_SAVED = P_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = P_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = P_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = P_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = P_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = E_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = E_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = E_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = E_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = E_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = E_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = E_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = E_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = E_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It applies only when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and checked by the worker after loading and before expanding;
     * nothing in this class clears it while the instance lives.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; sendError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance; load and expand replace it, while save and
     * expand read it.
     */
    private static Playlist currentPlaylist;

    public Audio493327_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super(Audio493327_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD request; the max age of 0 turns off the staleness check, because
     * loadPlaylist compares ages only when the limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                ACTION_LOAD, null, context,
                Audio493327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist, or null after setting the reason: CANCELLED_LOADING, ERROR_LOADING,
     * STALE or NOT_FOUND. The header is read first, so a stale or failed file is rejected before
     * createPlaylist runs. The loader is kept in the field so a cancel request can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return newPlaylist;
        }

        try {
            // The time is taken before the header is read, so the time spent reading does not
            // count towards the file's age.
            final long timeNow = System.currentTimeMillis();
            loader.loadHeader(this, fileName);

            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return(newPlaylist);
            }

            // Example: with the default limit of 86,400,000 ms, a file saved 25 hours ago has an
            // age of 90,000,000 ms and is STALE. A save time later than now gives a negative age,
            // which is also STALE.
            long fileAge = timeNow - loader.savedTimeMillis;

            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return(newPlaylist);
            }

            newPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent makes the playlist current and broadcasts
            // it.
            AudioService.onPlaylistLoaded(newPlaylist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return(newPlaylist);
    }

    /**
     * Reads the status persisted by saveStatus and defaults to UNKNOWN when nothing is stored yet.
     * A stored name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(P_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = Enum.valueOf(
                    PlaylistStatus.class,
                    value);
        }
        return(status);
    }

    /**
     * Every request and broadcast action of this service starts with this string, so receivers can
     * match on it.
     */
    public static String getActionPrefix()
    {
        return P_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio493327_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, ends in ERROR_SAVING and an ERROR broadcast
     * without writing anything. While writing, status stays SAVING, so onDestroy leaves the loader
     * alone.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (null == loader) {
            return;
        }

        try {
            loader.writeFile(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileName);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
    }

    /**
     * Updates both copies of the status. saveStatus uses commit(), which writes synchronously, so
     * getStatus in other contexts sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus ps)
    {
        SharedPreferences prefs = getSharedPreferences(P_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, ps.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name. The file name and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void sendError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return(getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, since an expansion can end with a save.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return(status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return(status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before the first onHandleIntent, so the manager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A write in progress is left to finish; otherwise a loader that is running or pending is
        // cancelled. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading reports true
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent sends 0, which skips
                // the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(fileName, maxAge);

                // A cancel seen after loading overrides the result: even a loaded playlist is
                // dropped, and an ERROR broadcast with CANCELLED_LOADING is sent.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the LOADED broadcast, so receivers
                        // can fetch it with getCurrentPlaylist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here holds the reason set by loadPlaylist, such as STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion rebuilds the current playlist from four string-array resources whose
                // ids come from the intent; with no current playlist it fails at once.
                Playlist newPlaylist = null,
                        playlist = currentPlaylist;

                String playlistId = null;
                String saveFileName = "";
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                // A missing resource-id extra becomes 0.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                // A missing file name is null, which passes the empty test below; if a save is
                // then requested, savePlaylist receives null and reports ERROR_SAVING.
                saveFileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in the field before expand runs, so a cancel
                        // request on the main thread can reach it during expansion.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is built from the id and title alone, so the remaining
                            // metadata is copied across for the expanded playlist to keep it.
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards any playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;

                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist; it only becomes current at the next step.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        // Broadcast an intent to report that the expanded playlist is ready.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the broadcast, so status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, saveFileName);
                    }
                    return;

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // onHandleIntent would reach a cancel only after the running request finished, so the
            // flags are set here instead; the intent still goes to super, and onHandleIntent does
            // nothing with it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread while the worker thread may be busy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so onDestroy also runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
