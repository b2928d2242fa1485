package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Audio493359's stream lookup (ShoutcastInfoTask with its helper Audio493359StreamInfoListener): a stream whose
 * status page could not be read (-1) or was no status page (-3) is not asked again, so its next
 * Track info opens with no stream section even once the page is back; driven through the start
 * command's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493359Test {
    /**
     * Of these comma fields, WITH_STATUS shows 12 listeners, 40 peak, 500 max, 9 unique and 128
     * kbps, and the song title after the stream's name.
     */
    private static final byte[] STATUS_PAGE =
            "<html><body>12,1,40,500,9,128,Live Band - Morning Song</body></html>".getBytes(StandardCharsets.UTF_8);
    private static final List<String> WITH_STATUS = List.of("Track info", "Nightjar Live\n\nLive Band - Morning Song",
            "Stream", "The stream is on the air\nListeners: 12 (unique 9)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
            "Description", "The station's live stream", "OK");
    private static final List<String> WITHOUT_STATUS =
            List.of("Track info", "Nightjar Live", "Description", "The station's live stream", "OK");

    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Nightjar Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Reads the texts before OK closes the dialog, so the next call can long-click the stream
     * again.
     */
    private List<String> streamTrackInfo() throws Exception {
        app.run("longclick Nightjar Live", "click Track info", "wait 500");
        List<String> texts = app.dialogTexts();
        app.run("click OK");
        return texts;
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // served: every Track info asks the page and shows the status
        assertEquals(WITH_STATUS, streamTrackInfo());
        assertEquals(WITH_STATUS, streamTrackInfo());

        // the page gone from the server (-1): asked once; with the page back, not asked again
        app.server.close();
        // A new server that serves nothing makes the status page unreadable, the -1 case.
        app.server = new StubServer();
        assertEquals(WITHOUT_STATUS, streamTrackInfo());
        // The page is back, yet the next call must still show no stream section.
        app.server.serve("/7.html", "text/html", STATUS_PAGE);
        assertEquals(WITHOUT_STATUS, streamTrackInfo());

        // reopened, the screen asks again; a page that is no status page (-3) is not asked again either
        app.run("up", "click Nightjar Radio", "wait 1500");
        // A served page with no status numbers in it is the -3 case.
        app.server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        assertEquals(WITHOUT_STATUS, streamTrackInfo());
        app.server.serve("/7.html", "text/html", STATUS_PAGE);
        assertEquals(WITHOUT_STATUS, streamTrackInfo());
    }
}
