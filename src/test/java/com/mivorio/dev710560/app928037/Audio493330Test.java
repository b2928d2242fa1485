/*
 * Drives the Audio493330 screen's track-info fallbacks in a fresh session opened from home. With
 * no status page and no tags it shows the list's title and description. A shipped track that
 * cannot be opened does the same, and the progress dialog shown with no pending track closes with
 * an error toast.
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio493330's track-info helpers (Audio493330StreamInfoCallback, InfoCallback,
 * Audio493330TrackInfoFailedRunnable, ClearTrackRunnable) on their fallback and error paths,
 * driven through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493330Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Canyon Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void noStatusPageAndNoTagsShowTheListsTitleAndDescription() throws Exception {
        // Closing the server takes away the stream's status page, and resetting the metadata
        // shadow leaves the retriever with no tags for the remote file, so both lookups must fall
        // back.
        app.server.close();
        ShadowMediaMetadataRetriever.reset();
        app.run("longclick Canyon Live", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Canyon Live", "Description", "The station's live stream", "OK"), app.dialogTexts());
        app.run("click OK", "longclick Mesa Wind", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Mesa Wind", "Description", "A short tune from the server", "OK"), app.dialogTexts());
        app.server = new stubserver.StubServer();
    }

    @Test
    public void aShippedTrackThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // The screen's playlist is private, so reflection reaches it to point its folder where the
        // track cannot be opened; the dialog then keeps the list's title and description.
        java.lang.reflect.Field list = Audio493330.class.getDeclaredField("playlist");
        list.setAccessible(true);
        ((Playlist) list.get(app.top())).folder = "Audio493330/none";
        app.run("longclick Canyon Echo", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Canyon Echo", "Description", "A short tune from the canyon floor", "OK"), app.dialogTexts());
    }

    @Test
    public void aProgressDialogWithNoPendingTrackClosesWithAToast() throws Exception {
        // the progress dialog (id 3) shown with no track to look up, as when it is restored
        app.top().showDialog(3);
        // Dialog 3 was shown directly with no track chosen first, so there is nothing to look up;
        // after the wait the error toast is the latest one and no dialog remains.
        app.run("wait 300");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialog());
    }
}
