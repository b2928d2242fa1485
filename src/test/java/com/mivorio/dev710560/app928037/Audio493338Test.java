/*
 * Opens the Glacier Radio screen from home in a Robolectric session before each test and closes
 * the session after it. The test checks that the Track info dialog of a tagged track lists its tag
 * fields, then the description, in order.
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

/** Audio493338's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493338Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Glacier Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTagsWithTheTracksDescription() throws Exception {
                // A long click opens the row's menu; the 500 ms wait gives the lookup time to
                // finish and the dialog time to show before its texts are read.
                app.run("longclick Ice Field", "click Track info", "wait 500");
        // The title shown, Ice Field Theme, comes from the file's title tag, not from the row name
        // Ice Field.
        assertEquals(List.of("Track info", "Ice Field Theme", "Artist", "Glacier Ensemble", "Album", "Cold Tunes", "Year", "2021", "Description", "A short tune from the ice field", "OK"), app.dialogTexts());
    }
}
