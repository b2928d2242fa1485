/*
 * Opens the Audio493302 screen from home in a fresh session and checks one path: track info for a
 * shipped track whose file cannot be found gives a plain notice dialog instead of the tag dialog.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio493302's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493302Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Harbour Lights", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Pointing the current playlist at an asset folder that lacks the track leaves only the notice
     * text and its OK button in the dialog.
     */
    @Test
    public void trackInfoOfAShippedTrackThatCannotBeOpenedSaysItHasNoDetails() throws Exception {
        // the list's asset folder no longer holds the track
        Audio493302_PlaylistManager.getCurrentPlaylist().folder = "Audio493302/playlist_0";
        app.run("longclick Harbour Dawn", "click Track info", "wait 500");
        assertEquals(List.of("This track has no details", "OK"), app.dialogTexts());
    }
}
