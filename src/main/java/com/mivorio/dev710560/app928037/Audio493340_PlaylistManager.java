/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name, a filename or a playlist
 * id. A load reads a saved file's header and accepts it only if it is young enough, keeping the
 * result in the static loadedPlaylist. An expand builds a new playlist from that stored one plus
 * four string-array resources, and can then save it. A save writes loadedPlaylist to a file. Every
 * status change is also written to private SharedPreferences, so the static helpers can read the
 * current phase from any context. Cancel intents are caught in onStartCommand and set flags that
 * the worker checks after loading and around expanding.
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

public class Audio493340_PlaylistManager extends IntentService
{
 private static final String ACTION_LOAD= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.action.CANCEL";
 /**
  * Public broadcast actions that receivers register for; each is sent through
  * localBroadcastManager, so only this app's process receives it.
  */
 public static final String BROADCAST_PLAYLIST_LOADED= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_LOADED";
 public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 public static final String BROADCAST_PLAYLIST_EXPANDED= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 public static final String BROADCAST_PLAYLIST_SAVED= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.PLAYLIST_SAVED";
 public static final String BROADCAST_ERROR= "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.broadcast.ERROR";
 /**
  * Extra keys use a prefix without the Audio493340 part, so they differ from the prefix that
  * getActionPrefix returns.
  */
 public static final String EXTRA_MAX_AGE_MILLISECS= "com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS";
 public static final String EXTRA_FILENAME= "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME";
 public static final String EXTRA_TITLES_RES_ID= "com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID";
 public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 public static final String EXTRA_FILES_RES_ID= "com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID";
 public static final String EXTRA_TRACK_TYPES_RES_ID= "com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 public static final String EXTRA_STATUS= "com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS";
 public static final String EXTRA_PLAYLIST_ID= "com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID";
 private LocalBroadcastManager localBroadcastManager;
 /**
  * Volatile because onStartCommand writes cancellation state from the main thread while
  * onHandleIntent reads it on the worker thread.
  */
 private volatile Playlist.PlaylistLoader playlistLoader;
 /**
  * Static, so it outlives the service instance between requests; expand and save read it, and load
  * and expand replace it on success.
  */
 private static Playlist loadedPlaylist= null;
 private volatile Playlist.PlaylistExpander playlistExpander;
 /**
  * Set only by a cancel intent and never cleared on this instance, so later requests on the same
  * instance also see it.
  */
 private volatile boolean cancelled;

 private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

 public Audio493340_PlaylistManager()
 {
  super("Audio493340_PlaylistManager");
 }

