/*
 * Walks the home screen's entries, which come from two parallel string arrays of class names and
 * titles. Each entry whose class is an Audio screen in the app's package is opened by its title.
 * The test checks that the screen lists at least three tracks, taps the first track, checks that
 * AudioService plays it and shows its title, and then goes up to home. The simple names opened are
 * collected and must include every name in SCREENS, so a screen missing from the arrays fails the
 * test while extra screens pass.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every audio screen the home screen lists, opened from it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class AudioScreensTest {
    /** The audio screens besides Audio493332, in the order they were brought into the build. */
    private static final List<String> SCREENS = Arrays.asList(
            "Audio493298", "Audio493300", "Audio493301", "Audio493302", "Audio493304", "Audio493305", "Audio493309",
            "Audio493312", "Audio493313", "Audio493316", "Audio493318", "Audio493322", "Audio493324", "Audio493325",
            "Audio493327", "Audio493328", "Audio493330", "Audio493331", "Audio493336", "Audio493338", "Audio493340",
            "Audio493341", "Audio493342", "Audio493345", "Audio493352", "Audio493353", "Audio493357", "Audio493358",
            "Audio493296", "Audio493297", "Audio493307", "Audio493311", "Audio493315", "Audio493317", "Audio493320",
            "Audio493321", "Audio493337", "Audio493347", "Audio493348", "Audio493350", "Audio493354", "Audio493359");

    @Test
    public void eachAudioScreenOpensFromHomeListsItsTracksAndPlaysATappedOne() throws Exception {
        LaunchApp.Session app = new LaunchApp.Session();
        app.launch();
        // The finally block closes the session even when an assertion fails partway through the
        // loop.
        try {
            Resources res = app.top().getResources();
            String[] classes = res.getStringArray(R.array.activity_000_screen_classes);
            // titles[i] is read for each index of classes, so a titles array shorter than classes
            // throws ArrayIndexOutOfBoundsException.
            String[] titles = res.getStringArray(R.array.activity_000_screen_titles);
            List<String> opened = new ArrayList<>();
            for (int i = 0; i < classes.length; i++) {
                // Only names starting with the package plus ".Audio" are exercised;
                // com.mivorio.dev710560.app928037.Audio493298 passes, and any other class on the
                // list is skipped.
                if (!classes[i].startsWith(HomeActivity.class.getPackage().getName() + ".Audio")) {
                    continue;
                }
                app.perform("click " + titles[i]);
                app.perform("wait 1500");
                // The activity on top must be exactly the class the entry names.
                assertEquals(classes[i], app.top().getClass().getName());
                PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) app.top().findViewById(R.id.recycler)).getAdapter();
                assertTrue(titles[i] + " lists its tracks", rows.getItemCount() >= 3);

                // The first row's title is both the text clicked and the title the player screen
                // must show.
                String track = rows.getItem(0).title;
                app.perform("click " + track);
                app.perform("wait 1200");
                // 1200 ms is long enough for the player to prepare and start.
                assertTrue(titles[i] + " plays " + track, app.service(AudioService.class).isPlaying());
                assertEquals(track, ((TextView) app.top().findViewById(R.id.track_title)).getText().toString());

                app.perform("up");
                assertEquals(HomeActivity.class, app.top().getClass());
                // Keeps only the text after the last dot, e.g. Audio493298, to match the entries
                // in SCREENS.
                opened.add(classes[i].substring(classes[i].lastIndexOf('.') + 1));
            }
            // containsAll only requires SCREENS to be a subset, so screens added later don't break
            // the test.
            assertTrue(opened + " holds " + SCREENS, opened.containsAll(SCREENS));
        } finally {
            app.close();
        }
    }
}
