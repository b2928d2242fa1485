/*
 * Checks that a failed track-info lookup on the Aspen Radio screen shows a toast and leaves a
 * ProgressDialog open instead of closing it. Before each test a fresh session launches the app,
 * opens the screen from home and waits 1.5 s, and the session is closed afterwards. One test makes
 * the shipped file unreachable. The other shows the progress dialog with no track picked.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio493345's track-info error paths, which toast and leave the progress dialog up, driven
 * through the start command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493345Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Aspen Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void aShippedTrackThatCannotBeOpenedToastsItsNameAndLeavesTheProgressUp() throws Exception {
        // Pointing the loaded playlist at a folder without aspen.wav makes opening the asset fail,
        // and the toast names that file.
        Audio493345_PlaylistManager.getCurrentPlaylist().folder = "Audio493345/none";
        app.run("longclick Aspen Dawn", "click Track info", "wait 500");
        assertEquals("Asset not found: aspen.wav", ShadowToast.getTextOfLatestToast());
        assertTrue(app.dialog() instanceof ProgressDialog);
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpToastsAndStaysUp() throws Exception {
        // as when the progress dialog comes back without its track
        app.top().showDialog(3);
        // showDialog(3) skips the long-click menu, so no track is pending, and the 300 ms wait
        // lets the dialog's lookup find that out and post its toast.
        app.run("wait 300");
        assertEquals("There is no track to get the info of", ShadowToast.getTextOfLatestToast());
        // The dialog left on top is still the ProgressDialog after the toast.
        assertTrue(app.dialog() instanceof ProgressDialog);
    }
}
