/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file, expanding the current playlist from string-array resources, and saving it
 * to a file. Each step records its progress as a PlaylistStatus, both in a volatile field and
 * under the STATUS key in private shared preferences, so other components can query it through the
 * static isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. Loaded and expanded playlists are also handed to
 * AudioService and kept as a static current playlist, which later expand and save requests read. A
 * cancel intent is caught in onStartCommand on the main thread, which sets a flag and marks the
 * active loader and expander cancelled so the worker sees it after its current step.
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

public class Audio493337_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
     * thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not reset anywhere in this class, so once it is set, later
     * load and expand requests to this instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives each service instance, which stops after its queue drains;
     * load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent only through the LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager.broadcast.ERROR";

    public Audio493337_PlaylistManager()
    {
        super("Audio493337_PlaylistManager");
    }

    /**
     * Stores a max age of 0, which loadPlaylist treats as no age limit, so the file is used
     * however old it is; an intent lacking this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String aFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493337_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        long aMaxAgeMilliSecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, aMaxAgeMilliSecs);
        return intent;
    }

    /**
     * Reads the header first and builds the playlist only if the saved time is recent enough,
     * returning null otherwise. For example, with a max age of 86400000 and a file saved 90000000
     * ms ago, age exceeds the limit, status becomes STALE and null is returned. A negative age,
     * meaning a saved time ahead of the clock, is also stale unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMilliSecs)
    {
        Playlist newPlaylist = null;
        // Kept in the field so a cancel arriving during loadHeader can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return newPlaylist;

        try
        {
            // Taken before the header read, so the time spent reading does not add to the file's
            // age.
            long currentTime = System.currentTimeMillis();
            loader.loadHeader(this, aFilename);
            // When the loader was cancelled the status is left as LOADING here; onHandleIntent
            // checks for cancellation afterwards and sets CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long age = currentTime - loader.savedTimeMillis;
                if ((aMaxAgeMilliSecs <= 0) || ((age >= 0) && (age <= aMaxAgeMilliSecs)))
                {
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent publishes it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if (!loader.isCancelled())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * commit() writes synchronously, so once this returns, loadStatus called from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        saveStatusPref("STATUS", status);
    }

    /**
     * Returns the shared-preferences file name used by this class followed by a dot.
     */
    public static String getPrefsKeyPrefix()
    {
        return "com.mivorio.dev710560.app928037.Audio493337.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Mode 0 is MODE_PRIVATE; the enum's name is stored so loadStatus can turn it back with
     * valueOf.
     */
    private void saveStatusPref(String aPrefsKey, PlaylistStatus aStatus)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(aPrefsKey, aStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or a write failure all end in ERROR_SAVING and an
     * error broadcast; only a successful write returns early after SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename)
    {
        if ((aPlaylist != null) && (aFilename != null) && (!"".equals(aFilename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy leaves this loader running while the status is SAVING, so a write in
            // progress is not cut short when the service is destroyed.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null)
                return;

            try
            {
                loader.writeFile(this, aFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(aFilename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * Uses broadcaster, which onCreate assigns, so this and broadcastError must only run after
     * onCreate.
     */
    private void broadcastPlaylistSaved(String aFilename)
    {
        Intent playlistBroadcast = new Intent();
        playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistBroadcast.putExtra(EXTRA_FILENAME, aFilename);
        broadcaster.sendBroadcast(playlistBroadcast);
    }

    /**
     * Includes the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String aFilename, String aPlaylistId)
    {
        Intent playlistErrorBroadcast = new Intent();
        playlistErrorBroadcast.setAction(BROADCAST_ERROR);
        playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null)
            playlistErrorBroadcast.putExtra(EXTRA_FILENAME, aFilename);
        if (aPlaylistId != null)
            playlistErrorBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        broadcaster.sendBroadcast(playlistErrorBroadcast);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context, even with no
     * service running; EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493337.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            loadedStatus = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return loadedStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcaster exists before
        // any broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, and cancels the expander
     * in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null)
                    && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work. The cancel intent is still passed
        // to super and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, handling queued intents one by one in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Set before anything else so isLoading reports true for the whole read, including the
            // empty-filename check.
            setStatus(PlaylistStatus.LOADING);
            String aFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long aMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if ((aFilename == null) || ("".equals(aFilename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(aFilename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(aFilename, aMaxAgeMilliSecs);
            // Checked after the load so a cancel flagged by onStartCommand wins even when a
            // playlist was returned, and nothing is published.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(aFilename, null);
                return;
            }

            if (newPlaylist != null)
            {
                if (newPlaylist != null)
                {
                    Intent playlistBroadcast = new Intent();
                    playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(newPlaylist);
                    playlistBroadcast.putExtra(EXTRA_FILENAME, aFilename);
                    playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(playlistBroadcast);
                }
                return;
            }
            else
            {
                // The status name, such as STALE or NOT_FOUND, tells receivers why no playlist
                // came back.
                Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
                playlistBroadcast.putExtra(EXTRA_FILENAME, aFilename);
                broadcaster.sendBroadcast(playlistBroadcast);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Set first so isLoading, isSaving and isExpanding all report true while expanding.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = getCurrentPlaylist();
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.id;
            // Each id defaults to 0 when absent; 0 is not a valid resource id, so getStringArray
            // throws Resources.NotFoundException, and callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, which passes this empty check; savePlaylist then rejects
            // it and reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveAsFilename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;

            // Checked before reading resources so a cancel already received skips the expansion.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else if (playlistToExpand != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field before expanding so onStartCommand or onDestroy can
                    // cancel it midway.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copies the playlist's details from its feed so the expanded playlist
                        // keeps them.
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.author = playlistToExpand.author;
                        expander.link = playlistToExpand.link;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand discards any result without replacing the current playlist.
            if ((expander != null) && (expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The order is EXPANDED status, AudioService notified, current playlist replaced,
            // broadcast, then the optional save, which moves the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is handed the expanded playlist, and the broadcast carries its id.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null)
                {
                    Intent playlistBroadcast = new Intent();
                    playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(playlistBroadcast);
                }
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, saveAsFilename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Set here so isSaving is true from the start; savePlaylist sets it again once its
            // arguments pass.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = getCurrentPlaylist();
            String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, saveAsFilename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand()
        }
    }
}
