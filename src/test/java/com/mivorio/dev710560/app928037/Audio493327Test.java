/*
 * Checks the Audio493327 screen, each test in a fresh session opened from home: track info for a
 * file lists its tags, title and description, and a shipped track that cannot be opened just
 * closes the progress dialog, with neither info nor a toast.
 */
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
import org.robolectric.shadows.ShadowToast;

/** What Audio493327 does that Audio493332 doesn't, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493327Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Valley Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsTitleAndDescription() throws Exception {
        app.run("longclick Valley Dawn", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Valley Dawn", "Artist", "Ada Fern", "Album", "Valley Mornings", "Year", "2021", "Description", "A short tune at first light in the valley", "OK"),
                app.dialogTexts());
        // River Song is given a longer wait than Valley Dawn before its dialog is read; its year
        // and description must differ from the first track's.
        app.run("click OK", "longclick River Song", "click Track info", "wait 1000");
        assertEquals(List.of("Track info", "River Song", "Artist", "Ada Fern", "Album", "Valley Mornings", "Year", "2022", "Description", "A short tune from the server", "OK"), app.dialogTexts());
    }

    @Test
    public void aShippedTrackThatCannotBeOpenedClosesTheProgressWithNoInfoAndNoToast() throws Exception {
        // The playlist sits in a private field of the screen, reached by reflection and pointed at
        // an asset folder without the track.
        java.lang.reflect.Field list = Audio493327.class.getDeclaredField("playlist");
        list.setAccessible(true);
        ((Playlist) list.get(app.top())).folder = "Audio493327/none";
        app.run("longclick Valley Dawn", "click Track info", "wait 500");
        assertNull(app.dialog());
        // A null latest toast shows that no toast was posted at all during this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
