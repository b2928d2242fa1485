/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and accepts it only if it is recent enough. EXPAND builds a new playlist from the
 * current one plus four string-array resources and can then save it, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can poll it through readStatus, and results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * so a LOAD or a setCurrentPlaylist call must come first.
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

public class Audio493316_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result, error and save notice goes out through this local
     * broadcaster.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by all instances and static callers; set by a successful load or expand and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL in onStartCommand on the main thread and checked by the worker after a load
     * and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or the writer of the current save, so CANCEL and
     * onDestroy can mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio493316_PlaylistManager() {
        super("Audio493316_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns the age check off so the saved file
     * is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio493316_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may still be busy on the worker
            // thread, so this is the only place a cancel can reach a running load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on so IntentService queues it for
        // onHandleIntent, which does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The value is in milliseconds, because loadPlaylist compares it with an age
                // computed from System.currentTimeMillis. The default 24*60*60*1000 is 86,400,000
                // ms, one day.
                final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

                // An empty or missing file name ends the load with ERROR_LOADING. setStatus must
                // run first, because broadcastError reads the status field for its extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeSecs);

                // This is checked before the result. If loadPlaylist returned a playlist, it has
                // already set FRESH and told AudioService, yet a cancel during the load still
                // reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if ((playlist != null)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist becomes the one that later EXPAND and SAVE intents work
                        // on.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Without a playlist, the status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, is sent so receivers can tell why.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a setCurrentPlaylist call from another thread during
                // expansion does not change which playlist is expanded.
                final Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept for the cancel and error broadcasts, which report the source playlist's id.
                final String sourcePlaylistId = originalPlaylist.id;
                boolean savePlaylist = false;
                // All four extras must name string-array resources. A missing extra gives id 0,
                // which names no resource, so getStringArray would throw
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null file name still passes this test and reads the flag, and savePlaylist
                // then ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if ((originalPlaylist != null)) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (playlistExpander != null) {
                            String list[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // These copies carry the original's description, image URL, author and
                            // link into the built playlist.
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.link = originalPlaylist.link;
                            playlist = playlistExpander.expand(list, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Tested before the result so that a stop during expand is reported as
                // cancelled, not as an error.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (playlist != null) {
                        // The status is set before AudioService is told and before the broadcast,
                        // so a status read in response already shows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, before it replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and sets its own SAVING and
                        // then SAVED or ERROR_SAVING, so the stored status ends as the save's
                        // outcome.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setCurrentPlaylist stored; with
                // none, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a pending or running load is marked
        // CANCELLED when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // A pending or running expansion is always cancelled here, whatever the status.
        if ((playlistExpander != null)) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when the header reads without failure or cancel and the saved time
     * is within maxAgeSecs. Otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        Playlist playlist = null;

        // Replaces any earlier loader or writer in the field, so from now on a CANCEL targets this
        // load.
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            try {
                // Taken before the header is read, so read time does not count toward the age.
                // With the one-day default of 86,400,000: saved 2 hours earlier gives age
                // 7,200,000 and FRESH, saved 25 hours earlier gives 90,000,000 and STALE. A saved
                // time later than now gives a negative age, which is STALE unless the limit is 0
                // or less.
                long now = System.currentTimeMillis();
                playlistStore.loadHeader(Audio493316_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        long age = now - playlistStore.savedTimeMillis;
                        if ((maxAgeSecs <= 0) || ((age >= 0) && (age <= maxAgeSecs))) {
                            // A cancelled load leaves playlist null and the status at LOADING,
                            // unless an exception sets it.
                            playlist = playlistStore.createPlaylist(Audio493316_PlaylistManager.this);

                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is told apart from other read failures, so receivers of
                // PLAYLIST_NOT_LOADED can see NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces playlistStore, so a CANCEL arriving now would mark it, while
            // onDestroy leaves it alone because status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStore) {
                try {
                    playlistStore.writeFile(Audio493316_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each change goes to the field, which broadcastError and onDestroy read, and to shared
     * preferences under STATUS, which readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Receivers always get the current status name. The file name and playlist id are added only
     * when non-null, so load errors carry a file name and expand errors carry the source playlist
     * id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if ((null != settings)) {
            SharedPreferences.Editor editor = settings.edit();
            if ((null != editor)) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the step that
                // follows sends its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. The value is the last one any instance wrote and
     * onDestroy does not reset it, so after the service stops it still shows the final state. A
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if ((null != settings)) {
            String key = "STATUS";
            if (settings.contains(key)) {
                String statusStr = settings.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE then use without a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the stored status rather than the field, so any component with a context
     * can call them even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * This name ends with a dot, so it is not SETTINGS_NAME, the preferences file that saveStatus
     * and readStatus use.
     */
    public static String getPrefsName() {
        return "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.";
    }

    /**
     * Each broadcast sent with these actions carries CATEGORY_DEFAULT and goes through
     * LocalBroadcastManager, so receivers must register there.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.broadcast.ERROR";

    /**
     * Private, so only this class can build request intents, as createLoadIntent does for LOAD.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SETTINGS_NAME = "com.mivorio.dev710560.app928037.Audio493316.PlaylistManager";
}
