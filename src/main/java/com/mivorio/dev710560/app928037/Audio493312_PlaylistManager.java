/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread. Each stage is recorded as a PlaylistStatus, both in a field and in a private
 * SharedPreferences file, so other components can query it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. A load reads a header, checks its age against a maximum age,
 * builds the playlist, stores it as the static current playlist and broadcasts the result through
 * LocalBroadcastManager. An expand builds a new playlist from the current one plus four
 * string-array resources, replaces the current playlist and can chain into a save. Cancel requests
 * are caught in onStartCommand on the main thread, so they can flag the loader and expander while
 * a request is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio493312_PlaylistManager extends IntentService {

  /**
   * Action names and broadcast names are built on this prefix, and getActionPrefix returns it so
   * receivers can match them.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev710560.app928037.Audio493312.PlaylistManager.";
  
  /**
   * Extra keys use this prefix, which lacks the class segment found in ACTION_PREFIX, so senders
   * must build keys from these constants rather than from the action prefix.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app928037.PlaylistManager.";
  // - Actions
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * onStartCommand acts on CANCEL before the intent is queued, and onHandleIntent ignores it when
   * it arrives later.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // - Extras
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * createLoadIntent puts 0, which turns off the age check. When the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * These ids name string-array resources read during an expand, and each defaults to 0 when
   * absent.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * This flag is only honoured when the filename is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Holds the status enum name in error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  // - Broadcasts
  private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  /**
   * The loaded broadcast carries the filename and the playlist id, and the expanded broadcast
   * carries only the id.
   */
  private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

  /**
   * The field is static, so it outlives a single service instance and is read by
   * getCurrentPlaylist. It is set by load and expand and read by expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio493312_PlaylistManager() {
    super("Audio493312_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio493312_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

    /**
     * Returns null when the load is cancelled, fails, is stale or is missing; the status stays
     * LOADING on cancel because no status is set then.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
          PlaylistStatus status = null;
          try {
            // The current time is taken before the header is read, so the age is measured from the
            // start of the load.
            long now = System.currentTimeMillis();
            loader.loadHeader(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
              // For example, a save time of 1000 and a now of 5000 give an age of 4000, which
              // passes a max age of 86400000. A negative age, from a save time in the future, is
              // stale unless maxAge is 0 or less.
              long age = now - loader.savedTimeMillis;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  playlist = loader.createPlaylist(this);
                    // FRESH is stored before AudioService is told about the playlist.
                    setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
                } else {
                  status = PlaylistStatus.STALE;
                }
            } else if (!loader.isCancelled() && loader.hasFailed()) {
              // On cancel, neither branch sets status, so it stays null and nothing is stored.
              status = PlaylistStatus.ERROR_LOADING;
            }
          } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
              e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
          }
          // This local status shadows the field, so only a non-null outcome reaches setStatus.
          if (status != null) {
            setStatus(status);
          }
        }
      return playlist;
    }

  /**
   * Reads the persisted status, so it also works from outside the service. valueOf throws
   * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preferences name and the "STATUS" key must match those used by putStatus and setStatus.
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

    public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Invalid input stores ERROR_SAVING before broadcasting, because broadcastError reads the
    // status field.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader here lets onDestroy and a cancel act on this writer.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is updated before persisting, because broadcasts that follow read the field
   * directly.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so the status is on disk before the caller moves on to its
   * broadcast.
   */
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app928037.Audio493312.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(key, status.name());
        preferencesEditor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so callers must call setStatus first. The filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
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
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return
      status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return
      status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

    @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast in onHandleIntent relies on this manager being set here.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

    @Override
  public void onDestroy() {
    // While SAVING, the loader is not marked cancelled, so a write in progress is left alone. The
    // expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
        if (loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first, so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel can show up as the flag from onStartCommand or as the loader or expander
          // reporting cancelled. Any of these turns the result into CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                Audio493312_PlaylistManager.setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              final Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is taken into a local, so a later change to it does not affect this
        // expand.
        final Playlist original = currentPlaylist;
        String playlistId = null;
        if (original != null) {
          playlistId = original.id;
          Playlist expanded = null;
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descrsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so the save still runs and ends in
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before this point skips the expand entirely.
            if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            return;
          } else {
            if (original != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(original.id,
                  original.title);
                if (expander != null) {
                  // Each id must name a string-array resource. getStringArray throws
                  // Resources.NotFoundException otherwise, including for the default 0.
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descrsResId);
                  final String[] types = resources.getStringArray(typesResId);
                  // The original's description, image, author and link carry over to the expanded
                  // playlist.
                  expander.description = original.description;
                    expander.imageUrl = original.imageUrl;
                    expander.author = original.author;
                    expander.link = original.link;
                  expanded = expander.expand(files, titles, descriptions, types).build();
                }
              }
            }
          }
          // Cancelling during expand is reported as CANCELLED_EXPANDING even if a partial result
          // was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The listener receives the expanded playlist, and the broadcast carries its id.
              AudioService.onPlaylistExpanded(expanded);
              if (expanded != null) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio493312_PlaylistManager.setCurrentPlaylist(expanded);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
              }
              // When chained, the status goes from EXPANDED to SAVING and then to SAVED or
              // ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // Without a current playlist there is nothing to expand, and the error broadcast carries
          // no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. A null playlist or filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // do nothing
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
          cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
          stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
