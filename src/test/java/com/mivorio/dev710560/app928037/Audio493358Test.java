package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio493358's track info runs through its own helper classes (AudioLoadCallback,
 * AudioInfoCallback, ResetAudioTask, TrackInfoErrorNotifier); their fallback and error paths,
 * driven through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493358Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        // Waits 2 s, longer than the other screens' tests, before the tests long-click any track.
        app.run("click Spruce Radio", "wait 2000");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoWithNoTagsOrStatusToHaveShowsTheListsTitleAndDescription() throws Exception {
        // a shipped track that cannot be opened (ResetAudioTask)
        Audio493358_PlaylistManager.getCurrentPlaylist().folder = "Audio493358/none";
        app.run("longclick Resin Waltz", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Resin Waltz", "Description", "A slow waltz among the spruces", "OK"),
                app.dialogTexts());

        // a remote track read, but with no tags (AudioInfoCallback)
        ShadowMediaMetadataRetriever.reset();
        app.run("click OK", "longclick Cone Drop", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Cone Drop", "Description", "A song as the cones fall", "OK"), app.dialogTexts());

        // a stream whose status page cannot be read (AudioLoadCallback)
        app.server.close();
        app.run("click OK", "longclick Timberline live", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Timberline live", "Description", "The spruce wood's live stream", "OK"),
                app.dialogTexts());
        // A new server takes the closed one's place, so the session ends with an open one.
        app.server = new stubserver.StubServer();
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() throws Exception {
        // as when the progress dialog comes back without its track: TrackInfoErrorNotifier
        app.top().showDialog(3);
        app.run("wait 300");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialog());
    }
}