 /**
  * A max age of 0 accepts a saved file of any age (see loadPlaylist); without this extra
  * onHandleIntent uses one day instead.
  */
 static Intent createLoadIntent(Context context, String filename)
 {
  Intent intent= new Intent(ACTION_LOAD, null, context, Audio493340_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  localBroadcastManager= LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // While saving, playlistLoader holds the writer, so it is left alone; the expander is cancelled
  // in either case.
  if (status != PlaylistStatus.SAVING)
  {
   if (playlistLoader != null)
   {
    if (playlistLoader.isRunning() || playlistLoader.isPending())
     playlistLoader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }
  if (playlistExpander != null)
  {
   if (playlistExpander.isRunning() || playlistExpander.isPending())
    playlistExpander.cancel();
  }
  super.onDestroy();
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  if (intent != null)
  {
   boolean broadcastError;
   final String action= intent.getAction();
   if (ACTION_LOAD.equals(action))
   {
    broadcastError= false;
    setStatus(PlaylistStatus.LOADING);
    final String filename= intent.getStringExtra(EXTRA_FILENAME);
    // Default when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
    long maxAgeMilliSecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000*60*60*24);
    if ((filename == null) || "".equals(filename))
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError= true;
    }
    else
    {
     final Playlist playlist= loadPlaylist(filename, maxAgeMilliSecs);
     // && binds tighter than ||, so this is cancelled, or a cancelled loader, or a cancelled
     // expander; a playlist already read is then dropped.
     if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError= true;
     }
     else if (playlist != null)
     {
      if (playlist != null)
      {
       final Intent broadcastIntent= new Intent();
       broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Stored before the broadcast is sent, so a receiver that calls getLoadedPlaylist sees the
       // new playlist.
       loadedPlaylist= playlist;
       broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       localBroadcastManager.sendBroadcast(broadcastIntent);
      }
      return;
     }
     else
     {
      // Here status was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING, which lets
      // receivers tell the cases apart.
      final Intent broadcastIntent= new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(broadcastIntent);
      return;
     }
    }
    // Reached only for an empty or missing filename or for cancellation; the other two paths
    // return above.
    if (broadcastError)
     broadcastError(filename, null);
   }
   else if (ACTION_EXPAND.equals(action))
   {
    Playlist playlist= null;
    setStatus(PlaylistStatus.EXPANDING);
    // Expanding needs a playlist from an earlier load or setLoadedPlaylist; without one it fails
    // with ERROR_EXPANDING.
    Playlist srcPlaylist= loadedPlaylist;
    if (srcPlaylist == null)
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
    else
    {
     String playlistId= srcPlaylist.id;
     // All four ids are needed; a missing one defaults to 0, which getStringArray rejects with
     // Resources.NotFoundException.
     final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     final String filename= intent.getStringExtra(EXTRA_FILENAME);
     // A null filename passes the empty check, so a requested save still runs and then ends in
     // ERROR_SAVING inside savePlaylist.
     final boolean saveAfterExpanding= !"".equals(filename)
                                       &&
                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, srcPlaylist.id);
      return;
     }
     else if (srcPlaylist != null)
     {
      final Resources res= getResources();
      if (res != null)
      {
       // The expander keeps the source id and title, so the expanded playlist reports the same
       // playlist id; the other metadata is copied next.
       playlistExpander= new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
       if (playlistExpander != null)
       {
        String[] files= res.getStringArray(filesResId);
        String[] titles= res.getStringArray(titlesResId);
        String[] descriptions= res.getStringArray(descriptionsResId);
        String[] trackTypesStr= res.getStringArray(trackTypesResId);
        playlistExpander.description= srcPlaylist.description;
        playlistExpander.imageUrl= srcPlaylist.imageUrl;
        playlistExpander.author= srcPlaylist.author;
        playlistExpander.link= srcPlaylist.link;
        playlist = playlistExpander.expand(files, titles, descriptions, trackTypesStr).build();
       }
      }
     }
     // Checked after the build, so a cancel that arrives during expand discards the result.
     if ((playlistExpander != null) && playlistExpander.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
     }
     else if (playlist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      // Called with the expanded playlist, not the source one.
      AudioService.onPlaylistExpanded(playlist);
      if (playlist != null)
      {
       final Intent broadcastIntent= new Intent();
       broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The expanded playlist replaces the source, so a later ACTION_SAVE writes the expanded
       // version.
       loadedPlaylist= playlist;
       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       localBroadcastManager.sendBroadcast(broadcastIntent);
      }
      // Saving comes after the expanded broadcast, so status moves EXPANDED, then SAVING, then
      // SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
       savePlaylist(playlist, filename);
     }
     else
     {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
     }
    }
   }
   else if (ACTION_SAVE.equals(action))
   {
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
   }
   else if (ACTION_CANCEL.equals(action))
    ;
  }
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // Cancel requests are handled here, on the calling thread, so they reach work already in progress.
  if (intent != null)
  {
   final String action= intent.getAction();
   // onStartCommand runs on the main thread before the intent is queued, so this flag reaches a
   // request that is still running; the queued cancel intent itself does nothing in
   // onHandleIntent.
   if (ACTION_CANCEL.equals(action))
   {
    cancelled= true;
    if (playlistLoader != null)
     playlistLoader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (playlistExpander != null)
     playlistExpander.cancel();
    stopSelf();
   }
  }
  return super.onStartCommand(intent, flags, startId);
 }

 private void setStatus(PlaylistStatus status)
 {
  // The field and the stored preference change together; commit writes synchronously, so the
  // static readers see the new value once this returns.
  this.status= status;
  saveStatus("STATUS", status);
 }

 /**
  * The status extra is always added; filename and playlist id are added only when non-null.
  */
 private void broadcastError(String filename, String playlistId)
 {
  final Intent intent= new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null)
   intent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null)
   intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  localBroadcastManager.sendBroadcast(intent);
 }

 private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
 {
  Playlist playlist= null;
  // A fresh loader for each load, kept in the field so onStartCommand and onDestroy can cancel it.
  playlistLoader= new Playlist.PlaylistLoader();
  if (playlistLoader != null)
  {
   try
   {
    // Time is taken before the header is read. Example: saved two hours ago with a one-day limit
    // gives 7,200,000 <= 86,400,000, so FRESH.
    final long nowGmt= System.currentTimeMillis();
    playlistLoader.loadHeader(this, filename);
    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    {
     // A negative age, a saved time later than now, counts as STALE unless the max age is zero or
     // less.
     final long ageMilliSecs= nowGmt - playlistLoader.savedTimeMillis;
     // A max age of zero or less accepts a saved playlist of any age.
     if ((maxAgeMilliSecs <= 0) || (ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))
     {
      playlist= playlistLoader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     }
     else
      setStatus(PlaylistStatus.STALE);
    }
    else if (playlistLoader.hasFailed())
     setStatus(PlaylistStatus.ERROR_LOADING);
   }
   catch (FileNotFoundException e)
   {
    // FileNotFoundException is an IOException, so it must be caught first to give NOT_FOUND
    // instead of ERROR_LOADING.
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException e)
   {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return playlist;
 }

 private void savePlaylist(Playlist playlist, String filename)
 {
  if ((playlist == null) || (filename == null) || "".equals(filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   return;
  }

  setStatus(PlaylistStatus.SAVING);
  // Reuses the playlistLoader field for writing; status is SAVING by now, so onDestroy does not
  // mark it cancelled.
  playlistLoader= new Playlist.PlaylistLoader(playlist);
  if (playlistLoader == null)
   return;
  try
  {
   playlistLoader.writeFile(this, filename);
   setStatus(PlaylistStatus.SAVED);
   broadcastPlaylistSaved(filename);
  }
  catch (IOException e)
  {
   e.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
 }

 private void broadcastPlaylistSaved(String filename)
 {
  final Intent intent= new Intent();
  intent.setAction(BROADCAST_PLAYLIST_SAVED);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_FILENAME, filename);
  localBroadcastManager.sendBroadcast(intent);
 }

 static Playlist getLoadedPlaylist()
 {
  return loadedPlaylist;
 }

 static void setLoadedPlaylist(Playlist playlist)
 {
  loadedPlaylist= playlist;
 }

 /**
  * Reads the same preferences file and key that saveStatus writes; valueOf throws
  * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
  */
 static PlaylistStatus getStatus(ContextWrapper contextWrapper)
 {
  PlaylistStatus result= PlaylistStatus.UNKNOWN;
  SharedPreferences sharedPrefs= contextWrapper.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager", Context.MODE_PRIVATE);
  if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
   result= PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  return result;
 }

 private void saveStatus(String key, PlaylistStatus status)
 {
  SharedPreferences sharedPrefs= getSharedPreferences("com.mivorio.dev710560.app928037.Audio493340.PlaylistManager", Context.MODE_PRIVATE);
  if (sharedPrefs != null)
  {
   SharedPreferences.Editor prefsEditor= sharedPrefs.edit();
   if (prefsEditor != null)
   {
    prefsEditor.putString(key, status.name());
    prefsEditor.commit();
   }
  }
 }

 /**
  * Based on the persisted status, so the answer reflects the last setStatus call by any instance,
  * even one no longer running.
  */
 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
 {
  final PlaylistStatus status= getStatus(contextWrapper);
  return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
 }

 static boolean isExpanding(ContextWrapper contextWrapper)
 {
  return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
 }

 static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
 {
  final PlaylistStatus status= getStatus(contextWrapper);
  return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
 }

 /**
  * Matches the action and broadcast names, but not the extra keys.
  */
 public static String getActionPrefix()
 {
  return "com.mivorio.dev710560.app928037.Audio493340.PlaylistManager.";
 }
}
