/*
 * Plays tracks through AudioService under Robolectric. Every source reports Host.DURATION, 3000
 * ms, so the end of a track is reached by advancing the looper clock. Tests click rows and player
 * buttons, pass RoboMenuItems to onOptionsItemSelected, and then check service state, views and
 * broadcasts captured by record(). In the default playlist, rows 0, 1 and 2 play Tone A, Tone C
 * and Tone E.
 */
package com.solsazo.naghamat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String EXTRA = "com.solsazo.naghamat.extra.";

    @Test
    public void tappingATrackPreparesThenPlaysIt() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        // Registered before the click so that the Preparing broadcast is captured.
        List<String> states = record("STATE_CHANGED", EXTRA + "STATE");
        Host.row(activity, 1).performClick();
        Host.await(service::isPlaying);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Tone C", Host.text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // "0:03" is the 3000 ms duration shown in minutes and seconds.
        assertEquals("0:03", Host.text(activity, R.id.time_total));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent reopens the activity with fromNotification
        // set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio515176.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // After 1500 ms the label reads "0:01", so it truncates to whole seconds, while the seek
        // bar counts milliseconds.
        Host.advance(1500);
        assertEquals("0:01", Host.text(activity, R.id.time_current));
        assertTrue(seekBar(activity).getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksPlayResumesAndStopIdles() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        Host.row(activity, 0).performClick();
        Host.await(service::isPlaying);
        Host.advance(1200);
        activity.findViewById(R.id.pause).performClick();
        Host.await(service::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 1200);
        View time = activity.findViewById(R.id.time_current);
        // Four samples of the paused time view's visibility, 500 ms apart: expected to alternate,
        // showing that the view blinks every 500 ms while paused.
        int[] seen = new int[4];
        for (int i = 0; i < seen.length; i++) {
            Host.advance(500);
            seen[i] = time.getVisibility();
        }
        assertNotEquals(seen[0], seen[1]);
        assertEquals(seen[0], seen[2]);
        assertNotEquals(seen[2], seen[3]);
        // Position stays frozen across the 2000 ms of blinking.
        assertEquals(paused, service.getCurrentPosition());

        activity.findViewById(R.id.play).performClick();
        Host.await(service::isPlaying);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        // Progress over 500 ms must land in [500, 1000), so playback resumes from the paused
        // position instead of jumping.
        int resumed = service.getCurrentPosition() - paused;
        assertTrue(resumed >= 500 && resumed < 1000);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.await(service::isStopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals(0, seekBar(activity).getProgress());
        // After stop the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndDraggingTheSeekBar() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        Host.row(activity, 0).performClick();
        Host.await(service::isPlaying);
        activity.findViewById(R.id.next).performClick();
        Host.await(() -> service.isPlaying() && "Tone C".equals(service.getCurrentItem().title));
        assertEquals("Tone C", Host.text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        Host.await(() -> service.isPlaying() && "Tone A".equals(service.getCurrentItem().title));
        assertEquals("Tone A", Host.text(activity, R.id.track_title));

        SeekBar bar = seekBar(activity);
        // Calls the seek bar's listener directly with fromUser true, as a drag to 2000 ms would;
        // await(() -> true) then pumps and idles once.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.await(() -> true);
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
        assertEquals("0:02", Host.text(activity, R.id.time_current));
    }

    @Test
    public void theLastTracksEndFollowsTheRepeatMode() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        Host.row(activity, 2).performClick();
        Host.await(service::isPlaying);
        // 3100 ms passes the 3000 ms end of the last track; in the starting repeat mode playback
        // stops there.
        Host.advance(3100);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        activity.findViewById(R.id.play).performClick();
        Host.await(service::isPlaying);
        // With single repeat, the same track restarts, so it is still Tone E with the position
        // back under 1000 ms.
        Host.advance(3100);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 1000);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With repeat all, the next end of Tone E wraps around to the first track.
        Host.advance(3000);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", Host.text(activity, R.id.track_title));
    }

    @Test
    public void shuffledTracksEndInTheShuffleOrder() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // Set after shuffle is turned on, so the fixed order 2, 0, 1 is used: from Tone E the next
        // track is Tone A, then Tone C, then playback stops.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        Host.row(activity, 2).performClick();
        Host.await(service::isPlaying);
        Host.advance(3100);
        assertEquals("Tone A", service.getCurrentItem().title);
        Host.advance(3000);
        assertEquals("Tone C", service.getCurrentItem().title);
        Host.advance(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnce() {
        // AutoPlayTrack 2 starts Tone E as soon as the activity launches.
        Intent launch = new Intent(Host.app(), Audio515176.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio515176> controller = Host.launch(launch);
        AudioService service = Host.service(AudioService.class);
        Host.await(service::isPlaying);
        assertEquals("Tone E", service.getCurrentItem().title);
        Host.advance(1000);

        // Neither restarting nor recreating the activity may start the track again: the position
        // stays at 1000 ms or more.
        controller.stop().start();
        Host.settle();
        assertTrue(service.getCurrentPosition() >= 1000);
        controller.recreate();
        Host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 1000);
        assertEquals("Tone E", Host.text(controller.get(), R.id.track_title));
    }

    @Test
    @Config(qualifiers = "eo")
    public void anUnansweredRemoteTrackShowsTheError() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        Host.await(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 3);
        List<String> errors = record("ERROR", EXTRA + "ERROR_MESSAGE");
        Host.row(activity, 1).performClick();
        Host.await(() -> !errors.isEmpty());
        String message = activity.getString(R.string.error_playing_track);
        assertEquals(Arrays.asList(message), errors);
        assertTrue(service.isStopped());
        assertEquals(message, Host.text(activity, R.id.track_title));
    }

    @Test
    public void playWaitsForAPlaylistItDoesNotHold() throws Exception {
        Context app = Host.app();
        // The playlist id "other" differs from the one the service holds; it is written to the
        // file that the load intent reads.
        Playlist other = new Playlist.PlaylistExpander("other", "Audio515176/playlist_954242_828914_515176")
                .withTracks(new String[]{"tone_1.wav", "tone_3.wav"}, new String[]{"One", "Three"}, null, null).build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio515176_playlist.json", 0))) {
            new Playlist.PlaylistLoader(other).write(out);
        }
        Host.launch(null);
        AudioService service = Host.service(AudioService.class);
        // The play intent names the playlist and carries a PendingIntent that loads it; index 1,
        // "Three", may only play once "other" is loaded.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        Intent load = Audio515176_PlaylistManager.createLoadIntent(app, "Audio515176_playlist.json");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Robolectric only records startService; Host.await's pump delivers the intent to the
        // service.
        app.startService(play);
        Host.await(service::isPlaying);
        assertEquals("other", service.getPlaylist().playlistId);
        assertEquals("Three", service.getCurrentItem().title);
    }

    @Test
    public void anAutoPlayTrackOutsideTheListKeepsThePlayingTrack() {
        Audio515176 first = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        Host.row(first, 1).performClick();
        Host.await(service::isPlaying);
        // AutoPlayTrack 99 is outside the list, so the second launch leaves Tone C playing and its
        // row activated.
        Audio515176 activity = Host.launch(new Intent(Host.app(), Audio515176.class).putExtra("AutoPlayTrack", 99)).get();
        assertTrue(Host.row(activity, 1).isActivated());
        activity.findViewById(R.id.next).performClick();
        // Next from Tone C goes on to Tone E.
        Host.await(() -> !"Tone C".equals(service.getCurrentItem().title));
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    private static SeekBar seekBar(Audio515176 activity) {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    /** The given extra of every service broadcast with that name, in order. */
    private static List<String> record(String name, String extra) {
        // Values are recorded in arrival order; broadcasts without the extra give null and are
        // skipped.
        return Host.record(intent -> intent.getStringExtra(extra), "com.solsazo.naghamat.broadcast." + name);
    }
}
