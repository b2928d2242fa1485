/*
 * Runs playlist work as an IntentService: load intents read a saved playlist file and check its
 * age, expand intents build a fuller playlist from the cached one plus string-array resources, and
 * save intents write the cached playlist to a file. onHandleIntent handles queued intents one at a
 * time on the worker thread. onStartCommand reacts to cancel intents at once on the main thread,
 * through the volatile cancelled, loader and expander fields. Each step records a PlaylistStatus
 * both in the instance and in private SharedPreferences, so static helpers such as getStatus and
 * isLoading can report progress without a service reference. Results go out as local broadcasts,
 * and the last loaded or expanded playlist is kept in a static field that expand and save read as
 * their input.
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

public class Audio493322_PlaylistManager extends IntentService
{

    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.action.SAVE";
    /**
     * ACTION_CANCEL is acted on in onStartCommand, so it does not wait in the queue behind the
     * work it cancels.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when the extra is absent a load uses DEFAULT_PLAYLIST_MAX_AGE_MS, and zero
     * or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name() string in the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four _RES_ID extras name string-array resources that the expander reads side by side;
     * each defaults to 0 when missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only on an expand intent, together with EXTRA_FILENAME; false when absent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for each failure and cancellation, with EXTRA_STATUS and, when known, the filename or
     * the source playlist id.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.broadcast.ERROR";

    // Preferences
    private static final String PLAYLIST_PREFS_FILENAME = "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager";
    /**
     * Single key under which the latest status name is stored; getStatus reads it and putStatus
     * writes it.
     */
    private static final String PLAYLIST_PREF_STATUS = "STATUS";

    /**
     * 86,400,000 ms is 24 hours, so a saved playlist older than a day counts as stale when the
     * load intent gives no max age.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 86400000L;

    // Load & expand
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read by the worker between steps, so volatile
     * makes the write visible across the two threads; loader and expander are volatile for the
     * same reason, since onStartCommand and onDestroy cancel them while the worker uses them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Cached reference to current playlist
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so none may be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;



    public Audio493322_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio493322_PlaylistManager");
    }



    // Public...
    // -------------------------------------------------------------------------------------------------------


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist skip the staleness check, so a load started from
        // here accepts a saved file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }



    // Returns current status of load/expand/save operation
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. The stored value is an enum name written by putStatus;
        // when nothing is stored the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_FILENAME, 0);
        if (prefs != null)
        {
            // Can't be sure these preferences have been set!
            if (prefs.contains(PLAYLIST_PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;
    }



    // Returns current cached copy of loaded playlist
    static Playlist getCurrentPlaylist()
    {
        // Static, so it outlives a single service instance: onHandleIntent replaces it after each
        // successful load or expand, and expand and save take it as their input.
        return currentPlaylist;
    }



    // Store a copy of current playlist for faster access
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }



    // See if playlist is being loaded or expanded
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // An expand counts as loading too, so this is also true while EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }



    // See if playlist is being expanded
    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }



    // See if playlist is being saved or expanded...
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        // SAVING is set both by ACTION_SAVE and by the save step that can follow an expand.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }







    // Service methods...
    // -------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    /**
     * While status is SAVING, the loader that savePlaylist assigned is left alone, so stopping the
     * service does not cancel a file write; a loader is cancelled by setting its state directly,
     * an expander through cancel().
     */
    @Override
    public void onDestroy()
    {
        // Cancel a pending or running load (but not a save)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel a pending or running expand
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Handle possible cancellation
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel reaches the loader
            // or expander while the worker is still busy with an earlier intent; the cancel intent
            // is still passed on, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                // Indicate we're cancelling...
                cancelled = true;

                // Cancel load...
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Cancel expand...
                if (expander != null)
                    expander.cancel();

                // Once the service is allowed to stop, onDestroy runs and cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }

        // Delegate remainder of work
        return super.onStartCommand(intent, flags, startId);
    }






    // Handle delegated work for IntentService
    // -------------------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each branch sets a status before broadcasting, because broadcastError copies the current
        // instance status into the intent.
        if (intent != null)
        {
            // Determine the action intended
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Indicate we're loading...
                setStatus(PlaylistStatus.LOADING);

                // Determine arguments
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0 here, so the 24-hour default applies only to
                // intents built elsewhere without this extra.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DEFAULT_PLAYLIST_MAX_AGE_MS);

                // Did we receive arguments?
                if (filename == null || "".equals(filename))
                {
                    // A null or empty filename fails at once; the error broadcast carries
                    // ERROR_LOADING, and an empty name is still included as the filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMS);

                // Did user cancel?
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Any of three signals counts: the cancel flag, a cancelled loader, or a
                    // cancelled expander left over from an earlier expand. A cancel takes priority
                    // over any playlist that was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Now send whatever we got
                if (playlist == null)
                {
                    // Send fail message
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Normally the status loadPlaylist set on failure, STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                else
                {
                    // Store a copy of current playlist for faster access
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The cache is replaced before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            // Expand playlist
            else if (ACTION_EXPAND.equals(action))
            {
                // Indicate we're expanding...
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Determine arguments
                Playlist source = currentPlaylist;
                // Expansion works only from the cached playlist, so a load or setCurrentPlaylist
                // must come first; otherwise ERROR_EXPANDING is broadcast with no filename or id.
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String sourceID = source != null ? source.id : null;
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, which passes this test, and savePlaylist then
                // reports ERROR_SAVING for it; only an empty filename turns the save off.
                final boolean saveAfterLoading = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The flag is checked once, before building; a cancel that arrives later is seen
                // through expander.isCancelled().
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,sourceID);
                    return;
                }
                else if (source != null)
                {
                    // Get resources
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Create expander
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null)
                        {
                            // Create expanded playlist
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descrs = resources.getStringArray(descrsResID);
                            String[] types = resources.getStringArray(typesResID);

                            // Copy globals...
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            // The expanded playlist starts from the source's description, image,
                            // author and link.
                            expander.link = source.link;

                            // Write
                            playlist = expander.expand(files, titles, descrs, types).build();
                        }
                    }
                }

                // Did user cancel?
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during expand() discards whatever was built and keeps the previous
                    // cached playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,sourceID);
                    return;
                }

                // Now send whatever we got
                if (playlist == null)
                {
                    // Reached when getResources() returned null or the build produced null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,sourceID);
                }
                else
                {
                    // Update status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);

                    // Indicate success...
                    Intent broadcast = new Intent();
                    // AudioService is told first, then the cache is replaced and the broadcast
                    // sent; the optional save runs last, so listeners get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);

                    // Now save playlist if request...
                    if (saveAfterLoading)
                        savePlaylist(playlist, saveFilename);
                }

            }

            // Save playlist
            else if (ACTION_SAVE.equals(action))
            {
                // Indicate we're saving...
                setStatus(PlaylistStatus.SAVING);

                // Determine arguments
                Playlist source = currentPlaylist;
                // Saves the cached playlist as it is now; with no cached playlist, savePlaylist
                // reports ERROR_SAVING.
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);


                // Save playlist
                savePlaylist(source, saveFilename);
            }

            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action))
            {
            }

        }
    }





    // Utility methods...
    // -------------------------------------------------------------------------------------------------------




    public static String getActionPrefix()
    {
        // Matches the start of each ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys,
        // which lack the Audio493322 segment.
        return "com.mivorio.dev710560.app928037.Audio493322.PlaylistManager.";
    }



    // Saves playlist to disk
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Do we have a playlist to save?
        boolean success = false;
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error report below, with status ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            try
            {
                // Wrapping the playlist in a loader gives access to writeFile, and storing it in
                // the shared field lets a cancel intent reach it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                loader.writeFile(this, filename);

                // Success...
                success = true;
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                // An IOException leaves success false, so the branch below overwrites SAVING with
                // ERROR_SAVING and broadcasts the error.
                e.printStackTrace();
            }
        }

        // Handle error
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }



    // Attempts to load playlist
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        // Reads the header first to learn when the file was saved, and parses the full playlist
        // only when that age is acceptable. On success it returns the playlist with status FRESH.
        // Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the
        // status alone if the loader was cancelled.
        Playlist playlist = null;

        // Load playlist...
        // ... set up playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        boolean success = false;
        // Stays ERROR_LOADING unless a more specific reason turns up; a header read that fails
        // without throwing also ends here.
        PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
        try
        {
            // Quick load header info, which will show age
            final long nowMS = System.currentTimeMillis();
            loader.loadHeader(this, filename);
            // Example: a file saved 3,600,000 ms ago, checked against the 86,400,000 default, is
            // within range and so fresh; a savedTimeMillis later than now gives a negative age,
            // which counts as stale whenever a max age is set.
            final long ageMS = nowMS - loader.savedTimeMillis;
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // See if previously loaded playlist is stale
                if (maxAgeMS <= 0L || (ageMS >= 0 && ageMS <= maxAgeMS))
                {
                    // Fully load playlist
                    playlist = loader.createPlaylist(this);

                    // Indicate success
                    success = true;
                    setStatus(PlaylistStatus.FRESH);

                    // Hand loaded playlist to audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Stale...
                    failStatus = PlaylistStatus.STALE;
                }
            }
            else if (loader.isCancelled())
            {
                // Load was stopped: leave status unchanged
                return playlist;
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND instead of a general error.
            failStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Did we fail loading?
        if (!success)
        {
            setStatus(failStatus);
        }

        // Failed to load or loaded a stale copy
        return playlist;
    }



    // Updates overall status of load operation
    private void setStatus(PlaylistStatus status)
    {
        // Update instance
        this.status = status;

        // Update global
        putStatus(PLAYLIST_PREF_STATUS, status);
    }



    // Broadcasts name of playlist that was just saved
    private void broadcastPlaylistSaved(String filename)
    {
        // Carries only the filename; the saved playlist is still the one returned by
        // getCurrentPlaylist.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }



    // Updates global status of load operation
    private void putStatus(String key, PlaylistStatus status)
    {
        // commit() writes synchronously on the calling thread, so the status is stored before the
        // next broadcast. A null prefs or editor skips the write and leaves only the instance
        // field updated.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME, 0);
        if (prefs != null)
        {
            // Can't be sure these preferences are available
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Set status
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }



    // Broadcast an error
    private void broadcastError(String filename, String playlistID)
    {
        // Send fail message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the instance status as it is at the time of the call, so callers must set the
        // failure status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcast);
    }






}
