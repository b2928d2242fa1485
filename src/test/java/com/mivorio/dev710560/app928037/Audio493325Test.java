/*
 * Opens the Audio493325 screen from home in a fresh session and checks that a stream whose status
 * page could not be fetched keeps showing the list's title and description, even after the page is
 * served again.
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

/** Audio493325's paths that Audio493332 lacks, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493325Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Riverside Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        List<String> noStatus = List.of("Track info", "Riverside live", "Description", "The riverside live stream", "OK");
        // Closing the stub server makes the status request fail, the failure the screen is
        // expected to remember.
        app.server.close();
        app.run("longclick Riverside live", "click Track info", "wait 500");
        assertEquals(noStatus, app.dialogTexts());

        // the status page is back, but this stream's failure is remembered
        app.server = new stubserver.StubServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,500,9,128,Live Band - Morning Song</body></html>".getBytes("UTF-8"));
        // A new server now serves the status values, yet the dialog must equal the first one.
        app.run("click OK", "longclick Riverside live", "click Track info", "wait 500");
        assertEquals(noStatus, app.dialogTexts());
    }
}
