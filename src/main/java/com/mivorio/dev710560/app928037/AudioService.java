package com.mivorio.dev710560.app928037;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. Screens hand it their playlist with setPlaylist and send it play, pause,
 * stop, next and previous intents; it plays with MediaPlayer, moves on at a track's end by the
 * playlist's repeat mode, and tells the screens what happens through local broadcasts. While a
 * track plays it runs in the foreground, with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.mivorio.dev710560.app928037.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_playback";

	/** The running service, which the playlist managers' hooks reach from their worker threads. */
	private static volatile AudioService instance;
	/**
	 * The hooks post here so that setPlaylist and play run on the main thread, like
	 * onStartCommand.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The track a download-then-play request starts with once its playlist has loaded. A screen
	 * that hands over its own playlist sets it to 0 and turns auto-play off.
	 */
	public int startIndex;
	/**
	 * This is true only while a play request waits for its playlist to load. Each hook clears it,
	 * so one load starts playback at most once.
	 */
	private volatile boolean autoPlay;
	private volatile String pendingPlaylistId;

	private volatile Playlist playlist;
	private MediaPlayer player;
	private volatile PlayerState state = PlayerState.Stopped;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	private volatile boolean trackLoaded;
	private volatile boolean streaming;
	private LocalBroadcastManager broadcaster;

	/** A playlist manager has loaded this playlist from its file. */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// A load of any other playlist, or one arriving after the wait was dropped, leaves
				// the current playlist alone.
				if (service != null && service.isAwaiting(playlist))
				{
					service.setPlaylist(playlist);
					// It is cleared before play, so a second load of the same playlist does not
					// restart it.
					service.setAutoPlay(false);
					service.play(service.startIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded this playlist; it is given as expanded, with the same id. A
	 * start still waiting for that list is dropped, as its track index no longer holds.
	 */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && service.isAwaiting(playlist))
					service.setAutoPlay(false);
			}
		});
	}

	private boolean isAwaiting(Playlist loaded)
	{
		// A playlist with a null id never matches.
		return autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android 8.0 on. Creating one that already exists only
		// updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an unknown action, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			onPlayRequest(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.moveToPrevious())
				play(playlist.getCurrentIndex());
		}
		// The service is not restarted after its process is killed; playback waits for a new
		// request.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist, resuming it if it is the paused track. A request for
	 * another playlist (PLAYLIST_ID) first has its manager load it (PLAYLIST_LOAD_INTENT); the
	 * track starts when the manager hands the playlist over.
	 */
	private void onPlayRequest(Intent intent)
	{
		Playlist current = playlist;
		// Without TRACK_INDEX, this is the playlist's current track, or 0 when there is no
		// playlist.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, current != null ? current.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a first or different playlist goes through a load. A request naming the current
		// playlist plays at once.
		if (playlistId != null && (current == null || !playlistId.equals(current.id)))
		{
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			pendingPlaylistId = playlistId;
			startIndex = index;
			// Without a load intent nothing will hand the playlist over, so no wait is set up.
			setAutoPlay(load != null);
			try
			{
				if (load != null)
					load.send();
				else
					broadcastError("No playlist to play");
			}
			catch (PendingIntent.CanceledException e)
			{
				setAutoPlay(false);
				broadcastError(e.toString());
			}
			return;
		}
		// Only the same paused track resumes. Another index starts from its beginning with a new
		// player.
		if (state == PlayerState.Paused && current != null && index == current.getCurrentIndex())
		{
			player.start();
			setState(PlayerState.Playing);
		}
		else
			play(index);
	}

	private void play(int index)
	{
		Playlist current = playlist;
		AudioItem item = current != null ? current.getItem(index) : null;
		if (item == null)
		{
			broadcastError("No track to play");
			return;
		}
		current.setCurrentIndex(index);
		// Each track gets a new MediaPlayer. The old one is released first, so its completion or
		// error cannot act on the new track.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.type == AudioItem.Type.ASSET)
			{
				String folder = current.folder;
				// An asset lies under the playlist's folder when there is one: folder "music" and
				// uri "a.mp3" give "music/a.mp3". openFd throws for an asset stored compressed,
				// which ends in the catch below.
				AssetFileDescriptor asset = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The descriptor can be closed once setDataSource returns.
				asset.close();
				streaming = false;
			}
			else
			{
				player.setDataSource(item.uri);
				// Every type other than ASSET is handed over by its uri and counts as played from
				// the network.
				streaming = true;
			}
		}
		catch (IOException e)
		{
			releasePlayer();
			broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
			setState(PlayerState.Stopped);
			return;
		}
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlayerState.Preparing);
		// The service is in the foreground while the track prepares, so it is kept while a stream
		// buffers.
		startForeground(R.id.audio_playback_notification, buildNotification());
		// Preparation runs asynchronously, so a network source does not block the main thread;
		// onPrepared starts the track.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// This is set only here, so seekTo, getDuration and getCurrentPosition never touch a
		// player that is not yet prepared.
		trackLoaded = true;
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At a track's end the playlist moves on by its repeat mode; past the last track it stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Playlist current = playlist;
		if (current != null && current.moveToNext(Playlist.AdvanceReason.TRACK_END))
			play(current.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		broadcastError("Playback error " + what + " (" + extra + ")");
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause()
	{
		// A pause during Preparing is ignored, and the track still starts once it is prepared.
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		setState(PlayerState.Stopped);
		stopForeground(true);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		trackLoaded = false;
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		Playlist current = playlist;
		if (current != null)
			current.playerState = newState;
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent)
	{
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Shows what plays; a tap reopens the screen the playlist belongs to. */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.setShowWhen(false);
		Playlist current = playlist;
		if (current != null && current.ownerClassName != null)
		{
			Intent open = new Intent().setClassName(this, current.ownerClassName).putExtra("fromNotification", true);
			// FLAG_UPDATE_CURRENT keeps the extras of an existing matching PendingIntent up to
			// date.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// The field is cleared only if it is still this service, so a newer instance stays
		// registered.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	/** Idle: no track is loaded or being prepared. */
	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/** A track is prepared, so its duration and position hold. */
	public boolean isTrackLoaded()
	{
		return trackLoaded;
	}

	/** The current track plays from the network. */
	public boolean isStreaming()
	{
		return streaming;
	}

	public void seekTo(int millis)
	{
		// A seek before the track is prepared is ignored and broadcasts nothing.
		if (trackLoaded)
		{
			player.seekTo(millis);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	/** The track's length in ms, or -1 when no track is loaded. */
	public int getDuration()
	{
		return trackLoaded ? player.getDuration() : -1;
	}

	/** The position in the track in ms, or -1 when no track is loaded. */
	public int getCurrentPosition()
	{
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist current = playlist;
		return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		Playlist current = playlist;
		return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		Playlist current = playlist;
		if (current != null)
			current.repeatMode = repeatMode;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
