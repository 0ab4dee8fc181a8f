/*
 * Robolectric tests that drive the audio activity and its service through clicks and menu items,
 * plus direct checks of Playlist navigation and of writing and reading a playlist. The UI tests
 * read the adapter's playlist, started-service intents, toasts and shared preferences, and those
 * preferences and the saved playlist file carry over from one launch to the next within a test.
 * Saving and expanding finish asynchronously, so the tests that follow them record the manager's
 * broadcasts with record() and block in awaitSaved until the last one is PLAYLIST_SAVED.
 */
package com.solsazo.naghamat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.solsazo.naghamat.Playlist.AdvanceReason;
import com.solsazo.naghamat.Playlist.PlaylistLoader;
import com.solsazo.naghamat.Playlist.RepeatMode;
import com.solsazo.naghamat.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's broadcast actions. Without its trailing dot it is also the manager's
     * preferences file name, and record() strips it plus the ten characters of "broadcast." to get
     * the short action name.
     */
    private static final String MANAGER = "com.solsazo.naghamat.Audio515176.PlaylistManager.";

    @Test
    public void tappingARowPlaysIt() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        // Clicking row 1 must start the service with the play action and index 1, and it moves the
        // adapter's selection at once, before playback is confirmed.
        Host.row(activity, 1).performClick();
        Intent play = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.solsazo.naghamat.extra.TRACK_INDEX", -1));
        assertEquals(1, playlist(activity).getCurrentIndex());
        // Playback is only confirmed by the service, so the title is read after it reports
        // playing.
        Host.await(service::isPlaying);
        assertEquals("Tone C", service.getCurrentItem().title);
        // Only the current row is activated.
        assertTrue(Host.row(activity, 1).isActivated());
        assertFalse(Host.row(activity, 0).isActivated());
    }

    @Test
    public void prevAndNextMoveTheLocalSelectionWhenTheServiceHasAnotherList() {
        Audio515176 activity = Host.launch(null).get();
        AudioService service = Host.service(AudioService.class);
        // A one-track list unrelated to the activity's own, so the service's list and the
        // adapter's differ.
        Playlist other = new Playlist.PlaylistExpander("other", "x").withTracks(new String[]{"x"}, null, null, null).build();
        service.setPlaylist(other);
        // A one-element array lets the anonymous observer count redraws.
        int[] redraws = {0};
        activity.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, playlist(activity).getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist(activity).getCurrentIndex());
        // Three clicks give three full redraws. No play intent is sent and the service keeps the
        // other list, because prev and next only move the local selection here.
        assertEquals(3, redraws[0]);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertSame(other, service.getPlaylist());
    }

    @Test
    @Config(qualifiers = "eo")
    public void prevAndNextWithoutAPlaylistToast() {
        // The manager is still loading (for an earlier instance): the list comes with its broadcast.
        Host.app().getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Audio515176 activity = Host.launch(null).get();
        // No adapter exists until the manager's broadcast delivers the list, so prev and next each
        // show the error toast, two in all.
        assertNull(activity.recyclerView.getAdapter());
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreToastedStoredAndReadBack() {
        // The activity's preferences hold PLAYLIST_MODE and REPEAT_MODE by enum name.
        SharedPreferences prefs = Host.app().getSharedPreferences("com.solsazo.naghamat.AudioActivity", 0);
        Audio515176 first = Host.launch(null).get();
        first.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // A second launch must read the stored SHUFFLE back into the playlist and the menu check.
        Audio515176 activity = Host.launch(null).get();
        assertEquals(ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        // The menu item writes the same preference as the indicator.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(activity, R.id.shuffle_mode_on));

        // The repeat indicator cycles: from the launch mode, three clicks give ONE_TRACK,
        // ALL_TRACKS and then OFF, so entry i of each array belongs to click i+1.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], playlist(activity).repeatMode.name());
            assertTrue(checked(activity, items[i]));
        }
    }

    @Test
    @Config(qualifiers = "eo")
    public void expandablePlaylistIsExpandedSavedReloadedAndRefreshed() {
        List<String> events = record();
        File file = Host.app().getFileStreamPath("Audio515176_playlist.json");
        ActivityController<Audio515176> controller = Host.launch(null);
        awaitSaved(events);
        // With no saved file, the first launch reports NOT_FOUND, expands the folder and saves the
        // result.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        Audio515176 activity = controller.get();
        assertEquals("Remote tone", rowTitle(activity, 1));
        // The refresh item's action view is collapsed while nothing is being expanded.
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());

        // onStop saves; a start within 24 h loads the file.
        restart(controller, events);
        controller = Host.launch(null);
        awaitSaved(events);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Live radio", rowTitle(controller.get(), 2));

        restart(controller, events);
        // Dating the file 25 hours back puts it past the 24 h limit, so the next launch reports
        // STALE and expands again.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600000L));
        controller = Host.launch(null);
        awaitSaved(events);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());

        activity = controller.get();
        events.clear();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.refresh));
        // Refresh expands the action view while it runs and collapses it once the new list is
        // saved. The events show no load step, only expansion and save.
        assertTrue(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
        awaitSaved(events);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertFalse(menu(activity).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    @Config(qualifiers = "land")
    public void listPositionAndStatusTextSurviveRecreation() {
        ActivityController<Audio515176> controller = Host.launch(null);
        Audio515176 activity = controller.get();
        activity.recyclerView.scrollToPosition(2);
        Host.settle();
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        // The decoder cannot open the track: the service's error is the status text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        activity.layoutManager.findViewByPosition(2).performClick();
        Host.settle();
        assertEquals("Unable to play this track", Host.text(activity, R.id.track_title));

        // Recreation must restore both the scroll position and the error text held as status.
        controller.recreate();
        Host.settle();
        activity = controller.get();
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Unable to play this track", Host.text(activity, R.id.track_title));
    }

    @Test
    @Config(qualifiers = "land")
    public void goToCurrentTrackShowsThePlayingRow() {
        Audio515176 activity = Host.launch(null).get();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track));
        // Before any track plays, go-to-current shows only a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.layoutManager.findViewByPosition(0).performClick();
        Host.await(Host.service(AudioService.class)::isPlaying);
        activity.recyclerView.scrollToPosition(2);
        Host.settle();
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.goto_current_track));
        Host.settle();
        // After playing row 0 and scrolling to row 2, go-to-current scrolls back to row 0 without
        // a second toast, so the count stays 1.
        assertEquals(0, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "eo")
    public void anExpansionWithShuffleOnHasAShuffledOrder() {
        // Seeding the shared Random makes the shuffle repeatable. With seed 1 the order is
        // asserted to differ from identity.
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
        Host.app().getSharedPreferences("com.solsazo.naghamat.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        List<String> events = record();
        Audio515176 activity = Host.launch(null).get();
        awaitSaved(events);
        assertEquals(ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        assertNotEquals(Arrays.asList(0, 1, 2), playlist(activity).shuffleOrder);
    }

    @Test
    @Config(qualifiers = "eo")
    public void theServiceKeepsItsTracksWhenTheScreenStopsDuringARefresh() {
        List<String> events = record();
        ActivityController<Audio515176> controller = Host.launch(null);
        awaitSaved(events);
        Audio515176 activity = controller.get();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.refresh));
        Host.pump();
        // The expansion ends, and the screen stops before its broadcast arrives.
        for (int i = 0; i < 500 && Audio515176_PlaylistManager.getCurrentPlaylist().size() == 0; i++)
            Host.sleep(10);
        controller.pause().stop();
        Host.settle();
        assertEquals(3, Host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrderAndTheRepeatMode() {
        // Shuffle order [2,0,1]: the first manual next gives its first entry, 2. Previous from
        // that first position wraps to the last entry, 1. A track ending at the last position
        // under the built repeat mode gives -1 and leaves the index at 1.
        Playlist p = new Playlist.PlaylistExpander("id", "f").withTracks(new String[]{"a", "b", "c"}, null, null, null).build();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.previous());
        assertEquals(-1, p.next(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        // ONE_TRACK repeats only on TRACK_ENDED. A manual next still advances, wrapping from the
        // last position to 2.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(1, p.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.OFF;
        // With repeat OFF, a track ending at 2, the first position, moves to 0, the next entry.
        assertEquals(0, p.next(AdvanceReason.TRACK_ENDED));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // ALL_TRACKS wraps a track ending at the last position (index 1) to the first entry, 2.
        assertEquals(2, p.next(AdvanceReason.TRACK_ENDED));
        p.shuffleMode = ShuffleMode.SEQUENTIAL;
        // In SEQUENTIAL mode previous follows index order, 2 → 1.
        assertEquals(1, p.previous());
        p.shuffle();
        // After sorting, shuffle() is shown to leave a permutation of every index exactly once.
        p.shuffleOrder.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), p.shuffleOrder);
    }

    @Test
    public void theLoaderWritesAndReadsBackThePlaylist() throws IOException {
        Context context = Host.app();
        try {
            // Loading a file that does not exist must throw FileNotFoundException.
            new PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.name = "Name";
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        expander.shuffleMode = ShuffleMode.SHUFFLE;
        // The second track has null in the third array and a stream type, and it gets an artist
        // below, so the round trip covers nulls and fields set after build.
        Playlist p = expander.withTracks(new String[]{"a.wav", "http://h/s"}, new String[]{"A", "S"},
                new String[]{"d", null}, new String[]{"asset", "live_stream"}).build();
        p.items.get(1).artist = "Artist";
        p.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new PlaylistLoader(p).write(out);
        }
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = new Playlist(loader, context);
        // The loader records the file's modification time, the value the 24 h staleness check in
        // the expansion test depends on.
        assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.lastModified);
        assertTrue(q.isSameAs(p));
        assertEquals(Arrays.asList("Name", "folder", RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE),
                Arrays.asList(q.name, q.folder, q.repeatMode, q.shuffleMode));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(1, q.getCurrentIndex());

        // The same item must also survive a Parcel round trip through AudioItem.CREATOR. The
        // position is reset to 0 before reading.
        Parcel parcel = Parcel.obtain();
        p.items.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(p.items.get(1), AudioItem.CREATOR.createFromParcel(parcel));
    }

    private static Playlist playlist(Audio515176 activity) {
        // Valid only once the adapter is set, which the loading test shows is not immediate.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private static String rowTitle(Audio515176 activity, int position) {
        return ((TextView) Host.row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static Menu menu(Audio515176 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static boolean checked(Audio515176 activity, int itemId) {
        Menu menu = menu(activity);
        // The menu's checked states are set in onPrepareOptionsMenu, so it runs before each read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isChecked();
    }

    /** The manager's broadcasts: the action, and the status when sent. */
    private static List<String> record() {
        // Full action names are MANAGER + "broadcast." + name. Each received intent becomes the
        // short name plus its status extra when present, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
        String[] actions = "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ");
        for (int i = 0; i < actions.length; i++)
            actions[i] = MANAGER + "broadcast." + actions[i];
        return Host.record(intent -> {
            String status = intent.getStringExtra("com.solsazo.naghamat.PlaylistManager.extra.STATUS");
            return intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : "");
        }, actions);
    }

    private static void awaitSaved(List<String> events) {
        // Waits until the latest recorded event is a save. The empty check guards get() before the
        // first broadcast.
        Host.await(() -> !events.isEmpty() && events.get(events.size() - 1).equals("PLAYLIST_SAVED"));
    }

    /** Stops the activity, which saves the list. */
    private static void restart(ActivityController<Audio515176> controller, List<String> events) {
        // Clearing first makes the wait see only the save caused by this stop. Clearing after
        // leaves the next launch's events on their own.
        events.clear();
        controller.pause().stop();
        awaitSaved(events);
        events.clear();
    }
}
