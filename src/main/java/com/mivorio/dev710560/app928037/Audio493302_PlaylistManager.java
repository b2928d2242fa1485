/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the ACTION_* intent action, and reports each outcome as a local broadcast
 * carrying the filename, playlist id or status name. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static is*() helpers can read progress from any context
 * without an instance of the service. A successfully loaded or expanded playlist is kept in a
 * static field that later expand and save requests work on, so those need a prior load or
 * setCurrentPlaylist. Cancel requests bypass the queue: onStartCommand sets a flag and cancels the
 * active loader or expander while another request is still being handled.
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

/**
 * This class handles all loading, expanding and saving of playlist files.
 */
public class Audio493302_PlaylistManager extends IntentService {

  private static final String ACTION_BASE = "com.mivorio.dev710560.app928037.Audio493302.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

  public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

  /**
   * Extra keys use a prefix without the Audio493302 segment found in ACTION_BASE, so they cannot
   * be rebuilt from getActionPrefix().
   */
  private static final String EXTRA_BASE = "com.mivorio.dev710560.app928037.PlaylistManager.";
  public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
  /**
   * Fallback for EXTRA_MAX_AGE_MILLISECS when a load intent lacks it: 1000 * 60 * 60 * 24 =
   * 86,400,000 ms.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours (24 * 60 * 60 seconds)

  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

  /**
   * The status lives in this private preferences file under STATUS_KEY as the enum constant's
   * name, written by saveStatus and parsed by readStatus.
   */
  public static final String STATUS_SHPREFS_NAME = "com.mivorio.dev710560.app928037.Audio493302.PlaylistManager";
  public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist; the service sets it only after a successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled = false; // true if cancel request has been received

  private LocalBroadcastManager broadcastManager;

  public Audio493302_PlaylistManager() {
    super("Audio493302_PlaylistManager");
  }

  /**
   * The max age is fixed at 0, so intents built here skip the freshness check and
   * DEFAULT_MAX_AGE_MILLISECS never applies to them.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio493302_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  /* 0 -> any age */
    return intent;
  }

  /**
   * Reads only the header first so the saved time can be checked before the full playlist is
   * built; returns the playlist only when it is fresh, otherwise null with the reason left in
   * status (CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND).
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {

        long now = System.currentTimeMillis();
        loader.loadHeader(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled or error occurred so loader should have status set accordingly
          setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
        } else {
          long age = now - loader.savedTimeMillis;
          // && binds tighter than ||, so a max age of 0 or less accepts any age, otherwise the age
          // must lie between 0 and the limit. With the 86,400,000 ms default, a file saved
          // 90,000,000 ms ago is STALE, and one whose saved time is later than now (negative age)
          // is STALE too.
          if (maxAgeInMilliseconds <= 0 || age >= 0 && age <= maxAgeInMilliseconds) {
            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }

      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Reads the persisted value, so it reflects the last step recorded by any instance of this
   * service, even one that has stopped; with nothing stored it returns UNKNOWN. A stored string
   * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences statusPrefs = ctx.getSharedPreferences(STATUS_SHPREFS_NAME, Context.MODE_PRIVATE);
    if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The argument checks come before SAVING is recorded, so a null playlist or empty filename goes
   * straight to ERROR_SAVING. The loader field is replaced by the writer, so onDestroy and a
   * cancel then see this save's loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.writeFile(this, filename);
      setStatus(PlaylistStatus.SAVED);

      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

    return;
  }

  /**
   * Field and preferences change together; broadcastError reads the field, so the status must be
   * set before any error broadcast.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, so the status is stored before the next step runs and
   * readStatus from another context sees it.
   */
  private void saveStatus(String prefKey, PlaylistStatus prefValue) {
    SharedPreferences prefs = getSharedPreferences(STATUS_SHPREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(prefKey, prefValue.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left alone so the write can finish; otherwise a pending or running
    // loader is marked cancelled, and any live expander is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename check, so an empty request still moves through
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
        // Cancellation wins over a result: even when a playlist came back, a cancel flag or a
        // cancelled loader or expander turns it into CANCELLED_LOADING and an error broadcast.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent ibcast = new Intent();
            ibcast.setAction(BROADCAST_PLAYLIST_LOADED);
            ibcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Only this success path replaces the static playlist, so a stale or failed load keeps
            // the previous one.
            currentPlaylist = playlist;
            ibcast.putExtra(EXTRA_FILENAME, filename);
            ibcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(ibcast);
          }
        } else {
          Intent ibcast = new Intent();
          ibcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          ibcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status name tells receivers why nothing loaded, for example STALE or NOT_FOUND as
          // set in loadPlaylist.
          ibcast.putExtra(EXTRA_STATUS, status.name());
          ibcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(ibcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // currentPlaylist is needed to perform the expand so this had better not be null
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = currentPlaylist.id;
        // file, title, description and track type arrays needed to create tracks
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expanding is opt-in and skipped for an empty filename; a null filename
        // still passes this test and savePlaylist then reports ERROR_SAVING.
        boolean shouldSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist expandedAndMergedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander starts from the current playlist's id and title and copies its
            // description, image, author and link, so build() yields a new playlist carrying them
            // plus whatever expand made from the four resource arrays.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null) {
              String[] urls = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descs = res.getStringArray(descsResId);
              String[] ttypes = res.getStringArray(ttypesResId);
              expander.description = currentPlaylist.description;
              expander.imageUrl = currentPlaylist.imageUrl;
              expander.author = currentPlaylist.author;
              expander.link = currentPlaylist.link;
              expandedAndMergedPlaylist = expander.expand(urls, titles, descs, ttypes).build();
            }
          }
        }
        // A cancel from onStartCommand during the expand takes priority over any built result.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedAndMergedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedAndMergedPlaylist);
          if (expandedAndMergedPlaylist != null) {
            Intent ibcast = new Intent();
            ibcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            ibcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the static one, so a later save or expand works on
            // it.
            Audio493302_PlaylistManager.currentPlaylist = expandedAndMergedPlaylist;
            ibcast.putExtra(EXTRA_PLAYLIST_ID, expandedAndMergedPlaylist.id);
            broadcastManager.sendBroadcast(ibcast);
          }

          // The save runs inside this same request, so the SAVED or error broadcast follows the
          // EXPANDED one and the final stored status becomes SAVED or ERROR_SAVING.
          if (shouldSaveAfterExpanding) {
            savePlaylist(expandedAndMergedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static playlist, so a load or expand must have succeeded first; with none,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels any loader or expander still
        // pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
