/*
 * Drives SetRingtoneService end to end under Robolectric. Each test builds the start intent that a
 * screen would send and runs the service's start command. It then polls the main looper until the
 * service answers with a local broadcast, whose action suffix (RINGTONE_SET or ERROR) the helper
 * returns. A content provider registered under the media store authority records every inserted
 * row, so tests can check what the service added and whether the system default tone changed. The
 * receiver is registered before each test and removed after it.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Kept in a field so that unregister removes the same instance that listen registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Every extra key and broadcast action is this prefix plus a short name; setAs strips it so
     * tests compare only the short name.
     */
    private static final String PREFIX = "com.mivorio.dev710560.app928037.SetRingtoneService.";
    /**
     * Asset folder sent to the service with each request; the first test reads FOLDER +
     * "/morning.wav" to compare the copied bytes.
     */
    private static final String FOLDER = "Audio493332/playlist_29";

    /** Stands in for the system's media store: keeps the rows inserted, all of them audio. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1 in insert order, so the first row gets id 1, which the first test
            // expects in the default ringtone uri.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports a WAV type, whatever row it names.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void listen() {
        // Set up before any service runs, so the service's inserts under MediaStore.AUTHORITY land
        // in this provider's rows list.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the intent a screen sends, runs the service as the system would and waits for its report. */
    private String setAs(String file, int type) throws InterruptedException {
        // Fixed title "Morning" and ASSET type; the first test checks that title in the inserted
        // row.
        return setAs(new AudioItem(file, "Morning", "A tone", AudioItem.Type.ASSET), type);
    }

    private String setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Under Robolectric this only records the intent; the next line takes it back and runs
        // onCreate and onStartCommand by hand.
        app.startService(intent);
        // startCommand(flags 0, start id 1) runs the single request this test makes.
        Robolectric.buildService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The answer may come from another thread, so the loop sleeps and drains the main looper
        // until a broadcast arrives or 20 s (20_000_000_000 ns) pass.
        for (long end = System.nanoTime() + 20_000_000_000L; broadcasts.isEmpty() && System.nanoTime() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("no broadcast", broadcasts.isEmpty());
        // Takes the oldest broadcast and strips PREFIX, for example PREFIX + "ERROR" yields
        // "ERROR".
        return broadcasts.remove(0).getAction().substring(PREFIX.length());
    }

    @org.junit.After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        assertEquals("RINGTONE_SET", setAs("morning.wav", RingtoneManager.TYPE_RINGTONE));

        // The copy is expected in the public Ringtones directory under the asset's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning.wav");
        try (InputStream asset = app.getAssets().open(FOLDER + "/morning.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone must be row 1 under the external audio uri, the id the provider
        // handed out.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aNameWithAnEncodedSeparatorIsNotWrittenOutsideTheDirectory() throws Exception {
        // %2F is an encoded '/', so a name taken from the decoded URL path would be
        // "../escaped.wav"; the server serves that decoded path, so the download itself succeeds
        // and only the naming is tested.
        String url = "http://127.0.0.1:8765/tones/..%2Fescaped.wav";
        try (StubServer server = new StubServer().serve("/tones/../escaped.wav", "audio/x-wav", new byte[] {1, 2})) {
            assertEquals("ERROR", setAs(new AudioItem(url, "Escaped", "A tone", AudioItem.Type.REMOTE), RingtoneManager.TYPE_RINGTONE));
        }
        // Nothing may appear one level above the Ringtones directory.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "../escaped.wav").exists());
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void missingAssetReportsAnError() throws Exception {
        assertEquals("ERROR", setAs("missing.wav", RingtoneManager.TYPE_ALARM));
        assertTrue(mediaStore.rows.isEmpty());
        // A failed request leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
