package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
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
        run("click Valley Radio", "wait 1500");
    }

    @After
    public void close() {
        app.close();
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) {
            app.perform(command);
        }
    }

    /** The dialog's texts, in order. */
    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView v : LaunchApp.Session.find(app.dialog().getWindow().getDecorView(), TextView.class)) {
            if (v.getVisibility() == View.VISIBLE && v.getText().length() > 0) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void trackInfoOfAFileLeavesItsTagsOutAndShowsTitleAndDescription() throws Exception {
        run("longclick Valley Dawn", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Valley Dawn", "Description", "A short tune at first light in the valley", "OK"),
                dialogTexts());
        run("click OK", "longclick River Song", "click Track info", "wait 1000");
        assertEquals(List.of("Track info", "River Song", "Description", "A short tune from the server", "OK"), dialogTexts());
    }

    @Test
    public void aShippedTrackThatCannotBeOpenedClosesTheProgressWithNoInfoAndNoToast() throws Exception {
        java.lang.reflect.Field list = Audio493327.class.getDeclaredField("playlist");
        list.setAccessible(true);
        ((Playlist) list.get(app.top())).folder = "Audio493327/none";
        run("longclick Valley Dawn", "click Track info", "wait 500");
        assertNull(app.dialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
