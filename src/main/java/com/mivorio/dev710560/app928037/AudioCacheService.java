/*
 * Runs as a bound and started Android service that keeps audio download state in per-file cache
 * maps, one of them current, held in a static table keyed by cache file name. Download requests
 * mark an item queued, start the FileDownloader service and record the URL as pending; the
 * downloader's local broadcasts update item status, drive a progress notification and are re-sent
 * as AudioCache broadcasts. Saving and loading of cache files go through the AudioCacheSaver and
 * AudioCacheLoader services, whose replies clear the in-flight name guards. A count of active
 * downloads keeps the service in the foreground; when it reaches zero, a changed cache is saved
 * and the foreground is dropped. onCreate registers the receivers that all of this depends on, and
 * onDestroy unregisters them.
 */
package com.mivorio.dev710560.app928037;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi{
	/**
	 * Static, so maps outlive any one service instance; keyed by cache file name, created lazily
	 * by putCache, and null until the first put, in which case getCache returns null.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Counts foreground starts in startDownload and is decremented on each finished, cancelled or
	 * failed pending download, or at once when startDownload starts none. It is clamped to zero,
	 * and foreground is dropped only when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Set on every item status change and after a load or merge; hasChanged compares it with
	 * lastSaveTime to decide whether a save is due.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the save in flight, so a cancelled or failed save
	 * leaves hasChanged true.
	 */
	private long lastSaveTime;

	/**
	 * Notification manager
	 */
	private NotificationManager notificationManager;

  /**
   * Notification builder
   */
  private NotificationCompat.Builder notificationBuilder;

  // Managers and Helpers
  private StatusListener listener;

	/**
	 * URLs this service counts as its own downloads, added in startDownload and on DOWNLOADING
	 * broadcasts. It is set back to null whenever its last entry is removed, and isPending treats
	 * null as empty. Receivers use membership to decide whether a result should decrement
	 * activeDownloads.
	 */
	private Set<String> pendingDownloads;

	// Data
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or empty when none; saveCache drops a request for this same name
	 * until the saver answers SAVED, CANCELLED or ERROR.
	 */
	private String saveFilename;
	/**
	 * Name of the load in flight, or empty; loadFile skips a request for this same name while it
	 * is set.
	 */
	private String loadFilename;
	/**
	 * Name to load once the current save ends in any outcome; cleared when that load is started.
	 */
	private String queuedFilename = "";

	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
  /**
   * Attached to every cache map this service uses, turning the map's delete result into a DELETED
   * broadcast or an ERROR broadcast that carries a localized message naming the path.
   */
  private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onFileDeleted(String url, String path, boolean success) {
			if (success) { // Send broadcast
				broadcastDeleted(url, path);
			} else { // Send broadcast with error message
				broadcastErrorMessage(url,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built at construction with the default size; onCreate replaces it only if it is null or the
	 * shared EMPTY map, and then attaches the status listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

  /**
   * Set in onCreate; every broadcast sent or received by this service goes through it, so only
   * receivers in this process take part.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Attached to the current map so that each item status change marks the cache dirty, is re-sent
   * as a STATUS_CHANGE broadcast carrying the state's enum name and the file, and is passed on to
   * the optional outside listener.
   */
  private StatusListener statusListener = new StatusListener() {
    /**
     * Status change listener
     * 
     * @param file
     * @param state
     */
    @Override
    public
    final void onStatusChanged(String file, CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();
      // Send broadcast
      Intent i = new Intent();
      i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mivorio.dev710560.app928037.extra.STATUS", state.name());
      i.putExtra("com.mivorio.dev710560.app928037.extra.FILE", file);
      broadcastManager.sendBroadcast(i);

      if (listener != null) {
        listener.onStatusChanged(file, state);
      }
    }
  };

	// Inheritance
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service, through which clients call the
		// public methods below.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    // The channel id "audio_cache" must match the id used in getNotificationBuilder; low
    // importance with no badge, lights or vibration keeps the download notification quiet, and it
    // is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Must create a new notification channel for audio manager notifications
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Configure the notification channel.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

		// Ensures the service never works on the shared EMPTY map, then attaches the status
		// listener so item changes are broadcast.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
		}
		currentCache.statusListener = statusListener;
		
    // Each receiver is registered only while its field is null; onDestroy unregisters and nulls
    // all four, so a later onCreate registers them again.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Resets the in-flight save name so no save is treated as pending after registration; the
        // loader branch below does the same for loads.
        saveFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
	}

	/**
	 * Dispatches on the intent action; the action is read without a null check, so every start
	 * request must carry one.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM carry no work in this method; starting the service is their only
		// effect.
		if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache name; if that is empty
			// too, saveCache ignores the request.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED true the save runs only if a status change is newer than the
			// last confirmed save, e.g. change at 5000 ms and save at 4000 ms.
			final boolean onlyIfChanged = intent.getBooleanExtra(
					"com.mivorio.dev710560.app928037.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				queueSave(filename);
			}
		} else if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// loadFile ignores an empty name and a name that is already loading.
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
			// AUTOPLAY_INTENT is passed on as null.
			startDownload(
					intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.OVERWRITE",
							false),
					intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY",
							false),
					(PendingIntent) intent
							.getParcelableExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev710560.app928037.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI"));
		}
		// Not sticky: if the process is killed, the system does not recreate the service until a
		// new start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a save only when a status change is newer than the last confirmed save.
		saveIfChanged();

		// Detaches the listeners, because the map may stay in the static table after this instance
		// is gone and must not call back into it.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	// Startup
	static int getDefaultCacheSize() {
		// The capacity argument given to every new AudioCacheMap created by this service.
		return 1024;
	}

	// Public API
	public final void selectFile(final String file) {
		// An empty name is ignored and selecting the current name does nothing; a null name throws
		// here.
		if (file.length() <= 0) {
			return;
		}
		if (currentCache != null) {
			if (file.equals(currentFilename)) {
				return;
			}
			// With no current name nothing is saved; switchCurrentCache with fullLoad true merges
			// the unnamed items into the selected cache only if that cache is already in the
			// static table.
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCurrentCache(file, true);
				return;
			}
			// Otherwise the current map is stored under its own name and saved before switching,
			// e.g. current "a", selecting "b": caches["a"] is set, a save of "a" starts, and "b"
			// becomes current without a merge.
			saveCurrentCache();
		}
		// Also reached directly when there is no current map, so the switch then needs no save.
		switchCurrentCache(file, false);
	}

	/**
	 * This setter and the three after it forward to the current map and do nothing while it is
	 * null, such as after onDestroy.
	 */
	public final void setItemSize(final String state, int size) {
		if (currentCache != null) {
			currentCache.setSize(state, size);
		}
	}

	public final void setItemProgress(final String state, int progress, CacheItem.CacheState cacheState) {
		if (currentCache != null) {
			currentCache.setProgress(state, progress, cacheState);
		}
	}

	public final void setItemFlag(final String state, boolean flag) {
		if (currentCache != null) {
			currentCache.setCached(state, flag);
		}
	}

	public final void setItemStatus(final String state, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(state, status);
		}
	}

	/**
	 * Only a queued or downloading item can be cancelled. The status is not changed here; it
	 * becomes CANCELLED when the downloader's CANCELLED broadcast comes back, and the current
	 * cache name in the request lets the receiver match that reply.
	 */
	public final void cancelDownload(final String state) {
		if (currentCache != null && state != null && state.length() > 0) {
			CacheItem.CacheState status = currentCache.getStatus(state);
			if (status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING) {
				Intent i = new Intent("com.mivorio.dev710560.app928037.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", state);
				i.putExtra("com.mivorio.dev710560.app928037.extra.TIMESTAMP",
						System.currentTimeMillis());
				i.putExtra("com.mivorio.dev710560.app928037.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(i);
			}
		}
	}

	public final boolean deleteCache(final String state) {
		// Returns false when there is nothing to delete: no map, an empty key, cache storage
		// unavailable according to CacheSettings, or an item not marked as cached.
		if (currentCache == null || state == null || state.length() <= 0
				|| !CacheSettings.isCacheAvailable() || !currentCache.isCached(state)) {
			return false;
		}
		final String path = currentCache.getFilePath(state);
		// Delete file in background
		if (path == null || path.length() <= 0) {
			// A cached item with no path is reported as handled with no change to its state.
			return true;
		}
		File f = new File(path);
		// If the file exists it is deleted in the background; only on success is the item marked
		// uncached and READY with a DELETED broadcast, and on failure it stays cached and an error
		// broadcast is sent.
		if (f.exists()) {
			FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {
							if (success) {
								currentCache.setCached(state, false);
								currentCache.setStatus(state,
										CacheItem.CacheState.READY);
								// Send broadcast
								broadcastDeleted(state, path);
							} else {
								// Send broadcast with error message
								broadcastErrorMessage(
										state,
										getString(
												R.string.unable_to_delete_file,
												path));
							}
						}
					});
			task.execute(path);
		} else {
			// The file is already gone, so the item is reset at once and no broadcast is sent.
			currentCache.setCached(state, false);
			currentCache.setStatus(state, CacheItem.CacheState.READY);
		}
		// True means a delete was started or was not needed, not that the file was removed.
		return true;
	}

	public final CacheItem getItem(final String state) {
		if (currentCache != null) {
			return currentCache.getItem(state);
		}
		// CacheItem.empty() is returned when there is no map, rather than null.
		return CacheItem.empty();
	}

	public final boolean download(final String state) {
		// Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
		return startDownload(state, false, false, null);
	}

	public final boolean startDownload(final String state, final boolean overwrite,
      final boolean autoplay, final PendingIntent intent) {

    // A URL that is already pending returns true without counting again, so the foreground count
    // holds one entry per pending URL.
    if (isPending(state)) {
      return true;
    }

		// Enters the foreground before any early return below. Paths that never start a download
		// give the count back before returning.
		Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
		startForegroundNotification(notification);

		if (currentCache == null || state == null || state.length() <= 0) {
			endForegroundNotification();
			return false;
		}

		// Without overwrite, an item whose file still exists is reported as already in the cache
		// and set READY; if its file is missing, the code falls through and downloads it again.
		if (!overwrite && currentCache.isCached(state)) {
			final String path = currentCache.getFilePath(state);
			File f = new File(path);
			if (f.exists()) {
				currentCache.setStatus(state, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(state, path);
				endForegroundNotification();
				return true;
			}
			// File is missing, download it again
		}
		// Queue file for download
		if (CacheSettings.isCacheAvailable()) {
			currentCache.setStatus(state, CacheItem.CacheState.QUEUED);

			// Create cache directory
			new File(currentCache.getDirectory()).mkdirs();
			// The file name must be stored on the item before getFilePath is asked for the target
			// path below.
			final String cachedFilename = currentCache.createFileName(state);
			currentCache.setFileName(state, cachedFilename);

			// Start download service
			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", state);

			// Pass to service
			final String path = currentCache.getFilePath(state);
			i.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", path);
			i.putExtra("com.mivorio.dev710560.app928037.extra.ACCEPT_HEADER",
					"audio/*");
			i.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", autoplay);
			// The cache name in the request comes back in each downloader broadcast, which lets
			// the receiver tell replies for the current cache from those for an earlier one.
			i.putExtra("com.mivorio.dev710560.app928037.extra.AUDIO_CACHE_FILENAME",
					currentFilename);

			// Timestamp of the request
			i.putExtra("com.mivorio.dev710560.app928037.extra.TIMESTAMP", System.currentTimeMillis());

			// Send intent for autoplay
			if (intent != null) {
				i.putExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT",
						intent);
			}

			// The downloader is always told not to overwrite; the overwrite parameter only decides
			// whether an existing cached copy is reused above.
			i.putExtra("com.mivorio.dev710560.app928037.extra.OVERWRITE", false);

			// Reject HTML pages
			ArrayList<String> al = new ArrayList<>();
			al.add("text/html");
			i.putStringArrayListExtra(
					"com.mivorio.dev710560.app928037.extra.UNACCEPTABLE_MIME_TYPES", al);

			// Start service...
			startService(i);

			// The URL becomes pending only after the request is sent. Its foreground count stays
			// taken until a DOWNLOADED, CANCELLED or ERROR reply, or an updater reply, decrements
			// it; e.g. two downloads give a count of 2, the first result leaves 1, and the second
			// reaches 0, saves if changed and stops the foreground.
			addPendingDownload(state);
			return true;
		}
		endForegroundNotification();
		return false;
	}

	public final void loadAndMerge(final String file) {
		// Skipped for an empty name, a name marked not found earlier, and the current cache; the
		// null-name check comes only after length() is called.
		if (file.length() > 0 && !isNotFound(this, file)) {
			if (!file.equals(currentFilename)) {
				// Queue file for load-and-merge
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", file);
				// MERGE_AND_DELETE makes the loader receiver merge the current items into this
				// file's map and then delete the file, instead of switching caches.
				i.putExtra("com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE",
						true);
				startService(i);
			}
		}
	}

	/**
	 * Get the directory of the current cache
	 * 
	 * @return
	 */
	public final String getCachePath() {
		// This getter and the ones below return "" or false when there is no current map.
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	public final boolean containsItem(final String state) {
		return currentCache != null ? currentCache.contains(state) : false;
	}

	public final boolean isCached(final String state) {
		return currentCache != null ? currentCache.isCached(state) : false;
	}

	/**
	 * Get path of cached file
	 * 
	 * @param state
	 * @return
	 */
	public final String getFilePath(final String state) {
		return currentCache != null ? currentCache.getFilePath(state) : "";
	}

	/**
	 * Get filename of cached file
	 * 
	 * @param state
	 * @return
	 */
	public final String getFileName(final String state) {
		return currentCache != null ? currentCache.getFileName(state) : "";
	}

	final boolean isPending(final String state) {
		// A null set or a null key counts as not pending.
		boolean containsFlag = pendingDownloads != null
				&& state != null
				&& pendingDownloads.contains(state);
		return containsFlag;
	}

	// Internal helpers
	/**
	 * Count an active download and keep the service in the foreground
	 * 
	 * @param notification
	 */
	private void startForegroundNotification(Notification notification) {
		// Paired with the decrements in the receivers and endForegroundNotification. The
		// notification id is reused by progress updates.
		activeDownloads++;
    // The same notification id is used by the progress updates in the downloader receiver, so they
    // replace this notification instead of adding new ones.
    startForeground(R.id.audio_download_notification, notification);
	}

	private void endForegroundNotification() {
		activeDownloads--;
		// stopForeground(true) also removes the download notification.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Switch current cache
	 * 
	 * @param file
	 * @param fullLoad
	 */
	private void switchCurrentCache(final String file, boolean fullLoad) {
		// Looks the name up in the static table; a null result means no map for this file is in
		// memory yet.
		final AudioCacheMap cache = getCache(file);
		if (cache == null) { // Create new map
			// A new empty map is registered under the name before its load starts, so when the
			// loader reports LOADED for the current name, the second switch finds this map.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
			currentCache.statusListener = statusListener;
			putCache(file, currentCache);

			loadFile(file);
		} else { // Restore map
			// The listeners are attached again because onDestroy may have cleared them on a map
			// kept in the static table.
			cache.deleteListener = fileDeleteListener;
			cache.statusListener = statusListener;
			// Only a full load with a different map copies the present items into the restored
			// one; otherwise the present items are replaced by the restored map.
			if (fullLoad && currentCache != null && cache != currentCache) {
				// Copy all items from currentCache
				cache.merge(currentCache);
			}
			currentCache = cache;
		}
		// The name is updated last, after loadFile has already been given the new name directly.
		currentFilename = file;
	}

	public static void putCache(String key, AudioCacheMap map) {
		// An empty key is ignored and a null map removes the entry.
		if (key == null || key.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches == null) {
			return;
		}
		if (map != null) {
			caches.put(key, map);
		} else {
			caches.remove(key);
		}
	}

	public static AudioCacheMap getCache(String key) {
		// Returns null for an empty key or before any map has been stored.
		if (key == null || key.length() <= 0 || caches == null) {
			return null;
		}
		return caches.get(key);
	}

	/**
	 * Test if saved file does not exist;
	 * 
	 * @param mContext
	 * @param file
	 * @return
	 */
	private static boolean isNotFound(Context mContext, String file) {
		// Reads a flag stored per file name in private preferences; once markNotFound sets it,
		// loadAndMerge no longer asks for that file, and nothing in this class clears it.
		if (file == null || file.length() <= 0) {
			return false;
		}
		final SharedPreferences prefs = mContext.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean("notfound_" + file, false);
	}

	private static void markNotFound(Context mContext, String file) {
		if (file == null || file.length() <= 0) {
			return;
		}
		final SharedPreferences prefs = mContext.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + file, true);
		// apply writes the preference asynchronously, so the call returns before the flag reaches
		// disk.
		editor.apply();
	}

	/**
	 * Move current cache to global list and save
	 */
	private void saveCurrentCache() {
		// Stores the current map under its name so later switches and loads can find it, then
		// queues its save.
		putCache(currentFilename, currentCache);
		queueSave(currentFilename);
	}

	private void saveCache(String file, AudioCacheMap cache) {
		// A request for the name already being saved is dropped, e.g. two SAVE_CACHE requests for
		// "a" before SAVED start the saver only once.
		if (file == null || file.length() <= 0 || cache == null
				|| file.equals(saveFilename)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheSaver.class);
		// Push to global list
		putCache(file, cache);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", file);
		saveFilename = file;
		// Started as a foreground service, so on Android O and later the saver must call
		// startForeground itself soon after it starts.
		ContextCompat.startForegroundService(this, i);
	}

	final void loadFile(String file) {
		if (file == null || file.length() <= 0 || file.equals(loadFilename)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", file);
		loadFilename = file;
		startService(i);
		// Starting a load for the queued name clears the queue, so the saver receiver will not
		// start it a second time.
		if (file.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Save current cache without updating it
	 * 
	 * @param file
	 */
	private void queueSave(String file) {
		// Whatever name is given, the current map is what is stored under it and saved.
		saveCache(file, currentCache);
	}

	private boolean hasChanged() {
		// Both times start at 0, so the cache counts as unchanged until the first status change.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (!hasChanged()) {
			return;
		}
		saveCache(currentFilename, currentCache);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
    // The builder is built once and shared; setContentText and setProgress change it in place, so
    // values set by one update stay until another call overwrites them.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
	}
	
	/**
	 * The last '/' is used, and a backslash only when no '/' exists; e.g. "/x/song.mp3" gives
	 * "song.mp3", "a\b" gives "b", a name without a separator comes back unchanged, and null gives
	 * "".
	 */
	static String getFileNameFromPath(String path) {
		if (path == null) {
			return "";
		}
		String filename = path;
		int i = filename.lastIndexOf('/');
		if (i < 0) {
			i = filename.lastIndexOf('\\');
		}
		if (i >= 0) {
			filename = filename.substring(i + 1);
		}
		return filename;
	}
	
	private void addPendingDownload(final String file) {
		// Set status to in-progress for file
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		// The set ignores duplicates, so a URL added here and again from a DOWNLOADING broadcast
		// is stored once.
		pendingDownloads.add(file);
	}
	
	/**
	 * This and the other broadcast helpers send only within the process, with the default category
	 * that the AudioCache receivers filter on.
	 */
	final void broadcastErrorMessage(final String file, final String message) {
		// Send broadcast with error
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE", message);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FILE", file);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * A generic error carries an empty FILE extra and no message.
	 */
	final void broadcastError() {
		// Send broadcast with error
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Send broadcast
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
    // Send broadcast
    Intent i = new Intent();
    i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", fromUri);
    i.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
	}
	
  final void broadcastCancelled(String file) {
    // Send broadcast
    Intent i = new Intent();
    i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", file);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String file) {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", file);
    broadcastManager.sendBroadcast(i);
  }

	// Sub components
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check whether the broadcast belongs to the current cache

			String filename = intent
					.getStringExtra("com.mivorio.dev710560.app928037.extra.AUDIO_CACHE_FILENAME");
			// Broadcasts can be for another cache file when a download outlives a cache switch.
			// Those are handled only when the URL is also in the current map, or, for a cancel or
			// an error, still pending.
			boolean thisFile = filename != null
					&& filename.equals(currentFilename);
			if ("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
				// Besides updating status, this records the URL as pending, so later result
				// broadcasts treat it as one of this service's downloads even if it was started
				// elsewhere.
				if (fromUri != null && fromUri.length() > 0
						&& (thisFile || currentCache.contains(fromUri))) {
					// Get path
					String toPath = intent
							.getStringExtra("com.mivorio.dev710560.app928037.extra.TO_PATH");
					// Add to cache
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", fromUri);
					i.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(i);
				}
			}
			if ("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// This local flag means the reply belongs to the current cache, by cache name or
				// by the URL being in the current map.
				boolean isPending = thisFile
						|| currentCache.contains(fromUri);
				if (isPending) {
					// Get path
					String toPath = intent
							.getStringExtra("com.mivorio.dev710560.app928037.extra.TO_PATH");
					// Add to cache
					currentCache.setCached(fromUri, true);
					currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

          // The autoplay PendingIntent fires only after the item is marked cached; a cancelled
          // PendingIntent is ignored.
          if (intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent
                .getParcelableExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
                // Don't care!
              }
            }
          }

					// A reply for another cache releases a foreground count only if its URL is
					// pending, e.g. an old-cache URL that is in the current map but not in the set
					// updates the item without decrementing.
					if (!thisFile && !isPending(fromUri)) {
						isPending = false;
					}

					// The URL is removed from the pending set before the DOWNLOADED broadcast, so
					// a listener that starts the same URL again is not seen as already pending.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);

					if (isPending) {
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// The save is started before the foreground is dropped, while the
							// count is already zero.
							saveIfChanged();
	          	stopForeground(true);
						}
					}
				}
				// For a download started under another cache, the updater service records it as
				// downloaded in that cache's file; every original extra is copied and then the
				// cache name, key and path are set.
				if (!thisFile) {
					// Set as downloaded in old cache
				  String path = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.TO_PATH");
					if (filename == null || filename.isEmpty()
							|| fromUri == null || fromUri.isEmpty()
							|| path == null || path.isEmpty()) {
						return;
					}

					Intent i = new Intent("com.mivorio.dev710560.app928037.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);

					if (intent != null) {
						i.putExtras(intent.getExtras());
					}
					i.putExtra("com.mivorio.dev710560.app928037.extra.AUDIO_CACHE_FILENAME",
							filename);
					i.putExtra("com.mivorio.dev710560.app928037.extra.KEY", fromUri);
					i.putExtra("com.mivorio.dev710560.app928037.extra.PATH", path);

					// The updater's SAVED, CANCELLED or ERROR reply is handled by
					// AudioCacheUpdaterReceiver.
					ContextCompat.startForegroundService(AudioCacheService.this, i);

				}
				return;
			}
			if ("com.mivorio.dev710560.app928037.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !(thisFile || currentCache.contains(fromUri))) {
					return;
				}
				// Missing byte counts default to 0, and both are narrowed to int for the
				// notification's progress bar.
				long progress = intent.getLongExtra(
						"com.mivorio.dev710560.app928037.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra(
						"com.mivorio.dev710560.app928037.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.TO_PATH");
				String name = path != null ? getFileNameFromPath(path) : "";
        Notification notification = getNotificationBuilder()
            .setContentText(name)
            .setProgress((int) total, (int) progress, false)
            .build();
        // Uses the foreground notification's id, so this replaces the notification shown by
        // startForeground.
        notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			if ("com.mivorio.dev710560.app928037.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
				// A cancel counts when it is for the current cache, for a URL in the current map,
				// or for a pending URL.
				if (fromUri == null || fromUri.length() <= 0
						|| !(thisFile || currentCache.contains(fromUri) || isPending(fromUri))) {
					return;
				}
				if (thisFile || currentCache.contains(fromUri)) {
					currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
				// The foreground count is released for the current cache or a pending URL, whether
				// or not the status was set above.
				if (thisFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
	          stopForeground(true);
					}
				}
				return;
			}

			if ("com.mivorio.dev710560.app928037.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0
						|| !(thisFile || currentCache.contains(fromUri) || isPending(fromUri))) {
					return;
				}
				if (thisFile || currentCache.contains(fromUri)) {
					currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				}
				// The ERROR broadcast carries the downloader's message when there is one,
				// otherwise the generic error with an empty FILE.
				String message = intent
						.getStringExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// Send error with the downloader's message
					Intent i = new Intent();
					i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev710560.app928037.extra.FILE", message);
					broadcastManager.sendBroadcast(i);
				} else { // Send generic error
					broadcastError();
				}
				if (thisFile || isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
	          stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives the AudioCacheSaver replies; each is acted on only when it names the save in
	 * flight.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          saveFilename = "";

          // A queued load waits for the save to end and runs after SAVED, CANCELLED and ERROR
          // alike.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
			} else if ("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          broadcastCancelled(filename);
          saveFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
			} else if ("com.mivorio.dev710560.app928037.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        if (filename != null && filename.equals(saveFilename)) {
          broadcastError();
          saveFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
			}
    }

		/**
		 * Tells clients which cache file finished saving.
		 */
		final void broadcastSaved(String filename) {
    	// Send broadcast
    	Intent i = new Intent();
    	i.setAction("com.mivorio.dev710560.app928037.AudioCache.broadcast.SAVED");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev710560.app928037.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(i);
    }
  }

  /**
   * Receives the AudioCacheLoader replies for plain loads and load-and-merge requests.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // If merge and delete, get local cache and merge
        String filename = intent
            .getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(
              "com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean merged = false;
            // E.g. current "a", merging "b": the map for "b" absorbs a's items, becomes current,
            // is stored under "a", and the entry and internal file for "b" are removed.
            if (filename.length() > 0
                && !filename.equals(currentFilename)) {
              AudioCacheMap map = getCache(filename);
              // Cache must be in memory for this method to work
              if (map != null) {
                if (map != null) {
                  map.deleteListener = fileDeleteListener;
                  map.statusListener = statusListener;
                  if (map != currentCache
                      && currentCache != null) {
                    // Copy all items from currentCache
                    map.merge(currentCache);
                  }
                  // currentFilename is not changed, so the merged map carries on under the current
                  // name.
                  currentCache = map;
                  putCache(currentFilename, currentCache);
                }
                // getFileStreamPath resolves the name in the app's private files directory, where
                // the merged source file lives.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(
                      new AudioCacheService$2(AudioCacheService.this, path));
                  task.execute(path);
                }
                // Prevent firing again
                markNotFound(AudioCacheService.this,
                    filename);
                if (filename.length() > 0
                    && caches != null) {
                  caches.remove(filename);
                }
                merged = true;
              }
            }
            if (merged) {
              // Marking a change makes the next saveIfChanged write the merged result.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
            return;
          }
          // Load current cache and set as default cache
          if (filename.equals(currentFilename)) {
            // Switch old cache to new cache
            switchCurrentCache(filename, true);
            // Reset queue
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            // Marks the cache changed so the loaded state is written back at the next save that
            // checks for changes.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadFilename = "";
          }
        }
      } else if ("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        if (filename != null && filename.equals(loadFilename)) {
          broadcastCancelled(filename);
          loadFilename = "";
        }
      } else if ("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
          .equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        // A missing file for a merge is marked so it is not requested again; for a plain load an
        // error is sent only if it is the load in flight.
        if (intent.getBooleanExtra(
            "com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE", false)) {
          // Do not fire again
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadFilename)) {
            broadcastError();
            loadFilename = "";
          }
        }
      } else if ("com.mivorio.dev710560.app928037.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.mivorio.dev710560.app928037.extra.MERGE_AND_DELETE", false);
        // Errors from merge requests are not reported; a plain load reports one only for the load
        // in flight.
        if (!mergeAndDelete && filename != null && filename.equals(loadFilename)) {
          broadcastError();
          loadFilename = "";
        }
      }
    }
  }
	
  /**
   * Receives the AudioCacheUpdater replies for downloads that finished under another cache,
   * releasing their pending entries and foreground counts.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // Receive element set broadcast
    if ("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
      String key = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.KEY");
      if (key == null || key.length() <= 0) {
        return;
      }
      String path = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.PATH");
      
      // The autoplay PendingIntent is sent before the pending check, so it fires whether or not
      // this URL counts as pending.
      if (intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY",
          false)) {
        PendingIntent autoplayIntent = intent
            .getParcelableExtra("com.mivorio.dev710560.app928037.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
          try {
            autoplayIntent.send();
          } catch (PendingIntent.CanceledException ex) {
            // Don't care!
          }
        }
      }
      // A pending URL is removed and its foreground count released; DOWNLOADED is broadcast in
      // both cases.
      if (isPending(key)) {
        if (pendingDownloads != null) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        broadcastDownloaded(key, path);
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
      } else {
        broadcastDownloaded(key, path);
      }
      return;
    }

    if ("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
      String key = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.KEY");
      if (key == null || key.length() <= 0) {
        return;
      }
      // Only if this was pending
      if (isPending(key)) {
        if (pendingDownloads != null) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
      return;
    }
    if ("com.mivorio.dev710560.app928037.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
      String key = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.KEY");
      if (key == null || key.length() <= 0) {
        return;
      }
      // Only if this was pending
      if (isPending(key)) {
        if (pendingDownloads != null) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
    }
  }
};
}
