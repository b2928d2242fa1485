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
 * Audio493328's track info runs through its own helper classes (AudioItemCallback,
 * TrackInfoCallback, ShowItemRunnable, Audio493328TrackInfoErrorRunnable); their fallback and
 * error paths, driven through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493328Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Meadow Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoWithNoTagsToHaveShowsTheListsTitleAndDescription() throws Exception {
        // a shipped track that cannot be opened (ShowItemRunnable)
        Audio493328_PlaylistManager.getCurrentPlaylist().folder = "Audio493328/none";
        // There are no tags, so only the list's title and description are shown, with no Artist,
        // Album or Year rows.
        app.run("longclick Clover Dawn", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Clover Dawn", "Description", "A fiddle tune among the clover", "OK"),
                app.dialogTexts());

        // a remote track read, but with no tags (TrackInfoCallback)
        ShadowMediaMetadataRetriever.reset();
        // OK must be clicked first so the previous dialog is gone before the next lookup.
        app.run("click OK", "longclick Brookside Air", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Brookside Air", "Description", "A song by the brook", "OK"), app.dialogTexts());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() throws Exception {
        // as when the progress dialog comes back without its track: Audio493328TrackInfoErrorRunnable
        app.top().showDialog(3);
        // The 300 ms wait lets the error path post its toast and dismiss the progress.
        app.run("wait 300");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // After the toast no dialog is left, the progress included.
        assertNull(app.dialog());
    }
}
