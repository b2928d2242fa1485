package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio493296's track info runs through its own helper classes (Audio493296StreamInfoListener for a stream's
 * status, Audio493296TrackInfoLoadListener for a file's tags, Audio493296ShowTrackInfoRunnable when nothing can be read,
 * Audio493296TrackInfoErrorRunnable for the error toast): its dialog shows artist, album, genre and the track's
 * address, or a stream's status; driven through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493296Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        // Every test starts on the Aurora Radio screen. The wait gives it time to load its list.
        run("click Aurora Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) {
            app.perform(command);
        }
    }

    /** The dialog's texts, in order. */
    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView v : LaunchApp.Session.find(app.dialog().getWindow().getDecorView(), TextView.class)) {
            // Hidden and empty views are left out, so the lists hold only what a user sees.
            if (v.getVisibility() == View.VISIBLE && v.getText().length() > 0) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrAFilesTagsWithItsGenre() throws Exception {
        // The wait covers the background status request.
        run("longclick Aurora FM", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Aurora FM\n\nLive Band - Morning Song",
                "Address", "http://127.0.0.1:8765/Audio493296/stream", "Stream",
                "The stream is on the air\nListeners: 12 (unique 9)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                "OK"), dialogTexts());

        // the shipped track's tags, and no stream status left from the stream before it
        run("click OK", "longclick Northern Lights", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Northern Lights", "Artist", "Aurora Band", "Album", "Polar Nights",
                "Genre", "Ambient", "Address", "aurora.wav", "OK"), dialogTexts());
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheListsTitleAndTheAddress() throws Exception {
        // a stream with no status page (Audio493296StreamInfoListener) and a remote file with no tags (Audio493296TrackInfoLoadListener)
        app.server.close();
        // Clears the retriever's configured tags, so the remote file reads none.
        ShadowMediaMetadataRetriever.reset();
        run("longclick Aurora FM", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Aurora FM", "Address", "http://127.0.0.1:8765/Audio493296/stream", "OK"),
                dialogTexts());
        run("click OK", "longclick Polar Dawn", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Polar Dawn", "Address", "http://127.0.0.1:8765/Audio493296/polar.wav", "OK"),
                dialogTexts());
        // A new server replaces the closed one for the rest of the test.
        app.server = new stubserver.StubServer();

        // a shipped track that cannot be opened (Audio493296ShowTrackInfoRunnable)
        Audio493296_PlaylistManager.getCurrentPlaylist().folder = "Audio493296/none";
        run("click OK", "longclick Northern Lights", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Northern Lights", "Address", "aurora.wav", "OK"), dialogTexts());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() throws Exception {
        // as when the progress dialog comes back without its track: Audio493296TrackInfoErrorRunnable
        app.top().showDialog(3);
        run("wait 300");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The failed lookup leaves no dialog open.
        assertNull(app.dialog());
    }

    @Test
    public void aRotationDoesNotPlayTheLaunchIntentsTrackAgain() throws Exception {
        // launched with an AutoPlayTrack extra: that track plays; the user stops it and turns the device
        ActivityController<Audio493296> screen = Robolectric.buildActivity(Audio493296.class,
                new Intent(app.top(), Audio493296.class).putExtra("AutoPlayTrack", 0)).setup();
        run("wait 2500");
        AudioService player = app.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Stops playback through a start command carrying the stop action.
        player.onStartCommand(new Intent(player.getStopAction()), 0, 0);
        // recreate keeps the launch intent, so AutoPlayTrack is present again. The stopped track
        // must still not restart.
        screen.recreate();
        run("wait 1500");
        assertTrue(player.isStopped());
        // This screen was built apart from the session, so it is torn down here.
        screen.pause().stop().destroy();
    }
}
