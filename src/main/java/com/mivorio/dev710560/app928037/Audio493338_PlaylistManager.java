/*
 * Runs playlist loading, saving and expanding as queued background work on one worker thread, and
 * reports each outcome through local broadcasts. Callers send LOAD, SAVE, EXPAND or CANCEL
 * intents. The shared static currentPlaylist carries a loaded playlist forward: SAVE writes it out
 * and EXPAND builds on it. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. CANCEL
 * works through onStartCommand, which sets flags that the worker checks after each stage.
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

public class Audio493338_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; SAVE and EXPAND fail or do nothing useful
	 * until a LOAD or setCurrentPlaylist has filled it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value persisted under "STATUS"; broadcastError and the not-loaded broadcast read
	 * it when they build their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and marks these CANCELLED while the
	 * worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Only ever set to true here, so once a CANCEL arrives, later LOAD and EXPAND work in this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio493338_PlaylistManager() {
		super("Audio493338_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.LOAD",
			null, context, Audio493338_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well, so a caller waits through both phases.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the header first and decides from the saved time whether to build the playlist. It
	 * returns null on staleness, cancellation, failure or a missing file, and the status set here
	 * tells those cases apart for onHandleIntent. Example: with a max age of 86400000 and a copy
	 * saved 25 hours ago, the age is 90000000, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus error = null;
			try {
				// The time is taken before the header is read, so the read time does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.savedTimeMillis;
					// With a positive max age, copies that are too old or dated in the future are stale
					if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the manager publishes it as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException exc) {
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException exc) {
				exc.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled load sets no error here and leaves the status at LOADING; onHandleIntent
			// then replaces it with CANCELLED_LOADING.
			if (error != null) setStatus(error);
		}
		return playlist;
	}

	/**
	 * A null or empty playlist or filename skips the write and ends in ERROR_SAVING, the same as
	 * an IOException does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is not marked cancelled, so the file write is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
				// With no max-age extra, 86400000 ms (24 hours) applies; intents from
				// createLoadIntent always pass 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel signal wins over the load result, even when a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// The current playlist is set before the broadcast, so receivers that read
					// getCurrentPlaylist see the new one.
					Audio493338_PlaylistManager.currentPlaylist = playlist;
					broadcastPlaylistLoaded(filename, playlist.id);
				}
			}
			else if ("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio493338_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment; if that is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio493338_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept apart from the playlist so later error broadcasts can still name the source
				// playlist.
				String playlistId = playlist.id;
				final int filesId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesId = intent.getIntExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME");
				// Only an empty filename is excluded here; a null filename with the flag set
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (builder != null) {
							// The four resource arrays are passed side by side to expand; the
							// extras default to id 0 when absent.
							String[] urls = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(typesId);
							// The source playlist's metadata is copied over, so the expanded
							// playlist keeps its description, image, author and link.
							builder.description = playlist.description;
							builder.imageUrl = playlist.imageUrl;
							builder.author = playlist.author;
							builder.link = playlist.link;
							expandedPlaylist = builder
								.expand(urls, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel arriving during expand or build wins over any result that was
				// produced.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, listeners and currentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// Saving runs only after listeners have the expanded playlist; a
							// failed save changes the status to ERROR_SAVING but does not undo the
							// expansion.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Setting the current playlist here means each expanded broadcast also replaces the shared
		// playlist that later SAVE and EXPAND intents use.
		currentPlaylist = playlist;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Callers must set the failure status first, because the STATUS extra is taken from the status
	 * field at send time.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the stored value are updated together, so readStatus in other components
	 * matches what this instance broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences("com.mivorio.dev710560.app928037.Audio493338.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}
}
