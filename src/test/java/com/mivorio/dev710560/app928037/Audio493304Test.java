/*
 * Checks two track-info paths of the Audio493304 screen, each in a fresh session opened from home
 * and closed after the test: a stream whose status page held no usable data is not asked for its
 * status again, and a shipped track that cannot be opened ends in an error toast with no dialog
 * left up.
 */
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
import org.robolectric.shadows.ShadowToast;

/** What Audio493304 does that Audio493332 doesn't, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493304Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Seaside Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void aStreamWithNoStatusPageIsNotAskedAgain() throws Exception {
        // The stub server answers the status page with HTML that holds no values, so the dialog
        // falls back to the list's title and description.
        app.server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        app.run("longclick Harbour FM", "click Track info", "wait 500");
        List<String> noStatus = List.of("Track info", "Harbour FM", "Description", "The harbour's live stream", "OK");
        assertEquals(noStatus, app.dialogTexts());

        // the status page is back, but the stream's info opens without asking for it
        app.server.serve("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
        // The page now carries status values, yet the dialog must still match the first one, which
        // shows the earlier result is kept for this stream.
        app.run("click OK", "longclick Harbour FM", "click Track info", "wait 500");
        assertEquals(noStatus, app.dialogTexts());
    }

    @Test
    public void aShippedTrackThatCannotBeOpenedGivesAToastAndNoInfo() throws Exception {
        // The screen keeps its playlist in a private field, so the test reaches it by reflection
        // to point it at a folder without the track.
        java.lang.reflect.Field list = Audio493304.class.getDeclaredField("playlist");
        list.setAccessible(true);
        ((Playlist) list.get(app.top())).folder = "Audio493304/none";
        app.run("longclick Harbour Bells", "click Track info", "wait 500");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialog());
    }
}
