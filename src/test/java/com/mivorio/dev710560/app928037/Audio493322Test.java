/*
 * Checks three behaviours of the Audio493322 screen, each in a fresh session opened from home:
 * track info reads a file's artist, album, year and description; a shipped track that cannot be
 * opened closes without a dialog; and the current-time view stays visible while playback is
 * paused.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio493322's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493322Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Riverside Jazz", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTagsAndDescription() throws Exception {
        app.run("longclick Blue River", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Blue River", "Artist", "River Trio", "Album", "Riverside Sessions", "Year", "2021", "Description", "A trio by the water", "OK"), app.dialogTexts());
        // Encore gets a longer wait than Blue River before its dialog is read; its year and
        // description differ from the first track's, so the dialog is not reused.
        app.run("click OK", "longclick Encore", "click Track info", "wait 1000");
        assertEquals(List.of("Track info", "Encore", "Artist", "River Trio", "Album", "Riverside Sessions", "Year", "2022", "Description", "The last tune of the night", "OK"), app.dialogTexts());
    }

    @Test
    public void trackInfoOfAShippedTrackThatCannotBeOpenedClosesWithoutADialog() throws Exception {
        // the list's asset folder no longer holds the track
        Audio493322_PlaylistManager.getCurrentPlaylist().folder = "Audio493322/playlist_0";
        // With the folder changed, the long-clicked track has no readable file, so no dialog may
        // remain.
        app.run("longclick Blue River", "click Track info", "wait 500");
        assertNull(app.dialog());
    }

    @Test
    public void thePausedTimeStaysSteady() throws Exception {
        app.run("click Blue River", "wait 300", "click Pause", "wait 250");
        assertTrue(app.service(AudioService.class).isPaused());
        View time = app.top().findViewById(R.id.time_current);
        // Three checks half a second apart, each of which must find the time view visible, so the
        // paused screen never hides it, unlike Audio493332, where the time blinks while paused.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            app.run("wait 500");
        }
    }
}
