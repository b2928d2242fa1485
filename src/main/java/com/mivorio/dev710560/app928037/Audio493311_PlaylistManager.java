/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a status through setStatus,
 * which keeps it in a volatile field and commits it to private shared preferences, so the static
 * readStatus helpers can check progress from other components. A loaded or expanded playlist is
 * kept in the static lastPlaylist, which EXPAND and SAVE then work on, so a successful load must
 * come first. CANCEL is acted on in onStartCommand by flagging the running loader or expander.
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

public class Audio493311_PlaylistManager extends IntentService {
    private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app928037.Audio493311.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    private static final String ACTION_BASE =
            "com.mivorio.dev710560.app928037.Audio493311.PlaylistManager";
    /**
     * Extras use a different base than actions and result broadcasts, so names that begin with
     * getPrefix never match an extra key.
     */
    private static final String EXTRA_BASE =
            "com.mivorio.dev710560.app928037.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    public static final String RESULT_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
    public static final String RESULT_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String RESULT_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String RESULT_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
    public static final String RESULT_ERROR = ACTION_BASE + ".broadcast.ERROR";

    /**
     * Static, so it stays set across separate intents and service instances for as long as the
     * process lives; EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio493311_PlaylistManager() {
        super("Audio493311_PlaylistManager");
    }

    /**
     * Returns the action base plus a dot, which begins every action and result broadcast name; for
     * example, RESULT_ERROR is this prefix followed by "broadcast.ERROR".
     */
    public static String getPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; after that it returns the constant
     * whose name was committed last.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = contextWrapper.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is used however old it is.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist newLastPlaylist) {
        lastPlaylist = newLastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save writes its file through the loader, so the loader is left alone while SAVING; the
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // DO NOT cancel while saving
        if (PlaylistStatus.SAVING != status)
            if (null != loader && (loader.isPending()||loader.isRunning()) )
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (null != expander && (expander.isPending() || expander.isRunning()) )
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Reads only the header first and checks its age before building the playlist, so a stale or
     * failed file is never turned into tracks. Returns null on cancel, failure, staleness or a
     * missing file and leaves the reason in status; only a FRESH result is also passed to
     * AudioService.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before loadHeader so that time spent opening does not count toward the
                // file's age.
                long nowMillis = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing to read
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    if (maxAgeMillis > 0L) {
                        long millisAgo = nowMillis - loader.savedTimeMillis;
                        // Example: with the 24-hour default of 86,400,000 ms, a file saved 25
                        // hours ago gives millisAgo 90,000,000 and is STALE; a saved time later
                        // than now gives a negative value and is also STALE.
                        if (millisAgo < 0L || millisAgo > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException, which it extends, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a
     * new loader that wraps the playlist writes the file: success broadcasts SAVED and returns,
     * and an IOException falls through to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Send broadcast
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast
                    broadcastSaved(filename);
                    return; // to avoid broadcastError
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Send broadcast
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each handler first sets the in-progress status, so readers see LOADING, EXPANDING or SAVING
     * while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            boolean isLoadAction = ACTION_LOAD.equals(action);
            if (isLoadAction) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*60*60*1000);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Send broadcast
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, so a cancel that arrives mid-load replaces
                    // any result with CANCELLED_LOADING, even a playlist that was already built.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Send broadcast
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            {
                                // Send broadcast
                                Intent result = new Intent();
                                result.setAction(RESULT_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that reacts
                                // to it can already get the playlist from getLastPlaylist.
                                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.setLastPlaylist(playlist);
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            {
                                // Send broadcast
                                Intent result = new Intent();
                                result.setAction(RESULT_PLAYLIST_NOT_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // status still holds the reason set in loadPlaylist, for example
                                // STALE, NOT_FOUND or ERROR_LOADING.
                                result.putExtra(EXTRA_STATUS, status.name());
                                result.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // take the last playlist
                // use IDs Intent extras to expand
                Playlist lastPlaylist =
                        com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.getLastPlaylist();
                if (null == lastPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send broadcast
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist;
                    // Kept so that error broadcasts sent after expansion still name the playlist
                    // that was being expanded.
                    String originalPlaylistId = lastPlaylist.id;
                    // All four array IDs must be supplied, because a missing extra gives 0 and
                    // getStringArray has no resource for 0.
                    int fileNamesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the extra asks for it and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a CANCEL handled in onStartCommand sets this flag; here it stops the
                    // expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send broadcast
                        broadcastError(null, lastPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (null != lastPlaylist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander starts from the last playlist's id and title and
                                // copies its description, image, author and link, so the result
                                // keeps the original metadata and takes its tracks from the four
                                // arrays.
                                expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                                if (null != expander) {
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = lastPlaylist.description;
                                    expander.imageUrl = lastPlaylist.imageUrl;
                                    expander.author = lastPlaylist.author;
                                    expander.link = lastPlaylist.link;
                                    expandedPlaylist =
                                            expander.expand(fileNames, titles, descriptions, trackTypes).
                                                    build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand/build wins over a built result.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send broadcast
                        broadcastError(null, originalPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        {
                            // Send broadcast
                            if (null != expandedPlaylist) {
                                Intent result = new Intent();
                                result.setAction(RESULT_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist, so a later SAVE writes the
                                // expanded version.
                                com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.setLastPlaylist(expandedPlaylist);
                                result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send broadcast
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports a null last playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist =
                        com.mivorio.dev710560.app928037.Audio493311_PlaylistManager.getLastPlaylist();
                savePlaylist(playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService queues each intent for the worker thread from here, so handling CANCEL at this
     * point reaches the loader or expander that is running now instead of waiting behind it; the
     * CANCEL intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader)
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call made just after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(RESULT_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * EXTRA_STATUS carries the current status so receivers can tell which step failed; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(RESULT_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            result.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(result);
    }
}
