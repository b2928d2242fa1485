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
 * Audio493354's track info runs through its own helper classes (Audio493354_DownloadListener,
 * Audio493354_TrackInfoCallback, Audio493354_RefreshRunnable, Audio493354_ToastRunnable); a
 * stream's status, a shipped track's tags, their fallback and the error toast, driven through the
 * start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493354Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Marsh Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheShippedTracksTagsUnderTheListsTitle() throws Exception {
        // the stream's status page (Audio493354_DownloadListener)
        app.run("longclick Marsh FM", "click Track info", "wait 500");
        // The stream's song name follows the list's title after a blank line. The status counts
        // fill the Stream section.
        assertEquals(List.of("Track info", "Marsh FM\n\nLive Band - Morning Song", "Stream",
                "The stream is on the air\nListeners: 12 (unique 9)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                "Description", "The marsh station's live stream", "OK"), app.dialogTexts());

        // the shipped track's tags, the title being the list's own (Audio493354_TrackInfoCallback)
        app.run("click OK", "longclick Heron at Dusk", "click Track info", "wait 500");
        // The title stays the list's own even with tags, where Audio493332 shows the file's title
        // tag.
        assertEquals(List.of("Track info", "Heron at Dusk", "Artist", "The Fen Players", "Album", "Songs of the Marsh",
                "Year", "2023", "Description", "A heron calling over the saltings", "OK"), app.dialogTexts());
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheListsTitleAndDescription() throws Exception {
        // a stream with no status page (Audio493354_DownloadListener)
        app.server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        // A page whose body is not a status line gives no Stream section, only the title and
        // description.
        app.run("longclick Marsh FM", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Marsh FM", "Description", "The marsh station's live stream", "OK"),
                app.dialogTexts());

        // a shipped track that cannot be opened (Audio493354_RefreshRunnable)
        Audio493354_PlaylistManager.getCurrentPlaylist().folder = "Audio493354/none";
        // The changed folder makes the shipped track fail to open, so only the list's title and
        // description are shown.
        app.run("click OK", "longclick Heron at Dusk", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Heron at Dusk", "Description", "A heron calling over the saltings", "OK"),
                app.dialogTexts());

        // a remote track read, but with no tags (Audio493354_TrackInfoCallback)
        ShadowMediaMetadataRetriever.reset();
        // The retriever is reset, so this read finds no tags and falls back the same way.
        app.run("click OK", "longclick Reedbed Talk", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Reedbed Talk", "Description", "A walk through the reeds with the warden", "OK"),
                app.dialogTexts());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpGivesTheErrorToast() throws Exception {
        // as when the progress dialog comes back without its track: Audio493354_ToastRunnable
        app.top().showDialog(3);
        app.run("wait 300");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The toast is posted and the progress is dismissed, leaving no dialog.
        assertNull(app.dialog());
    }
}
