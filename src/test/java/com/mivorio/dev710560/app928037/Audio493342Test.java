package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.nio.charset.StandardCharsets;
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
 * Audio493342's track info runs through its own helper classes (Audio493342StreamInfoCallback,
 * Audio493342TrackInfoListener, LoadFailedRunnable, ClearPendingRunnable); their fallback and
 * error paths, driven through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493342Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Willow Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheListsTitleAndDescription() throws Exception {
        // a stream with no status page (Audio493342StreamInfoCallback)
        app.server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        app.run("longclick Willow FM", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Willow FM", "Description", "The willow's live stream", "OK"),
                app.dialogTexts());

        // a shipped track that cannot be opened (LoadFailedRunnable)
        Audio493342_PlaylistManager.getCurrentPlaylist().folder = "Audio493342/none";
        // OK is clicked first; the changed folder makes the shipped track fail to open.
        app.run("click OK", "longclick Weeping Boughs", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Weeping Boughs", "Description", "A slow air under the willows", "OK"),
                app.dialogTexts());

        // a remote track read, but with no tags (Audio493342TrackInfoListener)
        ShadowMediaMetadataRetriever.reset();
        // The folder change is still in place, but this lookup goes through the retriever, which
        // now returns no tags.
        app.run("click OK", "longclick Riverbank Song", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Riverbank Song", "Description", "A song from the river bank", "OK"),
                app.dialogTexts());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() throws Exception {
        // as when the progress dialog comes back without its track: ClearPendingRunnable
        app.top().showDialog(3);
        app.run("wait 300");
        // The 300 ms wait lets the error path post the toast, and then no dialog is left.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialog());
    }
}
