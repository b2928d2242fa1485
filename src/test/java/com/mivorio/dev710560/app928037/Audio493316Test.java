/*
 * Opens the Audio493316 screen from home in a fresh session and checks that track info for a
 * shipped track whose file cannot be opened leaves no dialog at all.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio493316's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493316Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Meadow Sessions", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfAShippedTrackThatCannotBeOpenedClosesWithoutADialog() throws Exception {
        // the list's asset folder no longer holds the track
        Audio493316_PlaylistManager.getCurrentPlaylist().folder = "Audio493316/playlist_0";
        // Neither the info dialog nor a notice is expected, so app.dialog() must be null once the
        // wait has run.
        app.run("longclick Meadow Morning", "click Track info", "wait 500");
        assertNull(app.dialog());
    }
}
