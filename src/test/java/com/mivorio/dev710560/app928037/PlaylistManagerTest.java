/*
 * Robolectric tests that drive the playlist manager service by sending it action intents and
 * checking the local broadcasts it sends back, which a receiver registered before each test
 * collects in order. Each test sets the manager's static current playlist, starts the service
 * through start(), then reads one result at a time with awaitBroadcast(), so results are checked
 * in the order they arrive. The tests cover saving and loading the playlist file, expanding a
 * playlist with episodes from a feed served by a local StubServer, and cancelling an expansion.
 * The last two tests call Playlist's navigation and shuffle methods directly, with no service.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix, so the receiver's filter and the
     * request intents match whatever the manager reports.
     */
    private static final String PREFIX = Audio493332_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev710560.app928037.PlaylistManager.extra.";
    /**
     * File written by SAVE and read by LOAD in the app's private storage; the missing, stale and
     * unparseable cases rewrite it directly.
     */
    private static final String FILE = "Audio493332_playlist.json";
    private static final String FEED = "/Audio493332/feed.xml";
    /**
     * The feed lists Episode 2 before Episode 1, so the expansion test can check that items keep
     * the feed's order.
     */
    private static final String FEED_XML = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>The Show</title><link>http://127.0.0.1:8765/show</link><description>Weekly</description>"
            + "<author>Ann Host</author><image><url>http://127.0.0.1:8765/show.png</url></image>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver only when the main looper is idled, and drained from the front by
     * awaitBroadcast().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;

    /**
     * Registered before each test so that no broadcast sent during the test is missed.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One action per broadcast kind the tests expect; kind() strips the same prefix back off.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // Included so the filter also matches broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * unregisterReceiver drops every filter this receiver holds, including the extra ones added by
     * start493298.
     */
    @After
    public void stopServer() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.close();
        }
    }

    /**
     * Every request names the same playlist file, so the SAVE and LOAD requests within a test
     * share it.
     */
    private static Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Audio493332_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * SAVE_AFTER_EXPANDING is false, so the test sees PLAYLIST_EXPANDED and not a save as the
     * first broadcast.
     */
    private static Intent expandRequest() {
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio493332_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio493332_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio493332_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio493332_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
    }

    /** Starts the manager as a screen does, runs the service and waits for its first broadcast. */
    private ServiceController<Audio493332_PlaylistManager> start(Intent request) {
        // startService only records the intent on the shadow application; the next line retrieves
        // it as the service would receive it.
        app.startService(request);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<Audio493332_PlaylistManager> service =
                Robolectric.buildService(Audio493332_PlaylistManager.class, started).create().startCommand(0, 1);
        return service;
    }

    private Intent awaitBroadcast() throws InterruptedException {
        // The deadline is 20,000,000,000 ns, which is 20 seconds, and the loop polls every 10 ms.
        for (long end = System.nanoTime() + 20_000_000_000L; broadcasts.isEmpty() && System.nanoTime() < end; ) {
            Thread.sleep(10);
            // Local broadcasts are delivered through the main looper, so idling it is what moves
            // them into the list.
            ShadowLooper.idleMainLooper();
        }
        assertFalse("no broadcast", broadcasts.isEmpty());
        return broadcasts.remove(0);
    }

    /**
     * For example, PREFIX + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
     */
    private static String kind(Intent broadcast) {
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /** A list as a screen builds it from tracks that need no expanding. */
    private static Playlist screenList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio493332/playlist_29", "Tunes");
        return expander.expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "asset"}).build();
    }

    /**
     * Saves a list with a set index, shuffle mode and repeat mode, then loads it and compares it
     * item by item.
     */
    @Test
    public void savedListLoadsBackWholeAndFresh() throws Exception {
        Playlist saved = screenList();
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // SAVE writes the manager's current playlist, so that playlist must be set before the
        // service starts.
        Audio493332_PlaylistManager.setCurrentPlaylist(saved);
        start(request("SAVE"));
        assertEquals("PLAYLIST_SAVED", kind(awaitBroadcast()));
        assertEquals(PlaylistStatus.SAVED, Audio493332_PlaylistManager.readStatus(app));

        // The status moves from SAVED to FRESH after the load.
        start(request("LOAD"));
        Intent loaded = awaitBroadcast();
        assertEquals("PLAYLIST_LOADED", kind(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio493332_PlaylistManager.readStatus(app));
        Playlist back = Audio493332_PlaylistManager.getCurrentPlaylist();
        // A different object shows that the list was read back from the file and was not the saved
        // object kept in memory.
        assertNotSame(saved, back);
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getItem(i).uri, back.getItem(i).uri);
            assertEquals(saved.getItem(i).title, back.getItem(i).title);
            assertEquals(saved.getItem(i).type, back.getItem(i).type);
        }
        // The current index and both modes survive the round trip, as well as the items.
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // At this point no save has happened in this test, so the load reports NOT_FOUND.
        start(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        Intent missing = awaitBroadcast();
        assertEquals("PLAYLIST_NOT_LOADED", kind(missing));
        assertEquals("NOT_FOUND", status(missing));

        Audio493332_PlaylistManager.setCurrentPlaylist(screenList());
        start(request("SAVE"));
        awaitBroadcast();
        // saved two days ago
        java.io.File file = app.getFileStreamPath(FILE);
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the save by 172,800,000 ms against a limit of 86,400,000 ms, which is two days
        // against one, so the next load reports STALE.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        Intent stale = awaitBroadcast();
        assertEquals("PLAYLIST_NOT_LOADED", kind(stale));
        assertEquals("STALE", status(stale));

        // openFileOutput in MODE_PRIVATE replaces the saved JSON with text that cannot be parsed
        // as a playlist.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).write("not a playlist".getBytes(StandardCharsets.UTF_8));
        // This request has no age limit, so the load fails because the file cannot be parsed and
        // not because it is old.
        start(request("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED", kind(awaitBroadcast()));
    }

    @Test
    public void expandingPutsTheFeedsEpisodesInItsPlace() throws Exception {
        // The stub server answers requests for FEED with FEED_XML and the RSS content type.
        server = new StubServer().serve(FEED, "application/rss+xml", FEED_XML.getBytes(StandardCharsets.UTF_8));
        // Starts from an empty playlist with the same id, which the expansion must keep.
        Audio493332_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio493332/playlist_29", "Tunes").build());
        start(expandRequest());
        Intent expanded = awaitBroadcast();
        assertEquals("PLAYLIST_EXPANDED", kind(expanded));
        assertEquals(PlaylistStatus.EXPANDED, Audio493332_PlaylistManager.readStatus(app));

        Playlist list = Audio493332_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio493332/playlist_29", list.id);
        // Positions 0 to 2 come from the resource arrays, with item 2 a stream, and positions 3
        // and 4 are the feed's two episodes.
        assertEquals(5, list.size());
        assertEquals("morning.wav", list.getItem(0).uri);
        assertEquals(AudioItem.Type.STREAM, list.getItem(2).type);
        assertEquals("Episode 2", list.getItem(3).title);
        assertEquals("http://127.0.0.1:8765/ep2.mp3", list.getItem(3).uri);
        assertEquals(AudioItem.Type.REMOTE, list.getItem(3).type);
        assertEquals("First", list.getItem(4).description);
        // The channel's author, link and image URL are copied onto the playlist itself.
        assertEquals("Ann Host", list.author);
        assertEquals("http://127.0.0.1:8765/show", list.link);
        assertEquals("http://127.0.0.1:8765/show.png", list.imageUrl);
    }

    @Test
    public void unreachableFeedFailsAndCancelStopsExpanding() throws Exception {
        // With no server running yet, fetching the feed fails and the manager reports
        // ERROR_EXPANDING.
        Playlist before = new Playlist.PlaylistExpander("Audio493332/playlist_29", "Tunes").build();
        Audio493332_PlaylistManager.setCurrentPlaylist(before);
        start(expandRequest());
        Intent error = awaitBroadcast();
        assertEquals("ERROR", kind(error));
        assertEquals("ERROR_EXPANDING", status(error));
        // On failure the current playlist is left as the same object and is not replaced.
        assertSame(before, Audio493332_PlaylistManager.getCurrentPlaylist());

        // The extra 30,000 argument goes to StubServer; the test relies on the feed not arriving
        // before the cancel is sent.
        server = new StubServer().serve(FEED, "application/rss+xml", FEED_XML.getBytes(StandardCharsets.UTF_8), 30_000);
        ServiceController<Audio493332_PlaylistManager> service = start(expandRequest());
        // Busy-waits until the expansion's background work has started, so the cancel hits an
        // expansion that is in progress.
        while (Audio493332_PlaylistManager.readStatus(app) != PlaylistStatus.EXPANDING) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // Calling onStartCommand on the same instance with start id 2 delivers CANCEL to the
        // running service and does not create a new one.
        service.get().onStartCommand(request("CANCEL"), 0, 2);
        // A cancel arrives as an ERROR broadcast with its own status, and the playlist is again
        // left as the same object.
        Intent cancelled = awaitBroadcast();
        assertEquals("ERROR", kind(cancelled));
        assertEquals("CANCELLED_EXPANDING", status(cancelled));
        assertSame(before, Audio493332_PlaylistManager.getCurrentPlaylist());
    }

    /** Starts Audio493298's manager, whose broadcasts this test then receives too. */
    private ServiceController<Audio493298_PlaylistManager> start493298(Intent request) {
        // Adds a second filter for this manager's prefix to the same receiver, so its broadcasts
        // also land in the shared list.
        String prefix = Audio493298_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only creates the service; the caller chooses when and how the start command is
        // delivered.
        return Robolectric.buildService(Audio493298_PlaylistManager.class, request).create();
    }

    @Test
    public void fileThatIsNotAPlaylistEndsTheLoadWithAnError() throws Exception {
        try (java.io.OutputStream out = app.openFileOutput("Audio493298_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Uses the manager's own createLoadIntent rather than the request() helper.
        start493298(Audio493298_PlaylistManager.createLoadIntent(app, "Audio493298_playlist.json")).startCommand(0, 1);
        assertEquals("ERROR_LOADING", status(awaitBroadcast()));
        // Once the error is reported, the manager no longer reports a load in progress.
        assertFalse(Audio493298_PlaylistManager.isLoading(app));
    }

    /**
     * CANCEL is delivered with start id 1 before EXPAND runs with start id 2, and it must give
     * exactly one broadcast.
     */
    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        String prefix = Audio493298_PlaylistManager.getActionPrefix();
        Audio493298_PlaylistManager.setCurrentPlaylist(screenList());
        ServiceController<Audio493298_PlaylistManager> service =
                start493298(new Intent(prefix + "action.EXPAND", null, app, Audio493298_PlaylistManager.class));
        // This CANCEL intent names no component, because it is handed straight to the created
        // instance.
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        service.startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", status(awaitBroadcast()));
        // Waits and flushes the looper again so that any second broadcast would show up before the
        // check that the list is empty.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.isEmpty());
        // The stored status stays CANCELLED_EXPANDING after the expand request is handled.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio493298_PlaylistManager.getStatus(app));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = screenList();
        // Runs the same checks on the three-track list under every repeat mode.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            list.repeatMode = mode;
            list.setCurrentIndex(2);
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            // From the last track, a manual next wraps to 0 and returns true only under
            // ALL_TRACKS; otherwise it returns false and stays at 2.
            assertEquals(wraps, list.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertEquals(wraps ? 0 : 2, list.getCurrentIndex());

            list.setCurrentIndex(0);
            // From the first track, previous wraps to 2 only under ALL_TRACKS.
            assertEquals(wraps, list.moveToPrevious());
            assertEquals(wraps ? 2 : 0, list.getCurrentIndex());

            list.setCurrentIndex(1);
            // At the end of a track, ONE_TRACK stays on index 1, while the other modes move to 2.
            assertTrue(list.moveToNext(Playlist.AdvanceReason.TRACK_END));
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, list.getCurrentIndex());
            list.setCurrentIndex(1);
            // A manual step from the middle moves one place in either direction, whatever the
            // repeat mode.
            assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, list.getCurrentIndex());
            assertTrue(list.moveToPrevious());
            assertEquals(1, list.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist list = screenList();
        list.setCurrentIndex(1);
        AudioItem current = list.getItem(1);
        list.shuffle();
        // After shuffling, the current index follows the item that was current before, and the
        // size stays 3.
        assertSame(current, list.getItem(list.getCurrentIndex()));
        assertEquals(3, list.size());
        // An index one past the end returns null rather than throwing.
        assertNull(list.getItem(3));
    }
}
