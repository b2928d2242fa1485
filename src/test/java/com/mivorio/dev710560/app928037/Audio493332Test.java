/*
 * Exercises the Audio493332 screen end to end through a LaunchApp session: each test launches the
 * app, taps Morning Radio on the home screen and closes the session afterwards. Tests cover the
 * playlist with its feed's episodes, the controls and the blinking paused time, shuffle and repeat
 * kept across a reopen, refresh, sharing, track info from tags, stream status or the list's own
 * text, a recreate during a pending tag read, the notification's return path, and TimeFormat.
 */
package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio493332 as the home screen opens it, driven through the start command's session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
public class Audio493332Test {
    private LaunchApp.Session app;

    @Before
    public void openFromHome() throws Exception {
        app = new LaunchApp.Session();
        app.launch();
        app.run("click Morning Radio", "wait 1000");
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Reads the text of a view on the top screen; the id must name a TextView there, or the cast
     * fails.
     */
    private String text(int id) {
        return ((TextView) app.top().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return app.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return app.service(AudioService.class);
    }

    @Test
    public void listsItsPlaylistWithTheFeedsEpisodesAndPlaysATappedTrack() throws Exception {
        PlaylistAdapter rows = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) app.top().findViewById(R.id.recycler)).getAdapter();
        // Five rows, with the feed's episodes among the list's entries, so row 2 is the live
        // stream and row 3 the feed's second episode.
        assertEquals(5, rows.getItemCount());
        assertEquals("Live radio", rows.getItem(2).title);
        assertEquals("Episode 2: Evening", rows.getItem(3).title);

        app.run("click Evening", "wait 1200");
        assertEquals("Evening", text(R.id.track_title));
        // The seekbar's max matches the track's 2000 ms length, shown as a total of 0:02, and
        // after the 1200 ms wait the current time reads 0:01.
        assertEquals(2000, ((SeekBar) app.top().findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    @Test
    public void controlsPauseBlinkResumeSkipSeekStop() throws Exception {
        app.run("click Morning", "wait 300", "click Pause", "wait 250");
        assertTrue(player().isPaused());
        // Samples the time view, waits 500 ms and samples again; while paused the two samples must
        // differ.
        boolean shown = shows(R.id.time_current);
        app.run("wait 500");
        assertNotEquals("the time blinks while paused", shown, shows(R.id.time_current));

        app.run("click Play", "wait 200");
        assertTrue(player().isPlaying());
        assertTrue(shows(R.id.time_current));
        app.run("click Next", "wait 300");
        assertEquals("Evening", text(R.id.track_title));
        app.run("click Previous", "wait 300");
        assertEquals("Morning", text(R.id.track_title));

        // Playback moves to at least 1500 ms, which shows as 0:01 because TimeFormat drops part
        // seconds.
        app.run("seek 1500");
        assertTrue(player().getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));

        app.run("menu Stop");
        assertTrue(player().isStopped());
        // Stopping clears the title, and with no current track the go-to menu item gives the
        // no_current_track toast.
        assertEquals("", text(R.id.track_title));
        app.run("menu Go to the current track");
        assertEquals(app.top().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossRestarts() throws Exception {
        app.run("menu Shuffle on", "menu Repeat all");
        Playlist list = Audio493332_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);

        // Going home and reopening the screen must show the saved modes as checked in the options
        // menu.
        app.run("back", "click Morning Radio", "wait 1000");
        Menu menu = app.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        app.run("click Repeat");
        assertEquals(app.top().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        app.run("click Shuffle");
        assertEquals(app.top().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(app.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        app.server.serve("/Audio493332/feed.xml", "application/rss+xml", ("<rss><channel><title>The Weekly Show</title>"
                + "<item><title>Episode 3</title><enclosure url=\"http://127.0.0.1:8765/Audio493332/episode3.wav\"/></item>"
                + "</channel></rss>").getBytes(java.nio.charset.StandardCharsets.UTF_8), 500);
        // The refresh action view must be expanded right after the menu tap and collapsed after
        // the 1500 ms wait; the new feed holds a single episode, so the list drops from five rows
        // to four, with Episode 3 at row 3 and the status saved.
        app.run("menu Refresh");
        assertTrue(app.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        app.run("wait 1500");
        assertFalse(app.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        PlaylistAdapter rows = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) app.top().findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Episode 3", rows.getItem(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio493332_PlaylistManager.readStatus(app.top()));
    }

    @Test
    public void sharesTheCurrentTrackAndARowsTrack() throws Exception {
        // With nothing tapped, Share uses the current track, Morning; the last entry the session
        // recorded for other apps is checked by its ending.
        app.run("menu Share");
        assertTrue(last().endsWith("android.intent.extra.TEXT=Listening to Morning"));
        app.run("click Live radio", "wait 300", "menu Share");
        assertTrue(last().endsWith("TEXT=Listening to Live radio http://127.0.0.1:8765/Audio493332/stream"));

        // A long click opens a row menu titled by the track, whose Share shares that row rather
        // than the current track.
        app.run("longclick Evening");
        assertEquals(List.of("Evening", "Track info", "Share"), app.dialogTexts());
        app.run("click Share");
        assertTrue(last().endsWith("TEXT=Listening to Evening"));
    }

    /**
     * The most recent entry recorded for other apps; get throws when the list is empty.
     */
    private String last() {
        return app.otherApps().get(app.otherApps().size() - 1);
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamsStatusElseTitleAndDescription() throws Exception {
        app.run("longclick Live radio", "click Track info", "wait 500");
        // A stream with a status page: the title line adds the now-playing text and a Stream
        // section spells out the status values.
        assertEquals(List.of("Track info", "Live radio\n\nLive Band - Morning Song", "Stream",
                "The stream is on the air\nListeners: 12 (unique 9)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                "Description", "The station's live stream", "OK"), app.dialogTexts());
        app.run("click OK", "longclick Evening", "click Track info", "wait 500");
        // A file with tags: the tag title Evening Tune replaces the list's title Evening.
        assertEquals(List.of("Track info", "Evening Tune", "Artist", "The House Band", "Album", "Tunes for the Day",
                "Year", "2024", "Description", "A short evening tune", "OK"), app.dialogTexts());

        // no status page and no tags: the list's own title and description
        app.server.close();
        ShadowMediaMetadataRetriever.reset();
        app.run("click OK", "longclick Live radio", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Live radio", "Description", "The station's live stream", "OK"), app.dialogTexts());
        app.run("click OK", "longclick Morning", "click Track info", "wait 500");
        assertEquals(List.of("Track info", "Morning", "Description", "A short morning tune", "OK"), app.dialogTexts());
        app.server = new stubserver.StubServer();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aShippedTracksTagsShowWhenTheScreenIsRecreatedBeforeItsListIsBack() throws Exception {
        // the spinner is up with its read still pending when the screen rotates
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the executor emptied, the long click and Track info start the read, but it never
        // runs, leaving the spinner up.
        app.run("longclick Evening", "click Track info");
        // Restores the real executor before the recreate, so tasks started from here on run.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        // The session's private stack of activity controllers is reached by reflection; entry 1,
        // above the home screen, is the screen recreated here.
        java.lang.reflect.Field stack = LaunchApp.Session.class.getDeclaredField("stack");
        stack.setAccessible(true);
        ((List<org.robolectric.android.controller.ActivityController<?>>) stack.get(app)).get(1).recreate();
        // Android shows the saved spinner again at once, as the host's dialogs do not
        app.top().showDialog(3);
        // After the wait the read has finished, and the same tags fill the dialog as they would
        // without the recreate.
        app.run("wait 500");
        assertEquals(List.of("Track info", "Evening Tune", "Artist", "The House Band", "Album", "Tunes for the Day",
                "Year", "2024", "Description", "A short evening tune", "OK"), app.dialogTexts());
    }

    @Test
    public void theNotificationBringsTheScreenBackAndUpReturnsHome() throws Exception {
        app.run("click Live radio", "wait 300", "back");
        assertTrue(app.top() instanceof HomeActivity);
        // The notification reopens Audio493332 with the stream's title, and Up then returns to
        // HomeActivity.
        app.run("notification", "wait 800");
        assertTrue(app.top() instanceof Audio493332);
        assertEquals("Live radio", text(R.id.track_title));
        app.run("up");
        assertTrue(app.top() instanceof HomeActivity);
    }

    @Test
    public void timeFormat() {
        // Negative times print as 0:00, part seconds are dropped (65 999 ms is 1:05), and an hour
        // or more adds an hour field: 3 607 000 ms is 1:00:07.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("59:59", TimeFormat.format(3_599_000));
        assertEquals("1:00:07", TimeFormat.format(3_607_000));
    }
}
