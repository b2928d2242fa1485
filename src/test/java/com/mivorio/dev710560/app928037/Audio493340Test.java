package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio493340's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493340Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Coastline Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfAShippedTrackThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // the list's asset folder no longer holds the track
        Audio493340_PlaylistManager.getLoadedPlaylist().folder = "Audio493340/playlist_0";
        app.run("longclick Tide Pool", "click Track info", "wait 500");
        // When the file cannot be opened, the title falls back to the list's own.
        assertEquals(List.of("Track info", "Tide Pool", "Description", "A short tune from the tide pools", "OK"), app.dialogTexts());
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsNoTitleAndItsDescription() throws Exception {
        // the title shown is the file's own title tag, not the list's title
        ShadowMediaMetadataRetriever.reset();
        app.run("longclick Tide Pool", "click Track info", "wait 500");
        // When the file is read but has no tags, "(no title)" is shown, not the list's title.
        assertEquals(List.of("Track info", "(no title)", "Description", "A short tune from the tide pools", "OK"), app.dialogTexts());
    }
}
