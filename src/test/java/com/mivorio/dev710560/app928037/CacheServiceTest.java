package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * The intent actions, extra keys and broadcast actions all hang off this package prefix, so
     * BROADCAST + "DOWNLOADED" is the full action the receiver filters on.
     */
    private static final String APP = "com.mivorio.dev710560.app928037.";
    private static final String EXTRA = APP + "extra.";
    private static final String BROADCAST = APP + "AudioCache.broadcast.";
    /**
     * The host and port must match where each test's StubServer answers; the path is what the
     * tests register with serve.
     */
    private static final String TRACK = "http://127.0.0.1:8765/show/episode.mp3";
    /**
     * The body only has to survive the download byte for byte; the server labels it audio/mpeg, so
     * its content is never decoded.
     */
    private static final byte[] BYTES = "not quite an mp3".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so it grows only while `await` idles that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** The app's services, by class: created once, then handed each intent started for them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for the playback service, which these tests do not run. */
    private final List<Intent> playStarts = new ArrayList<>();
    /**
     * Start ids handed to startCommand count up from 1 across all services in one test.
     */
    private int startId;
    private StubServer server;

    @Before
    public void listen() {
        // Downloads are expected under the external storage directory, so storage has to read as
        // mounted before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + b);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // The services are torn down while the receiver is still registered; the test's own server
        // is closed last.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each test creates its own server and some never get as far as that, so this may still be
        // null.
        if (server != null) {
            server.close();
        }
    }

    /** Asks for a download as a screen does, with the intent that plays the track once it is cached. */
    private void download(String url, PendingIntent play) {
        // AUTOPLAY is true exactly when a pending intent is given; with null the AUTOPLAY_INTENT
        // extra is present but null.
        app.startService(new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", play != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Robolectric records every startService call; this loop keeps draining until the queue is
        // empty, so starts made by a service during its own startCommand are handled in the same
        // pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // The playback service is never built: its start intents, such as the one the cache
            // service sends through the autoplay PendingIntent, are only kept for assertions.
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                playStarts.add(started);
                continue;
            }
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The first start of a class creates its service; later starts reuse the same
                // instance, so the cache map and download queue persist between commands as in a
                // live service.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                services.put(name, service);
            }
            // Flags are 0; the id increments from the shared counter, so each command gets a
            // distinct id.
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Runs the started services and the main looper until the cache service broadcasts kind. */
    private Intent await(String kind) throws Exception {
        // The deadline is 20 s of wall time (20,000,000,000 ns), with a 10 ms sleep between polls,
        // because the downloader and stub server run on real threads.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (Intent b : broadcasts) {
                if (b.getAction().equals(BROADCAST + kind)) {
                    // Only the first matching broadcast is taken and removed, so two awaits for
                    // "DOWNLOADED" need two separate downloads to finish.
                    broadcasts.remove(b);
                    return b;
                }
            }
        }
        // Reached only after 20 s without the broadcast, failing the test.
        throw new AssertionError("no " + kind + " broadcast");
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Statuses are matched on the FILE extra, so only this URL's changes count, kept in
            // the order they were broadcast.
            if (b.getAction().equals(BROADCAST + "STATUS_CHANGE") && url.equals(b.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(b.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private AudioCacheService cache() {
        // Valid only after runStartedServices has created the cache service; before that the
        // lookup returns null.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    @Test
    public void downloadsTrackIntoCacheThenPlaysIt() throws Exception {
        server = new StubServer().serve("/show/episode.mp3", "audio/mpeg", BYTES);
        Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 3);
        download(TRACK, PendingIntent.getService(app, 1, play, 0));
        // TO_PATH is where the cached file landed; the following checks compare it with the file's
        // bytes, the storage root and what the service reports.
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The status broadcasts are still in the list, since `await` removed only the DOWNLOADED
        // one.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
        assertTrue(cache().isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(TRACK).state);
        assertEquals(path, cache().getFilePath(TRACK));
        // The cache service fired the PendingIntent as a service start; draining the queue again
        // moves that start into playStarts.
        runStartedServices();
        assertEquals(1, playStarts.size());
        // filterEquals compares action, data, type, component and categories but not extras, hence
        // the separate check of TRACK_INDEX.
        assertTrue(play.filterEquals(playStarts.get(0)));
        assertEquals(3, playStarts.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));

        // asked again, it is found in the cache; a track of the same name gets a file of its own
        download(TRACK, null);
        // The second request must reuse the first file path rather than download again.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Same file name, different URL path: the second download must not overwrite the first,
        // which the byte checks below confirm.
        server.serve("/other/episode.mp3", "audio/mpeg", new byte[] {1, 2});
        download("http://127.0.0.1:8765/other/episode.mp3", null);
        String other = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(other).toPath()));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        // Neither later request carried an autoplay intent, so the count stays at one.
        assertEquals(1, playStarts.size());
    }

    @Test
    public void askingForACachedTrackLeavesNoDownloadNotification() throws Exception {
        server = new StubServer().serve("/show/episode.mp3", "audio/mpeg", BYTES);
        download(TRACK, null);
        await("DOWNLOADED");
        download(TRACK, null);
        await("ALREADY_IN_CACHE");
        // The repeated request must leave the service out of the foreground, so no download
        // notification stays up.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancellingAQueuedDownloadReportsNoError() throws Exception {
        String last = "http://127.0.0.1:8765/last.mp3";
        // Three tracks: the slow one keeps the downloader busy while the other two wait behind it.
        server = new StubServer().serve("/slow.mp3", "audio/mpeg", BYTES, 1000)
                .serve("/show/episode.mp3", "audio/mpeg", BYTES).serve("/last.mp3", "audio/mpeg", BYTES);
        download("http://127.0.0.1:8765/slow.mp3", null);
        download(TRACK, null);
        // This creates the cache service and hands it both requests before cancelDownload is
        // called on it directly.
        runStartedServices();
        cache().cancelDownload(TRACK); // queued behind the slow one, so the downloader has nothing to stop
        download(last, null);
        // Each await removes one DOWNLOADED broadcast; the loop keeps taking them until the one
        // for the last track, by which point any error from the cancelled request would already be
        // in the list.
        while (!last.equals(await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"))) {
            // the downloader works in order: the cancel request was handled before the last track
        }
        for (Intent b : broadcasts) {
            // The FILE extra becomes the failure message, naming the track that reported an error.
            assertFalse(b.getStringExtra(EXTRA + "FILE"), b.getAction().equals(BROADCAST + "ERROR"));
        }
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        server = new StubServer().serve("/show/episode.mp3", "audio/mpeg", BYTES);
        download(TRACK, null);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        app.startService(new Intent(APP + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", TRACK));
        Intent deleted = await("DELETED");
        assertEquals(TRACK, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        // After deletion the file is gone but the item stays in the map, back in the READY state.
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(TRACK));
        assertEquals(CacheItem.CacheState.READY, cache().getItem(TRACK).state);
    }

    /**
     * A failed download must broadcast ERROR naming the file, leave the item in ERROR and not
     * cached, and leave no file at the path the service reports for it.
     */
    private void assertFails(String url) throws Exception {
        download(url, null);
        assertNotNull(await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        // The server is still null here, so nothing listens on the port and the connection itself
        // fails.
        assertFails(TRACK); // no server
        server = new StubServer().serve("/show/page.mp3", "text/html; charset=utf-8", BYTES);
        assertFails("http://127.0.0.1:8765/show/missing.mp3"); // 404
        assertFails("http://127.0.0.1:8765/show/page.mp3"); // a web page, not audio
    }

    @Test
    public void mapIsSavedAndLoadedBack() throws Exception {
        server = new StubServer().serve("/show/episode.mp3", "audio/mpeg", BYTES);
        download(TRACK, null);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // SAVE_CACHE writes the map under the given name and answers with SAVED carrying that same
        // name.
        app.startService(new Intent(APP + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // as after a restart: no map in memory, a new service selects the saved one
        services.remove(AudioCacheService.class.getName()).destroy();
        // Dropping the in-memory map for this name makes the new service read the saved file
        // instead of finding the old map.
        AudioCacheService.putCache("audio_cache.dat", null);
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), fresh);
        // selectFile is called directly on the fresh service; LOADED reports which file was read
        // back, and the entry must match the one saved.
        fresh.get().selectFile("audio_cache.dat");
        assertEquals("audio_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.get().isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.get().getItem(TRACK).state);
        assertEquals(path, fresh.get().getFilePath(TRACK));
    }

    @Test
    public void downloadReportsEachBufferAndStopsWhenCancelled() throws Exception {
        // 5 << 20 is 5,242,880 zero bytes, enough for three reads of the 2 MiB buffer below.
        byte[] body = new byte[5 << 20];
        server = new StubServer().serve("/big.mp3", "audio/mpeg", body);
        // Both rounds use this one file, so after the cancelled round the test checks that the
        // complete file left by the first round is gone too.
        File file = new File(app.getCacheDir(), "big.mp3");
        for (boolean cancel : new boolean[] {false, true}) {
            final List<Long> reports = new ArrayList<>(); // the total first, then each report
            HttpHelper.downloadTo(HttpHelper.connect("http://127.0.0.1:8765/big.mp3", "audio/*", null, 30000, 60000), file,
                    new HttpHelper.ProgressCallback() {
                        @Override
                        public int getBufferSize() {
                            // A 2 << 20 (2 MiB) buffer splits the 5 MiB body into reads of 2, 2
                            // and 1 MiB.
                            return 2 << 20;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            reports.add(progressBytes);
                            // In the second round the first report returns true; the test expects
                            // downloadTo to stop there and leave no file.
                            return cancel;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                            reports.add(totalBytes);
                        }
                    });
            if (cancel) {
                // Cancelled: the total of 5 MiB, then a single report at 2 MiB.
                assertEquals(Arrays.asList(5L << 20, 2L << 20), reports);
                assertFalse(file.exists());
            } else {
                // Uncancelled: the total of 5 MiB, then cumulative progress after each read, at 2,
                // 4 and 5 MiB.
                assertEquals(Arrays.asList(5L << 20, 2L << 20, 4L << 20, 5L << 20), reports);
                assertEquals(body.length, file.length());
            }
        }
    }
}
