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

/**
 * Audio493357's track info, driven through the start command's session: a tagged file shows its
 * tags; with no track to look up, its progress dialog closes by itself and says nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493357Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.perform("click Maple Radio");
        // The 1.5 s wait lets the screen load its list before a test long-clicks one of its
        // tracks.
        app.perform("wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsArtistAlbumAndYear() throws Exception {
        app.run("longclick Sugarbush Waltz", "click Track info", "wait 500");
        // The dialog's texts in screen order: title, track name, then each label followed by its
        // value, and the OK button last.
        assertEquals(List.of("Track info", "Sugarbush Waltz", "Artist", "Elsa Birch", "Album", "Maple Songs", "Year", "2021",
                "Description", "A short tune from the sugar bush", "OK"), app.dialogTexts());
    }

    @Test
    public void aProgressDialogWithNoPendingTrackClosesWithoutAToast() throws Exception {
        // the progress dialog (id 3) shown with no track to look up, as when it is restored
        app.top().showDialog(3);
        // 300 ms gives the dialog time to close by itself, so a null dialog here means it did not
        // stay open.
        app.perform("wait 300");
        assertNull(app.dialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
