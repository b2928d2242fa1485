/*
 * Drives AudioService directly through a Robolectric ServiceController, with ShadowMediaPlayer
 * giving each source a fixed length and prepare time. setUp registers a receiver that appends
 * every state broadcast over LocalBroadcastManager to states, creates the service and takes it
 * from its binder. Tests hand it a playlist of two asset tracks and a stream, send intents the way
 * a screen does, and compare the drained states and the service's getters. The cases are play,
 * pause, stop, next and previous per repeat mode, moving on when a track ends, and a play request
 * whose playlist its manager must load first.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Held so that unregister removes the same receiver instance after each test.
     */
    private BroadcastReceiver receiver;

    /**
     * The media info provider matches this URL to give the stream a one-hour length; any other
     * source gets 2000 ms.
     */
    private static final String STREAM = "http://127.0.0.1:8765/Audio493332/stream";
    /**
     * Prefix of the service's extras; STATE, TRACK_INDEX, PLAYLIST_ID and the others are appended
     * to it.
     */
    private static final String EXTRA = "com.mivorio.dev710560.app928037.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States in arrival order, appended by the receiver and emptied by takeStates.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Delivers each started intent to the single service instance built in setUp.
     */
    private ServiceController<AudioService> controller;
    /**
     * The service as reached through its binder, so tests call its getters and setters directly.
     */
    private AudioService service;

    @Before
    public void startService() {
        // the device's player: each asset track lasts 2 s, the stream an hour; both prepare in 50 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(STREAM))
                ? new ShadowMediaPlayer.MediaInfo(3_600_000, 50) : new ShadowMediaPlayer.MediaInfo(2000, 50));
        // Only the state-changed broadcast is collected.
        IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app928037.broadcast.STATE_CHANGED");
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        // Only create() runs here; onStartCommand runs once for each intent given to send.
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder keeps the service in serviceReference, and onBind is called with an empty
        // intent just to reach it.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /** The screens' list: two shipped tracks and a live stream. */
    private Playlist screenList() {
        // The expander takes four parallel arrays per track: file or URL, title, description
        // (empty here) and type, so index 2 is the stream.
        Playlist list = new Playlist.PlaylistExpander("Audio493332/playlist_29", "Tunes")
                .expand(new String[] {"morning.wav", "evening.wav", STREAM}, new String[] {"Morning", "Evening", "Live radio"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "stream"}).build();
        list.folder = "Audio493332/playlist_29";
        // The owner is the activity that the foreground notification's content intent reopens.
        list.ownerClassName = "com.mivorio.dev710560.app928037.HomeActivity";
        return list;
    }

    /** Sends an intent as a screen does and lets 100 ms pass. */
    private void send(Intent intent) {
        // startService only records the intent; the controller then runs onStartCommand with it,
        // with flags 0 and start id 1.
        app.startService(intent);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // 100 ms covers the 50 ms prepare, so a play reaches Playing before send returns.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private Intent play(int index) {
        return new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index);
    }

    private Intent action(String name) {
        return new Intent(name, null, app, AudioService.class);
    }

    /**
     * Copies the list and then clears it, so each call returns only the states broadcast since the
     * previous call.
     */
    private List<String> takeStates() {
        List<String> seen = new ArrayList<>(states);
        states.clear();
        return seen;
    }

    @org.junit.After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void playsAssetAndStreamTracksPausesResumesAndStops() {
        service.setPlaylist(screenList());
        send(play(0));
        // A fresh play broadcasts Preparing and then Playing once the 50 ms prepare completes.
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals("Morning", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // The duration comes from the media info provider: 2000 ms for an asset.
        assertEquals(2000, service.getDuration());
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification's content intent reopens the owner activity with fromNotification set
        // to true.
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev710560.app928037.HomeActivity", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send(action(service.getPauseAction()));
        assertTrue(service.isPaused());
        // States weren't drained after the pause, so its Paused appears here, followed by Playing
        // with no Preparing, because the paused track resumes.
        send(play(0));
        assertEquals(Arrays.asList("Paused", "Playing"), takeStates());

        send(action(service.getStopAction()));
        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertTrue(service.isStopped());
        // Stopping clears the now-playing text to an empty string.
        assertEquals("", service.getNowPlayingText());

        // The stream at index 2 gets the one-hour length, and isStreaming reports true.
        send(play(2));
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals("Live radio", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist list = screenList();
        service.setPlaylist(list);
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // Only ALL_TRACKS wraps at the ends; in the other modes, next at index 2 stays there
            // and broadcasts nothing.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            send(play(2));
            takeStates();
            send(action(service.getNextAction()));
            assertEquals(wraps ? 0 : 2, list.getCurrentIndex());
            assertEquals(wraps ? Arrays.asList("Preparing", "Playing") : Arrays.asList(), takeStates());

            send(play(0));
            takeStates();
            // Previous from index 0 either wraps to 2 (Live radio) or stays at 0 (Morning).
            send(action(service.getPreviousAction()));
            assertEquals(wraps ? 2 : 0, list.getCurrentIndex());
            assertEquals(wraps ? "Live radio" : "Morning", service.getNowPlayingText());

            // Next from that point goes from 2 back to 0 when wrapping, or from 0 to 1 otherwise.
            send(action(service.getNextAction()));
            assertEquals(wraps ? 0 : 1, list.getCurrentIndex());
        }
    }

    @Test
    public void aTracksEndAdvancesThenStopsAfterTheLast() {
        Playlist list = screenList();
        service.setPlaylist(list);
        send(play(0));
        takeStates();
        // 2100 ms passes the 2000 ms track length, so completion fires and playback moves from
        // index 0 to index 1.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());

        // With ONE_TRACK, the end of track 1 replays index 1, again broadcasting Preparing and
        // then Playing.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());

        // the last asset track: remove the stream by playing a two-track list
        Playlist two = new Playlist.PlaylistExpander("two", "Two").expand(new String[] {"morning.wav", "evening.wav"},
                new String[] {"Morning", "Evening"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // The folder is set so that the same asset files resolve for this list.
        two.folder = "Audio493332/playlist_29";
        service.setPlaylist(two);
        send(play(1));
        takeStates();
        // With no track after index 1, the end of the track broadcasts only Stopped.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        Playlist saved = screenList();
        // The manager's current playlist is saved to Audio493332_playlist.json so that the later
        // load intent has a file to read.
        Audio493332_PlaylistManager.setCurrentPlaylist(saved);
        runManager(new Intent("com.mivorio.dev710560.app928037.Audio493332.PlaylistManager.action.SAVE", null, app,
                Audio493332_PlaylistManager.class).putExtra("com.mivorio.dev710560.app928037.PlaylistManager.extra.FILENAME", "Audio493332_playlist.json"));

        Intent load = Audio493332_PlaylistManager.createLoadIntent(app, "Audio493332_playlist.json");
        // The request names a playlist the service doesn't hold and carries the manager's prefix
        // and a PendingIntent for the load, so the service fires the load instead of playing.
        app.startService(play(1).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio493332_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Nothing plays yet, because the service waits for the manager to load the list.
        assertTrue(service.isStopped());

        // The load intent started through the PendingIntent is taken from the started services and
        // run in a manager.
        runManager(shadowOf(app).getNextStartedService());
        // Polls for up to 10 s of real time, idling the main looper 100 ms each round so the
        // manager's result and the prepare get delivered.
        for (long end = System.currentTimeMillis() + 10_000; !service.isPlaying() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        // Index 1 of the loaded list is Evening, which shows the requested track index was kept
        // across the load.
        assertEquals("Evening", service.getNowPlayingText());
    }

    /** Runs a playlist manager on the intent it was started with, until it has done its work. */
    private void runManager(Intent intent) throws InterruptedException {
        // The starting status; the loop waits for a different status that is neither SAVING nor
        // LOADING.
        PlaylistStatus before = Audio493332_PlaylistManager.readStatus(app);
        Robolectric.buildService(Audio493332_PlaylistManager.class, intent).create().startCommand(0, 1);
        // If the status never settles within 10 s, the method returns without failing and leaves
        // the failure to the caller's asserts.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            PlaylistStatus now = Audio493332_PlaylistManager.readStatus(app);
            // Statuses are compared by identity, so a run that ends in the same status it started
            // with counts as unfinished and waits out the full 10 s.
            if (now != before && now != PlaylistStatus.SAVING && now != PlaylistStatus.LOADING) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
