/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through local broadcasts. Queued intents are handled one at a time in onHandleIntent,
 * while a cancel request is caught earlier in onStartCommand so it can interrupt work already
 * under way. Every step records a status both in a field and in private shared preferences, so the
 * static query helpers can read it from other components, and error broadcasts carry that status
 * name. A successful load or expansion becomes the static current playlist, which EXPAND and SAVE
 * then use as input, so EXPAND needs a prior LOAD or setCurrentPlaylist call.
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

public class Audio493304_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared by every caller in the
     * process; null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing in this class
     * resets it to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each load or save so that cancel and onDestroy act on the loader currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.";
    }

    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.action.CANCEL";

    // Status
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status name is stored in the shared preferences file used by readStatus
     * and saveStatus.
     */
    private static final String STATUS = "STATUS";

    // Load extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Playlist extras
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";

    // Expansion extras
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Error broadcasts
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493304.PlaylistManager.broadcast.ERROR";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493304_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; otherwise it rebuilds the enum
     * from the name that saveStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audio493304_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio493304_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio493304_PlaylistManager() {
        super("Audio493304_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left alone so a write in progress is not marked cancelled when
        // the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a loader or
     * expander that the worker is still running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel expansion
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Setting the status first matters because sendError puts the current status name
                // into the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist loaded just before a cancel is dropped rather than published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Send broadcast
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio493304_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Send broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current, so it depends on a previous load
                // or setCurrentPlaylist.
                final Playlist collapsedPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (collapsedPlaylist != null) {
                    final String playlistId = collapsedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            if(expander != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed to the expander together as one set.
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Header fields of the collapsed playlist are copied so the
                                // expanded playlist keeps them.
                                expander.description = collapsedPlaylist.description;
                                expander.imageUrl = collapsedPlaylist.imageUrl;
                                expander.author = collapsedPlaylist.author;
                                expander.link = collapsedPlaylist.link;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() is reported here instead of the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before it replaces the
                        // collapsed one as current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Send broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio493304_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens only after the expanded playlist has been published, so
                        // receivers see EXPANDED before SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //The cancel action is handled in onStartCommand()
            }
        }
    }

    /**
     * On success the status moves SAVING then SAVED and a saved broadcast follows; an IOException
     * gives ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader is created for each save and stored in the field, which is why
            // onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the header loads, is neither cancelled nor failed and is young
     * enough; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from when loading began, not from when the header finished
                // reading.
                final long start = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageInMillis = start - loader.savedTimeMillis;
                    // With a limit of 86,400,000 ms, a file saved 90,000,000 ms before start is
                    // STALE; a negative age, meaning saved after start, is also STALE; a limit of
                    // 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Extras are added only when present, so receivers must allow either the filename or the
     * playlist id to be missing.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every status change is stored in both places so that this instance and the static readers
     * stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493304.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }
}
